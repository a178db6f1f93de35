package com.gardelix.android.service;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.packet.VCard;

/*
 * VCard extension.
 * Used so I don't have to overload ConnectionAdapter load and save methods, 
 * and use this class anywhere where I need a request for the VCard.
 */
public class VCardAdapter extends VCard {	

	public VCardAdapter() {
		super();
	}

	
	/**
	 * Return the full name which is a processed first name + middle name + last name.
	 */
	public String getFullName() {
		// Joins the non-null parts with single spaces: first "Ann", no middle, last "Lee" gives
		// "Ann Lee". An empty result becomes null.
		String fname = "";
		String first = getFirstName();
		String last = getLastName();
		String middle = getMiddleName();
		if(first != null) {
			fname += first;
		}
		if(middle != null) {
			if(!"".equals(fname)) {
				fname += " ";
			}
			fname += middle;
		}
		if(last != null) {
			if(!"".equals(fname)) {
				fname += " ";
			}
			fname += last;
		}
		if("".equals(fname)) {
			fname = null;
		}
		
		return fname;
	}
	
	
	public void save(XmppConnectionAdapter con) throws XMPPException {
		// These overloads pass the wrapped connection to VCard's own load and save.
		this.save(con.getAdaptee());
	}
	
	public void load(XmppConnectionAdapter con) throws XMPPException {
		this.load(con.getAdaptee());
	}
	
	public void load(XmppConnectionAdapter con, String jid) throws XMPPException {
		this.load(con.getAdaptee(), jid);
	}

}
