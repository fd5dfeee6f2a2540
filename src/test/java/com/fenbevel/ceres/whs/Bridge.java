package com.fenbevel.ceres.whs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/** The web page's side of the bridges, as the web view calls them, for tests. */
class Bridge {
	private static final AtomicInteger ms_callbackId = new AtomicInteger();
	private final CordovaWebView mWebView;
	private final NativeToJsMessageQueue mQueue;

	Bridge(WHS whs) throws Exception {
		Field appView = CordovaActivity.class.getDeclaredField("appView");
		appView.setAccessible(true);
		mWebView = (CordovaWebView) appView.get(whs);
		Field queue = mWebView.getClass().getDeclaredField("nativeToJsMessageQueue");
		queue.setAccessible(true);
		mQueue = (NativeToJsMessageQueue) queue.get(mWebView);
		mQueue.setBridgeMode(0);	// the page takes the results from the queue
	}

	/** Runs a plugin action as cordova.exec does and returns what the plugin answered (status and message), or null. */
	String exec(String service, String action, String jsonArgs) {
		String callbackId = service + ms_callbackId.incrementAndGet();
		mWebView.getPluginManager().exec(service, action, callbackId, jsonArgs);
		return waitFor(() -> {
			String out = mQueue.popAndEncode(false);
			return out != null && out.contains(callbackId) ? out : null;
		}, 20000);
	}

	/** The last JavaScript WHS ran on the page, once it contains the text. */
	String pageCall(String text) {
		return waitFor(() -> {
			String url = shadowOf(mWebView.getView() instanceof android.webkit.WebView ? (android.webkit.WebView) mWebView.getView() : null).getLastLoadedUrl();
			return url != null && url.contains(text) ? url : null;
		}, 20000);
	}

	static <T> T waitFor(Supplier<T> what, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			T t = what.get();
			if (t != null || System.currentTimeMillis() > end)
				return t;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return null;
			}
		}
	}
}
