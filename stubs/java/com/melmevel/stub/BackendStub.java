// Stand-in for the app's backend server and for Google's user-info endpoint (both reached over the
// network, which is the host's part): a small JDK HttpServer keeping users, chats, replies, devices,
// notification times and favourite/share counts in memory, serving the feed from stubs/feed.json
// (system property backend.feed overrides the path). Tests and the start run it in-process;
// main() runs it alone (port 18080 unless given).
package com.melmevel.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackendStub implements HttpHandler {

	private static final Map<Integer, BackendStub> running = new HashMap<Integer, BackendStub>();

	private final int port;
	private final HttpServer server;
	private final Map<String, JSONObject> users = new HashMap<String, JSONObject>(); // by email
	private final Map<String, String> devices = new HashMap<String, String>(); // email -> reg id
	private final Map<String, Integer> favs = new HashMap<String, Integer>(), shares = new HashMap<String, Integer>();
	private final Map<String, JSONObject> chats = new HashMap<String, JSONObject>(); // content id -> chat
	private final Map<String, JSONArray> replies = new HashMap<String, JSONArray>(); // chat id -> replies
	private int chatCount;

	private BackendStub(int port) throws IOException {
		this.port = port;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	/** Starts the server on this port, or answers the one already running there. */
	public static synchronized BackendStub start(int port) throws IOException {
		String key = "backend.server." + port;
		BackendStub b = running.get(port);
		if (b != null && System.getProperties().get(key) == b.server)
			return b;
		// Robolectric loads classes in several class loaders: a server of another one may hold the port.
		Object old = System.getProperties().get(key);
		if (old instanceof HttpServer)
			((HttpServer) old).stop(0);
		b = new BackendStub(port);
		running.put(port, b);
		System.getProperties().put(key, b.server);
		return b;
	}

	public synchronized void stop() {
		server.stop(0);
		running.remove(port);
		System.getProperties().remove("backend.server." + port, server);
	}

	public synchronized String deviceFor(String email) {
		return devices.get(email);
	}

	public synchronized Integer notificationTime(String email) {
		JSONObject u = users.get(email);
		return u == null || !u.has("notification_time") ? null : u.optInt("notification_time");
	}

	public synchronized int favoriteEvents(String contentId) {
		return count(favs, contentId);
	}

	public synchronized int shareEvents(String contentId) {
		return count(shares, contentId);
	}

	public synchronized String userId(String email) {
		JSONObject u = users.get(email);
		return u == null ? null : u.optString("id");
	}

	/** Once per JVM: https://www.googleapis.com/... opens http://localhost:port/...; other https hosts fail. */
	public static void routeGoogleApis(int port) {
		System.setProperty("backend.googleapis.port", String.valueOf(port));
		if (System.getProperty("backend.googleapis") != null)
			return;
		try {
			URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
				public URLStreamHandler createURLStreamHandler(String protocol) {
					return !"https".equals(protocol) ? null : new URLStreamHandler() {
						protected URLConnection openConnection(URL u) throws IOException {
							if (!"www.googleapis.com".equals(u.getHost()))
								throw new IOException("no network for " + u);
							int p = Integer.parseInt(System.getProperty("backend.googleapis.port"));
							return new URL("http", "localhost", p, u.getFile()).openConnection();
						}
					};
				}
			});
		} catch (Error e) {
			System.out.println("BackendStub: URL handler factory already set: " + e);
		}
		System.setProperty("backend.googleapis", "routed");
	}

	public synchronized void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath().replaceAll("^/+|/+$", "");
		String[] s = path.split("/");
		boolean post = "POST".equals(x.getRequestMethod());
		Object r;
		try {
			if (!post && s.length == 2 && s[1].endsWith(".png") && (s[0].equals("images") || s[0].equals("avatars"))) {
				send(x, 200, "image/png", png(s[1]));
				return;
			}
			Map<String, String> p = form(x.getRequestURI().getRawQuery());
			if (post)
				p.putAll(form(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			r = answer(post, path, s, p);
		} catch (Exception e) {
			System.out.println("BackendStub: " + e);
			r = 400;
		}
		int code = r instanceof Integer ? (Integer) r : 200;
		System.out.println("BackendStub " + x.getRequestMethod() + " " + x.getRequestURI() + " -> " + code);
		String body = code == 200 ? r.toString() : "{\"error\":" + code + "}";
		send(x, code, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private Object answer(boolean post, String path, String[] s, Map<String, String> p) throws Exception {
		if (!post && path.equals("feed"))
			return new JSONObject().put("feed", feed(p.get("filter"), p.get("lang")));
		// Any non-empty access_token is accepted here, and the answer carries only a name made
		// from the token and a picture URL pointing back at this server; Google's userinfo
		// endpoint instead rejects tokens it did not issue with 401 and answers with the signed-in
		// account's own profile fields, such as its id, email and real name.
		if (!post && path.equals("oauth2/v1/userinfo")) {
			String t = str(p, "access_token");
			if (t.isEmpty())
				return 401;
			return new JSONObject().put("name", "User " + t)
					.put("picture", "http://localhost:" + port + "/avatars/" + URLEncoder.encode(t, "UTF-8") + ".png");
		}
		if (s.length == 3 && s[0].equals("chats") && s[2].equals("replies")) {
			JSONArray list = replies.get(s[1]);
			if (list == null)
				replies.put(s[1], list = new JSONArray());
			if (!post)
				return new JSONObject().put("replies", list);
			JSONObject reply = new JSONObject().put("user", user(str(p, "user_name"), str(p, "avatar_url")))
					.put("text", str(p, "text")).put("datetime", now());
			list.put(reply);
			return new JSONObject().put("reply", reply);
		}
		if (!post)
			return 404;
		if (path.equals("users") || path.equals("users/notification_time")) {
			String email = str(p, "email");
			JSONObject u = users.get(email);
			if (u == null)
				users.put(email, u = new JSONObject().put("id", "u" + (users.size() + 1)).put("name", "")
						.put("image_url", "").put("email", email).put("created", ""));
			for (String k : new String[] { "name", "image_url", "created" })
				if (p.containsKey(k))
					u.put(k, p.get(k));
			if (path.endsWith("time"))
				u.put("notification_time", Integer.parseInt(str(p, "time")));
			return new JSONObject().put("user", u);
		}
		if (path.equals("devices")) {
			devices.put(str(p, "email"), str(p, "reg_id"));
			return new JSONObject().put("device", new JSONObject().put("reg_id", str(p, "reg_id")).put("email", str(p, "email")));
		}
		if (path.equals("popularity/favorite") || path.equals("popularity/share")) {
			String id = str(p, "content_id");
			Map<String, Integer> m = path.endsWith("share") ? shares : favs;
			m.put(id, count(m, id) + 1);
			JSONObject item = item(id);
			return new JSONObject().put("content_id", id)
					.put("fav_cnt", item == null ? count(favs, id) : item.getInt("fav_cnt"))
					.put("share_cnt", item == null ? count(shares, id) : item.getInt("share_cnt"));
		}
		if (path.equals("chats")) {
			JSONObject item = item(str(p, "feed_item_id"));
			JSONObject chat = new JSONObject().put("id", "c" + (++chatCount)).put("title", str(p, "topic"))
					.put("user", user(item == null ? "" : item.optString("source_name"), item == null ? "" : item.optString("source_image")))
					.put("reply_count", 0).put("description", "").put("datetime", now());
			chats.put(str(p, "feed_item_id"), chat);
			return new JSONObject().put("chat", chat);
		}
		return 404;
	}

	private JSONArray feed(String filter, String lang) throws Exception {
		String file = System.getProperty("backend.feed", "stubs/feed.json");
		JSONArray all = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)).getJSONArray("feed");
		JSONArray out = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			JSONObject o = all.getJSONObject(i);
			if (filter != null && !filter.isEmpty() && !filter.equals("all") && !filter.equals(o.optString("category")))
				continue;
			if (lang != null && !lang.isEmpty() && o.has("lang") && !lang.equals(o.optString("lang")))
				continue;
			// counts and chats as they are now
			String id = o.optString("content_id");
			o.put("fav_cnt", o.optInt("fav_cnt") + count(favs, id)).put("share_cnt", o.optInt("share_cnt") + count(shares, id));
			if ("discussion".equals(o.optString("type")))
				o.put("replies_cnt", o.optInt("replies_cnt") + replyCount(id));
			JSONObject chat = chats.containsKey(id) ? new JSONObject(chats.get(id).toString()) : o.optJSONObject("chat");
			if (chat != null)
				o.put("chat", chat.put("reply_count", chat.optInt("reply_count") + replyCount(chat.optString("id"))));
			out.put(o);
		}
		return out;
	}

	private JSONObject item(String contentId) throws Exception {
		JSONArray all = feed(null, null);
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONObject(i).optString("content_id").equals(contentId))
				return all.getJSONObject(i);
		return null;
	}

	private int replyCount(String chatId) {
		JSONArray list = replies.get(chatId);
		return list == null ? 0 : list.length();
	}

	private static int count(Map<String, Integer> m, String id) {
		Integer n = m.get(id);
		return n == null ? 0 : n;
	}

	private static String str(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null ? "" : v;
	}

	private static JSONObject user(String name, String avatar) throws Exception {
		return new JSONObject().put("name", name).put("avatar_url", avatar);
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
	}

	private static Map<String, String> form(String s) throws Exception {
		Map<String, String> m = new HashMap<String, String>();
		for (String kv : s == null ? new String[0] : s.split("&")) {
			int e = kv.indexOf('=');
			if (!kv.isEmpty())
				m.put(URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), "UTF-8"), e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
		}
		return m;
	}

	// a 48x48 PNG of one colour, taken from the name
	private static byte[] png(String name) throws IOException {
		BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		int[] px = new int[48 * 48];
		Arrays.fill(px, name.hashCode() & 0xFFFFFF);
		img.setRGB(0, 0, 48, 48, px, 0, 48);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length);
		x.getResponseBody().write(body);
		x.close();
	}

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
		System.out.println("BackendStub running; feed from " + System.getProperty("backend.feed", "stubs/feed.json"));
		Thread.currentThread().join();
	}
}
