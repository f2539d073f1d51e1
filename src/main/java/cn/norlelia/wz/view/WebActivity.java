/*
 * Loads the page into a WebView with JavaScript enabled and closes the screen from its back
 * button.
 */
package cn.norlelia.wz.view;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lxx.xchen.R;

import webview.CustomWebChromeClient;

/** Shows the page "ref" under the title "title". */
public class WebActivity extends BaseActivity {

    @Override
    protected void onLoadContentView() {
        setContentView(R.layout.activity_web);
    }

    @Override
    protected void onLoad(Bundle savedInstanceState) {
        setText(R.id.title, getIntent().getStringExtra("title"));
        WebView webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        webView.setWebViewClient(new WebViewClient());
        // CustomWebChromeClient handles the page's browser-chrome events.
        webView.setWebChromeClient(new CustomWebChromeClient());
        webView.loadUrl(getIntent().getStringExtra("ref"));
        findViewById(R.id.back).setOnClickListener(v -> finish());
    }
}
