// Stand-in for the app's backend, not the real one: the HTTP side of the stand-in server.
// A small HTTP/1.1 server under /pda/ (one request per connection). Not the JDK HttpServer: that
// one refuses request lines that are not valid URIs, and the app sends some query values raw
// (e.g. msgbox type=1|2|3|4|5). Always HTTP 200 with the outcome in the body's result/message
// (json/BaseJson). Bodies are URL-encoded JSON. The account of a request comes from its AUTH
// header: URLEncoder(Base64(DES/ECB/PKCS5Padding(json))), key = SHA1 hex of (path + DATE).
// Route classes (Accounts, Tabs, ...) register handlers with on(...).
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

final class Http {
	static final String BASE = "/pda/";

	interface Handler {
		Object handle(Req r) throws Exception;
	}

	/** a binary reply: application/octet-stream with Content-Length, plus any extra headers */
	static final class Bytes {
		final byte[] data;
		final Map<String, String> headers = new LinkedHashMap<>();
		Bytes(byte[] data) { this.data = data; }
	}

	static final class Req {
		String method, path, rawPath;
		String[] seg;
		final Map<String, String> query = new HashMap<>();
		/** request headers, names case-insensitive */
		final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		byte[] body;
		/** decrypted AUTH ({username, password, company_id, signature}), null if absent or unreadable */
		JSONObject auth;
		/** the signed-in user record, set for routes that require it */
		JSONObject user;

		String q(String key) { return query.get(key); }
		int qInt(String key, int dflt) {
			try { return Integer.parseInt(query.get(key)); } catch (Exception e) { return dflt; }
		}
		int segInt(int i) {
			try { return Integer.parseInt(seg[i]); } catch (Exception e) { return -1; }
		}
		private JSONObject json;
		/** the body: URL-decoded, then parsed as JSON; empty object when there is none */
		JSONObject json() {
			if (json == null) {
				String s = new String(body, StandardCharsets.UTF_8);
				json = s.trim().isEmpty() ? new JSONObject() : JSON.parseObject(URLDecoder.decode(s, StandardCharsets.UTF_8));
			}
			return json;
		}
	}

	private static final class Route {
		String method;
		String[] pattern;
		boolean auth;
		Handler handler;
	}

	final Store store;
	private final List<Route> routes = new ArrayList<>();
	private ServerSocket server;

	Http(Store store) {
		this.store = store;
	}

	/**
	 * Pattern segments after /pda/: "*" any one segment, "#" a number, "**" the rest (last only).
	 * auth = the request must carry the AUTH of a known user with the right password.
	 */
	void on(String method, String pattern, boolean auth, Handler h) {
		Route r = new Route();
		r.method = method;
		r.pattern = pattern.split("/");
		r.auth = auth;
		r.handler = h;
		routes.add(r);
	}

	void start(String host, int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName(host));
		ExecutorService pool = Executors.newCachedThreadPool(run -> {
			Thread t = new Thread(run, "stand-in-http");
			t.setDaemon(true);
			return t;
		});
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					pool.execute(() -> serve(socket));
				} catch (IOException e) {
					if (!server.isClosed()) e.printStackTrace();
				}
			}
		}, "stand-in-http-accept");
		accept.start();
	}

	static JSONObject ok() {
		JSONObject o = new JSONObject(true);
		o.put("result", 200);
		o.put("message", "");
		return o;
	}

	static JSONObject fail(int code, String message) {
		JSONObject o = new JSONObject(true);
		o.put("result", code);
		o.put("message", message);
		return o;
	}

	private void serve(Socket socket) {
		try (Socket sk = socket) {
			sk.setSoTimeout(60 * 1000);
			InputStream in = new BufferedInputStream(sk.getInputStream());
			Req r = new Req();
			String[] line = readLine(in).split(" ");
			if (line.length < 2) return;
			r.method = line[0];
			String target = line[1];
			for (String h; !(h = readLine(in)).isEmpty(); ) {
				int i = h.indexOf(':');
				if (i > 0) r.headers.put(h.substring(0, i).trim(), h.substring(i + 1).trim());
			}
			String length = r.headers.get("Content-Length");
			r.body = in.readNBytes(length == null ? 0 : Integer.parseInt(length));
			int q = target.indexOf('?');
			r.rawPath = q < 0 ? target : target.substring(0, q);
			if (q >= 0) {
				for (String kv : target.substring(q + 1).split("&")) {
					int i = kv.indexOf('=');
					r.query.put(i < 0 ? kv : kv.substring(0, i), decodeQuery(i < 0 ? "" : kv.substring(i + 1)));
				}
			}
			reply(sk.getOutputStream(), handle(r, target));
		} catch (Exception e) {
			System.err.println("[stand-in server] connection failed: " + e);
		}
	}

	private Object handle(Req r, String target) {
		try {
			r.auth = readAuth(r.rawPath, r.headers.get("AUTH"), r.headers.get("DATE"));
			r.path = r.rawPath.startsWith(BASE) ? r.rawPath.substring(BASE.length()) : null;
			Route route = null;
			if (r.path != null) {
				r.seg = r.path.split("/");
				for (Route rt : routes) {
					if (rt.method.equals(r.method) && matches(rt.pattern, r.seg)) {
						route = rt;
						break;
					}
				}
			}
			if (route == null) {
				System.err.println("[stand-in server] unknown request: " + r.method + " " + target);
				synchronized (store) {
					store.list("unknown_requests").add(r.method + " " + target);
				}
				return fail(404, "服务器不支持此请求");
			}
			synchronized (store) {
				Object out = route.auth ? signIn(r) : null;
				return out != null ? out : route.handler.handle(r);
			}
		} catch (Exception e) {
			System.err.println("[stand-in server] error in " + r.method + " " + target);
			e.printStackTrace();
			return fail(500, "服务器内部错误");
		}
	}

	private static void reply(OutputStream os, Object out) throws IOException {
		byte[] bytes;
		StringBuilder head = new StringBuilder("HTTP/1.1 200 OK\r\n");
		if (out instanceof Bytes) {
			bytes = ((Bytes) out).data;
			head.append("Content-Type: application/octet-stream\r\n");
			for (Map.Entry<String, String> e : ((Bytes) out).headers.entrySet()) {
				head.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
			}
		} else {
			// non-ASCII as JSON unicode escapes: the app decodes the body with the platform charset
			bytes = JSON.toJSONString(out, SerializerFeature.BrowserCompatible,
					SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8);
			head.append("Content-Type: application/json;charset=UTF-8\r\n");
		}
		head.append("Content-Length: ").append(bytes.length).append("\r\nConnection: close\r\n\r\n");
		os.write(head.toString().getBytes(StandardCharsets.UTF_8));
		os.write(bytes);
		os.flush();
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != '\n'; ) {
			if (c == -1) break;
			if (c != '\r') b.write(c);
		}
		return b.toString(StandardCharsets.UTF_8);
	}

	private static String decodeQuery(String v) {
		try {
			return URLDecoder.decode(v, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return v; // values the app sends unencoded
		}
	}

	private static boolean matches(String[] pattern, String[] seg) {
		for (int i = 0; i < pattern.length; i++) {
			if (pattern[i].equals("**")) return true;
			if (i >= seg.length) return false;
			if (pattern[i].equals("*")) continue;
			if (pattern[i].equals("#")) {
				if (!seg[i].matches("-?\\d+")) return false;
				continue;
			}
			if (!pattern[i].equals(seg[i])) return false;
		}
		return pattern.length == seg.length;
	}

	/** sets r.user, or returns the failure reply (4004 wrong account/password, 4003 frozen, 4009 expired) */
	private JSONObject signIn(Req r) {
		if (r.auth == null) return fail(4004, "帐号不存在或密码错误");
		List<JSONObject> users = store.accountUsers(r.auth.getString("username"));
		if (users.isEmpty() || !users.get(0).getString("password").equals(r.auth.getString("password"))) {
			return fail(4004, "帐号不存在或密码错误");
		}
		JSONObject user = null;
		int uid = r.segInt(0);
		for (JSONObject u : users) {
			if (u.getIntValue("id") == uid) user = u;
		}
		for (JSONObject u : users) {
			if (user == null && u.getIntValue("company_id") == r.auth.getIntValue("company_id")) user = u;
		}
		if (user == null && users.size() == 1) user = users.get(0);
		if (user == null) return fail(4004, "帐号不存在或密码错误");
		int lock = user.getIntValue("lock_status");
		if (lock >= 1 && lock <= 3) return fail(4003, "帐号已被冻结");
		JSONObject company = store.company(user.getIntValue("company_id"));
		if (store.expired(company)) return fail(4009, store.expireInfo(company));
		r.user = user;
		return null;
	}

	static JSONObject readAuth(String uriPath, String auth, String date) {
		if (auth == null || date == null) return null;
		try {
			byte[] enc = Base64.getMimeDecoder().decode(URLDecoder.decode(auth, StandardCharsets.UTF_8));
			byte[] key = sha1Hex(uriPath + date).getBytes(StandardCharsets.UTF_8);
			Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)));
			return JSON.parseObject(new String(c.doFinal(enc), StandardCharsets.UTF_8));
		} catch (Exception e) {
			System.err.println("[stand-in server] unreadable AUTH for " + uriPath + ": " + e);
			return null;
		}
	}

	static String sha1Hex(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
