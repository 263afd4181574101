/*
 * The bottom bar's invite tab (nav item "invite"; MainActivity opens it only when logged in):
 * loadIfNeeded loads the invite page, the "url" of the "invite" item of the "nav" config, into
 * the WebView once.
 */
package cn.calsavel.vod.ui.invite;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.calsavel.vod.R;
import cn.calsavel.vod.base.BaseMainFragment;
import helper.AppConfigStore;

public class InviteWebFragment extends BaseMainFragment {
    private WebView webView;
    /**
     * Set once a load has started, so later calls do not reload the page; onDestroyView clears it
     * so a recreated view loads the page again.
     */
    private boolean loaded;

    public static InviteWebFragment newInstance() {
        return new InviteWebFragment();
    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_web;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView = view.findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
    }

    /**
     * The invite address is read from the config on every call, including after the page has
     * loaded.
     */
    public void loadIfNeeded() {
        String url = inviteUrl();
        // Before onViewCreated, or while the config has no invite address, this returns without
        // setting loaded, so a later call can still load the page.
        if (webView == null || loaded || TextUtils.isEmpty(url)) return;
        loaded = true;
        webView.loadUrl(url);
    }

    private static String inviteUrl() {
        try {
            // Any failure to read or parse the "nav" value is caught below, and the result is then
            // an empty string; a missing bottomNavItems array ends the loop at once.
            JSONArray items = new JSONObject(AppConfigStore.getConfigValue("nav")).optJSONArray("bottomNavItems");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                // The first item whose key is "invite" decides the result; if that item has no
                // url, the result is empty and nothing loads.
                if (item != null && "invite".equals(item.optString("key"))) return item.optString("url", "");
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    @Override
    public void onDestroyView() {
        // The WebView is destroyed and dropped together, so a call to loadIfNeeded after this sees
        // no view and does nothing.
        if (webView != null) webView.destroy();
        webView = null;
        loaded = false;
        super.onDestroyView();
    }
}
