/*
 * GroupInfo derives this from the room's allow-invites flag: true gives ALL, false gives ADMIN.
 */
package com.gardelix.android.model;

/**
 * Who may invite to a group: every member, or its owners and admins only.
 */
public enum GroupAccess {
	ALL, ADMIN
}
