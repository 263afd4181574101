#!/usr/bin/env python3
"""
Build step between Maven and Debian's aapt: Maven copies the AARs to target/aars, this script
unpacks each one's classes (classes.jar and libs/*.jar) into target/classes, where kotlinc, javac
and surefire all see them (a class still naming the old support library gets the AndroidX names, as
Android's Jetifier does: SmartRefreshLayout 2.x is published that way), patches the copies of their resources that aapt v1 cannot read,
links the app's res with every library's res into target/app-res.apk (which Robolectric loads),
and writes R.java for the app, for the other R packages the code imports and for each library
(their inner classes extend the app's, so the ids are one set). Last it writes Robolectric's
test_config.properties. Usage: python3 tools/android_res.py <basedir>
"""
import glob, os, re, shutil, subprocess, sys, zipfile

base = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
T = os.path.join(base, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PKG = "cn.calsavel.vod"
EXTRA_PKGS = ["cn.calsavel.av", "app.jianpian4k.android"]
RES_DIR = os.path.join(base, "src/main/res")
MANIFEST = os.path.join(base, "src/main/AndroidManifest.xml")
classes, gen = os.path.join(T, "classes"), os.path.join(T, "generated-sources/r")
unpacked = os.path.join(T, "aar")
stamp = os.path.join(T, "aar.stamp")
# Jetifier's renames of the support-library classes the AARs name (the more specific first).
JETIFIER = [
    (b"android/support/design/widget/AppBarLayout", b"com/google/android/material/appbar/AppBarLayout"),
    (b"android/support/design/widget/CoordinatorLayout", b"androidx/coordinatorlayout/widget/CoordinatorLayout"),
    (b"android/support/v4/view/ViewPager", b"androidx/viewpager/widget/ViewPager"),
    (b"android/support/v4/view/", b"androidx/core/view/"),
    (b"android/support/v4/content/", b"androidx/core/content/"),
    (b"android/support/v4/widget/NestedScrollView", b"androidx/core/widget/NestedScrollView"),
    (b"android/support/v7/widget/RecyclerView", b"androidx/recyclerview/widget/RecyclerView"),
    (b"android/support/annotation/", b"androidx/annotation/"),
]


def newest(paths):
    return max([os.path.getmtime(p) for p in paths] or [0])


def res_files():
    out = [MANIFEST, __file__]
    for d, _, fs in os.walk(RES_DIR):
        out += [os.path.join(d, f) for f in fs]
    return out


def jetify(data):
    """A class file with its constant pool's names moved from the support library to AndroidX."""
    out, i, n = bytearray(data[:10]), 10, int.from_bytes(data[8:10], "big")
    k = 1
    while k < n:
        tag = data[i]
        if tag == 1:
            size = int.from_bytes(data[i + 1:i + 3], "big")
            text = data[i + 3:i + 3 + size]
            for old, new in JETIFIER:
                text = text.replace(old, new)
            out += bytes([1]) + len(text).to_bytes(2, "big") + text
            i += 3 + size
        else:
            size = {3: 4, 4: 4, 5: 8, 6: 8, 7: 2, 8: 2, 9: 4, 10: 4, 11: 4, 12: 4, 15: 3, 16: 2,
                    17: 4, 18: 4, 19: 2, 20: 2}[tag]
            out += data[i:i + 1 + size]
            i += 1 + size
            k += 1 if tag in (5, 6) else 0
        k += 1
    return bytes(out + data[i:])


def unpack(aar):
    name = os.path.basename(aar)[:-4]
    dest = os.path.join(unpacked, name)
    with zipfile.ZipFile(aar) as z:
        z.extractall(dest)
    for jar in [os.path.join(dest, "classes.jar")] + glob.glob(os.path.join(dest, "libs/*.jar")):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as j:
                for n in j.namelist():
                    if not n.startswith("META-INF/") or n.startswith("META-INF/services/"):
                        data = j.read(n)
                        if n.endswith(".class") and b"android/support/" in data:
                            path = os.path.join(classes, n)
                            os.makedirs(os.path.dirname(path), exist_ok=True)
                            open(path, "wb").write(jetify(data))
                        else:
                            j.extract(n, classes)
    res = os.path.join(dest, "res")
    if os.path.isdir(res):
        patch(res)
    return dest


def patch(res):
    """aapt v1 rejects some aapt2-era constructs: rewrite the extracted copies."""
    for f in glob.glob(os.path.join(res, "values*/*.xml")):
        s = open(f, encoding="utf-8").read()
        t = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
        t = re.sub(r'(<attr\s+name="android:[^"]+")\s+format="[^"]*"', r"\1", t)
        t = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:[^"]+")', r"<attr \1", t)
        if t != s:
            open(f, "w", encoding="utf-8").write(t)


def lib_package(dest):
    m = re.search(r'package="([^"]+)"', open(os.path.join(dest, "AndroidManifest.xml"), encoding="utf-8").read())
    return m.group(1)


def declared_ids(dirs):
    """Every id a layout or value names (@id/x or @+id/x), declared once so that an @id/x read
    before its @+id/x links."""
    seen, declared = set(), set()
    for d in dirs:
        for f in glob.glob(os.path.join(d, "*/*.xml")):
            s = open(f, encoding="utf-8", errors="replace").read()
            seen.update(re.findall(r'@\+?id/([A-Za-z0-9_.]+)', s))
            declared.update(re.findall(r'<item\s+type="id"\s+name="([^"]+)"', s))
            declared.update(re.findall(r'<item\s+name="([^"]+)"\s+type="id"', s))
    return sorted(seen - declared)


def main():
    aars = sorted(glob.glob(os.path.join(T, "aars/*.aar")))
    if os.path.exists(stamp) and newest(aars + res_files()) < os.path.getmtime(stamp) \
            and os.path.exists(os.path.join(T, "app-res.apk")):
        return
    shutil.rmtree(unpacked, ignore_errors=True)
    libs = [unpack(a) for a in aars]
    lib_res = [os.path.join(d, "res") for d in libs if os.path.isdir(os.path.join(d, "res"))]
    ids_dir = os.path.join(T, "aapt-ids/res")
    os.makedirs(os.path.join(ids_dir, "values"), exist_ok=True)
    with open(os.path.join(ids_dir, "values/ids.xml"), "w") as f:
        f.write("<resources>\n" + "".join('  <item type="id" name="%s"/>\n' % i
                                           for i in declared_ids([RES_DIR] + lib_res)) + "</resources>\n")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", MANIFEST, "-I", FRAMEWORK, "-J", gen, "-F", os.path.join(T, "app-res.apk"),
           "-S", RES_DIR, "-S", ids_dir]
    for r in lib_res:
        cmd += ["-S", r]
    assets = os.path.join(base, "src/main/assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    subprocess.run(cmd, check=True)
    app_r = open(os.path.join(gen, *APP_PKG.split("."), "R.java"), encoding="utf-8").read()
    inner = re.findall(r"public static final class (\w+) \{", app_r)
    for pkg in sorted(set(EXTRA_PKGS + [lib_package(d) for d in libs])):
        if pkg == APP_PKG:
            continue
        d = os.path.join(gen, *pkg.split("."))
        os.makedirs(d, exist_ok=True)
        body = "".join("    public static class %s extends %s.R.%s {}\n" % (c, APP_PKG, c) for c in inner)
        open(os.path.join(d, "R.java"), "w").write(
            "/* Generated by tools/android_res.py: this package's R shares the app's ids. */\n"
            "package %s;\n\npublic final class R {\n%s}\n" % (pkg, body))
    # the app's own inner classes must be extendable
    open(os.path.join(gen, *APP_PKG.split("."), "R.java"), "w", encoding="utf-8").write(
        app_r.replace("public static final class", "public static class"))
    cfg = os.path.join(T, "test-classes/com/android/tools")
    os.makedirs(cfg, exist_ok=True)
    with open(os.path.join(cfg, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\n"
                "android_custom_package=%s\n" % (MANIFEST, os.path.join(T, "app-res.apk"), assets, APP_PKG))
    open(stamp, "w").close()


main()
