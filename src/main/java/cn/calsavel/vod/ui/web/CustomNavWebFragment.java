/*
 * The bottom bar's web tab (nav item "webview"): MainActivity hands it the item's configured
 * address with setUrl at each rebuild of the bar, and loadIfNeeded, called when the tab is
 * selected, loads that page in the WebView unless it is the page already loaded.
 */
package cn.calsavel.vod.ui.web;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.calsavel.vod.R;
import cn.calsavel.vod.base.BaseMainFragment;

public class CustomNavWebFragment extends BaseMainFragment {
    private WebView webView;
    private String url;
    private String loadedUrl;

    public static CustomNavWebFragment newInstance() {
        return new CustomNavWebFragment();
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

    public void setUrl(String url) {
        this.url = url;
    }

    public void loadIfNeeded() {
        if (webView == null || TextUtils.isEmpty(url) || url.equals(loadedUrl)) return;
        loadedUrl = url;
        webView.loadUrl(url);
    }

    @Override
    public void onDestroyView() {
        if (webView != null) webView.destroy();
        webView = null;
        loadedUrl = null;
        super.onDestroyView();
    }
}
