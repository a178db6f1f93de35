// Stand-in servers' account: one user of the messaging service, its profile, contacts and queues.
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class Account {
	public final String email, pin;
	/** The web token the profile hands out; StubServers.renewToken replaces it. */
	public String token;
	public String password;
	/** Profile fields by element name: firstname, lastname, nick, bday, location, mobile, twitter, facebook, photo. */
	public final Map<String, String> profile = new LinkedHashMap<String, String>();
	public boolean mobilePublic = true, friendsPublic = true;
	/** Shared status text and when it was set (unix seconds). */
	public String status;
	public long statusDate;
	/** Contact PIN to subscription: "both", or "none" while a request is pending. */
	public final Map<String, String> roster = new LinkedHashMap<String, String>();
	/** PINs that asked to add this account and wait for an answer. */
	public final Set<String> pending = new LinkedHashSet<String>();
	/** Messages kept while offline, as XML. */
	public final List<String> offline = new ArrayList<String>();
	/** Gallery items: title, thumbnail URL, photo URL, date (unix seconds). */
	public final List<String[]> gallery = new ArrayList<String[]>();
	public final Map<String, List<El>> privacy = new LinkedHashMap<String, List<El>>();
	public String activeList, defaultList;
	/** The last presence sent to contacts, as XML. */
	public String presence;
	public boolean idle;
	final List<Xmpp.Session> sessions = new ArrayList<Xmpp.Session>();

	Account(String email, String password, String pin, String token) {
		this.email = email;
		this.password = password;
		this.pin = pin;
		this.token = token;
	}

	public String jid() {
		return pin.toLowerCase() + "@" + Xmpp.DOMAIN;
	}

	public String nick() {
		String n = profile.get("nick");
		if (n == null || n.isEmpty()) {
			n = (Objects.toString(profile.get("firstname"), "") + " " + Objects.toString(profile.get("lastname"), "")).trim();
		}
		return n.isEmpty() ? pin : n;
	}

	public List<String> contacts() {
		List<String> l = new ArrayList<String>();
		for (Map.Entry<String, String> e : roster.entrySet()) {
			if (e.getValue().equals("both")) {
				l.add(e.getKey());
			}
		}
		return l;
	}

	List<Xmpp.Session> available() {
		List<Xmpp.Session> l = new ArrayList<Xmpp.Session>();
		for (Xmpp.Session s : sessions) {
			if (s.presence != null) {
				l.add(s);
			}
		}
		return l;
	}
}
