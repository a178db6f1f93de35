/*
 * GroupInfo takes this from the room's public flag: a public room is PUBLIC, any other room is
 * PRIVATE.
 */
package com.gardelix.android.model;

public enum GroupType {
	PUBLIC, PRIVATE
}
