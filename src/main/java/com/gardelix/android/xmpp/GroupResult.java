/*
 * Reads a room's disco#info reply once, in the constructor, into immutable fields.
 */
package com.gardelix.android.xmpp;

import java.util.Iterator;

import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.packet.DiscoverInfo;

/**
 * A group room as its disco#info answer describes it (XEP-0045): the identity's name, the
 * muc_public feature and the muc#roominfo form's description, allowinvites and photo fields.
 */
public class GroupResult {
	private final String mName;
	private final String mDescription;
	private final boolean mPublic;
	private final boolean mAllowInvites;
	private final String mPhotoUrl;

	public GroupResult(DiscoverInfo info) {
		Iterator<DiscoverInfo.Identity> identities = info.getIdentities();
		// Only the first identity's name is kept; with no identities the name is null.
		mName = identities.hasNext() ? identities.next().getName() : null;
		mPublic = info.containsFeature("muc_public");
		// With no data form in the reply the form is null, and getValue then yields null for
		// description, allowinvites and photo.
		Form form = Form.getFormFrom(info);
		mDescription = getValue(form, "muc#roominfo_description");
		String allowInvites = getValue(form, "muc#roomconfig_allowinvites");
		// Only the exact strings "1" and "true" count as allowing invites; a missing field, "0",
		// "false" or "TRUE" all give false.
		mAllowInvites = "1".equals(allowInvites) || "true".equals(allowInvites);
		mPhotoUrl = getValue(form, "muc#roominfo_photo");
	}

	/**
	 * Returns the field's first value only, or null when the form, the field or its values are
	 * absent.
	 */
	private static String getValue(Form form, String variable) {
		FormField field = form == null ? null : form.getField(variable);
		if (field == null) {
			return null;
		}
		Iterator<String> values = field.getValues();
		return values.hasNext() ? values.next() : null;
	}

	public String getName() { return mName; }
	public String getDescription() { return mDescription; }
	public boolean isPublic() { return mPublic; }
	public boolean isAllowInvites() { return mAllowInvites; }
	public String getPhotoUrl() { return mPhotoUrl; }
}
