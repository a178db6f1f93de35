// Stand-in for the service's web APIs (attachments, photos, password reset, echo, crash log) and for Google, Twitter's and Facebook's APIs.
package stubserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Serves Google, Twitter and Facebook requests from in-memory state through one handler on the
 * files.example address, and so does much less than those services. Requests are never passed on,
 * pages and users are canned, and a Facebook token is always issued for whichever user is signed
 * in on the device.
 */
class Web implements HttpHandler {
	static final Pattern ATTACHMENT = Pattern.compile("/message/attachment/([^/]+)/(source|picture)"), PICTURE = Pattern.compile("/user/([^/]+)/picture");
	static final Pattern FOLLOW = Pattern.compile("/1/friendships/create(/([^/]+))?\\.json"), TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\"");
	final StubServers s;
	/** Uploaded attachments by ref: name, type, bytes. */
	final Map<String, Object[]> attachments = new HashMap<String, Object[]>();
	/** Photos by file name under https://files.example/photos/. */
	final Map<String, byte[]> photos = new HashMap<String, byte[]>();
	int posts;

	static class Reply {
		int code;
		String type;
		byte[] body;
		boolean close;
		Runnable after;
	}

	Web(StubServers s, SSLContext ctx) throws Exception {
		this.s = s;
		InetAddress ip = InetAddress.getByName("files.example");
		HttpsServer https = HttpsServer.create(new InetSocketAddress(ip, 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ctx));
		HttpServer http = HttpServer.create(new InetSocketAddress(ip, 80), 50);
		for (HttpServer h : new HttpServer[] { https, http }) {
			h.createContext("/", this);
			h.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "web");
				t.setDaemon(true);
				return t;
			}));
			StubServers.daemon(h::start, "web-start").join(); // started from a daemon thread, its dispatcher is one too
		}
	}

	public void handle(HttpExchange ex) throws IOException {
		Reply r;
		try {
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":.*", "").toLowerCase();
			String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			byte[] body = ex.getRequestBody().readAllBytes();
			Map<String, String> f = form(ex.getRequestURI().getRawQuery());
			Map<String, byte[]> parts = new HashMap<String, byte[]>();
			Map<String, String> files = new HashMap<String, String>();
			if (ct.startsWith("application/x-www-form-urlencoded")) {
				f.putAll(form(new String(body, StandardCharsets.ISO_8859_1)));
			} else if (ct.startsWith("multipart/form-data")) {
				multipart(body, ct, parts, files);
				for (Map.Entry<String, byte[]> p : parts.entrySet()) {
					if (!files.containsKey(p.getKey())) {
						f.put(p.getKey(), new String(p.getValue(), StandardCharsets.UTF_8));
					}
				}
			}
			synchronized (s) {
				r = route(host, ex.getRequestMethod(), ex.getRequestURI().getPath(), f, parts, files, ex.getRequestHeaders().getFirst("Authorization"));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			r = json(500, "{\"status\":\"error\",\"reason\":\"" + e + "\"}");
		}
		ex.getResponseHeaders().set("Content-Type", r.type);
		if (r.close) {
			ex.getResponseHeaders().set("Connection", "close");
		}
		ex.sendResponseHeaders(r.code, r.body.length);
		ex.getResponseBody().write(r.body);
		ex.close();
		if (r.after != null) {
			synchronized (s) {
				r.after.run();
			}
		}
	}

	static Reply reply(int code, String type, byte[] body) {
		Reply r = new Reply();
		r.code = code;
		r.type = type;
		r.body = body;
		return r;
	}

	static Reply json(int code, String json) {
		return reply(code, "application/json", json.getBytes(StandardCharsets.UTF_8));
	}

	static Reply text(int code, String type, String text) {
		return reply(code, type, text.getBytes(StandardCharsets.UTF_8));
	}

	static String q(String v) {
		if (v == null) {
			return "null";
		}
		StringBuilder b = new StringBuilder("\"");
		for (char c : v.toCharArray()) {
			b.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : "" + c);
		}
		return b.append('"').toString();
	}

	static String error(String reason) {
		return "{\"status\":\"error\",\"reason\":" + q(reason) + "}";
	}

	static Map<String, String> form(String s) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (String kv : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
			int i = kv.indexOf('=');
			m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	static int indexOf(byte[] d, byte[] p, int from) {
		outer: for (int i = from; i <= d.length - p.length; i++) {
			for (int j = 0; j < p.length; j++) {
				if (d[i + j] != p[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** Splits a multipart/form-data body into parts (and file names); a leading CRLF before the first boundary is allowed. */
	static void multipart(byte[] body, String ct, Map<String, byte[]> parts, Map<String, String> files) {
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
		if (!m.find()) {
			return;
		}
		byte[] d = new byte[body.length + 2], sep = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		d[0] = '\r';
		d[1] = '\n';
		System.arraycopy(body, 0, d, 2, body.length);
		for (int i = indexOf(d, sep, 0); i >= 0 && i + sep.length + 1 < d.length && d[i + sep.length] != '-';) {
			int head = indexOf(d, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), i + sep.length), next = head < 0 ? -1 : indexOf(d, sep, head + 4);
			if (next < 0) {
				return;
			}
			String h = new String(d, i, head - i, StandardCharsets.UTF_8);
			Matcher n = Pattern.compile(";\\s*name=\"([^\"]*)\"").matcher(h), fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(h);
			if (n.find()) {
				parts.put(n.group(1), Arrays.copyOfRange(d, head + 4, next));
				if (fn.find()) {
					files.put(n.group(1), fn.group(1));
				}
			}
			i = next;
		}
	}

	static boolean magic(byte[] d, int at, String m) {
		return d.length >= at + m.length() && new String(d, at, m.length(), StandardCharsets.ISO_8859_1).equals(m);
	}

	/** Attachment type by file extension, else by the file's first bytes. */
	static String type(String name, byte[] d) {
		String n = String.valueOf(name).toLowerCase();
		if (n.matches(".*\\.(jpe?g|png|gif|bmp|webp)")) {
			return "image";
		} else if (n.matches(".*\\.(3gp|mp4|m4v|mov|avi|mpe?g|wmv|webm|mkv)")) {
			return "video";
		} else if (n.matches(".*\\.(amr|mp3|wav|ogg|aac|m4a|3ga|awb|mid)")) {
			return "audio";
		} else if (magic(d, 0, "\u00ff\u00d8") || magic(d, 1, "PNG") || magic(d, 0, "GIF8")) {
			return "image";
		} else if (magic(d, 4, "ftyp") || magic(d, 8, "AVI ")) {
			return "video";
		}
		return magic(d, 0, "#!AMR") || magic(d, 0, "ID3") || magic(d, 8, "WAVE") || magic(d, 0, "OggS") ? "audio" : "unknown";
	}

	/** Seconds of sound in an AMR or WAV file (0 if unknown). */
	static int duration(byte[] d) {
		if (magic(d, 0, "#!AMR\n")) {
			int[] size = { 12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0 };
			int frames = 0;
			for (int i = 6; i < d.length; i += size[(d[i] >> 3) & 15] + 1) {
				frames++;
			}
			return (frames + 25) / 50;
		}
		int rate = d.length > 44 ? (d[28] & 255) | (d[29] & 255) << 8 | (d[30] & 255) << 16 | (d[31] & 255) << 24 : 0;
		return magic(d, 8, "WAVE") && rate > 0 ? (d.length - 44 + rate / 2) / rate : 0;
	}

	static String mime(byte[] d) {
		return magic(d, 1, "PNG") ? "image/png" : magic(d, 0, "GIF8") ? "image/gif" : magic(d, 0, "\u00ff\u00d8") ? "image/jpeg" : "application/octet-stream";
	}

	Reply route(String host, String method, String path, Map<String, String> f, Map<String, byte[]> parts, Map<String, String> files, String auth) {
		boolean post = method.equals("POST");
		Matcher m;
		if (path.equals("/echo")) {
			return text(200, "text/plain", "ok");
		} else if (host.equals("www.google.com")) {
			return text(200, "text/html", "<html><body>Search</body></html>");
		} else if (host.matches("files\\.example|betaapi\\.example") && post && path.equals("/message/attachment")) {
			return upload(f, parts, files);
		} else if (host.matches("files\\.example|betaapi\\.example") && (m = ATTACHMENT.matcher(path)).matches()) {
			Object[] a = attachments.get(m.group(1));
			if (s.byToken(f.get("t")) == null) {
				return json(403, error("Invalid token."));
			} else if (a == null || m.group(2).equals("picture") && !a[1].equals("image")) {
				return json(404, error("No such attachment."));
			}
			return reply(200, mime((byte[]) a[2]), (byte[]) a[2]);
		} else if (host.equals("files.example") && path.startsWith("/photos/") && photos.containsKey(path.substring(8))) {
			return reply(200, "image/jpeg", photos.get(path.substring(8)));
		} else if (host.matches("internalbeta\\.api\\.example|api\\.messenger\\.example") && post && path.equals("/user/profile")) {
			Account a = s.byToken(f.get("t"));
			byte[] photo = parts.get("photo");
			if (a == null) {
				return json(403, error("Invalid token."));
			} else if (photo == null || photo.length == 0) {
				return json(400, error("No photo."));
			}
			String name = s.hex(8) + ".jpg", url = "https://files.example/photos/" + name;
			photos.put(name, photo);
			a.profile.put("photo", url);
			a.gallery.add(new String[] { "", url, url, "" + System.currentTimeMillis() / 1000 });
			return json(200, "{\"status\":\"ok\"}");
		} else if (host.matches("internalbeta\\.api\\.example|api\\.messenger\\.example") && post && path.equals("/group/profile")) {
			Xmpp.Room r = s.rooms().get(String.valueOf(f.get("jid")).toLowerCase());
			byte[] photo = parts.get("photo");
			if (s.byToken(f.get("t")) == null) {
				return json(403, error("Invalid token."));
			} else if (r == null) {
				return json(404, error("No such group."));
			} else if (photo == null || photo.length == 0) {
				return json(400, error("No photo."));
			}
			String name = s.hex(8) + ".jpg";
			photos.put(name, photo);
			if (r.photo != null) {
				photos.remove(r.photo.substring(r.photo.lastIndexOf('/') + 1)); // one photo per group
			}
			r.photo = "https://files.example/photos/" + name;
			return json(200, "{\"status\":\"ok\"}");
		} else if (host.equals("internalbetaapi.chatplace.example") && (m = PICTURE.matcher(path)).matches()) {
			Account a = s.account(m.group(1));
			String url = a == null ? null : a.profile.get("photo");
			byte[] photo = url == null ? null : photos.get(url.substring(url.lastIndexOf('/') + 1));
			return photo == null ? json(404, error("No photo.")) : reply(200, "image/jpeg", photo);
		} else if (host.equals("internalbetaapi.app.example") && post && path.equals("/user/reset-password")) {
			Account a = s.account(f.get("email"));
			if (a == null || f.get("email").indexOf('@') < 0) {
				return json(404, error("No account uses that e-mail address."));
			}
			s.passwordResets.add(a.email);
			return json(200, "{\"status\":\"ok\"}");
		} else if (host.equals("messenger.appvendor.example") && post && path.equals("/log.php")) {
			s.crashReports.add(f);
			return text(200, "text/plain", "ok");
		} else if (host.equals("api.twitter.com")) {
			return twitter(post, path, f, auth);
		} else if (host.equals("graph.facebook.com")) {
			return facebook(post, path, f);
		}
		return json(404, error("Not found."));
	}

	Reply upload(Map<String, String> f, Map<String, byte[]> parts, Map<String, String> files) {
		Account from = s.byToken(f.get("t")), to = s.account(f.get("recipient"));
		byte[] d = parts.get("source");
		if (from == null) {
			return json(403, error("Invalid token."));
		} else if (to == null) {
			return json(404, error("Unknown recipient."));
		} else if (d == null || d.length == 0) {
			return json(400, error("No file."));
		}
		String ref = s.hex(12), name = files.get("source"), type = type(name, d), pid = f.get("packet_id");
		byte[] data = d;
		attachments.put(ref, new Object[] { name, type, data });
		Reply r = json(200, "{\"status\":\"ok\",\"ref\":" + q(ref) + "}");
		r.close = true;
		r.after = () -> {
			El msg = El.e("message", "id", pid, "to", to.jid(), "type", "chat");
			msg.sub("x", "xmlns", "liveprofile:x:attachment", "ref", ref, "name", name, "type", type, "size", "" + data.length, "duration",
					type.equals("audio") ? "" + duration(data) : null);
			s.xmpp.message(from, from.sessions.isEmpty() ? from.jid() : from.sessions.get(0).jid, msg);
		};
		return r;
	}

	// ---- Twitter API for twitter4j 2.1.11 (xAuth; a known token stands for the signature) ----

	static String date(long ms) {
		SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return q(f.format(new Date(ms)));
	}

	/**
	 * The user object always has zero counts, empty location and description, one fixed picture
	 * and a creation time at the epoch, unlike Twitter, which reports the account's own data.
	 */
	static String user(String id, String screenName) {
		return "{\"id\":" + id + ",\"name\":" + q(screenName) + ",\"screen_name\":" + q(screenName) + ",\"location\":\"\",\"description\":\"\","
				+ "\"profile_image_url\":\"https://files.example/photos/none.jpg\",\"url\":null,\"protected\":false,\"followers_count\":0,"
				+ "\"friends_count\":0,\"favourites_count\":0,\"statuses_count\":0,\"listed_count\":0,\"utc_offset\":0,\"time_zone\":\"UTC\","
				+ "\"created_at\":" + date(0) + ",\"lang\":\"en\",\"verified\":false}";
	}

	Reply twitter(boolean post, String path, Map<String, String> f, String auth) {
		if (post && path.equals("/oauth/access_token")) {
			String[] t = s.twitter.get(String.valueOf(f.get("x_auth_username")).toLowerCase());
			if (t == null || !t[0].equals(f.get("x_auth_password"))) {
				return text(401, "text/plain", "Invalid user name or password");
			}
			return text(200, "text/plain", "oauth_token=" + t[3] + "&oauth_token_secret=" + t[4] + "&user_id=" + t[1] + "&screen_name=" + t[2]);
		}
		Matcher m = TOKEN.matcher(String.valueOf(auth));
		String[] t = null;
		for (String[] a : s.twitter.values()) {
			t = m.find(0) && a[3].equals(m.group(1)) ? a : t;
		}
		if (t == null) {
			return json(401, "{\"error\":\"Could not authenticate you.\",\"request\":" + q(path) + "}");
		} else if (path.equals("/1/account/verify_credentials.json")) {
			return json(200, user(t[1], t[2]));
		} else if (post && path.equals("/1/statuses/update.json")) {
			s.tweets.add(StubServers.map("user", t[2], "status", f.get("status")));
			return json(200, "{\"created_at\":" + date(System.currentTimeMillis()) + ",\"id\":" + (++posts) + ",\"text\":" + q(f.get("status"))
					+ ",\"source\":\"web\",\"truncated\":false,\"favorited\":false,\"in_reply_to_status_id\":null,\"in_reply_to_user_id\":null,"
					+ "\"in_reply_to_screen_name\":null,\"geo\":null,\"place\":null,\"contributors\":null,\"user\":" + user(t[1], t[2]) + "}");
		} else if (post && (m = FOLLOW.matcher(path)).matches()) {
			String name = m.group(2) != null ? m.group(2) : f.get("screen_name");
			s.follows.add(StubServers.map("user", t[2], "follow", name));
			// The reply carries a made-up id, 5000 plus the number of follows recorded so far, and
			// the name exactly as asked, unlike Twitter, which returns the followed account's own
			// id and data. It is never checked that such a user exists, and a repeated follow is
			// recorded again.
			return json(200, user("" + (5000 + s.follows.size()), name));
		}
		return json(404, "{\"error\":\"Not found\",\"request\":" + q(path) + "}");
	}

	// ---- Facebook Graph, as the app's Facebook stand-in calls it ----

	static String fbError(String message) {
		return "{\"error\":{\"type\":\"OAuthException\",\"message\":" + q(message) + "}}";
	}

	Reply facebook(boolean post, String path, Map<String, String> f) {
		// A token is issued for the device's signed-in user without reading any request parameter,
		// unlike Facebook, which requires the app's client id and secret and a code.
		if (post && path.equals("/oauth/access_token")) {
			if (s.fbDevice == null) {
				return json(400, fbError("No Facebook user is signed in on this device."));
			}
			String token = s.hex(16);
			s.fbTokens.put(token, s.fbDevice);
			return json(200, "{\"access_token\":" + q(token) + "}");
		}
		String id = s.fbTokens.get(f.get("access_token"));
		if (id == null) {
			return json(400, fbError("Invalid OAuth access token."));
		} else if (path.equals("/me")) {
			return json(200, "{\"id\":" + q(id) + ",\"name\":" + q(s.fbUsers.get(id)) + "}");
		} else if (path.equals("/me/friends")) {
			StringBuilder b = new StringBuilder();
			for (String fr : s.friends(id)) {
				b.append(b.length() == 0 ? "" : ",").append("{\"id\":").append(q(fr)).append(",\"name\":").append(q(s.fbUsers.get(fr))).append('}');
			}
			return json(200, "{\"data\":[" + b + "]}");
		} else if (post && path.equals("/me/feed")) {
			s.facebookPosts.add(StubServers.map("user", id, "message", f.get("message")));
			return json(200, "{\"id\":" + q(id + "_" + (++posts)) + "}");
		}
		return json(404, fbError("Unknown path " + path));
	}
}
