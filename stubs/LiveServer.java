/*
 * Stand-in for the live API server (live-api.example), which can't be had here:
 * a small working replacement on 127.0.0.1. The library reaches it through the
 * JVM's http.proxyHost/http.proxyPort settings. It checks each request's
 * Appkey and Signature as RdHttpClient signs them, keeps users, their rooms
 * and the files uploaded to them in memory, and answers in JSON.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveServer {
	private static final String PATH = "/api/live/";
	private static final Pattern NAME = Pattern.compile("[; ]name=([^;\r\n]+)");
	private static final Pattern FILENAME = Pattern.compile("filename=([^;\r\n]+)");
	private final HttpServer server;
	private final String appKey;
	private final String appSecret;
	private final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
	private final Map<String, JSONObject> rooms = new HashMap<String, JSONObject>();
	private int requests;

	public LiveServer(int port, String appKey, String appSecret) throws IOException {
		this.appKey = appKey;
		this.appSecret = appSecret;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] reply;
				try {
					reply = answer(exchange).toString().getBytes(StandardCharsets.UTF_8);
				} catch (JSONException e) {
					reply = ("{\"code\":400,\"msg\":\"" + e.getMessage() + "\"}").getBytes(StandardCharsets.UTF_8);
				}
				exchange.getResponseHeaders().set("Content-Type", "application/json");
				exchange.sendResponseHeaders(200, reply.length);
				exchange.getResponseBody().write(reply);
				exchange.close();
			}
		});
		server.start();
	}

	public synchronized void addUser(String uid, String name, String liveid) throws JSONException {
		users.put(uid, new JSONObject().put("uid", uid).put("name", name).put("liveid", liveid));
		rooms.put(liveid, new JSONObject().put("uid", uid).put("status", 0).put("files", new JSONArray()));
	}

	/** how many requests have come */
	public synchronized int requests() {
		return requests;
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized JSONObject answer(HttpExchange exchange) throws IOException, JSONException {
		requests++;
		String nonce = exchange.getRequestHeaders().getFirst("Nonce");
		String timestamp = exchange.getRequestHeaders().getFirst("Timestamp");
		if (!appKey.equals(exchange.getRequestHeaders().getFirst("Appkey"))
				|| !sha1(appSecret + nonce + timestamp).equals(exchange.getRequestHeaders().getFirst("Signature"))) {
			return new JSONObject().put("code", 401).put("msg", "bad Appkey or Signature");
		}
		Map<String, String> params = new HashMap<String, String>();
		Map<String, Integer> files = new LinkedHashMap<String, Integer>();
		readParams(exchange, params, files);
		String path = exchange.getRequestURI().getPath();
		String action = path.startsWith(PATH) ? path.substring(PATH.length()) : path;
		if (action.equals("getliveuser")) {
			JSONArray live = new JSONArray();
			for (JSONObject user : users.values()) {
				int status = rooms.get(user.getString("liveid")).getInt("status");
				if (status >= 1 && status <= 3) {
					live.put(new JSONObject(user.toString()).put("status", status));
				}
			}
			return ok(live);
		}
		if (action.equals("getuserinfo")) {
			JSONObject user = users.get(params.get("uid"));
			if (user == null) {
				return notFound("uid");
			}
			return ok(new JSONObject(user.toString()).put("status", rooms.get(user.getString("liveid")).getInt("status")));
		}
		String liveid = params.get("liveid");
		JSONObject room = rooms.get(liveid);
		if (!action.equals("getinfo") && !action.equals("setliveid")
				&& !action.equals("getuploadpath") && !action.equals("upload")) {
			return notFound("path");
		}
		if (room == null) {
			return notFound("liveid");
		}
		if (action.equals("setliveid")) {
			room.put("status", Integer.parseInt(params.get("status")));
		} else if (action.equals("getuploadpath")) {
			String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + PATH + "upload";
			return ok(new JSONObject().put("liveid", liveid).put("url", url));
		} else if (action.equals("upload")) {
			for (Map.Entry<String, Integer> file : files.entrySet()) {
				room.getJSONArray("files").put(new JSONObject().put("name", file.getKey()).put("size", file.getValue()));
			}
		}
		return ok(new JSONObject(room.toString()).put("liveid", liveid));
	}

	/** params come as a JSON object body, or as multipart parts split on the boundary; a multipart body without its closing delimiter brings none */
	private static void readParams(HttpExchange exchange, Map<String, String> params, Map<String, Integer> files)
			throws IOException, JSONException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		if (body.trim().startsWith("{")) {
			JSONObject json = new JSONObject(utf8(body));
			for (Iterator<String> keys = json.keys(); keys.hasNext();) {
				String key = keys.next();
				params.put(key, json.getString(key));
			}
			return;
		}
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		int at = type == null ? -1 : type.indexOf("boundary=");
		if (at < 0) {
			return;
		}
		String delimiter = "\r\n--" + type.substring(at + 9).trim();
		if (!body.endsWith(delimiter + "--\r\n")) {
			return;
		}
		for (String part : body.split(Pattern.quote(delimiter))) {
			int end = part.indexOf("\r\n\r\n");
			if (!part.startsWith("\r\n") || end < 0) {
				continue;
			}
			String headers = part.substring(0, end);
			String content = part.substring(end + 4);
			Matcher name = NAME.matcher(headers);
			Matcher filename = FILENAME.matcher(headers);
			if (filename.find()) {
				files.put(utf8(filename.group(1)), content.length());
			} else if (name.find()) {
				params.put(name.group(1), utf8(content));
			}
		}
	}

	private static String utf8(String latin1) {
		return new String(latin1.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
	}

	private static JSONObject ok(Object data) throws JSONException {
		return new JSONObject().put("code", 200).put("data", data);
	}

	private static JSONObject notFound(String what) throws JSONException {
		return new JSONObject().put("code", 404).put("msg", "unknown " + what);
	}

	private static String sha1(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
