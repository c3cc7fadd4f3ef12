package com.raldeto.ponds.skinadvisorlive.gui.activity;

import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.gui.activity.common.BaseToolbarActivity;
import com.raldeto.ponds.skinadvisorlive.utils.Utils;

/**
 * Shows the web page of the "url" extra under the "title" extra. In mode 0 every link opens in
 * this screen; in mode 1 (a shop list) links to other sites open in the phone's browser.
 */
public class WebViewActivity extends BaseToolbarActivity {
    public static final int MODE_INTERNAL = 0;
    public static final int MODE_EXTERNAL_LINKS = 1;

    private WebView webView;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_webview;
    }

    @Nullable
    @Override
    public String getScreenTitle() {
        return getIntent().getStringExtra("title");
    }

    @Override
    public void afterCreate() {
        super.afterCreate();
        final int mode = getIntent().getIntExtra("mode", MODE_INTERNAL);
        final String url = getIntent().getStringExtra("url");
        final String host = url != null ? Uri.parse(url).getHost() : null;
        final View progress = findViewById(R.id.web_pb);

        webView = (WebView) findViewById(R.id.web_view);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String link) {
                if (mode == MODE_EXTERNAL_LINKS && host != null && !host.equals(Uri.parse(link).getHost())) {
                    Utils.openUrl(WebViewActivity.this, link);
                    return true;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String link, Bitmap favicon) {
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String link) {
                progress.setVisibility(View.GONE);
            }
        });
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
