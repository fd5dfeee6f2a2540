/*
 * Checks connectivity through the active network that the system ConnectivityManager reports, and
 * fetches a URL's body as text. Both checks share one private lookup, and each treats a missing
 * active network as false. getContent blocks until the body is read or a 10-second connect or read
 * timeout fires.
 */
package com.garvivex.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class StarxNetworkUtil {
	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	public static boolean isWifi(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * Reads the body of an HTTP GET as UTF-8 text; throws on a status other than 200.
	 */
	public static String getContent(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// The status is checked before getInputStream; the exception on a non-200 code still
			// passes through finally, so the connection is disconnected.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int ch;
			while ((ch = is.read(buf)) != -1) {
				out.write(buf, 0, ch);
			}
			is.close();
			// Decoding once over all collected bytes keeps a multibyte UTF-8 character intact even
			// when it is split across two 1024-byte reads.
			return out.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}
}
