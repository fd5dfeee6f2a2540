// Stands in for the push server (CommonUtilities.SERVER_URL) that ServerUtilities registers with: a small HTTP
// server on this machine that records each client's push token (POST /registClient: regId, deviceId) and its
// device list (POST /registerAllDevice: deviceId, did, name). Setting whs.push.url points the app at it.
package com.velvalia.app02shc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PushServer {
	private final HttpServer mServer;
	/** deviceId -> push token */
	private final Map<String, String> mTokens = new ConcurrentHashMap<String, String>();
	/** deviceId -> DIDs of its devices */
	private final Map<String, List<String>> mDevices = new ConcurrentHashMap<String, List<String>>();

	/** Starts on 127.0.0.1 at port (0 = any free port). */
	public PushServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/registClient", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> form = readForm(exchange);
				boolean ok = form.containsKey("regId") && form.containsKey("deviceId");
				if (ok) {
					mTokens.put(form.get("deviceId"), form.get("regId"));
				}
				answer(exchange, ok);
			}
		});
		mServer.createContext("/registerAllDevice", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> form = readForm(exchange);
				boolean ok = form.containsKey("deviceId") && form.containsKey("did");
				if (ok) {
					String did = form.get("did");
					mDevices.put(form.get("deviceId"), did.isEmpty() ? Arrays.<String>asList() : Arrays.asList(did.split(",")));
				}
				answer(exchange, ok);
			}
		});
		mServer.start();
	}

	/** Base URL to hand to MainHelper.regGCM. */
	public String getUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public String getToken(String deviceId) {
		return mTokens.get(deviceId);
	}

	public List<String> getDevices(String deviceId) {
		return mDevices.get(deviceId);
	}

	public void stop() {
		mServer.stop(0);
	}

	private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
		InputStream is = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		while ((n = is.read(buf)) != -1) {
			body.write(buf, 0, n);
		}
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static void answer(HttpExchange exchange, boolean ok) throws IOException {
		byte[] text = (ok ? "OK" : "bad request").getBytes("UTF-8");
		exchange.sendResponseHeaders(ok ? 200 : 400, text.length);
		exchange.getResponseBody().write(text);
		exchange.close();
	}
}
