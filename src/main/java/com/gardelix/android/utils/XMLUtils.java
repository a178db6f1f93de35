/*
 * Applies and reverses the five predefined XML entities by plain string replacement.
 */
package com.gardelix.android.utils;

public class XMLUtils {
	public static String escape(String text) {
		// Callers must pass non-null text, since this method has no null check. &amp; goes first,
		// so "<" becomes "&lt;" rather than "&amp;lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * &amp; is replaced last, as in LiveProfileUtils.decodeEntities. Null stays null.
	 */
	public static String unescape(String text) {
		if (text == null) {
			return null;
		}
		// For example "&amp;lt;" becomes "&lt;" and stays there, because &lt; was already handled
		// before &amp;.
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&amp;", "&");
	}
}
