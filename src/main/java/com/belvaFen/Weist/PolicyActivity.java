/*
 * Shows the rules and policies page in a WebView, with a loader layout in its place until loading
 * ends. The WebViewClient swaps the loader and the WebView at each page start and finish. Both the
 * toolbar arrow and the system back button close the screen through the back dispatcher.
 */
package com.belvaFen.Weist;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import android.annotation.SuppressLint;

import java.util.Objects;

public class PolicyActivity extends AppCompatActivity {

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.policy);
		Toolbar toolbar = findViewById(R.id._toolbar);
		setSupportActionBar(toolbar);
		Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(v -> onBackClicked(v));
		setTitle("Rules & Policies");

		WebView webView = findViewById(R.id.webview1);
		LinearLayout loader = findViewById(R.id.loader);
		webView.setWebViewClient(
			new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					loader.setVisibility(View.GONE);
					webView.setVisibility(View.VISIBLE);
					super.onPageFinished(view, url);
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					loader.setVisibility(View.VISIBLE);
					webView.setVisibility(View.GONE);
					super.onPageStarted(view, url, favicon);
				}
			});
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		// Serves a cached copy whenever one exists, even if stale, and uses the network only
		// otherwise.
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webView.loadUrl("https://cliprise.example/rules-mobile");

		// Set right after loadUrl so the loader shows before the first onPageStarted callback
		// arrives.
		loader.setVisibility(View.VISIBLE);
		webView.setVisibility(View.GONE);
		    
	    // Handle OnBackPressedDispatcher
	    this.getOnBackPressedDispatcher()
	        .addCallback(
	            this,
	            new OnBackPressedCallback(true) {
	                @Override
	                public void handleOnBackPressed() {
	                    finish();

	                }
	            });

	}
	
	/**
	 * Goes through the dispatcher so the registered callback runs and finishes the activity.
	 */
	private void onBackClicked(View v) {
		this.getOnBackPressedDispatcher().onBackPressed();
	}

}
