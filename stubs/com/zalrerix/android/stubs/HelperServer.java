/*
 * Stand-in for the helper's server, which cannot be had here: an HTTP server on 127.0.0.1 (JDK
 * com.sun.net.httpserver) with the routes the app calls, keeping its state in memory. Binding
 * sessions wait until the stand-in route POST /binding-sessions/{nonce}/scan plays the phone that
 * scans the code; it binds the session's device token to the account in its body.
 */
package com.zalrerix.android.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HelperServer {
	public static final String DOWNLOAD_ROOT = "https://helper.example/bazzar-assets/bazaar/client-updates/android/";

	private final HttpServer server;
	/** Binding sessions by nonce: the device token and, once scanned, the account. */
	private final Map<String, JSONObject> bindings = new ConcurrentHashMap<>();
	/** Bound accounts by live device token. */
	private final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
	/** What each account's syncs were accepted, runs and battles by id. */
	public final Map<String, Map<String, JSONObject>> runs = new ConcurrentHashMap<>();
	public final Map<String, Map<String, JSONObject>> battles = new ConcurrentHashMap<>();
	/** Every sync body received, in order. */
	public final List<JSONObject> syncs = new CopyOnWriteArrayList<>();
	public volatile String latestVersion = "1.0.0";

	public HelperServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		JSONObject reply = new JSONObject();
		try {
			String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			JSONObject request = body.isEmpty() ? new JSONObject() : new JSONObject(body);
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			String token = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
			JSONObject account = devices.get(token);
			String[] parts = path.split("/");
			if (method.equals("POST") && path.equals("/binding-sessions")) {
				String nonce = UUID.randomUUID().toString();
				String expiresAt = Instant.now().plusSeconds(300).toString();
				bindings.put(nonce, new JSONObject().put("deviceToken", request.getString("deviceToken")).put("expiresAt", expiresAt));
				reply.put("nonce", nonce).put("expiresAt", expiresAt);
			} else if (path.startsWith("/binding-sessions/") && bindings.containsKey(parts[2])) {
				JSONObject binding = bindings.get(parts[2]);
				if (method.equals("POST") && parts.length == 4 && parts[3].equals("scan")) {
					binding.put("account", request);
					devices.put(binding.getString("deviceToken"), request);
				}
				reply.put("status", binding.has("account") ? "bound" : "pending");
			} else if (path.startsWith("/device") && account == null) {
				status = 401;
			} else if (method.equals("GET") && path.equals("/device")) {
				reply.put("accountId", account.getString("accountId"))
					.put("accountAlias", account.optString("accountAlias"))
					.put("nickname", account.optString("nickname"))
					.put("avatarUrl", account.optString("avatarUrl"));
			} else if (method.equals("POST") && path.equals("/device/token/refresh")) {
				devices.remove(token);
				devices.put(request.getString("deviceToken"), account);
			} else if (method.equals("DELETE") && path.equals("/device/binding")) {
				devices.remove(token);
			} else if (method.equals("POST") && path.equals("/device/sync") && request.optInt("protocolVersion") == 3) {
				syncs.add(request);
				String owner = account.getString("accountId");
				reply.put("acceptedRuns", keep(runs, owner, request.getJSONArray("runs"), "runId"))
					.put("acceptedBattles", keep(battles, owner, request.getJSONArray("battles"), null));
			} else if (method.equals("GET") && path.equals("/client-update")) {
				String query = exchange.getRequestURI().getQuery(), current = query.replaceFirst(".*version=([^&]*).*", "$1");
				reply.put("latestVersion", latestVersion)
					.put("updateAvailable", compare(latestVersion, current) > 0)
					.put("downloadUrl", DOWNLOAD_ROOT + latestVersion + "/BazaarHelper-" + latestVersion + ".apk");
			} else {
				status = 404;
			}
		} catch (Exception malformed) {
			status = 400;
		}
		byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, status == 200 ? bytes.length : -1);
		try (OutputStream output = exchange.getResponseBody()) {
			if (status == 200) output.write(bytes);
		}
	}

	/** Stores each item under its id (a battle's is detail.battle.battleId) and counts them. */
	private static int keep(Map<String, Map<String, JSONObject>> store, String owner, JSONArray items, String idField) throws Exception {
		Map<String, JSONObject> owned = store.computeIfAbsent(owner, key -> new ConcurrentHashMap<>());
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			owned.put(idField != null ? item.getString(idField)
				: item.getJSONObject("detail").getJSONObject("battle").getString("battleId"), item);
		}
		return items.length();
	}

	private static int compare(String left, String right) {
		String[] a = left.split("\\."), b = right.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int difference = Integer.parseInt(i < a.length ? a[i] : "0") - Integer.parseInt(i < b.length ? b[i] : "0");
			if (difference != 0) return difference;
		}
		return 0;
	}
}
