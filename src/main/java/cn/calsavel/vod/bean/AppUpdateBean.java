/*
 * The version-check answer (JSON hasNewVersion, versionName, versionInfo, downloadUrl).
 */
package cn.calsavel.vod.bean;

import java.io.Serializable;

/**
 * Read-only holder with no setters or constructor, so only JSON deserialization fills its fields;
 * App stores it through AppConfigStore.setAppUpdate, and a missing hasNewVersion key leaves it
 * false.
 */
public class AppUpdateBean implements Serializable {
    private boolean hasNewVersion;
    private String versionName;
    private String versionInfo;
    private String downloadUrl;

    public boolean hasNewVersion() {
        return hasNewVersion;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getVersionInfo() {
        return versionInfo;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
