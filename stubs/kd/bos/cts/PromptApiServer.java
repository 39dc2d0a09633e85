// Stand-in for the translation web API (app token, login and prompt lookup): an HTTP server on loopback that
// issues tokens for the app it is given and answers prompt lookups from the entries put into it.
package kd.bos.cts;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class PromptApiServer implements AutoCloseable {
	private final String appId;
	private final String appSecret;
	private final HttpServer server;
	/** project -> locale -> resource id -> text */
	private final Map<String, Map<String, Map<String, String>>> entries = new ConcurrentHashMap<>();
	private final Set<String> appTokens = ConcurrentHashMap.newKeySet();
	private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
	private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();
	private final AtomicInteger failures = new AtomicInteger();

	/** Starts the server on a free loopback port, accepting the given app id and secret. */
	public PromptApiServer(String appId, String appSecret) throws IOException {
		this.appId = appId;
		this.appSecret = appSecret;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/api/getAppToken.do", ex -> answer(ex, this::appToken));
		server.createContext("/api/login.do", ex -> answer(ex, this::login));
		server.createContext("/kapi/v2/cts/prompt/lang/getString", ex -> answer(ex, this::getString));
		server.start();
	}

	/** The base address, e.g. "http://127.0.0.1:40123". */
	public String url() {
		return "http://" + server.getAddress().getHostString() + ':' + server.getAddress().getPort();
	}

	/** Adds an entry; a project is known once it has one entry in any locale. */
	public PromptApiServer put(String project, String locale, String resId, String text) {
		entries.computeIfAbsent(project, k -> new ConcurrentHashMap<>())
				.computeIfAbsent(locale, k -> new ConcurrentHashMap<>()).put(resId, text);
		return this;
	}

	/** The next count posts, whatever their path, fail with HTTP 503. */
	public void failPosts(int count) {
		failures.set(count);
	}

	/** Number of posts received on the path, failed ones included. */
	public int requests(String path) {
		AtomicInteger n = requests.get(path);
		return n == null ? 0 : n.get();
	}

	private JSONObject appToken(JSONObject body, HttpExchange ex) {
		if (!appId.equals(body.getString("appId")) || !appSecret.equals(body.getString("appSecuret"))) {
			return tokenAnswer(null, null);
		}
		String token = UUID.randomUUID().toString();
		appTokens.add(token);
		return tokenAnswer("app_token", token);
	}

	private JSONObject login(JSONObject body, HttpExchange ex) {
		String user = body.getString("user");
		if (!appTokens.contains(body.getString("apptoken")) || user == null || user.isEmpty()) {
			return tokenAnswer(null, null);
		}
		String token = UUID.randomUUID().toString();
		accessTokens.add(token);
		return tokenAnswer("access_token", token);
	}

	private static JSONObject tokenAnswer(String key, String token) {
		JSONObject res = new JSONObject();
		res.put("status", token != null);
		res.put("data", token == null ? null : new JSONObject().fluentPut(key, token));
		if (token == null) {
			res.put("message", "invalid credentials");
		}
		return res;
	}

	/** errorCode 403 for an unknown access token, 404 for an unknown project, else 0 with the locale's entries. */
	private JSONObject getString(JSONObject body, HttpExchange ex) {
		JSONObject res = new JSONObject();
		Map<String, Map<String, String>> project = entries.get(String.valueOf(body.getString("projectName")));
		if (!accessTokens.contains(ex.getRequestHeaders().getFirst("accessToken"))) {
			res.put("errorCode", 403);
			res.put("errorMsg", "invalid access token");
		} else if (project == null) {
			res.put("errorCode", 404);
			res.put("errorMsg", "no such project");
		} else {
			res.put("errorCode", 0);
			res.put("data", project.getOrDefault(body.getString("locale"), Map.of()));
		}
		return res;
	}

	private void answer(HttpExchange ex, Handler handler) throws IOException {
		String path = ex.getRequestURI().getPath();
		requests.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
		try (InputStream in = ex.getRequestBody()) {
			String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			if (!"POST".equals(ex.getRequestMethod())) {
				ex.sendResponseHeaders(405, -1);
				return;
			}
			if (failures.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
				ex.sendResponseHeaders(503, -1);
				return;
			}
			byte[] out = JSON.toJSONString(handler.apply(JSON.parseObject(text), ex)).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		} finally {
			ex.close();
		}
	}

	private interface Handler {
		JSONObject apply(JSONObject body, HttpExchange ex);
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
