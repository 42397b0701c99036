/*
 * Shows a web page whose URL and title come from the starting intent, with JavaScript on and file
 * access off. When loading fails, the view falls back to one of two bundled pages chosen by the
 * title, and links open inside the same view.
 */
package com.dralario.pwdcheck.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralario.pwdcheck.R;

public class WebViewActivity extends BaseActivity {

    private WebView webView;
    private String pageUrl;
    private String pageTitle;
    private TextView titleText;
    private LinearLayout backButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        webView = findViewById(R.id.webView);
        titleText = findViewById(R.id.titleText);

        // The title also picks the fallback page on error, so it must match the agreement title
        // exactly to get the protocol page.
        pageTitle = getIntent().getStringExtra("title");
        pageUrl = getIntent().getStringExtra("url");

        titleText.setText(pageTitle);

        backButton = findViewById(R.id.pageBackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // 禁止访问本地文件（android_asset 不受影响）
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        // 关闭内置缩放控件
        webSettings.setBuiltInZoomControls(false);

        webView.loadUrl(pageUrl);

        webView.setWebViewClient(new FallbackWebViewClient());
    }

    private class FallbackWebViewClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Only the exact agreement title loads protocol.html; every other title loads
            // privacy.html.
            if (pageTitle.equals("用户协议")) {
                view.loadUrl("file:///android_asset/protocol.html");
            } else {
                view.loadUrl("file:///android_asset/privacy.html");
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads the link in this view and returns false, so the WebView also handles the
            // navigation itself.
            view.loadUrl(url);
            return false;
        }
    }
}
