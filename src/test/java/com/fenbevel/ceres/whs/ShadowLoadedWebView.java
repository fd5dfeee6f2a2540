package com.fenbevel.ceres.whs;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

/**
 * A web view whose page loads as on a phone: its client hears the page start and finish. Robolectric's never
 * finishes, so Cordova's load timeout would show its error dialog 20 s later, in whatever test runs then.
 */
@Implements(WebView.class)
public class ShadowLoadedWebView extends ShadowWebView {
	@RealObject
	private WebView mReal;

	@Implementation
	@Override
	protected void loadUrl(String url, Map<String, String> headers) {
		super.loadUrl(url, headers);
		WebViewClient client = getWebViewClient();
		if (client != null && !url.startsWith("javascript:")) {
			client.onPageStarted(mReal, url, null);
			client.onPageFinished(mReal, url);
		}
	}
}
