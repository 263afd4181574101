/*
 * Hosts the main screen: a bottom navigation bar built at runtime from a JSON "nav" config, and
 * nine tab fragments of which one is shown at a time. loadNavConfig reads the config,
 * buildNavItems expands it, isNavItemVisible filters it, and addNavView turns each item into a
 * TextView. Every tab switch goes through selectTab, which maps a requested index to a visible
 * view, updates selection and colors, then shows the matching fragment. The static
 * selectedTabIndex and the tabViews map tie config rebuilds, saved state and intents together. The
 * activity also routes intent and clipboard deep links, offers app updates and handles
 * back-to-exit.
 */
package cn.calsavel.vod;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import cn.calsavel.vod.base.BaseActivity;
import cn.calsavel.vod.base.BaseMainFragment;
import cn.calsavel.vod.bean.AppUpdateBean;
import cn.calsavel.vod.bean.LanguageChangeEvent;
import cn.calsavel.vod.bean.OpenLibraryEvent;
import cn.calsavel.vod.bean.OpenRecommendEvent;
import cn.calsavel.vod.bean.RefreshEvent;
import cn.calsavel.vod.bean.VodBean;
import cn.calsavel.vod.ui.down.DownloadFragment;
import cn.calsavel.vod.ui.home.HomeFragment;
import cn.calsavel.vod.ui.invite.InviteWebFragment;
import cn.calsavel.vod.ui.login.LoginActivity;
import cn.calsavel.vod.ui.maintenance.MaintenanceModeActivity;
import cn.calsavel.vod.ui.play.NewPlayActivity;
import cn.calsavel.vod.ui.rank.RankFragment;
import cn.calsavel.vod.ui.screen.Library2Fragment;
import cn.calsavel.vod.ui.shortdrama.ShortDramaFragment;
import cn.calsavel.vod.ui.specialtopic.TopicDetailActivity;
import cn.calsavel.vod.ui.user.UserFragment;
import cn.calsavel.vod.ui.web.CustomNavWebFragment;
import cn.calsavel.vod.ui.widget.AppUpdateDialog;
import cn.calsavel.vod.watchparty.WatchPartyDeepLink;
import cn.calsavel.vod.watchparty.WatchPartyJoinLink;
import cn.calsavel.vod.watchparty.WatchPartyLobbyActivity;
import cn.calsavel.vod.watchparty.WatchPartyLobbyFragment;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.LogUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import utils.DeepLinkParser;
import utils.LocaleHelper;
import app.auth.PlaybackConfig;
import app.auth.ToastUtils;

import androidx.core.graphics.Insets;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.yokeyword.fragmentation.ISupportFragment;
import me.yokeyword.fragmentation.SupportFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import helper.ActivityTracker;
import helper.AppConfigStore;
import helper.DownloadSettings;
import helper.NavConfigHelper;
import theme.ThemeFallback;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Implements HomeTabListener so child fragments can ask for the home tab through selectHomeTab.
 */
public class MainActivity extends BaseActivity implements BaseMainFragment.HomeTabListener {

    /**
     * The TAB_ values are slots in the fragments array, not positions on screen. Display order
     * comes from the config, and tabIndexForKey and tabViewForIndex translate between the two.
     */
    public static final int TAB_HOME = 0;
    public static final int TAB_DOWNLOAD = 1;
    public static final int TAB_LIBRARY = 2;
    public static final int TAB_MINE = 3;
    public static final int TAB_RANKING = 4;
    /**
     * Two taps on the same kind of tab closer together than this count as a reselect; see
     * onNavItemClicked.
     */
    public static final long DOUBLE_TAP_INTERVAL_MS = 300L;
    public static final int TAB_INVITE = 5;
    /**
     * Minimum gap between two library refresh events, measured on the uptime clock so wall-clock
     * changes don't affect it.
     */
    public static final long LIBRARY_REFRESH_INTERVAL_MS = 600L;
    public static final int TAB_WEBVIEW = 6;
    public static final int TAB_WATCH_PARTY = 7;
    public static final int TAB_SHORT_DRAMA = 8;
    public static final String SELECTED_TAB_STATE_KEY = "key_main_selected_tab";
    /**
     * Static, so the last chosen tab outlives this instance and is reused when a new MainActivity
     * is created in the same process. It is also written to the saved state bundle.
     */
    public static int selectedTabIndex;
    public static final int STORAGE_PERMISSION_REQUEST_CODE = 1;

    public MainActivity instance;
    public AppUpdateDialog updateDialog;
    /**
     * Maps each config key to its tab view in insertion order, which matches display order.
     * findVisibleTab therefore returns the leftmost visible tab.
     */
    public final LinkedHashMap<String, TextView> tabViews = new LinkedHashMap<>();
    /**
     * Direct references for the four original tabs. buildBottomNav nulls them on every rebuild, so
     * they are null whenever the config has no such tab.
     */
    public TextView homeTabView;
    public TextView libraryTabView;
    public TextView downloadTabView;
    public TextView mineTabView;
    public TextView currentTabView;
    /**
     * Set to "invite" when the invite tab is tapped while logged out. onResume then opens that tab
     * once login has happened.
     */
    public String pendingInviteKey;

    /**
     * Nine slots, one per TAB_ constant, from TAB_HOME (0) to TAB_SHORT_DRAMA (8). onCreate fills
     * every slot, either with new instances or with fragments the fragment manager restored.
     */
    public SupportFragment[] fragments = new SupportFragment[9];

    /**
     * When true, checkClipboardDeepLink does nothing; no code here sets it.
     */
    public boolean skipClipboardCheck;
    public String[] storagePermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    public List<String> missingPermissions = new ArrayList<>();

    public long lastTabTapMillis = 0L;
    public long lastLibraryRefreshMillis = 0L;
    public Vibrator vibrator;
    public String navStyle = "text";
    public boolean isDarkNav;
    public LinearLayout bottomNavContainer;
    public LinearLayout bottomNavItems;
    public View topShadowView;
    /**
     * Last clipboard text looked at, so the same text is parsed only once even though focus
     * changes run the check again and again.
     */
    public String lastClipboardText = "";
    /**
     * True when onCreate restores saved state (a recreate), whose intent's deep link was already
     * handled by the instance before.
     */
    public boolean restoredState;

    @Override
    public int getLayoutResID() {
        return R.layout.activity_main;
    }

    @Override
    public void initView() {
        // Views must be bound before the nav is built, because buildBottomNav returns early while
        // bottomNavItems is null.
        bindNavViews();
        // The listener hands window insets to applyBottomInsets, which lifts the nav container
        // above the system navigation area.
        ViewCompat.setOnApplyWindowInsetsListener(bottomNavContainer, (view, windowInsets) -> applyBottomInsets(view, windowInsets));
        reloadNavConfig();
        // Builds selection state from the static index. reloadNavConfig has already done this
        // once, and this call repeats it after the nav is complete.
        selectTab(selectedTabIndex, false);
        // Deep link handling is posted so it runs after the container is laid out, once the first
        // frame's tab setup is done.
        bottomNavContainer.post(new Runnable() {
            @Override
            public void run() {
                if (!restoredState) handleIntent(getIntent());
            }
        });
        updateDownloadTabVisibility();
    }

    /**
     * Reads the navigation-bar insets and uses their bottom value as the container's
     * bottom margin. The insets are returned unchanged, so other views still receive them.
     */
    public static WindowInsetsCompat applyBottomInsets(View view, WindowInsetsCompat windowInsets) {
        Insets bottomInsets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.bottomMargin = bottomInsets.bottom;
        view.setLayoutParams(params);

        return windowInsets;
    }

    public final void bindNavViews() {
        bottomNavContainer = findViewById(R.id.bottom_nav_container);
        bottomNavItems = findViewById(R.id.bottom_nav_items);
        topShadowView = findViewById(R.id.bottom_nav_top_shadow);
    }

    /**
     * Reloads the config from storage each time, so a config refreshed at runtime takes effect on
     * the next onResume. A missing or broken config falls back to the plain "text" style.
     */
    public final void reloadNavConfig() {
        JSONObject nav = loadNavConfig();
        navStyle = nav != null ? nav.optString("bottomNavStyle", "text") : "text";
        buildBottomNav(nav);
    }

    /**
     * Rebuilds the whole bar from scratch: old views, the key map and the cached tab views are all
     * cleared first, so removed tabs leave no stale references.
     */
    public final void buildBottomNav(JSONObject nav) {
        if (bottomNavItems == null) {
            return;
        }

        bottomNavItems.removeAllViews();
        tabViews.clear();
        homeTabView = null;
        libraryTabView = null;
        downloadTabView = null;
        mineTabView = null;

        List<JSONObject> items = buildNavItems(nav);
        List<JSONObject> visibleItems = new ArrayList<>();
        for (JSONObject item : items) {
            if (isNavItemVisible(item)) {
                visibleItems.add(item);
            }
        }
        // Never leaves the bar empty. If every item is disabled or filtered out, a single home
        // item is shown.
        if (visibleItems.isEmpty()) {
            visibleItems.add(createNavItem("home", "首页", true));
        }

        // Up to four items share the width equally. With five or more, each item is a fixed 88 dp
        // and the row wraps its content, growing wider than the parent instead of squeezing.
        boolean evenlySpaced = visibleItems.size() <= 4;
        bottomNavItems.setLayoutParams(new FrameLayout.LayoutParams(evenlySpaced ? FrameLayout.LayoutParams.MATCH_PARENT : FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
        for (JSONObject item : visibleItems) {
            addNavView(item, evenlySpaced);
        }
        // Passes the configured URL to the web fragment each rebuild, so a changed URL in the
        // config reaches the existing fragment.
        for (JSONObject item : visibleItems) {
            if ("webview".equals(item.optString("key", "")) && fragments[TAB_WEBVIEW] instanceof CustomNavWebFragment) {
                String url = item.optString("url", "");
                ((CustomNavWebFragment) fragments[TAB_WEBVIEW]).setUrl(url);
            }
        }

        // The old selected view was just removed from the layout. Clearing it makes selectTab
        // treat the new view as a fresh selection and skip the out-animation on a detached view.
        currentTabView = null;
        selectTab(selectedTabIndex, false);
    }

    /**
     * An item is hidden if it is null or has "enabled" false (missing means enabled). A download
     * item is also hidden when downloads are off, and a webview item when its URL isn't an
     * absolute http(s) URL.
     */
    public final boolean isNavItemVisible(JSONObject item) {
        if (item == null || !item.optBoolean("enabled", true)) {
            return false;
        }
        String key = item.optString("key", "");
        if ("download".equals(key) && !DownloadSettings.isDownloadEnabled()) {
            return false;
        }
        if ("webview".equals(key) && !isHttpUrl(item.optString("url", ""))) {
            return false;
        }
        return true;
    }

    /**
     * For "showDownloadTab", the "enabled" flag of a "download" entry in bottomNavItems wins over
     * the top-level flag. Every other key, or a config without such an entry, falls back to the
     * top-level boolean of that name.
     */
    public final boolean getNavBoolean(String key, boolean defaultValue) {
        JSONObject nav = loadNavConfig();
        if (nav == null) {
            return defaultValue;
        }
        JSONArray items = nav.optJSONArray("bottomNavItems");
        if (items != null && "showDownloadTab".equals(key)) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null && "download".equals(item.optString("key", ""))) {
                    return item.optBoolean("enabled", defaultValue);
                }
            }
        }
        return nav.optBoolean(key, defaultValue);
    }

    public final void updateDownloadTabVisibility() {
        // The tab must pass both the global download setting and the config flag. If it becomes
        // hidden while selected, the first visible tab is activated through its click listener.
        boolean visible = DownloadSettings.isDownloadEnabled() && getNavBoolean("showDownloadTab", true);
        if (downloadTabView != null) {
            downloadTabView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (!visible && currentTabView == downloadTabView) {
            findVisibleTab().performClick();
        }
    }

    /**
     * Clears the field so checkAppUpdate can build a new dialog next time.
     */
    private void onUpdateDialogDismissed(DialogInterface dialog) {
        updateDialog = null;
    }

    public final TextView findVisibleTab() {
        for (TextView tabView : tabViews.values()) {
            if (tabView.getVisibility() == View.VISIBLE) {
                return tabView;
            }
        }
        return null;
    }

    /**
     * Builds one tab view. The key is stored under the R.id.bottom_nav_items tag id so it doesn't
     * collide with the plain tag, which applyNavIcon uses for the icon URL.
     */
    public final void addNavView(JSONObject item, boolean evenlySpaced) {
        String key = item.optString("key", "");

        TextView navView = new TextView(this);
        LinearLayout.LayoutParams params = evenlySpaced
                ? new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                : new LinearLayout.LayoutParams(dpToPx(88), LinearLayout.LayoutParams.MATCH_PARENT);
        navView.setLayoutParams(params);
        navView.setGravity(Gravity.CENTER);
        navView.setSingleLine(true);
        navView.setEllipsize(TextUtils.TruncateAt.END);
        // The gray set here is temporary; selectTab calls applyNavColors, which replaces it with a
        // selected/unselected state list.
        navView.setTextColor(ColorStateList.valueOf(Color.parseColor("#9AA0A6")));
        navView.setTextSize(20f);
        navView.setTypeface(null, Typeface.BOLD);
        navView.setClickable(true);
        navView.setFocusable(true);

        // Only the watch party item has a built-in icon, used when no iconUrl is configured. For
        // other keys, 0 means no fallback icon.
        applyNavStyle(navView, navItemTitle(item), item.optString("iconUrl", ""), false,
                "watchparty".equals(key) ? R.drawable.ic_playinfo_watch_party : 0);
        navView.setTag(R.id.bottom_nav_items, key);
        // The listener captures this item's JSON, so a click acts on the config the view was built
        // from.
        navView.setOnClickListener(view -> onNavItemTapped(item, view));
        bottomNavItems.addView(navView);
        tabViews.put(key, navView);
        if ("home".equals(key)) {
            homeTabView = navView;
        } else if ("library".equals(key)) {
            libraryTabView = navView;
        } else if ("download".equals(key)) {
            downloadTabView = navView;
        } else if ("mine".equals(key)) {
            mineTabView = navView;
        }
    }

    /**
     * A non-empty bottomNavItems list, filtered to known keys, wins. Otherwise a fixed five-item
     * layout is built from the older flat keys. Example: configured home, library, mine with no
     * short_drama, and the helper allows the insert: the result is home, short_drama, library,
     * mine.
     */
    public final List<JSONObject> buildNavItems(JSONObject nav) {
        List<JSONObject> items = new ArrayList<>();
        if (nav != null) {
            JSONArray configuredItems = nav.optJSONArray("bottomNavItems");
            if (configuredItems != null) {
                for (int i = 0; i < configuredItems.length(); i++) {
                    JSONObject item = configuredItems.optJSONObject(i);
                    if (item != null && isKnownNavKey(item.optString("key", ""))) {
                        items.add(item);
                    }
                }
            }
        }
        if (!items.isEmpty()) {
            boolean hasShortDrama = false;
            for (JSONObject item : items) {
                if ("short_drama".equals(item.optString("key", ""))) {
                    hasShortDrama = true;
                }
            }
            if (NavConfigHelper.shouldInsertShortDrama(hasShortDrama)) {
                // Inserts at index 1, right after the first configured item. The list is non-empty
                // here, so index 1 is always valid.
                items.add(1, createNavItem("short_drama", "短剧", true));
            }
            return items;
        }

        // Older config format: each tab's text, icon and enabled flag sit in separate top-level
        // keys. When nav is null, every item uses its built-in title and is enabled.
        items.add(createNavItemFromConfig(nav, "home", "首页", "homeTabText", "homeTabIcon", "showHomeTab", true));
        items.add(createNavItem("short_drama", "短剧", true));
        items.add(createNavItemFromConfig(nav, "library", "片库", "libraryTabText", "libraryTabIcon", "showLibraryTab", true));
        items.add(createNavItemFromConfig(nav, "download", "下载", "downloadTabText", "downloadTabIcon", "showDownloadTab", true));
        items.add(createNavItemFromConfig(nav, "mine", "我的", "mineTabText", "mineTabIcon", "showMineTab", true));
        return items;
    }

    public final JSONObject createNavItemFromConfig(JSONObject nav, String key, String fallbackTitle,
                                                    String titleKey, String iconKey, String enabledKey,
                                                    boolean defaultEnabled) {
        // When nav is null the defaultEnabled value is used; otherwise the config flag is read
        // with that default.
        JSONObject item = createNavItem(key, fallbackTitle, nav != null ? nav.optBoolean(enabledKey, defaultEnabled) : defaultEnabled);
        if (nav != null) {
            try {
                // The title may be a string or a language map. If the key is missing, opt returns
                // null, and org.json's put with null removes "title", so navItemTitle falls back
                // to its built-in title.
                item.put("title", nav.opt(titleKey));
                item.put("iconUrl", nav.optString(iconKey, ""));
            } catch (Exception ex) {
            }
        }
        return item;
    }

    /**
     * JSONObject.put only throws for a null key or a non-finite number, so the empty catch never
     * hides a failure for these string and boolean values.
     */
    public final JSONObject createNavItem(String key, String title, boolean enabled) {
        JSONObject item = new JSONObject();
        try {
            item.put("key", key);
            item.put("title", title);
            item.put("enabled", enabled);
        } catch (Exception ex) {
        }
        return item;
    }

    /**
     * Whitelist for configured items. An entry with any other key is dropped in buildNavItems and
     * never shown.
     */
    public final boolean isKnownNavKey(String key) {
        return "home".equals(key)
                || "library".equals(key)
                || "download".equals(key)
                || "mine".equals(key)
                || "watchparty".equals(key)
                || "ranking".equals(key)
                || "invite".equals(key)
                || "webview".equals(key)
                || "short_drama".equals(key);
    }

    public final boolean isHttpUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url.trim());
        return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                && !TextUtils.isEmpty(uri.getHost());
    }

    /**
     * Each known key has its own built-in title, some from string resources so they follow the app
     * language. An unknown key gets the web page title. The configured "title" overrides it when
     * it yields non-empty text.
     */
    public final String navItemTitle(JSONObject item) {
        String key = item.optString("key", "");
        String fallback;
        if ("home".equals(key)) {
            fallback = getString(R.string.title_home);
        } else if ("library".equals(key)) {
            fallback = getString(R.string.title_library);
        } else if ("download".equals(key)) {
            fallback = getString(R.string.download);
        } else if ("mine".equals(key)) {
            fallback = getString(R.string.title_user);
        } else if ("watchparty".equals(key)) {
            fallback = "一起看";
        } else if ("ranking".equals(key)) {
            fallback = "排行榜";
        } else if ("invite".equals(key)) {
            fallback = getString(R.string.invite_center);
        } else if ("short_drama".equals(key)) {
            fallback = "短剧";
        } else {
            fallback = "网页";
        }
        return localizedValue(item.opt("title"), fallback);
    }

    /**
     * Looks up a language map in this order: "lang-COUNTRY", then "lang", then for Indonesian both
     * "id" and "in" (Locale may report either), then "default", and finally the string resource.
     * Example: locale zh_TW tries "zh-TW", then "zh", then "default".
     */
    public final String localizedNavString(JSONObject nav, String key, int fallbackResId, String configuredDefault) {
        if (nav == null) {
            return getString(fallbackResId);
        }
        Object value = nav.opt(key);
        if (value == null) {
            return getString(fallbackResId);
        }
        if (value instanceof JSONObject) {
            JSONObject langMap = (JSONObject) value;
            try {
                Locale locale = LocaleHelper.Companion.getAppLocale(this);
                // A null language gives an empty key, so the lookup becomes "-COUNTRY" or "-".
                String langKey = locale.getLanguage() != null ? locale.getLanguage().toLowerCase(Locale.ROOT) : "";
                String lang = langKey + "-" + (locale.getCountry() != null ? locale.getCountry().toUpperCase(Locale.ROOT) : "");
                String text = langMap.optString(lang, "");
                if (TextUtils.isEmpty(text)) {
                    text = langMap.optString(langKey, "");
                }
                if (TextUtils.isEmpty(text) && ("in".equals(langKey) || "id".equals(langKey))) {
                    text = langMap.optString("id", langMap.optString("in", ""));
                }
                if (TextUtils.isEmpty(text)) {
                    text = langMap.optString("default", "");
                }
                if (!TextUtils.isEmpty(text)) {
                    return text;
                }
            } catch (Exception ex) {
            }
            return getString(fallbackResId);
        }
        // A plain string is used only when it is neither empty nor a built-in default title. A
        // configured "Home" or the configured default therefore yields the string resource and
        // follows the app language.
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (!TextUtils.isEmpty(text) && !isDefaultNavTitle(text, configuredDefault)) {
                return text;
            }
        }
        return getString(fallbackResId);
    }

    // True when the text is empty or one of the built-in default tab titles
    public final boolean isDefaultNavTitle(String text, String configuredDefault) {
        if (text == null) {
            return true;
        }
        String value = text.trim();
        return value.isEmpty()
                || value.equalsIgnoreCase(configuredDefault)
                || "首页".equals(value)
                || "片库".equals(value)
                || "下载".equals(value)
                || "我的".equals(value)
                || "首頁".equals(value)
                || "Home".equalsIgnoreCase(value)
                || "Library".equalsIgnoreCase(value)
                || "Download".equalsIgnoreCase(value)
                || "Mine".equalsIgnoreCase(value)
                || "Me".equalsIgnoreCase(value)
                || "Profile".equalsIgnoreCase(value);
    }

    /**
     * Uses a chain of fallback defaults: "lang-COUNTRY", then "lang", then "default". optString
     * returns the first key that is present even if its value is empty; in that case the fallback
     * argument is returned. A plain string is trimmed and used if non-empty.
     */
    public final String localizedValue(Object value, String fallback) {
        if (value instanceof JSONObject) {
            JSONObject langMap = (JSONObject) value;
            Locale locale = LocaleHelper.Companion.getAppLocale(this);
            String langKey = locale.getLanguage() == null ? "" : locale.getLanguage().toLowerCase(Locale.ROOT);
            String lang = langKey + "-" + (locale.getCountry() == null ? "" : locale.getCountry().toUpperCase(Locale.ROOT));
            String text = langMap.optString(lang, langMap.optString(langKey, langMap.optString("default", "")));
            if (!TextUtils.isEmpty(text)) {
                return text;
            }
        } else if (value instanceof String) {
            String text = ((String) value).trim();
            if (!TextUtils.isEmpty(text)) {
                return text;
            }
        }
        return fallback;
    }

    public final void setNavText(TextView textView, String fallbackText, String iconUrl, boolean showOnlyText) {
        applyNavStyle(textView, fallbackText, iconUrl, showOnlyText, 0);
    }

    /**
     * Three styles. "image" shows only a 28 dp icon, shifted down 8 dp, and reverts to plain text
     * when there is no icon. "textImage" puts 11 sp text under a 22 dp icon. Any other value gives
     * 20 sp text with no icon. forceTextOnly selects the text style no matter what the config
     * says.
     */
    public final void applyNavStyle(TextView textView, String text, String iconUrl,
                                    boolean forceTextOnly, int fallbackIconRes) {
        String style = forceTextOnly ? "text" : navStyle;
        boolean hasIcon = !TextUtils.isEmpty(iconUrl) || fallbackIconRes != 0;
        if ("image".equals(style)) {
            textView.setText("");
            textView.setTextSize(0f);
            textView.setIncludeFontPadding(false);
            textView.setCompoundDrawablePadding(0);
            textView.setTranslationY(dpToPx(8));
            applyNavIcon(textView, iconUrl, dpToPx(28), fallbackIconRes);
            // Without an icon the tab would be blank, so the text and normal metrics are restored.
            // The drawable padding stays 0.
            if (!hasIcon) {
                textView.setText(text);
                textView.setTextSize(20f);
                textView.setIncludeFontPadding(true);
                textView.setTranslationY(0f);
            }
            return;
        }

        if ("textImage".equals(style)) {
            textView.setText(text);
            textView.setTextSize(11f);
            textView.setIncludeFontPadding(false);
            textView.setCompoundDrawablePadding(dpToPx(2));
            textView.setTranslationY(dpToPx(7));
            applyNavIcon(textView, iconUrl, dpToPx(22), fallbackIconRes);
            return;
        }

        textView.setText(text);
        textView.setTextSize(20f);
        textView.setIncludeFontPadding(true);
        textView.setCompoundDrawablePadding(0);
        textView.setTranslationY(0f);
        // Clearing the tag makes any pending icon load fail its tag check in onResourceReady, so a
        // late icon can't reappear on a text-only tab.
        textView.setTag(null);
        textView.setCompoundDrawables(null, null, null, null);
    }

    public final void loadNavIcon(TextView textView, String iconUrl, int sizePx) {
        applyNavIcon(textView, iconUrl, sizePx, 0);
    }

    /**
     * Drawables are cleared and the tag is set before anything else, so a rebuild or style change
     * cancels the effect of earlier requests on this view. The fallback resource is used only when
     * no URL is given, not when a URL fails to load.
     */
    public final void applyNavIcon(TextView textView, String iconUrl, int sizePx, int fallbackIconRes) {
        textView.setCompoundDrawables(null, null, null, null);
        // The tag lets a late image load detect that the view now shows another icon
        textView.setTag(iconUrl);
        if (TextUtils.isEmpty(iconUrl)) {
            if (fallbackIconRes != 0) {
                Drawable fallbackDrawable = ContextCompat.getDrawable(this, fallbackIconRes);
                if (fallbackDrawable != null) {
                    fallbackDrawable.setBounds(0, 0, sizePx, sizePx);
                    textView.setCompoundDrawables(null, fallbackDrawable, null, null);
                }
            }
            return;
        }

        // The load is tied to this activity's lifecycle through Glide.with(this). The target reads
        // the view's tag when the image arrives, not when it is requested.
        Glide.with(this)
                .load(iconUrl)
                .into(new CustomTarget<Drawable>() {
                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                        textView.setCompoundDrawables(null, null, null, null);
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        textView.setCompoundDrawables(null, null, null, null);
                    }

                    @Override
                    public void onResourceReady(@NonNull Drawable resource,
                                                @Nullable Transition<? super Drawable> transition) {
                        Object currentTag = textView.getTag();
                        // Applies the image only if the view still wants this exact URL; a load
                        // finishing after the view moved to another icon is dropped.
                        if (currentTag instanceof String && iconUrl.equals(currentTag)) {
                            resource.setBounds(0, 0, sizePx, sizePx);
                            textView.setCompoundDrawables(null, resource, null, null);
                        }
                    }
                });
    }

    /**
     * Rounds to the nearest pixel. At density 1.5, 28 dp is 42.0 + 0.5 = 42.5, which becomes 42
     * px.
     */
    public final int dpToPx(int dp) {
        return (int) (((float) dp) * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Derives the slot from the key tag. The cached-view comparisons after it run only when the
     * key maps to home without actually being "home", for example a view with a null or unknown
     * tag.
     */
    public final int tabIndexOfView(View tabView) {
        Object tag = tabView == null ? null : tabView.getTag(R.id.bottom_nav_items);
        String key = tag == null ? "" : String.valueOf(tag);
        int index = tabIndexForKey(key);
        if (index != TAB_HOME || "home".equals(tag)) {
            return index;
        }
        if (tabView == downloadTabView) {
            return TAB_DOWNLOAD;
        }
        if (tabView == libraryTabView) {
            return TAB_LIBRARY;
        }
        if (tabView == mineTabView) {
            return TAB_MINE;
        }
        return TAB_HOME;
    }

    /**
     * Any key not listed, including "home" and the empty string, maps to TAB_HOME, so an unknown
     * default key opens home.
     */
    public final int tabIndexForKey(String key) {
        if ("ranking".equals(key)) {
            return TAB_RANKING;
        }
        if ("invite".equals(key)) {
            return TAB_INVITE;
        }
        if ("webview".equals(key)) {
            return TAB_WEBVIEW;
        }
        if ("watchparty".equals(key)) {
            return TAB_WATCH_PARTY;
        }
        if ("short_drama".equals(key)) {
            return TAB_SHORT_DRAMA;
        }
        if ("download".equals(key)) {
            return TAB_DOWNLOAD;
        }
        if ("library".equals(key)) {
            return TAB_LIBRARY;
        }
        if ("mine".equals(key)) {
            return TAB_MINE;
        }
        return TAB_HOME;
    }

    /**
     * Returns null when the stored value is missing, blank or not a JSON object. Parse errors are
     * swallowed, so callers always treat null as "use built-in defaults".
     */
    public final JSONObject loadNavConfig() {
        try {
            String json = AppConfigStore.getConfigValue("nav");
            if (json != null && !json.trim().isEmpty()) {
                return new JSONObject(json);
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * The original four tabs use cached fields and the others are looked up by key. Any index
     * outside 0 to 8 gets the home view, which may itself be null.
     */
    public final TextView tabViewForIndex(int tabIndex) {
        switch (tabIndex) {
            case TAB_DOWNLOAD:
                return downloadTabView;
            case TAB_LIBRARY:
                return libraryTabView;
            case TAB_MINE:
                return mineTabView;
            case TAB_RANKING:
                return tabViews.get("ranking");
            case TAB_INVITE:
                return tabViews.get("invite");
            case TAB_WEBVIEW:
                return tabViews.get("webview");
            case TAB_WATCH_PARTY:
                return tabViews.get("watchparty");
            case TAB_SHORT_DRAMA:
                return tabViews.get("short_drama");
            case TAB_HOME:
            default:
                return homeTabView;
        }
    }

    /**
     * Null slots are skipped so a partly filled array can be added in one transaction.
     */
    public final void addFragments(SupportFragment[] fragments, FragmentTransaction transaction, int containerId) {
        for (SupportFragment fragment : fragments) {
            if (fragment != null) {
                transaction.add(containerId, fragment);
            }
        }
    }

    public final void addFragment(int containerId, SupportFragment fragment, FragmentTransaction transaction) {
        if (fragment != null) {
            transaction.add(containerId, fragment);
        }
    }

    /**
     * Seeds the shared hot search list in three steps: create it if null, take the start config's
     * words if it is empty, then add four built-in entries if it is still empty.
     */
    public final void initHotSearchWords() {
        if (App.hotSearchWords == null) {
            App.hotSearchWords = new ArrayList<>();
        }

        if (App.hotSearchWords.isEmpty()
                && App.startBean != null
                && App.startBean.getHotSearchWords() != null) {
            App.hotSearchWords = App.startBean.getHotSearchWords();
        }

        if (App.hotSearchWords.isEmpty()) {
            App.hotSearchWords.add("热门电影");
            App.hotSearchWords.add("热门电视剧");
            App.hotSearchWords.add("最新上映");
            App.hotSearchWords.add("经典影片");
        }
    }

    public final void hideFragments(SupportFragment[] fragments, FragmentTransaction transaction) {
        for (SupportFragment fragment : fragments) {
            if (fragment != null) {
                transaction.hide(fragment);
            }
        }
    }

    /**
     * Static entry point so code outside this instance can run handleIntent on a given activity.
     */
    public static void handleIntentFor(MainActivity mainActivity, Intent intent) {
        mainActivity.handleIntent(intent);
    }

    /**
     * Tries the primary parser first and the fallback parser only when that finds nothing. A topic
     * id takes priority over a vod id. A vod id of 0 or less shows a toast and stops, so no screen
     * opens.
     */
    public final void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        if (!DeepLinkParser.isDeepLink(intent)) {
            return;
        }

        LogUtils.d("MainActivity", "检测到深链Intent: " + intent.getDataString());

        Map<String, String> params = DeepLinkParser.parseParams(intent);
        if (params == null || params.isEmpty()) {
            params = DeepLinkParser.parseFallbackParams(intent);
        }

        if (params == null || params.isEmpty()) {
            LogUtils.w("MainActivity", "深链参数解析失败");
            return;
        }

        String topicId = DeepLinkParser.getTopicId(params);
        if (!TextUtils.isEmpty(topicId)) {
            LogUtils.d("MainActivity", "Deep link parsed: topic_id=" + topicId);
            TopicDetailActivity.start(this, topicId);
            return;
        }

        int vodId = DeepLinkParser.getVodId(params);
        if (vodId <= 0) {
            LogUtils.w("MainActivity", "深链参数中缺少有效的vod_id或topic_id");
            ToastUtils.show(this, "无效的跳转参数");
            return;
        }

        int linesId = DeepLinkParser.getSid(params);
        int episodeId = DeepLinkParser.getNid(params);
        LogUtils.d("MainActivity", "深链参数解析成功: vod_id=" + vodId + ", sid=" + linesId + ", nid=" + episodeId);

        // Only the id is filled in; the playback screen gets the other fields itself.
        VodBean vodBean = new VodBean();
        vodBean.setVodId(vodId);

        Intent playIntent = new Intent(this, NewPlayActivity.class);
        playIntent.putExtra("KEY_VOD", vodBean);

        // The line and episode extras are added only when positive, so the playback screen treats
        // their absence as "use its own defaults".
        if (linesId > 0) {
            playIntent.putExtra("deep_link_sid", linesId);
        }
        if (episodeId > 0) {
            playIntent.putExtra("deep_link_nid", episodeId);
        }

        ActivityUtils.startActivity(playIntent);
    }

    /**
     * Reads the stored update info and, if a newer version exists, shows a single dialog. A dialog
     * that is already open is left alone rather than stacked.
     */
    public final void checkAppUpdate() {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        AppUpdateBean updateBean = AppConfigStore.getAppUpdate();
        if (updateBean == null) {
            return;
        }

        if (updateBean.hasNewVersion()) {
            LogUtils.d("MainActivity", "发现新版本: " + updateBean.getVersionName());
            if (updateDialog != null && updateDialog.isShowing()) {
                return;
            }
            try {
                updateDialog = new AppUpdateDialog(this, updateBean);
                updateDialog.setOnDismissListener(d -> onUpdateDialogDismissed(d));
                updateDialog.show();
            } catch (WindowManager.BadTokenException e) {
                updateDialog = null;
                LogUtils.w("MainActivity", "无法显示更新弹窗: " + e.getMessage());
            }
        } else {
            if (updateBean.getVersionInfo() != null && !updateBean.getVersionInfo().isEmpty()) {
                LogUtils.d("MainActivity", "版本信息: " + updateBean.getVersionInfo());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        restoredState = savedInstanceState != null;
        super.onCreate(savedInstanceState);
        instance = this;
        Window window = getWindow();
        // Lets content draw behind transparent status and navigation bars. The bottom inset is
        // then added back on the nav container by applyBottomInsets.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Starting tab, in priority order: saved state, an explicit "open_tab" extra, then the
        // configured default. If the intent carries a data URI, none of these apply and the static
        // value from before is kept.
        if (savedInstanceState != null) {
            selectedTabIndex = savedInstanceState.getInt(SELECTED_TAB_STATE_KEY, selectedTabIndex);
        } else if (getIntent() != null && getIntent().hasExtra("open_tab")) {
            selectedTabIndex = getIntent().getIntExtra("open_tab", TAB_HOME);
        } else if (getIntent() == null || getIntent().getData() == null) {
            // No deep link to open: start on the configured default tab
            selectedTabIndex = defaultTabIndex();
        }
        // Registration runs after the starting tab is chosen and before the fragments exist.
        // Sticky open-library or open-recommend events delivered now go to selectTab, which
        // returns after updating the nav when the fragment slot is still empty; the tab it chose
        // is then the initial one.
        EventBus.getDefault().register(this);
        requestStoragePermissions();
        // No HomeFragment in the fragment manager means a fresh start, so all nine fragments are
        // created and added at once with only initialTab shown. Otherwise the manager has restored
        // them, and they are looked up again so no duplicates are added.
        if (findFragment(HomeFragment.class) == null) {
            fragments[TAB_HOME] = HomeFragment.newInstance();
            fragments[TAB_DOWNLOAD] = DownloadFragment.newInstance();
            fragments[TAB_LIBRARY] = Library2Fragment.newInstance();
            fragments[TAB_MINE] = UserFragment.newInstance();
            fragments[TAB_RANKING] = RankFragment.newInstance();
            fragments[TAB_INVITE] = InviteWebFragment.newInstance();
            fragments[TAB_WEBVIEW] = CustomNavWebFragment.newInstance();
            fragments[TAB_WATCH_PARTY] = WatchPartyLobbyFragment.newInstance();
            fragments[TAB_SHORT_DRAMA] = ShortDramaFragment.newInstance();
            int initialTab = selectedTabIndex;
            // The library takes the ISupportFragment type, so the array is copied slot by slot;
            // index order must stay the same as the TAB_ constants.
            ISupportFragment[] rootFragments = new ISupportFragment[9];
            for (int i = 0; i < rootFragments.length; i++) {
                rootFragments[i] = fragments[i];
            }
            loadMultipleRootFragment(R.id.fl_main_container, initialTab, rootFragments);
        } else {
            fragments[TAB_HOME] = findFragment(HomeFragment.class);
            fragments[TAB_DOWNLOAD] = findFragment(DownloadFragment.class);
            fragments[TAB_LIBRARY] = findFragment(Library2Fragment.class);
            fragments[TAB_MINE] = findFragment(UserFragment.class);
            fragments[TAB_RANKING] = findFragment(RankFragment.class);
            fragments[TAB_INVITE] = findFragment(InviteWebFragment.class);
            fragments[TAB_WEBVIEW] = findFragment(CustomNavWebFragment.class);
            fragments[TAB_WATCH_PARTY] = findFragment(WatchPartyLobbyFragment.class);
            fragments[TAB_SHORT_DRAMA] = findFragment(ShortDramaFragment.class);
        }
        initHotSearchWords();
        checkAppUpdate();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Start config and maintenance state are checked on every resume. In maintenance mode the
        // maintenance screen opens, and nothing after that runs for this resume.
        App.applyStartConfig(App.startBean);
        if (MaintenanceModeActivity.isMaintenanceMode()) {
            startActivity(new Intent(this, MaintenanceModeActivity.class));
            return;
        }

        // Rebuilds the nav each resume so config changes, such as those from a refreshed start
        // config, show up without restarting.
        reloadNavConfig();
        updateDownloadTabVisibility();

        // Completes an invite tap made while logged out: once the user is back and logged in and
        // the tab still exists, the invite tab opens and its page loads.
        if ("invite".equals(pendingInviteKey)
                && PlaybackConfig.isLoggedIn()
                && tabViews.containsKey("invite")) {
            pendingInviteKey = null;
            selectTab(TAB_INVITE, false);
            if (fragments[TAB_INVITE] instanceof InviteWebFragment) {
                ((InviteWebFragment) fragments[TAB_INVITE]).loadIfNeeded();
            }
        }

        // If the rebuilt config hid the selected tab, selection moves; selectTab falls back to the
        // first visible tab if home is hidden too.
        if (currentTabView != null && currentTabView.getVisibility() != View.VISIBLE) {
            selectTab(TAB_HOME, false);
        }

        PlaybackConfig.refresh(this);
        ActivityTracker.attach(this);
        // The clipboard is read only while the window has focus, because Android blocks background
        // clipboard reads. Without focus the check is posted to the decor view, and
        // onWindowFocusChanged runs it again when focus arrives.
        if (hasWindowFocus()) {
            checkClipboardDeepLink();
        } else if (getWindow() != null && getWindow().getDecorView() != null) {
            getWindow().getDecorView().post(() -> checkClipboardDeepLink());
        }
        // Short drama playback is paused in onPause and resumed here only when that tab is
        // selected.
        if (selectedTabIndex == TAB_SHORT_DRAMA
                && fragments != null
                && fragments.length > TAB_SHORT_DRAMA
                && fragments[TAB_SHORT_DRAMA] instanceof ShortDramaFragment) {
            ((ShortDramaFragment) fragments[TAB_SHORT_DRAMA]).resumeIfVisible();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (fragments != null && fragments.length > TAB_SHORT_DRAMA
                && fragments[TAB_SHORT_DRAMA] instanceof ShortDramaFragment) {
            ((ShortDramaFragment) fragments[TAB_SHORT_DRAMA]).pausePlayback();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            checkClipboardDeepLink();
        }
    }

    /**
     * setIntent makes getIntent return this intent later. The tab is switched first, then any deep
     * link is handled on top of it.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent != null && intent.hasExtra("open_tab")) {
            selectTab(intent.getIntExtra("open_tab", TAB_HOME), true);
        }
        handleIntent(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a recreated activity (for example after a language change) returns to the same
        // tab.
        outState.putInt(SELECTED_TAB_STATE_KEY, selectedTabIndex);
    }

    /**
     * Collects the keys of the items that would be shown and lets NavConfigHelper pick one based
     * on "defaultBottomNavKey". The result goes through tabIndexForKey, so anything unmapped gives
     * TAB_HOME.
     */
    public final int defaultTabIndex() {
        JSONObject nav = loadNavConfig();
        String defaultKey = nav == null ? "" : nav.optString("defaultBottomNavKey", "");
        List<String> visibleKeys = new ArrayList<>();
        for (JSONObject item : buildNavItems(nav)) {
            if (isNavItemVisible(item)) {
                visibleKeys.add(item.optString("key", ""));
            }
        }
        return tabIndexForKey(NavConfigHelper.resolveDefaultKey(defaultKey, visibleKeys));
    }

    public final void checkClipboardDeepLink() {
        // Stops early when the activity is going away, checking is turned off, or the window has
        // no focus, since clipboard access then fails or returns nothing.
        if (isFinishing() || isDestroyed() || skipClipboardCheck || !hasWindowFocus()) {
            return;
        }

        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboardManager == null || !clipboardManager.hasPrimaryClip()) {
            return;
        }

        ClipData clipData = clipboardManager.getPrimaryClip();
        if (clipData == null || clipData.getItemCount() == 0) {
            return;
        }

        CharSequence rawText = clipData.getItemAt(0).coerceToText(this);
        String text = rawText == null ? "" : rawText.toString().trim();
        // Only new text is acted on: empty text, the text seen last time, and text already used
        // for a join are ignored.
        if (TextUtils.isEmpty(text) || TextUtils.equals(text, lastClipboardText) || WatchPartyDeepLink.isAlreadyConsumed(text)) {
            return;
        }

        // Stored before parsing so non-matching text isn't parsed again on the next focus change.
        lastClipboardText = text;
        WatchPartyJoinLink link = WatchPartyDeepLink.parseText(text);
        // A link to a room the user recently shared is ignored so copying one's own invite doesn't
        // open the room.
        if (link == null || WatchPartyDeepLink.isRecentSelfSharedRoom(link.getRoomCode())) {
            return;
        }

        openWatchPartyLink(text);
    }

    /**
     * Opens the lobby screen with the URI taken from the text as view data. Text without a URI
     * does nothing and isn't marked as used.
     */
    public final void openWatchPartyLink(String text) {
        Uri uri = WatchPartyDeepLink.extractUri(text);
        if (uri == null) {
            return;
        }

        WatchPartyDeepLink.markConsumedClipboardText(text);
        startActivity(new Intent(this, WatchPartyLobbyActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .setData(uri));
    }

    /**
     * Adapter for the click listener: the view is always the TextView built in addNavView.
     */
    private void onNavItemTapped(JSONObject item, View tabView) {
        onNavItemClicked((TextView) tabView, item);
    }

    /**
     * Watch party, invite, ranking, webview and short drama switch directly with animation. Home,
     * library, download and mine go through double-tap detection: a second tap on the same tab
     * within 300 ms resets the timer, so a third tap starts a new pair.
     */
    public final void onNavItemClicked(TextView view, JSONObject item) {
        if (vibrator != null && vibrator.hasVibrator()) {
            // A 30 ms one-shot buzz at amplitude 50 on the 1–255 scale.
            vibrator.vibrate(VibrationEffect.createOneShot(30L, 50));
        }

        String key = item.optString("key", "");
        if ("watchparty".equals(key)) {
            selectTab(TAB_WATCH_PARTY, true);
            return;
        }
        if ("invite".equals(key)) {
            if (!PlaybackConfig.isLoggedIn()) {
                // Remembered so onResume can finish the switch after the login screen returns.
                pendingInviteKey = key;
                ActivityUtils.startActivity(LoginActivity.class,
                        R.anim.slide_in_right,
                        R.anim.no_anim);
            } else {
                selectTab(TAB_INVITE, true);
                if (fragments[TAB_INVITE] instanceof InviteWebFragment) {
                    ((InviteWebFragment) fragments[TAB_INVITE]).loadIfNeeded();
                }
            }
            return;
        }
        if ("ranking".equals(key)) {
            selectTab(TAB_RANKING, true);
            return;
        }
        if ("webview".equals(key)) {
            selectTab(TAB_WEBVIEW, true);
            return;
        }
        if ("short_drama".equals(key)) {
            selectTab(TAB_SHORT_DRAMA, true);
            return;
        }
        long now = System.currentTimeMillis();
        boolean doubleTap = currentTabView == view && now - lastTabTapMillis < DOUBLE_TAP_INTERVAL_MS;
        if (doubleTap) {
            // Reset so the next tap starts a new pair instead of counting again as a double tap.
            lastTabTapMillis = 0L;
            if ("home".equals(key)
                    && fragments[TAB_HOME] instanceof HomeFragment) {
                ((HomeFragment) fragments[TAB_HOME]).onTabReselected();
            } else if ("library".equals(key)) {
                long uptimeMillis = SystemClock.uptimeMillis();
                // Even repeated double taps post at most one library refresh every 600 ms.
                if (uptimeMillis - lastLibraryRefreshMillis >= LIBRARY_REFRESH_INTERVAL_MS) {
                    lastLibraryRefreshMillis = uptimeMillis;
                    EventBus.getDefault().post(new RefreshEvent());
                }
            }
        } else {
            lastTabTapMillis = now;
        }

        // A tap on the tab already selected does nothing unless it is a double tap, which selects
        // again to replay the animation.
        if (currentTabView != view || doubleTap) {
            selectTab(tabIndexOfView(view), true);
        }
    }

    public final void selectTabView(TextView tabView) {
        selectTab(tabIndexOfView(tabView), false);
    }

    /**
     * HomeTabListener callback used by child fragments.
     */
    @Override
    public void selectHomeTab() {
        selectTab(TAB_HOME, true);
    }

    /**
     * The requested index is only a hint. If its view is missing or hidden, the first visible tab
     * is used, and the index is then read back from the chosen view. Example: asking for
     * TAB_RANKING with no ranking item and home first selects home and stores 0. With no visible
     * tab nothing changes.
     */
    public void selectTab(int tabIndex, boolean animateSelection) {
        TextView previousTab;
        TextView tabView = tabViewForIndex(tabIndex);
        if (tabView == null || tabView.getVisibility() != View.VISIBLE) {
            tabView = findVisibleTab();
        }
        if (tabView == null) {
            return;
        }
        tabIndex = tabIndexOfView(tabView);
        // Computed before currentTabView changes, so it is true only when arriving at the mine tab
        // from another tab.
        boolean openedUserTab = tabIndex == TAB_MINE && currentTabView != tabView;

        selectedTabIndex = tabIndex;
        previousTab = currentTabView;
        if (previousTab != null && previousTab != tabView) {
            previousTab.setSelected(false);
            if (animateSelection) {
                Animation outAnimation = AnimationUtils.loadAnimation(this, R.anim.nav_text_scale_out);
                currentTabView.startAnimation(outAnimation);
            }
        }
        tabView.setSelected(true);
        // The in-animation plays only on a real change. A non-animated call clears any running
        // animation so the view isn't left scaled.
        if (animateSelection && currentTabView != tabView) {
            Animation inAnimation = AnimationUtils.loadAnimation(this, R.anim.nav_text_scale_in);
            tabView.startAnimation(inAnimation);
        } else if (!animateSelection) {
            tabView.clearAnimation();
        }
        currentTabView = tabView;
        updateNavBackground(tabIndex);
        applyNavColors();
        // Nav state above is updated even when there is no fragment for the slot.
        if (fragments == null || tabIndex < 0 || tabIndex >= fragments.length || fragments[tabIndex] == null) {
            return;
        }

        showHideFragment(fragments[tabIndex]);
        // Leaving the short drama tab always pauses its playback so it doesn't keep playing behind
        // another tab.
        if (tabIndex != TAB_SHORT_DRAMA
                && fragments[TAB_SHORT_DRAMA] instanceof ShortDramaFragment) {
            ((ShortDramaFragment) fragments[TAB_SHORT_DRAMA]).pausePlayback();
        }
        // Each web or list tab loads its content only the first time it is shown, through
        // loadIfNeeded.
        if (tabIndex == TAB_RANKING
                && fragments[TAB_RANKING] instanceof RankFragment) {
            ((RankFragment) fragments[TAB_RANKING]).loadIfNeeded();
        } else if (tabIndex == TAB_INVITE
                && fragments[TAB_INVITE] instanceof InviteWebFragment) {
            ((InviteWebFragment) fragments[TAB_INVITE]).loadIfNeeded();
        } else if (tabIndex == TAB_WEBVIEW
                && fragments[TAB_WEBVIEW] instanceof CustomNavWebFragment) {
            ((CustomNavWebFragment) fragments[TAB_WEBVIEW]).loadIfNeeded();
        } else if (tabIndex == TAB_WATCH_PARTY
                && fragments[TAB_WATCH_PARTY] instanceof WatchPartyLobbyFragment) {
            ((WatchPartyLobbyFragment) fragments[TAB_WATCH_PARTY]).loadIfNeeded();
        } else if (tabIndex == TAB_SHORT_DRAMA
                && fragments[TAB_SHORT_DRAMA] instanceof ShortDramaFragment) {
            ((ShortDramaFragment) fragments[TAB_SHORT_DRAMA]).loadIfNeeded();
            ((ShortDramaFragment) fragments[TAB_SHORT_DRAMA]).resumeIfVisible();
        }
        // The user fragment is told it is visible on every visit, but onTabEntered runs only on an
        // animated, user-driven arrival from another tab.
        if (tabIndex == TAB_MINE) {
            fragments[TAB_MINE].setUserVisibleHint(true);
            if (animateSelection && openedUserTab
                    && fragments[TAB_MINE] instanceof UserFragment) {
                ((UserFragment) fragments[TAB_MINE]).onTabEntered();
            }
        }
    }

    /**
     * Only the short drama tab uses a black bar; every other tab gets the drawable backgrounds
     * back.
     */
    public final void updateNavBackground(int tabIndex) {
        isDarkNav = tabIndex == TAB_SHORT_DRAMA;
        if (isDarkNav) {
            bottomNavContainer.setBackgroundColor(Color.BLACK);
            if (topShadowView != null) {
                topShadowView.setBackgroundColor(Color.BLACK);
            }
        } else {
            bottomNavContainer.setBackgroundResource(R.drawable.bottom_nav_background);
            if (topShadowView != null) {
                topShadowView.setBackgroundResource(R.drawable.bottom_nav_top_shadow);
            }
        }
    }

    /**
     * Builds one selected/default color state list for all tabs. Dark mode uses white and
     * translucent white; otherwise the theme primary color and gray are used. Must run after
     * isDarkNav is set.
     */
    public final void applyNavColors() {
        int selectedColor = isDarkNav ? Color.WHITE : ThemeFallback.getFallbackColor(this);
        int unselectedColor = isDarkNav ? Color.parseColor("#99FFFFFF") : Color.parseColor("#9AA0A6");
        ColorStateList textColors = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_selected}, new int[]{}},
                new int[]{selectedColor, unselectedColor}
        );
        for (TextView tabView : tabViews.values()) {
            tabView.setTextColor(textColors);
        }
    }

    @Override
    public void onDestroy() {
        // Dismissed before the window goes away so the dialog isn't left attached to a destroyed
        // activity.
        if (updateDialog != null) {
            updateDialog.dismiss();
            updateDialog = null;
        }
        ActivityTracker.release();
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here and always routed through onBackPressedSupport, so the fragment
        // chain and the exit confirmation run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressedSupport();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Boxed Long, unboxed in the time comparison below. Starting at 0, the first press is always
     * far enough from it to only show the toast.
     */
    public Long lastBackPressMillis = 0L;
    @Override
    public void onBackPressedSupport() {
        // A fullscreen short drama player gets the first chance at back, then the top fragment.
        // Only if neither handles it does the exit check run.
        if (fragments != null
                && fragments.length > TAB_SHORT_DRAMA
                && fragments[TAB_SHORT_DRAMA] instanceof ShortDramaFragment
                && ((ShortDramaFragment) fragments[TAB_SHORT_DRAMA]).isFullscreenActive()
                && ((ShortDramaFragment) fragments[TAB_SHORT_DRAMA]).onBackPressedSupport()) {
            return;
        }
        ISupportFragment topFragment = getTopFragment();
        if (topFragment != null && topFragment.onBackPressedSupport()) {
            return;
        }

        // A second press within 2000 ms of the first exits. Otherwise the time is recorded and a
        // hint is shown; for example presses at 0 s and 2.5 s both only show the hint.
        if (System.currentTimeMillis() - lastBackPressMillis <= 2000) {
            super.onBackPressedSupport();
        } else {
            lastBackPressMillis = System.currentTimeMillis();
            ToastUtils.show(this, "再次返回退出");
        }
    }

    /**
     * Requests only the storage permissions not yet granted, so a user who granted them sees no
     * prompt.
     */
    public final void requestStoragePermissions() {
        missingPermissions.clear();
        int index = 0;
        while (index < storagePermissions.length) {
            if (ContextCompat.checkSelfPermission(this, storagePermissions[index]) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(storagePermissions[index]);
            }
            ++index;
        }
        if (!missingPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, missingPermissions.toArray(new String[missingPermissions.size()]), STORAGE_PERMISSION_REQUEST_CODE);
        }
    }

    @Subscribe(
            threadMode = ThreadMode.MAIN
    )
    public void onLanguageChangeEvent(LanguageChangeEvent event) {
        // Recreating reloads resources and nav titles in the new language; the tab comes back
        // through onSaveInstanceState.
        recreate();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only passes the result on; nothing here depends on whether the permissions were granted.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Sticky, so an event posted before this activity registered is still delivered when it
     * registers.
     */
    @Subscribe(
            sticky = true,
            threadMode = ThreadMode.MAIN
    )
    public void onOpenRecommendEvent(OpenRecommendEvent event) {
        // Taken off the bus once handled, so a later register (a recreate) doesn't get it again.
        EventBus.getDefault().removeStickyEvent(event);
        selectTab(TAB_HOME, true);
    }

    @Subscribe(
            sticky = true,
            threadMode = ThreadMode.MAIN
    )
    public void onOpenLibraryEvent(OpenLibraryEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        selectTab(TAB_LIBRARY, true);
    }
}
