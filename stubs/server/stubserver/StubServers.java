// Stand-in for the service's servers (host lookup, XMPP, web APIs) and for Twitter and Facebook: starts them, holds their state.
package stubserver;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServers {
	static final String PIN_CHARS = "0123456789ABCDFGIJKLMNOPQR";
	private static StubServers instance;
	final Random rnd = new SecureRandom();
	/** Accounts by PIN (upper case). */
	public final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	/** Every chat message routed between accounts, as XML. */
	public final List<String> messages = new ArrayList<String>();
	public final List<Map<String, String>> crashReports = new ArrayList<Map<String, String>>();
	public final List<String> passwordResets = new ArrayList<String>();
	/** Twitter: tweets (user, status) and follows (user, follow). */
	public final List<Map<String, String>> tweets = new ArrayList<Map<String, String>>(), follows = new ArrayList<Map<String, String>>();
	/** Twitter accounts by lower-case user name: password, id, screen name, token, token secret. */
	final Map<String, String[]> twitter = new LinkedHashMap<String, String[]>();
	/** Facebook: users (id to name), friends, the user signed in on the device, tokens, posts (user, message). */
	final Map<String, String> fbUsers = new LinkedHashMap<String, String>();
	final Map<String, Set<String>> fbFriends = new HashMap<String, Set<String>>();
	final Map<String, String> fbTokens = new HashMap<String, String>();
	String fbDevice;
	public final List<Map<String, String>> facebookPosts = new ArrayList<Map<String, String>>();
	/** Whether the host lookup sends its reply in several segments. */
	public volatile boolean slbInPieces;
	Xmpp xmpp;
	Web web;

	public static synchronized StubServers start() {
		if (instance == null) {
			try {
				StubServers s = new StubServers();
				SSLContext ctx = ssl();
				new Slb(s);
				s.xmpp = new Xmpp(s, ctx);
				s.web = new Web(s, ctx);
				instance = s;
			} catch (Exception e) {
				throw new IllegalStateException("Unable to start the stand-in servers", e);
			}
		}
		return instance;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Stand-in servers running.");
		Thread.currentThread().join();
	}

	static SSLContext ssl() throws Exception {
		char[] pw = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream("stubs/stubs.jks")) {
			ks.load(in, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, pw);
		SSLContext c = SSLContext.getInstance("TLS");
		c.init(kmf.getKeyManagers(), null, null);
		c.createSSLEngine(); // sets the provider up now, whatever providers come first later
		return c;
	}

	static Thread daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
		return t;
	}

	String hex(int bytes) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < bytes; i++) {
			b.append(String.format("%02x", rnd.nextInt(256)));
		}
		return b.toString();
	}

	static Map<String, String> map(String... kv) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	// ---- accounts (also used by the servers) ----

	/** Makes an account with a new PIN; returns the PIN (upper case). */
	public synchronized String createAccount(String email, String password) {
		email = email.trim().toLowerCase();
		if (account(email) != null) {
			throw new IllegalArgumentException("E-mail taken: " + email);
		}
		String pin;
		do {
			StringBuilder b = new StringBuilder();
			while (b.length() < 8) {
				char c = PIN_CHARS.charAt(rnd.nextInt(PIN_CHARS.length()));
				if (b.length() > 0 || c != 'L') {
					b.append(c);
				}
			}
			pin = b.toString();
		} while (accounts.containsKey(pin));
		accounts.put(pin, new Account(email, password, pin, hex(16)));
		return pin;
	}

	/** The account of a PIN, JID or e-mail address, or null. */
	public synchronized Account account(String key) {
		if (key == null) {
			return null;
		}
		key = key.trim().toLowerCase();
		for (Account a : accounts.values()) {
			if (a.email.equals(key)) {
				return a;
			}
		}
		String node = key.indexOf('@') < 0 ? key : key.substring(0, key.indexOf('@'));
		if (key.indexOf('@') >= 0 && !Xmpp.domain(key).equals(Xmpp.DOMAIN)) {
			return null;
		}
		return accounts.get(node.toUpperCase());
	}

	synchronized Account byToken(String token) {
		for (Account a : accounts.values()) {
			if (a.token.equals(token)) {
				return a;
			}
		}
		return null;
	}

	synchronized Account login(String user, String password) {
		Account a = account(user);
		return a != null && a.password.equals(password) ? a : null;
	}

	// ---- test API ----

	/** Sets a profile field: firstname, lastname, nick, bday, location, mobile, twitter, facebook or photo. */
	public synchronized void setProfile(String pin, String field, String value) {
		account(pin).profile.put(field, value);
	}

	/** Stores an image as the account's uploaded photo; returns its URL. */
	public synchronized String setPhoto(String pin, byte[] image) {
		String name = hex(8) + ".jpg";
		web.photos.put(name, image);
		account(pin).profile.put("photo", "https://files.example/photos/" + name);
		return account(pin).profile.get("photo");
	}

	/** Issues the account a new web token, as the service does when one expires: the old one is refused from then on. */
	public synchronized void renewToken(String pin) {
		account(pin).token = hex(16);
	}

	/** Makes two accounts contacts, as an accepted subscription would (roster pushes and presence included). */
	public synchronized void makeContacts(String pinA, String pinB) {
		xmpp.makeContacts(account(pinA), account(pinB));
	}

	/** Sets an account's shared status, as its client would. */
	public synchronized void setSharedStatus(String pin, String text) {
		xmpp.setStatus(account(pin), text);
	}

	/** Routes a message or presence stanza as if the account had sent it. */
	public synchronized void send(String fromPin, String xml) {
		Account a = account(fromPin);
		El st = El.parse(xml);
		if (st.name.equals("message")) {
			xmpp.message(a, a.jid(), st);
		} else {
			xmpp.presence(a, a.jid(), null, st);
		}
	}

	/** Group rooms by JID. */
	public synchronized Map<String, Xmpp.Room> rooms() {
		return xmpp.rooms;
	}

	/** Makes a group room owned by the account, as its client would; the test sets the rest on the room returned. */
	public synchronized Xmpp.Room createRoom(String ownerPin, String code) {
		Xmpp.Room r = new Xmpp.Room(code.toLowerCase() + "@" + Xmpp.GROUPS);
		r.affiliations.put(account(ownerPin).jid(), "owner");
		xmpp.rooms.put(r.jid, r);
		return r;
	}

	public synchronized void addTwitterAccount(String username, String password, String screenName) {
		twitter.put(username.toLowerCase(), new String[] { password, "" + (1000 + twitter.size()), screenName, hex(12), hex(16) });
	}

	public synchronized void addFacebookUser(String id, String name) {
		fbUsers.put(id, name);
	}

	public synchronized void addFacebookFriends(String id1, String id2) {
		friends(id1).add(id2);
		friends(id2).add(id1);
	}

	/** The Facebook user signed in on the device (null: nobody). */
	public synchronized void signInFacebook(String id) {
		fbDevice = id;
	}

	Set<String> friends(String id) {
		Set<String> s = fbFriends.get(id);
		if (s == null) {
			fbFriends.put(id, s = new LinkedHashSet<String>());
		}
		return s;
	}
}
