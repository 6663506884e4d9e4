/*
 * Makes a list preference store each choice as its position, written as the strings "0", "1", "2"
 * and so on. findIndexOfValue then turns a stored value back into its index by parsing the number,
 * without searching.
 */
package com.brilaria.nav.ges.prefs;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class IndexedListPreference extends ListPreference {
    public IndexedListPreference(Context context) { this(context, null); }

    /**
     * Sets the entry values to be the index of the entries.
     */
    public IndexedListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Needs entries from the XML attributes; three entries give the values "0", "1" and "2".
        final String[] values = new String[getEntries().length];
        for (int i = 0; i < values.length; i++)
            values[i] = "" + i;

        setEntryValues(values);
    }

    /**
     * Returns the index of the key as an integer.
     */
    @Override
    public int findIndexOfValue(String value) {
        // A value that is not numeric makes parseInt throw NumberFormatException.
        return Integer.parseInt(value);
    }
}
