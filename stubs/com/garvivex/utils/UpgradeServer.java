// Stands in for the app-upgrade server that StarxCheckApkUpgrade asks: a small HTTP server on this machine that
// serves the version file ({"verCode":"..","verName":".."}) and the APK under the names the caller gives.
// Setting whs.upgrade.url points the app at it. It stands in for the gateway-firmware server
// (ProjectDefineValue) too, serving the firmware's version file and the firmware: setting whs.fw.url.
package com.garvivex.utils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class UpgradeServer {
	private final HttpServer mServer;

	/** Starts on 127.0.0.1 at port (0 = any free port); serves /apkVerFile and /apkName. */
	public UpgradeServer(int port, String apkVerFile, int verCode, String verName, String apkName, byte[] apk)
			throws IOException {
		String version = "{\"verCode\":\"" + verCode + "\",\"verName\":\"" + verName + "\"}";
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/" + apkVerFile, new FileHandler(version.getBytes("UTF-8"), "application/json"));
		mServer.createContext("/" + apkName, new FileHandler(apk, "application/vnd.android.package-archive"));
		mServer.start();
	}

	/** Base URL to hand to StarxCheckApkUpgrade (ends with "/"). */
	public String getUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
	}

	public void stop() {
		mServer.stop(0);
	}

	private static class FileHandler implements HttpHandler {
		private final byte[] mData;
		private final String mType;

		FileHandler(byte[] data, String type) {
			mData = data;
			mType = type;
		}

		@Override
		public void handle(HttpExchange exchange) throws IOException {
			exchange.getResponseHeaders().set("Content-Type", mType);
			exchange.sendResponseHeaders(200, mData.length);
			OutputStream out = exchange.getResponseBody();
			out.write(mData);
			out.close();
		}
	}
}
