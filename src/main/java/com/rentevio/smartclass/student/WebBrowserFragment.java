/*
 * Hosts a WebView that loads the "url" argument, with JavaScript enabled and links opened inside
 * the same view. A new WebView is created for each view and destroyed with it, and onKeyDown lets
 * Back step through the page history first.
 */
package com.rentevio.smartclass.student;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 网页内容：加载参数 "url"，返回键先在网页中后退
 */
public class WebBrowserFragment extends Fragment {

    private WebView webView;

    public WebBrowserFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        webView = new WebView(inflater.getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        // 链接在本页面中打开
        webView.setWebViewClient(new WebViewClient());
        Bundle args = getArguments();
        // With no arguments or no "url", the view stays blank.
        String url = args != null ? args.getString("url") : null;
        if (url != null) {
            webView.loadUrl(url);
        }
        return webView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulling the field makes onKeyDown return false once the view is gone.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    /**
     * @return true 已在网页中后退
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false when there is no page history, leaving Back to the caller.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }
}
