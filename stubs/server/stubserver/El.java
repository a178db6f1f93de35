// Stand-in servers' XML element: the stanzas of the service's XMPP stream, as a small tree.
package stubserver;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

public class El {
	public final String name;
	public final Map<String, String> attrs = new LinkedHashMap<String, String>();
	public final List<Object> kids = new ArrayList<Object>();

	public El(String name) {
		this.name = name;
	}

	/** An element with attribute pairs; null values are left out. */
	public static El e(String name, String... kv) {
		El e = new El(name);
		for (int i = 0; i + 1 < kv.length; i += 2) {
			e.a(kv[i], kv[i + 1]);
		}
		return e;
	}

	/** Reads the element the parser stands on (namespaces unprocessed: xmlns is an attribute). */
	static El read(XmlPullParser p) throws Exception {
		El e = new El(p.getName());
		for (int i = 0; i < p.getAttributeCount(); i++) {
			e.attrs.put(p.getAttributeName(i), p.getAttributeValue(i));
		}
		while (true) {
			int t = p.next();
			if (t == XmlPullParser.START_TAG) {
				e.kids.add(read(p));
			} else if (t == XmlPullParser.TEXT) {
				e.kids.add(p.getText());
			} else if (t == XmlPullParser.END_TAG) {
				return e;
			} else if (t == XmlPullParser.END_DOCUMENT) {
				throw new java.io.EOFException();
			}
		}
	}

	public static El parse(String xml) {
		try {
			MXParser p = new MXParser();
			p.setInput(new StringReader(xml));
			p.nextTag();
			return read(p);
		} catch (Exception e) {
			throw new IllegalArgumentException(xml, e);
		}
	}

	public String a(String k) {
		return attrs.get(k);
	}

	public El a(String k, String v) {
		if (v == null) {
			attrs.remove(k);
		} else {
			attrs.put(k, v);
		}
		return this;
	}

	public String ns() {
		return a("xmlns");
	}

	public El add(Object kid) {
		if (kid != null) {
			kids.add(kid);
		}
		return this;
	}

	/** Adds a child element and returns the child. */
	public El sub(String name, String... kv) {
		El c = e(name, kv);
		kids.add(c);
		return c;
	}

	public List<El> children() {
		List<El> l = new ArrayList<El>();
		for (Object o : kids) {
			if (o instanceof El) {
				l.add((El) o);
			}
		}
		return l;
	}

	public El child(String name) {
		for (El c : children()) {
			if (c.name.equals(name)) {
				return c;
			}
		}
		return null;
	}

	public El first() {
		List<El> l = children();
		return l.isEmpty() ? null : l.get(0);
	}

	public String text() {
		StringBuilder b = new StringBuilder();
		for (Object o : kids) {
			if (o instanceof String) {
				b.append(o);
			}
		}
		return b.toString();
	}

	public String childText(String name) {
		El c = child(name);
		return c == null ? null : c.text();
	}

	public El copy() {
		return parse(toString());
	}

	public static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	public String toString() {
		StringBuilder b = new StringBuilder("<").append(name);
		for (Map.Entry<String, String> a : attrs.entrySet()) {
			b.append(' ').append(a.getKey()).append("='").append(esc(a.getValue())).append('\'');
		}
		if (kids.isEmpty()) {
			return b.append("/>").toString();
		}
		b.append('>');
		for (Object o : kids) {
			b.append(o instanceof El ? o.toString() : esc((String) o));
		}
		return b.append("</").append(name).append('>').toString();
	}
}
