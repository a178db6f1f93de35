/*
 * Builds a bare JID: node "AbC" with domain "host" gives "abc@host".
 */
package com.gardelix.android.util;

import android.text.TextUtils;

public class JidUtils {
	/**
	 * Returns null for a null or empty node. Like a PIN, the node is lower-cased.
	 */
	public static String buildJid(String node, String domain) {
		return TextUtils.isEmpty(node) ? null : node.toLowerCase() + "@" + domain;
	}
}
