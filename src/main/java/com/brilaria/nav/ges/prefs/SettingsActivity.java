/*
 * Hosts a preference screen for the app settings. When launched with EXTRA_CHANGE_QUERY true, it
 * opens the music search query dialog at once and finishes when that dialog closes. A change
 * listener left by the caller in the static prefListener field is taken once at setup. It is
 * wrapped so that saving an empty query also unchecks the use-search checkbox. MWSmartPushUtil is
 * started on create and ended on pause.
 */
package com.brilaria.nav.ges.prefs;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.dordaren.sp.MWSmartPushUtil;
import com.brilaria.nav.ges.R;
import com.brilaria.nav.ges.util.UiUtils;

public class SettingsActivity extends Activity {
    private SettingsFragment fragment;

    public static final String EXTRA_QUERY = "com.brilaria.nav.ges.Settings.QUERY";
    public static final String EXTRA_CHANGE_QUERY = "com.brilaria.nav.ges.Settings.SHOW_PREFERENCE";
    /**
     * Set by the caller before starting this activity. It is read and cleared in
     * setupMusicQueryPreference, so each handoff serves a single launch.
     */
    public static volatile Preference.OnPreferenceChangeListener prefListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fm = getFragmentManager();
        // After recreation the fragment manager restores the fragment into the content view, so it
        // is reused instead of a second one being added.
        Fragment current = fm.findFragmentById(android.R.id.content);
        if (current != null && current instanceof SettingsFragment) {
            fragment = (SettingsFragment) current;
        } else {
            fragment = new SettingsFragment();
            fm.beginTransaction().replace(android.R.id.content, fragment).commit();
        }
        MWSmartPushUtil.start(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MWSmartPushUtil.end(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Done here rather than in onCreate because by now the fragment transaction has run and
        // its preferences are inflated, so findPreference returns them.
        setupMusicQueryPreference();
    }

    private void setupMusicQueryPreference() {
        final CheckBoxPreference useSearch = (CheckBoxPreference) fragment
                .findPreference("slideshow_music_use_search");
        ShowableEditTextPreference pref = (ShowableEditTextPreference) fragment
                .findPreference("settings_music_search_query");
        final boolean changeQuery = getIntent().getBooleanExtra(EXTRA_CHANGE_QUERY, false);
        final Preference.OnPreferenceChangeListener listener = SettingsActivity.prefListener;
        SettingsActivity.prefListener = null;
        pref.setOnCloseListener(new ShowableEditTextPreference.OnCloseListener() {
            @Override
            public void onPreferenceDialogClosed(ShowableEditTextPreference preference, boolean positiveResult) {
                if (positiveResult) {
                    // Reassigns the summary from getSummary so the row shows the formatted text.
                    preference.setSummary(preference.getSummary());
                }
                // In change-query mode, closing the dialog either way, OK or cancel, finishes the
                // activity.
                if (changeQuery) {
                    SettingsActivity.this.finish();
                }
            }
        });
        if (changeQuery) {
            if (listener != null) {
                // Without a handed-in listener, the preference gets no change listener and stores
                // any value entered.
                pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // An empty query turns off search use before delegating. The delegate's
                        // return value decides whether the new value is stored.
                        if (newValue.toString().isEmpty()) {
                            useSearch.setChecked(false);
                        }
                        return listener.onPreferenceChange(preference, newValue);
                    }
                });
            }
            pref.show();
        }
    }

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings_prefs);

            // The about row opens a web page when some activity can handle the view intent, and
            // otherwise shows a toast. Returning true marks the click as handled.
            Preference about = findPreference("sp_about");
            about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("http://smartpush.com/"));
                    Activity act = getActivity();
                    // getActivity returns null once the fragment is detached, and then the click
                    // does nothing.
                    if (act != null) {
                        if (UiUtils.canStartActivity(intent, act)) {
                            act.startActivity(intent);
                        } else {
                            Toast.makeText(act, "No browser app found.", Toast.LENGTH_LONG).show();
                        }
                    }
                    return true;
                }
            });
        }

    }
}
