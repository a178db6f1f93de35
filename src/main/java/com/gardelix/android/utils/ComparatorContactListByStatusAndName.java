/*
 * Orders Contact objects by mode, higher mode first, then by nickname ignoring case; each argument
 * is cast to Contact, so other types throw ClassCastException.
 */
package com.gardelix.android.utils;

import com.gardelix.android.database.Contact;

import java.util.Comparator;

/**
 * Contact list comparator by status and name.
 */
public class ComparatorContactListByStatusAndName<T> implements Comparator<T> {

    @Override
    public int compare(T rest1, T rest2) {
        return (((Contact) rest1).getMode() < ((Contact) rest2).getMode()) ? 1 : (((Contact) rest1).getMode() > ((Contact) rest2)
                .getMode()) ? -1 : ((Contact) rest1)
                .getNickname().compareToIgnoreCase(((Contact) rest2).getNickname());
    }
}
