// Stand-in for the service's XMPP server (direct TLS): SASL, registration, roster, presence, messages, custom IQs, group rooms.
package stubserver;

import java.io.InputStreamReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

public class Xmpp implements Runnable {
	static final String DOMAIN = "messenger.example", GROUPS = "groups.messenger.example";
	static final String SASL = "urn:ietf:params:xml:ns:xmpp-sasl", ROSTER = "jabber:iq:roster", DISCO = "http://jabber.org/protocol/disco#";
	static final String MUC = "http://jabber.org/protocol/muc", MUC_USER = MUC + "#user", DATA = "jabber:x:data";
	static final String CHATSTATES = "http://jabber.org/protocol/chatstates";
	/** Error condition to code and type. */
	static final Map<String, String[]> ERRORS = new HashMap<String, String[]>();
	static {
		String[] e = { "bad-request 400 modify", "not-authorized 401 auth", "forbidden 403 auth", "item-not-found 404 cancel",
				"not-acceptable 406 modify", "registration-required 407 auth", "conflict 409 cancel", "service-unavailable 503 cancel",
				"jid-malformed 400 modify" };
		for (String s : e) {
			String[] p = s.split(" ");
			ERRORS.put(p[0], new String[] { p[1], p[2] });
		}
	}
	final StubServers s;
	final SSLServerSocket ss;
	final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "xmpp-timer");
		t.setDaemon(true);
		return t;
	});
	final Map<String, Room> rooms = new LinkedHashMap<String, Room>();
	int ids;

	public static class Room {
		public final String jid;
		public String name, desc = "", subject = "", photo;
		public boolean publicRoom = true, membersOnly, allowInvites = true;
		/** Bare JID to owner, admin, member or outcast. */
		public final Map<String, String> affiliations = new LinkedHashMap<String, String>();
		/** Nick to full JID. */
		public final Map<String, String> occupants = new LinkedHashMap<String, String>();
		public final List<String> messages = new ArrayList<String>();

		Room(String jid) {
			this.jid = jid;
			name = jid.substring(0, jid.indexOf('@'));
		}

		String nickOf(String full) {
			for (Map.Entry<String, String> e : occupants.entrySet()) {
				if (e.getValue().equalsIgnoreCase(full)) {
					return e.getKey();
				}
			}
			return null;
		}

		String aff(String jid) {
			String a = affiliations.get(bare(jid).toLowerCase());
			return a == null ? "none" : a;
		}

		String role(String jid) {
			String a = aff(jid);
			return a.equals("owner") || a.equals("admin") ? "moderator" : "participant";
		}
	}

	Xmpp(StubServers s, SSLContext ctx) throws IOException {
		this.s = s;
		ss = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName("chat1.chatplace.example"));
		StubServers.daemon(this, "xmpp");
	}

	public void run() {
		while (!ss.isClosed()) {
			try {
				Session x = new Session(ss.accept());
				StubServers.daemon(x, "xmpp-session");
			} catch (IOException e) {
			}
		}
	}

	static String bare(String j) {
		return j == null ? "" : j.replaceFirst("/.*", "");
	}

	static String resource(String j) {
		return j == null || j.indexOf('/') < 0 ? null : j.substring(j.indexOf('/') + 1);
	}

	static String domain(String j) {
		String b = bare(j);
		return b.substring(b.indexOf('@') + 1).toLowerCase();
	}

	static El err(String cond) {
		String[] e = ERRORS.get(cond);
		return El.e("error", "code", e[0], "type", e[1]).add(El.e(cond, "xmlns", "urn:ietf:params:xml:ns:xmpp-stanzas"));
	}

	static El field(El form, String var, String type, String... values) {
		El f = form.sub("field", "var", var, "type", type);
		for (String v : values) {
			if (v != null) {
				f.sub("value").add(v);
			}
		}
		return f;
	}

	static String b(boolean v) {
		return v ? "1" : "0";
	}

	Session session(String full) {
		for (Account a : s.accounts.values()) {
			for (Session x : a.sessions) {
				if (x.jid != null && x.jid.equalsIgnoreCase(full)) {
					return x;
				}
			}
		}
		return null;
	}

	class Session implements Runnable {
		final Socket sock;
		Writer w;
		Account acc;
		String jid, user, pass, nonce;
		/** The last available presence this session sent, or null. */
		El presence;

		Session(Socket sock) {
			this.sock = sock;
		}

		public void run() {
			try {
				w = new OutputStreamWriter(sock.getOutputStream(), StandardCharsets.UTF_8);
				MXParser p = new MXParser();
				p.setInput(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
				for (int t = p.next(); t != XmlPullParser.END_DOCUMENT; t = p.next()) {
					if (t == XmlPullParser.END_TAG && p.getName().equals("stream:stream")) {
						break;
					}
					if (t != XmlPullParser.START_TAG) {
						continue;
					}
					if (p.getName().equals("stream:stream")) {
						open(p.getAttributeValue(null, "to"));
						continue;
					}
					El st = El.read(p);
					synchronized (s) {
						try {
							handle(st);
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
			}
			synchronized (s) {
				closed();
			}
			send("</stream:stream>");
			try {
				sock.close();
			} catch (IOException e) {
			}
		}

		void send(Object x) {
			synchronized (this) {
				try {
					if (w == null) {
						return;
					}
					w.write(x.toString());
					w.flush();
				} catch (IOException e) {
					try {
						sock.close();
					} catch (IOException e2) {
					}
				}
			}
		}

		void open(String to) {
			send("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' id='s"
					+ (++ids) + "' from='" + El.esc(to == null ? DOMAIN : to) + "' version='1.0'>");
			send(acc == null ? "<stream:features><mechanisms xmlns='" + SASL + "'><mechanism>LIVEPROFILE</mechanism>"
					+ "</mechanisms><register xmlns='http://jabber.org/features/iq-register'/></stream:features>"
					: "<stream:features><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/></stream:features>");
		}

		void handle(El st) {
			if (st.name.equals("auth") && acc == null) {
				String[] up;
				try {
					String t = st.text().trim();
					up = new String(Base64.getDecoder().decode(t.equals("=") ? "" : t), StandardCharsets.UTF_8).split("\0", -1);
				} catch (IllegalArgumentException e) {
					up = new String[0];
				}
				if (up.length != 3) {
					fail("incorrect-encoding");
					return;
				}
				user = up[1];
				pass = up[2];
				if ("LIVEPROFILE".equals(st.a("mechanism"))) {
					nonce = s.hex(16);
					send("<challenge xmlns='" + SASL + "'>" + Base64.getEncoder().encodeToString(("nonce=" + nonce).getBytes(StandardCharsets.UTF_8)) + "</challenge>");
				} else {
					fail("invalid-mechanism");
				}
			} else if (st.name.equals("response") && nonce != null) {
				String r;
				try {
					r = new String(Base64.getDecoder().decode(st.text().trim()), StandardCharsets.UTF_8);
				} catch (IllegalArgumentException e) {
					r = "";
				}
				if (r.equals("vr=" + hmac(nonce))) {
					success();
				} else {
					fail("not-authorized");
				}
				nonce = null;
			} else if (st.name.equals("iq")) {
				iq(st);
			} else if (jid != null && st.name.equals("message")) {
				message(acc, jid, st);
			} else if (jid != null && st.name.equals("presence")) {
				presence(acc, jid, this, st);
			}
		}

		void success() {
			acc = s.login(user, pass);
			if (acc == null) {
				fail("not-authorized");
			} else {
				send("<success xmlns='" + SASL + "'/>");
			}
		}

		void fail(String cond) {
			send("<failure xmlns='" + SASL + "'><" + cond + "/></failure>");
		}

		void iq(El iq) {
			El q = iq.first();
			String ns = q == null || q.ns() == null ? "" : q.ns();
			if (ns.equals("jabber:iq:register")) {
				register(this, iq, q);
			} else if (acc == null) {
				error(this, iq, "not-authorized");
			} else if (ns.equals("urn:ietf:params:xml:ns:xmpp-bind")) {
				String res = q.childText("resource");
				if (res == null || res.isEmpty() || session(acc.jid() + "/" + res) != null) {
					res = "lp" + (++ids);
				}
				jid = acc.jid() + "/" + res;
				acc.sessions.add(this);
				send(result(this, iq).add(El.e("bind", "xmlns", ns).add(El.e("jid").add(jid))));
			} else if (jid == null) {
				error(this, iq, "not-authorized");
			} else if (ns.equals("urn:ietf:params:xml:ns:xmpp-session")) {
				send(result(this, iq));
			} else {
				Xmpp.this.iq(this, iq, q, ns);
			}
		}

		void closed() {
			if (acc == null || !acc.sessions.remove(this)) {
				return;
			}
			for (Room r : new ArrayList<Room>(rooms.values())) {
				String nick = r.nickOf(jid);
				if (nick != null) {
					leave(r, nick);
				}
			}
			if (presence != null) {
				presence = null;
				broadcast(acc, this);
			}
		}
	}

	static String hmac(String nonce) {
		try {
			Mac m = Mac.getInstance("HmacSHA1");
			m.init(new SecretKeySpec("YOUR_HMAC_KEY".getBytes(StandardCharsets.US_ASCII), "HmacSHA1"));
			StringBuilder b = new StringBuilder();
			for (byte x : m.doFinal(nonce.getBytes(StandardCharsets.UTF_8))) {
				b.append(String.format("%02x", x));
			}
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	El result(Session x, El iq) {
		return El.e("iq", "type", "result", "id", iq.a("id"), "to", x.jid, "from", iq.a("to"));
	}

	void error(Session x, El iq, String cond) {
		x.send(result(x, iq).a("type", "error").add(err(cond)));
	}

	void register(Session x, El iq, El q) {
		if ("get".equals(iq.a("type"))) {
			El r = result(x, iq);
			El qq = r.sub("query", "xmlns", "jabber:iq:register");
			qq.sub("instructions").add("Choose an e-mail address and a password.");
			qq.sub("username");
			qq.sub("password");
			qq.sub("email");
			x.send(r);
			return;
		}
		String email = q.childText("email"), pw = q.childText("password");
		email = email == null ? "" : email.trim().toLowerCase();
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || pw == null || pw.isEmpty()) {
			error(x, iq, "not-acceptable");
		} else if (s.account(email) != null) {
			error(x, iq, "conflict");
		} else {
			s.createAccount(email, pw);
			x.send(result(x, iq));
		}
	}

	void iq(Session x, El iq, El q, String ns) {
		String type = iq.a("type"), to = iq.a("to");
		boolean get = "get".equals(type);
		Session t = session(to);
		if (!get && !"set".equals(type) || t != null && t != x) {
			if (t != null) {
				t.send(iq.a("from", x.jid));
			}
			return;
		}
		if (q == null) {
			error(x, iq, "bad-request");
			return;
		}
		if (to != null && domain(to).equals(GROUPS)) {
			mucIq(x, iq, q, ns, get);
			return;
		}
		Account a = x.acc, target = to == null || to.indexOf('@') < 0 ? a : s.account(to);
		El r = result(x, iq), qq = El.e(q.name, "xmlns", ns);
		switch (ns) {
		case ROSTER:
			if (get) {
				for (Map.Entry<String, String> e : a.roster.entrySet()) {
					qq.add(item(e.getKey(), e.getValue()));
				}
				x.send(r.add(qq));
				break;
			}
			El it = q.child("item");
			Account c = it == null ? null : s.account(it.a("jid"));
			if (c == null || c == a) {
				error(x, iq, "item-not-found");
				break;
			}
			x.send(r);
			if ("remove".equals(it.a("subscription"))) {
				removeContact(a, c);
			} else if (!a.roster.containsKey(c.pin)) {
				a.roster.put(c.pin, "none");
				push(a, c.pin, "none");
			}
			break;
		case "jabber:iq:privacy":
			privacy(x, iq, q, get);
			break;
		case "liveprofile:transaction":
			El w = q.first();
			if (w != null && w.name.equals("presence")) {
				presence(a, x.jid, x, w);
			} else if (w == null || !w.name.equals("message") || !message(a, x.jid, w)) {
				error(x, iq, w == null ? "bad-request" : "item-not-found");
				break;
			}
			x.send(r);
			break;
		case "liveprofile:profile":
			if (target == null) {
				error(x, iq, "item-not-found");
			} else if (get) {
				x.send(r.add(profile(target, target == a)));
			} else if (target != a) {
				error(x, iq, "forbidden");
			} else {
				for (El f : q.children()) {
					String v = f.a("val"), p = f.a("p");
					if (f.name.matches("firstname|lastname|nick|bday|location|twitter|facebook|mobile") && v != null) {
						a.profile.put(f.name, v);
					}
					if (f.name.equals("mobile") && p != null) {
						a.mobilePublic = p.equals("1");
					}
					if (f.name.equals("friends") && p != null) {
						a.friendsPublic = p.equals("1");
					}
				}
				x.send(r);
			}
			break;
		case "liveprofile:shared-status":
			String st = q.childText("status");
			if (!get) {
				setStatus(a, st == null ? "" : st);
			}
			if (a.status != null) {
				qq.sub("status").add(a.status);
			}
			x.send(r.add(qq));
			break;
		case "liveprofile:updates-feed":
			List<Account> l = new ArrayList<Account>();
			for (String pin : a.contacts()) {
				Account ca = s.accounts.get(pin);
				if (ca.status != null && !ca.status.isEmpty()) {
					l.add(ca);
				}
			}
			l.sort((m, n) -> Long.compare(n.statusDate, m.statusDate));
			for (Account ca : l) {
				qq.sub("item", "jid", ca.jid(), "name", ca.nick(), "date", "" + ca.statusDate, "photo", ca.profile.get("photo")).add(ca.status);
			}
			x.send(r.add(qq));
			break;
		case "liveprofile:find-contacts":
			for (Account ca : s.accounts.values()) {
				if (ca != a && (in(q, "pin", ca.pin) || in(q, "email", ca.email) || in(q, "facebook", ca.profile.get("facebook"))
						|| in(q, "twitter", ca.profile.get("twitter")) || phone(q.childText("phone"), ca.profile.get("mobile")))) {
					qq.sub("item", "jid", ca.jid(), "name", ca.nick(), "photo", ca.profile.get("photo"));
				}
			}
			x.send(r.add(qq));
			break;
		case "liveprofile:gallery":
			if (target == null) {
				error(x, iq, "item-not-found");
				break;
			}
			for (String[] g : target.gallery) {
				qq.sub("item", "title", g[0], "thumbnail", g[1], "photo", g[2], "date", g[3]);
			}
			x.send(r.add(qq));
			break;
		case "liveprofile:recommendations":
			Set<String> fof = new LinkedHashSet<String>();
			for (String pin : a.contacts()) {
				for (String p2 : s.accounts.get(pin).contacts()) {
					if (!p2.equals(a.pin) && !a.roster.containsKey(p2)) {
						fof.add(p2);
					}
				}
			}
			for (String pin : fof) {
				Account ca = s.accounts.get(pin);
				qq.sub("item", "jid", ca.jid(), "name", ca.nick(), "photo", ca.profile.get("photo"));
			}
			x.send(r.add(qq));
			break;
		case "liveprofile:idle":
			a.idle = "1".equals(q.a("val"));
			x.send(r);
			if (!a.idle) {
				timer.schedule(() -> {
					synchronized (s) {
						for (String pin : a.contacts()) {
							presencesTo(x, s.accounts.get(pin));
						}
					}
				}, 1, TimeUnit.SECONDS);
			}
			break;
		case "liveprofile:iq:protocol":
			qq.sub("version").add("2");
			x.send(r.add(qq));
			break;
		case "urn:xmpp:ping":
			x.send(r);
			break;
		case DISCO + "info":
			qq.sub("identity", "category", "server", "type", "im", "name", "messenger");
			for (String f : new String[] { DISCO + "info", DISCO + "items", "jabber:iq:privacy", "jabber:iq:register", "urn:xmpp:ping" }) {
				qq.sub("feature", "var", f);
			}
			x.send(r.add(qq));
			break;
		case DISCO + "items":
			qq.sub("item", "jid", GROUPS, "name", "Groups");
			x.send(r.add(qq));
			break;
		default:
			error(x, iq, "service-unavailable");
		}
	}

	static boolean in(El q, String key, String value) {
		String list = q.childText(key);
		if (list == null || value == null || value.isEmpty()) {
			return false;
		}
		for (String v : list.split(",")) {
			if (v.trim().replaceFirst("^@", "").equalsIgnoreCase(value.replaceFirst("^@", ""))) {
				return true;
			}
		}
		return false;
	}

	static boolean phone(String list, String mobile) {
		String m = mobile == null ? "" : mobile.replaceAll("\\D", "");
		if (list == null || m.isEmpty()) {
			return false;
		}
		for (String v : list.split(",")) {
			String d = v.replaceAll("\\D", "");
			if (d.equals(m) || Math.min(d.length(), m.length()) >= 7 && (d.endsWith(m) || m.endsWith(d))) {
				return true;
			}
		}
		return false;
	}

	El profile(Account t, boolean own) {
		El p = El.e("profile", "xmlns", "liveprofile:profile");
		if (own) {
			p.sub("email", "val", t.email);
		}
		for (String f : new String[] { "firstname", "lastname", "nick", "bday", "location", "photo", "twitter", "facebook" }) {
			if (t.profile.get(f) != null) {
				p.sub(f, "val", t.profile.get(f));
			}
		}
		if (own || t.mobilePublic) {
			p.sub("mobile", "val", t.profile.get("mobile"), "p", b(t.mobilePublic));
		}
		if (own || t.friendsPublic) {
			p.sub("friends", "val", "" + t.contacts().size(), "p", b(t.friendsPublic));
		}
		if (own) {
			p.sub("internalbetaapi", "token", t.token);
		}
		return p;
	}

	void privacy(Session x, El iq, El q, boolean get) {
		Account a = x.acc;
		El r = result(x, iq);
		if (get) {
			El qq = r.sub("query", "xmlns", "jabber:iq:privacy"), l = q.child("list");
			if (l == null) {
				qq.add(a.activeList == null ? null : El.e("active", "name", a.activeList));
				qq.add(a.defaultList == null ? null : El.e("default", "name", a.defaultList));
				for (String n : a.privacy.keySet()) {
					qq.sub("list", "name", n);
				}
			} else if (a.privacy.containsKey(l.a("name"))) {
				qq.sub("list", "name", l.a("name")).kids.addAll(a.privacy.get(l.a("name")));
			} else {
				x.send(result(x, iq).a("type", "error").add(q).add(err("item-not-found"))); // with the request's query, as Smack's privacy manager expects
				return;
			}
			x.send(r);
			return;
		}
		for (El c : q.children()) {
			String n = c.a("name");
			if (!c.name.equals("list") && n != null && !a.privacy.containsKey(n)) {
				error(x, iq, "item-not-found");
				return;
			}
			if (c.name.equals("active")) {
				a.activeList = n;
			} else if (c.name.equals("default")) {
				a.defaultList = n;
			} else if (c.name.equals("list") && c.children().isEmpty()) {
				a.privacy.remove(n);
				a.activeList = n.equals(a.activeList) ? null : a.activeList;
				a.defaultList = n.equals(a.defaultList) ? null : a.defaultList;
			} else if (c.name.equals("list")) {
				a.privacy.put(n, c.children());
			}
		}
		x.send(r);
	}

	/** Whether the owner's active (or default) privacy list denies this kind of stanza from a JID. */
	boolean blocked(Account owner, String from, String kind) {
		String n = owner.activeList != null ? owner.activeList : owner.defaultList;
		List<El> items = n == null ? null : owner.privacy.get(n);
		if (items == null || from == null) {
			return false;
		}
		items = new ArrayList<El>(items);
		items.sort((m, o) -> Long.compare(order(m), order(o)));
		for (El i : items) {
			String t = i.a("type"), v = String.valueOf(i.a("value"));
			// Items of type group or subscription are skipped here and never match, unlike
			// XEP-0016, which applies them by roster group and subscription state. A jid item
			// matches the full JID, the bare JID or the domain.
			if (t != null && !(t.equals("jid") && (v.equalsIgnoreCase(from) || v.equalsIgnoreCase(bare(from)) || v.equalsIgnoreCase(domain(from))))) {
				continue;
			}
			// Only message and presence-in are ever asked about, from delivery and subscription
			// handling, so iq and presence-out items in a list have no effect here, unlike
			// XEP-0016.
			if (i.children().isEmpty() || i.child(kind) != null) {
				return "deny".equals(i.a("action"));
			}
		}
		return false;
	}

	static long order(El i) {
		try {
			return Long.parseLong(i.a("order"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Routes a message sent by an account; false if there is no such recipient. */
	boolean message(Account a, String from, El m) {
		String to = m.a("to");
		if (to == null) {
			return false;
		}
		m.a("from", from);
		if (domain(to).equals(GROUPS)) {
			return mucMessage(a, from, m);
		}
		Account b = s.account(to);
		if (b == null) {
			Session x = session(from);
			if (x != null) {
				x.send(El.e("message", "type", "error", "id", m.a("id"), "from", to, "to", from).add(err("item-not-found")));
			}
			return false;
		}
		s.messages.add(m.toString());
		deliver(b, m, true);
		return true;
	}

	/** Hands a message or presence to the account's available sessions; messages wait offline if there are none. */
	void deliver(Account b, El st, boolean msg) {
		if (blocked(b, st.a("from"), msg ? "message" : "presence-in")) {
			return;
		}
		if (!msg && b.idle && (st.a("type") == null || st.a("type").equals("unavailable"))) {
			return; // an idle device gets no presence changes: they come again when it wakes
		}
		List<Session> av = b.available();
		for (Session y : av) {
			y.send(st);
		}
		boolean keep = false;
		for (El c : st.children()) {
			keep |= !CHATSTATES.equals(c.ns());
		}
		if (av.isEmpty() && msg && keep && !"error".equals(st.a("type"))) {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			El c = st.copy();
			c.sub("delay", "xmlns", "urn:xmpp:delay", "from", DOMAIN, "stamp", f.format(new Date()));
			b.offline.add(c.toString());
		}
	}

	void presence(Account a, String from, Session x, El p) {
		String to = p.a("to"), type = p.a("type");
		p.a("from", from);
		if (to != null && domain(to).equals(GROUPS)) {
			if (x != null) {
				mucPresence(x, p);
			}
			return;
		}
		Account b = to == null ? null : s.account(to);
		if (b == a) {
			return;
		} else if (b != null && "subscribe".equals(type)) {
			if ("both".equals(a.roster.get(b.pin))) {
				return;
			}
			if (!a.roster.containsKey(b.pin)) {
				a.roster.put(b.pin, "none");
				push(a, b.pin, "none");
			}
			if (!blocked(b, from, "presence-in")) {
				b.pending.add(a.pin);
				for (Session y : b.available()) {
					y.send(subscribe(a, b));
				}
			}
		} else if (b != null && "subscribed".equals(type)) {
			if (a.pending.remove(b.pin) || b.roster.containsKey(a.pin)) {
				makeContacts(a, b);
				deliver(b, El.e("presence", "type", type, "from", a.jid(), "to", b.jid()), false);
			}
		} else if (b != null && type != null && type.startsWith("unsubscribe")) {
			// Any unsubscribe or unsubscribed between a mutual pair drops both roster entries,
			// unlike RFC 6121, which would keep the other direction as a one-way subscription.
			if ("both".equals(a.roster.get(b.pin))) {
				removeContact(a, b);
			} else if (type.equals("unsubscribed")) {
				a.pending.remove(b.pin);
				if (b.roster.remove(a.pin) != null) {
					push(b, a.pin, "remove");
				}
			} else {
				b.pending.remove(a.pin);
				if (a.roster.remove(b.pin) != null) {
					push(a, b.pin, "remove");
				}
			}
			deliver(b, El.e("presence", "type", type, "from", a.jid(), "to", b.jid()), false);
		} else if (b != null) {
			deliver(b, p, false);
		} else if (to == null && x != null && "unavailable".equals(type)) {
			x.presence = null;
			broadcast(a, x);
		} else if (to == null && x != null && type == null) {
			boolean first = x.presence == null;
			x.presence = p;
			broadcast(a, null);
			if (first) {
				for (String pin : a.contacts()) {
					presencesTo(x, s.accounts.get(pin));
				}
				for (String pin : a.pending) {
					x.send(subscribe(s.accounts.get(pin), a));
				}
				for (String m : a.offline) {
					x.send(m);
				}
				a.offline.clear();
			}
		}
	}

	El subscribe(Account from, Account to) {
		return El.e("presence", "type", "subscribe", "from", from.jid(), "to", to.jid())
				.add(El.e("nick", "xmlns", "http://jabber.org/protocol/nick").add(from.nick()));
	}

	/** A session's presence as its contacts see it, with the shared status as its status text. */
	El presenceOf(Session cs, String to) {
		El p = El.e("presence", "from", cs.jid, "to", to);
		for (String k : new String[] { "show", "priority" }) {
			String v = cs.presence.childText(k);
			if (v != null) {
				p.sub(k).add(v);
			}
		}
		if (cs.acc.status != null && !cs.acc.status.isEmpty()) {
			p.sub("status").add(cs.acc.status);
		}
		return p;
	}

	/** Sends the session the presence of a contact's available sessions. */
	void presencesTo(Session x, Account c) {
		if (x.jid != null && x.acc.sessions.contains(x) && !blocked(x.acc, c.jid(), "presence-in")) {
			for (Session cs : c.available()) {
				x.send(presenceOf(cs, x.acc.jid()));
			}
		}
	}

	/** Sends an account's presence to its contacts (unavailable from the gone session if none is left). */
	void broadcast(Account a, Session gone) {
		List<El> ps = new ArrayList<El>();
		for (Session cs : a.available()) {
			ps.add(presenceOf(cs, null));
		}
		if (ps.isEmpty()) {
			ps.add(El.e("presence", "type", "unavailable", "from", gone != null ? gone.jid : a.jid()));
		}
		a.presence = ps.get(ps.size() - 1).toString();
		for (String pin : a.contacts()) {
			Account c = s.accounts.get(pin);
			for (El p : ps) {
				deliver(c, p.copy().a("to", c.jid()), false);
			}
		}
	}

	void setStatus(Account a, String text) {
		a.status = text;
		a.statusDate = System.currentTimeMillis() / 1000;
		broadcast(a, null);
	}

	El item(String pin, String sub) {
		Account c = s.accounts.get(pin);
		return El.e("item", "jid", c.jid(), "name", c.nick(), "subscription", sub, "photo", c.profile.get("photo"));
	}

	void push(Account owner, String pin, String sub) {
		El it = item(pin, sub);
		for (Session y : owner.sessions) {
			y.send(El.e("iq", "type", "set", "id", "push" + (++ids), "to", y.jid).add(El.e("query", "xmlns", ROSTER).add(it)));
		}
	}

	void makeContacts(Account a, Account b) {
		a.roster.put(b.pin, "both");
		b.roster.put(a.pin, "both");
		a.pending.remove(b.pin);
		b.pending.remove(a.pin);
		push(a, b.pin, "both");
		push(b, a.pin, "both");
		for (Session y : a.available()) {
			presencesTo(y, b);
		}
		for (Session y : b.available()) {
			presencesTo(y, a);
		}
	}

	void removeContact(Account a, Account b) {
		a.pending.remove(b.pin);
		b.pending.remove(a.pin);
		if (a.roster.remove(b.pin) != null) {
			push(a, b.pin, "remove");
		}
		if (b.roster.remove(a.pin) != null) {
			push(b, a.pin, "remove");
		}
	}

	// ---- group rooms (XEP-0045 as smackx 3.2.1 uses it) ----

	El occupant(Room r, String nick, String full, String to, boolean self, boolean created) {
		El x = El.e("x", "xmlns", MUC_USER);
		x.sub("item", "affiliation", r.aff(full), "role", r.role(full), "jid", full);
		if (self) {
			x.sub("status", "code", "110");
		}
		if (created) {
			x.sub("status", "code", "201");
		}
		return El.e("presence", "from", r.jid + "/" + nick, "to", to).add(x);
	}

	void toOccupants(Room r, El st) {
		for (String o : r.occupants.values()) {
			Session y = session(o);
			if (y != null) {
				y.send(st.copy().a("to", o));
			}
		}
	}

	void mucPresence(Session x, El p) {
		String rj = bare(p.a("to")).toLowerCase(), nick = resource(p.a("to"));
		Room r = rooms.get(rj);
		if ("unavailable".equals(p.a("type"))) {
			if (r != null && x.jid.equals(r.occupants.get(nick))) {
				leave(r, nick);
			}
			return;
		}
		// A room created here sends status 201 but is usable at once and keeps default settings,
		// unlike XEP-0045, where a new room stays locked until its owner submits a configuration
		// or accepts an instant room.
		boolean created = r == null && nick != null && !nick.isEmpty() && rj.indexOf('@') > 0;
		if (created) {
			rooms.put(rj, r = new Room(rj));
			r.affiliations.put(x.acc.jid(), "owner");
		}
		String e = r == null || nick == null || nick.isEmpty() ? "jid-malformed" : null, aff = r == null ? null : r.aff(x.jid), other = r == null ? null : r.occupants.get(nick);
		if (e == null && aff.equals("outcast")) {
			e = "forbidden";
		} else if (e == null && r.membersOnly && aff.equals("none")) {
			e = "registration-required";
		} else if (e == null && other != null && !other.equals(x.jid)) {
			e = "conflict";
		}
		if (e != null) {
			x.send(El.e("presence", "type", "error", "from", p.a("to"), "to", x.jid).add(El.e("x", "xmlns", MUC)).add(err(e)));
			return;
		}
		if (other == null) {
			for (Map.Entry<String, String> o : r.occupants.entrySet()) {
				x.send(occupant(r, o.getKey(), o.getValue(), x.jid, false, false));
			}
		}
		r.occupants.put(nick, x.jid);
		for (String o : r.occupants.values()) {
			Session y = session(o);
			if (y != null) {
				y.send(occupant(r, nick, x.jid, o, y == x, y == x && created));
			}
		}
	}

	void leave(Room r, String nick) {
		String full = r.occupants.remove(nick);
		El p = El.e("presence", "type", "unavailable", "from", r.jid + "/" + nick);
		p.sub("x", "xmlns", MUC_USER).sub("item", "affiliation", r.aff(full), "role", "none", "jid", full);
		toOccupants(r, p);
		Session y = session(full);
		if (y != null) {
			y.send(p.a("to", full));
		}
	}

	boolean mucMessage(Account a, String from, El m) {
		Room r = rooms.get(bare(m.a("to")).toLowerCase());
		Session x = session(from);
		String nick = r == null ? null : r.nickOf(from);
		El xu = null;
		for (El c : m.children()) {
			xu = MUC_USER.equals(c.ns()) ? c : xu;
		}
		String e = r == null ? "item-not-found" : xu == null && nick == null ? "not-acceptable" : null;
		for (El i : xu == null || e != null ? new ArrayList<El>() : xu.children()) {
			Account t = s.account(i.a("to"));
			if (t == null || !i.name.matches("invite|decline")) {
				continue;
			}
			if (i.name.equals("invite") && !r.allowInvites && !r.role(from).equals("moderator")) {
				e = "forbidden";
				continue;
			}
			if (i.name.equals("invite") && !r.affiliations.containsKey(t.jid())) {
				r.affiliations.put(t.jid(), "member");
			}
			El f = El.e("message", "from", r.jid, "to", t.jid(), "type", "headline");
			f.sub("x", "xmlns", MUC_USER).sub(i.name, "from", i.name.equals("invite") ? from : a.jid()).add(i.child("reason"));
			deliver(t, f, true);
		}
		if (e != null) {
			if (x != null) {
				x.send(El.e("message", "type", "error", "from", m.a("to"), "to", from).add(err(e)));
			}
			return false;
		}
		if (xu != null) {
			return true;
		}
		String priv = resource(m.a("to"));
		m.a("from", r.jid + "/" + nick);
		if (priv != null) {
			Session y = session(r.occupants.get(priv));
			if (y != null) {
				y.send(m.a("to", y.jid));
			}
			return y != null;
		}
		if (m.child("subject") != null) {
			r.subject = m.childText("subject");
		}
		r.messages.add(m.toString());
		toOccupants(r, m);
		return true;
	}

	void mucIq(Session x, El iq, El q, String ns, boolean get) {
		String to = bare(iq.a("to")).toLowerCase();
		Room r = rooms.get(to);
		El res = result(x, iq), qq = El.e("query", "xmlns", ns);
		if (!to.equals(GROUPS) && r == null) {
			error(x, iq, "item-not-found");
		} else if (ns.equals(DISCO + "info")) {
			qq.sub("identity", "category", "conference", "type", "text", "name", r == null ? "Groups" : r.name);
			qq.sub("feature", "var", MUC);
			if (r != null) {
				qq.sub("feature", "var", r.publicRoom ? "muc_public" : "muc_hidden");
				qq.sub("feature", "var", r.membersOnly ? "muc_membersonly" : "muc_open");
				El f = qq.sub("x", "xmlns", DATA, "type", "result");
				field(f, "FORM_TYPE", "hidden", MUC + "#roominfo");
				field(f, "muc#roominfo_description", null, r.desc);
				field(f, "muc#roominfo_subject", null, r.subject);
				field(f, "muc#roominfo_occupants", null, "" + r.occupants.size());
				field(f, "muc#roomconfig_allowinvites", "boolean", b(r.allowInvites));
				field(f, "muc#roominfo_photo", null, r.photo);
			}
			x.send(res.add(qq));
		} else if (ns.equals(DISCO + "items")) {
			for (Room o : r == null ? rooms.values() : new ArrayList<Room>()) {
				qq.add(o.publicRoom ? El.e("item", "jid", o.jid, "name", o.name) : null);
			}
			x.send(res.add(qq));
		} else if (r == null || !ns.equals(MUC + "#owner") && !ns.equals(MUC + "#admin")) {
			error(x, iq, "service-unavailable");
		} else if (get && q.child("item") != null) {
			for (El i : q.children()) {
				String af = i.a("affiliation"), ro = i.a("role");
				for (Map.Entry<String, String> e : r.affiliations.entrySet()) {
					qq.add(e.getValue().equals(af) ? El.e("item", "affiliation", af, "jid", e.getKey()) : null);
				}
				for (Map.Entry<String, String> o : r.occupants.entrySet()) {
					qq.add(r.role(o.getValue()).equals(ro) ? El.e("item", "role", ro, "nick", o.getKey(), "jid", o.getValue(), "affiliation", r.aff(o.getValue())) : null);
				}
			}
			x.send(res.add(qq));
		} else if (!r.role(x.jid).equals("moderator") || ns.endsWith("owner") && !r.aff(x.jid).equals("owner")) {
			error(x, iq, "forbidden");
		} else if (get) {
			El f = qq.sub("x", "xmlns", DATA, "type", "form");
			f.sub("title").add("Configuration of " + r.name);
			field(f, "FORM_TYPE", "hidden", MUC + "#roomconfig");
			field(f, "muc#roomconfig_roomname", "text-single", r.name);
			field(f, "muc#roomconfig_roomdesc", "text-single", r.desc);
			field(f, "muc#roomconfig_persistentroom", "boolean", "1"); // rooms stay until destroyed
			field(f, "muc#roomconfig_publicroom", "boolean", b(r.publicRoom));
			field(f, "muc#roomconfig_membersonly", "boolean", b(r.membersOnly));
			field(f, "muc#roomconfig_allowinvites", "boolean", b(r.allowInvites));
			El o = field(f, "muc#roomconfig_roomowners", "jid-multi");
			for (Map.Entry<String, String> e : r.affiliations.entrySet()) {
				o.add(e.getValue().equals("owner") ? El.e("value").add(e.getKey()) : null);
			}
			x.send(res.add(qq));
		} else if (q.child("destroy") != null) {
			// Occupants of a destroyed room get only a plain unavailable presence with role none,
			// without the destroy element, reason or alternate venue that XEP-0045 sends.
			for (String nick : new ArrayList<String>(r.occupants.keySet())) {
				leave(r, nick);
			}
			rooms.remove(r.jid);
			x.send(res);
		} else {
			El form = q.child("x");
			for (El f : form == null || "cancel".equals(form.a("type")) ? new ArrayList<El>() : form.children()) {
				String v = f.childText("value"), var = String.valueOf(f.a("var"));
				if (f.child("value") == null && !var.endsWith("roomowners")) {
					continue;
				}
				if (var.endsWith("roomname")) {
					r.name = v;
				} else if (var.endsWith("roomdesc")) {
					r.desc = v;
				} else if (var.endsWith("publicroom")) {
					r.publicRoom = v.matches("1|true");
				} else if (var.endsWith("membersonly")) {
					r.membersOnly = v.matches("1|true");
				} else if (var.endsWith("allowinvites")) {
					r.allowInvites = v.matches("1|true");
				} else if (var.endsWith("roomowners") && !f.children().isEmpty()) {
					r.affiliations.replaceAll((j, af) -> af.equals("owner") ? "admin" : af);
					for (El val : f.children()) {
						r.affiliations.put(bare(val.text()).toLowerCase(), "owner");
					}
				}
			}
			for (El i : q.children()) {
				String af = i.a("affiliation"), j = bare(i.a("jid")).toLowerCase();
				if (!i.name.equals("item") || af == null || j.isEmpty()) {
					continue;
				}
				if (af.matches("owner|admin") && !r.aff(x.jid).equals("owner")) {
					error(x, iq, "forbidden");
					return;
				}
				if (af.equals("none")) {
					r.affiliations.remove(j);
				} else {
					r.affiliations.put(j, af);
				}
				for (Map.Entry<String, String> o : r.occupants.entrySet()) {
					if (bare(o.getValue()).equalsIgnoreCase(j)) {
						toOccupants(r, occupant(r, o.getKey(), o.getValue(), null, false, false));
					}
				}
			}
			x.send(res);
		}
	}
}
