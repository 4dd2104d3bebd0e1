package com.MIVEVEX.chatapp.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.nl.services.NetConnection;

/**
 * The web page behind the logo button, shown inside the app.
 */
public class WebViewActivity extends Activity {

	private static final String PAGE_URL = "http://www.chat.example/";

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);

		webView = (WebView) findViewById(R.id.web_view);
		// links open in this view, not in a browser
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(NetConnection.serverUrl(PAGE_URL));
	}

	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
