/*
 * Presents several cursors as one cursor ordered on a column. On construction and on requery it
 * reads each row's key, owning cursor and position into a list and sorts that list. onMove then
 * places the owning cursor on the chosen row, and the getters read from it. The inner cursors
 * belong to this cursor, which passes deactivate, close and requery on to them.
 */
package com.gardelix.android.database;

import android.database.AbstractCursor;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Merges cursors, each already sorted on sortColumn, into one cursor sorted on that column. type
 * is the column's Cursor.FIELD_TYPE_* (integer columns compare as long, others as text). The
 * column names are those of the first cursor.
 */
public class SortCursor extends AbstractCursor {
    private final Cursor[] mCursors;
    private final String mSortColumn;
    private final int mType;
    private final boolean mAscending;
    // One row per merged row: { key, cursor, position in that cursor }.
    private final ArrayList<Object[]> mRows = new ArrayList<Object[]>();
    private Cursor mCursor;

    public SortCursor(Cursor[] cursors, String sortColumn, int type, boolean ascending) {
        mCursors = cursors;
        mSortColumn = sortColumn;
        mType = type;
        mAscending = ascending;
        merge();
    }

    private void merge() {
        mRows.clear();
        for (Cursor c : mCursors) {
            // A null or empty cursor adds no rows; a non-null empty one still supplies the column
            // names if it comes first.
            if (c == null || !c.moveToFirst()) {
                continue;
            }
            int column = c.getColumnIndexOrThrow(mSortColumn);
            do {
                // Text keys go through String.valueOf, so a null value becomes the string "null"
                // and sorts as that text instead of failing in compareTo.
                Object key = (mType == FIELD_TYPE_INTEGER) ? (Object) c.getLong(column) : String.valueOf(c.getString(column));
                // Only the position is kept, not the row's values, so later reads go back to the
                // inner cursor.
                mRows.add(new Object[] { key, c, c.getPosition() });
            } while (c.moveToNext());
        }
        // A stable sort, so rows with equal keys keep their cursor's order.
        Collections.sort(mRows, new Comparator<Object[]>() {
            @SuppressWarnings("unchecked")
            public int compare(Object[] a, Object[] b) {
                int result = ((Comparable<Object>) a[0]).compareTo(b[0]);
                // Descending order negates the comparison; keys 5 and 9 come out as 9, 5.
                return mAscending ? result : -result;
            }
        });
        // Until the next onMove there is no current inner cursor for the getters to read.
        mCursor = null;
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        // AbstractCursor checks newPosition against getCount before calling this, so the index is
        // within mRows.
        Object[] row = mRows.get(newPosition);
        mCursor = (Cursor) row[1];
        // Fails if the inner cursor no longer has that position, for example after it shrank
        // outside this cursor.
        return mCursor.moveToPosition((Integer) row[2]);
    }

    @Override
    public int getCount() {
        return mRows.size();
    }

    @Override
    public String[] getColumnNames() {
        // Column indexes given to the getters go straight to whichever inner cursor holds the row,
        // so every cursor must share the first cursor's column layout.
        for (Cursor c : mCursors) {
            if (c != null) {
                return c.getColumnNames();
            }
        }
        return new String[0];
    }

    @Override
    public String getString(int column) {
        return mCursor.getString(column);
    }

    @Override
    public short getShort(int column) {
        return mCursor.getShort(column);
    }

    @Override
    public int getInt(int column) {
        return mCursor.getInt(column);
    }

    @Override
    public long getLong(int column) {
        return mCursor.getLong(column);
    }

    @Override
    public float getFloat(int column) {
        return mCursor.getFloat(column);
    }

    @Override
    public double getDouble(int column) {
        return mCursor.getDouble(column);
    }

    @Override
    public int getType(int column) {
        return mCursor.getType(column);
    }

    @Override
    public boolean isNull(int column) {
        return mCursor.isNull(column);
    }

    @Override
    public void deactivate() {
        for (Cursor c : mCursors) {
            if (c != null) {
                c.deactivate();
            }
        }
        super.deactivate();
    }

    @Override
    public void close() {
        for (Cursor c : mCursors) {
            if (c != null) {
                c.close();
            }
        }
        super.close();
    }

    @Override
    public boolean requery() {
        for (Cursor c : mCursors) {
            // Stops at the first inner cursor that fails, and the merged rows stay as they were.
            if (c != null && !c.requery()) {
                return false;
            }
        }
        // The rows are rebuilt and the position reset before super.requery, so the new count and
        // order are in place by the time the base class finishes.
        merge();
        mPos = -1;
        return super.requery();
    }
}
