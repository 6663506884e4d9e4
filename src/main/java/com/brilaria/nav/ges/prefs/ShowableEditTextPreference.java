/*
 * Extends EditTextPreference so its dialog can be opened from code and its closing is reported to
 * one listener. Its summary is built from the current text through a format string read from the
 * XML attributes.
 */
package com.brilaria.nav.ges.prefs;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class ShowableEditTextPreference extends EditTextPreference {
    private OnCloseListener listener;

    private String formatSummary;
    private String defaultSummary;

    public ShowableEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // formatSummary is read with no namespace. When it is absent, the summary stays the XML
        // default.
        formatSummary = attrs.getAttributeValue(null, "formatSummary");
        defaultSummary = super.getSummary().toString();
        getEditText().setSingleLine();
    }

    public void show() {
        showDialog(null);
    }

    public void setOnCloseListener(OnCloseListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // The listener runs before super saves the text, so getText still returns the old value
        // there.
        if (listener != null) {
            listener.onPreferenceDialogClosed(this, positiveResult);
        }
        super.onDialogClosed(positiveResult);
    }

    @Override
    public CharSequence getSummary() {
        String text = getText();
        if (text != null) {
            text = text.trim();
        }
        // For example, format Query: %s with text "  jazz " gives Query: jazz. Null or blank text
        // falls back to the default summary.
        return formatSummary == null || text == null || text.isEmpty() ? defaultSummary
                : String.format(formatSummary, text);
    }

    public interface OnCloseListener {
        void onPreferenceDialogClosed(ShowableEditTextPreference preference, boolean positiveResult);

    }
}
