/*
 * Returns a new list holding the given list's elements, sorted once with the comparator when it is
 * built; later changes to either list are not reflected in the other.
 */
package com.gardelix.android.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A copy of a list, sorted with the given comparator.
 */
public class SortedList<T> extends ArrayList<T> {
	private static final long serialVersionUID = 1L;

	public SortedList(List<T> list, Comparator<? super T> comparator) {
		super(list);
		// The sort happens only here, so elements added afterwards through the inherited ArrayList
		// methods keep insertion order.
		Collections.sort(this, comparator);
	}
}
