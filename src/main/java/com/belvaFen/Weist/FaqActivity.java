/*
 * Shows the FAQ web page in the policy layout under a toolbar whose arrow closes the screen. A
 * loader view stays visible until the WebView reports that the page has finished, and is then
 * hidden.
 */
package com.belvaFen.Weist;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Objects;

/**
 * The FAQ page, shown like PolicyActivity shows the rules.
 */
public class FaqActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.policy);
        Toolbar toolbar = findViewById(R.id._toolbar);
        setSupportActionBar(toolbar);
        // requireNonNull only throws if setSupportActionBar left no action bar, which would mean
        // the toolbar lookup above failed.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        // The arrow finishes this activity, so the user returns to whichever screen opened it
        // rather than to a declared parent.
        toolbar.setNavigationOnClickListener(v -> finish());
        setTitle("FAQs");

        View loader = findViewById(R.id.loader);
        WebView webView = findViewById(R.id.webview1);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Only the loader is hidden here; this callback leaves the WebView's own
                // visibility unchanged.
                loader.setVisibility(View.GONE);
            }
        });
        webView.loadUrl("https://site.example/faqs");
    }
}
