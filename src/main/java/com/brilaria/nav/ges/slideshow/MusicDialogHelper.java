/*
 * Offers background music for the slideshow in a dialog, in one of two modes fixed by a setting
 * read in the constructor. In the internal mode it keeps a picked track's URI in a private
 * preferences store, reads the track's title and album art, and on "Yes" prepares a looping
 * MediaPlayer. The host activity then drives that player through playMusic, pauseMusic and
 * onDestroy. In the external mode the dialog hands off to another app instead, either searching
 * for a saved query or opening a music player. In both modes a checkbox can turn the music prompt
 * off. Track picks come back only through onActivityResult, which the host activity must forward.
 */
package com.brilaria.nav.ges.slideshow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.Preference;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.brilaria.nav.ges.R;
import com.brilaria.nav.ges.prefs.SettingsActivity;
import com.brilaria.nav.ges.util.ThemedDialogBuilder;

import java.io.IOException;

public class MusicDialogHelper {
	
	protected static final String TAG = "MusicDialogHelper";
	private final Activity act;
	protected static final int REQUEST_GET_MUSIC = 2;
	protected static final int REQUEST_CHANGE_QUERY = 3;
	/**
	 * True only after a MediaPlayer was prepared, so it also guarantees mp is non-null in
	 * pauseMusic, playMusic and onDestroy.
	 */
	private boolean hasMusic;
	private MediaPlayer mp;
	private static final Uri ALBUM_ART_URI = Uri
			.parse("content://media/external/audio/albumart");
	private final SharedPreferences prefs;
	/**
	 * Whether the last built dialog had a track; a change means the "Yes" button must appear or
	 * vanish, which is set on the builder, so the dialog is rebuilt.
	 */
	private boolean lastMusic;
	private Uri uri;
	private Uri albumArtUri;
	private String title;
	/**
	 * One inflated view shared by every dialog this helper builds, so it has to be detached before
	 * it is placed in a new dialog.
	 */
	private ViewGroup dialogRoot;
	private AlertDialog.Builder builder;
	private AlertDialog dialog;
	private static final String KEY_MUSICURI = "music_uri";
	private final SharedPreferences settings;
	private static final int DEFAULT_DIALOG_ICON = R.drawable.ic_action_hardware_headphones;
	private final boolean useExternal;
	
	public MusicDialogHelper(Activity act, SharedPreferences settings) {
		this.act = act;
		this.settings = settings;
		this.prefs = act.getSharedPreferences("MUSIC_PREFS", Context.MODE_PRIVATE);
		useExternal = settings.getBoolean("slideshow_music_use_external", false);
	}
	
	/**
	 * Entry point; it inflates dialogRoot and the builder, so every other dialog method depends on
	 * it being called first.
	 */
	public void promptForMusic() {
		dialogRoot = (ViewGroup) View.inflate(act, R.layout.slideshow_music_dialog, null);
		builder = new ThemedDialogBuilder(act);
		builder.setCancelable(true);
		builder.setTitle("Play music?");
		builder.setMessage("Do you want to play music?");
		builder.setView(dialogRoot);
		builder.setIcon(DEFAULT_DIALOG_ICON);
		
		// The No and Change buttons get null listeners here only so that they exist; updateDialog
		// attaches the real click handling after the dialog is shown.
		if(!useExternal) {
			String uriString = prefs.getString(KEY_MUSICURI, null);
			if(uriString != null) {
				this.uri = Uri.parse(uriString);
				loadMusicMetadata();
			}
			dialogRoot.findViewById(R.id.lbl_bio).setVisibility(View.GONE);
			dialogRoot.findViewById(R.id.btn_makeChanges).setVisibility(View.GONE);
			builder.setNegativeButton("No", null);
			builder.setNeutralButton("Change", null);
			updateDialog();
		} else {
			// The external dialog is created but not shown, so initDialogSearch can still add
			// buttons with dialog.setButton before show.
			dialog = builder.create();
			initDialogSearch();
			String query = settings.getString("settings_music_search_query", "").trim();
			boolean useSearch = settings.getBoolean("slideshow_music_use_search", false);
			updateDialogSearch(query, useSearch);
			
			dialog.show();
		}
	}
	
	private void updateDialog() {
		final boolean music = uri != null;
		
		String message;
		if(music)
			message = String.format("Will play \"%s\"", title);
		else
			message = "Do you want to play music?";
		
		// A view can have only one parent, so dialogRoot is removed from the old dialog before the
		// builder shows it again; when nothing structural changed, the message is just updated in
		// place.
		if(music != lastMusic || dialog == null) {
			ViewParent parent = dialogRoot.getParent();
			if(parent != null)
				((ViewGroup) parent).removeView(dialogRoot);
		} else {
			dialog.setMessage(message);
		}
		// Example: with no saved URI the first call builds a dialog without a positive button;
		// after a pick, music is true and lastMusic false, so a new dialog with "Yes" is shown and
		// the old one is dismissed afterwards.
		if(music != lastMusic || dialog == null) {
			builder.setMessage(message);
			
			if(music)
				builder.setPositiveButton("Yes", null);
			else
				builder.setPositiveButton(null, null);
			
			if(dialog != null) {
				AlertDialog old = dialog;
				dialog = builder.show();
				old.dismiss();
			} else {
				dialog = builder.show();
			}
			lastMusic = music;
		}
		
		if(albumArtUri != null) {
			dialog.setIcon(getAlbumArtDrawable());
		} else {
			Log.d(TAG, "Setting default drawable");
			dialog.setIcon(DEFAULT_DIALOG_ICON);
		}
		
		Button changeButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL); 
		// A View listener replaces the dialog's own handler for this button, so the dialog stays
		// open while the picker runs and onActivityResult can update it.
		changeButton.setText(music ? "Change" : "Choose track");
		changeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		        intent.setType("audio/*");
		        if(act.getPackageManager().queryIntentActivities(intent, 0).size() > 0)
		        	act.startActivityForResult(intent, REQUEST_GET_MUSIC);
		        else
		        	Toast.makeText(act, "No app found to pick music.", Toast.LENGTH_LONG).show();
				
			}
			
		});
		if(music) {
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog,	int which) {
					// hasMusic is cleared before preparing, so a failed prepare leaves nothing for
					// playMusic to start.
					if(mp != null) mp.release(); // an earlier prompt's player
					hasMusic = false;
					mp = new MediaPlayer();
					mp.setLooping(true);
					try {
						mp.setDataSource(act, uri);
						mp.prepare();
						hasMusic = true;
					} catch(IOException io) {
						Log.e(TAG, "media prepare failed", io);
						mp.release();
						mp = null;
					}
					
				}
				
			});
		}
		final CheckBox checkBox = (CheckBox) dialogRoot.findViewById(R.id.view_music_checkbox);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!isChecked);
				dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(!isChecked);
				// Writing false here stops SlideshowActivity from prompting in later sessions,
				// since it reads this key before calling promptForMusic.
				settings.edit().putBoolean("slideshow_music", !isChecked).commit();
			}
		});
		
		View checkboxText = dialogRoot.findViewById(R.id.view_music_checkbox_text);
		checkboxText.setClickable(true);
		checkboxText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkBox.performClick();
			}
		});
	}
	
	/**
	 * Title and art are reset first so a failed lookup never shows the previous track's data.
	 */
	private void loadMusicMetadata() {
		title = null;
		albumArtUri = null;
		
		if(uri != null) {
			Cursor cursor = null;
			try {
				CursorLoader cl = new CursorLoader(act);
				cl.setProjection( new String[] { MediaStore.MediaColumns.TITLE, MediaStore.Audio.AudioColumns.ALBUM_ID });
				cl.setUri(uri);
				// loadInBackground runs the query synchronously on the calling thread; a missing
				// row or a null cursor throws and lands in the fallback.
				cursor = cl.loadInBackground();
				cursor.moveToFirst();
				title = cursor.getString(0);
				int albumId = cursor.getInt(1);
				// Example: an album id of 7 gives the album art URI with "/7" appended.
				albumArtUri = ContentUris.withAppendedId(ALBUM_ART_URI, albumId);
			} catch(final Exception e) {
				// fall back to the last path segment as the title
				String[] split = uri.toString().split("/");
				// Example: a URI ending in "/audio/42" gets the title "42".
				title = split[split.length-1];
				albumArtUri = null;
			} finally {
				if(cursor != null) cursor.close();
			}
		}
	}
	
	private Drawable getAlbumArtDrawable() {
		// 50 dp in pixels, e.g. 100 px at a density of 2.0; the art is scaled to this square.
		int dimen = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, act.getResources().getDisplayMetrics());
		Drawable drawable;
		try {
			Bitmap bmp = MediaStore.Images.Media.getBitmap(act.getContentResolver(), albumArtUri);
			bmp = Bitmap.createScaledBitmap(bmp, dimen, dimen, true);
			drawable = new BitmapDrawable(act.getResources(), bmp);
		} catch (IOException e) {
			e.printStackTrace();
			drawable = act.getResources().getDrawable(R.drawable.ic_action_hardware_headphones);
		}
		return drawable;
	}
	
	/**
	 * Returns true for every successful REQUEST_GET_MUSIC result, even one without a URI, so the
	 * activity does not pass it on; all other results return false.
	 */
	boolean onActivityResult(final int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_GET_MUSIC && resultCode == Activity.RESULT_OK) {
			Uri uri = data.getData();
			if(uri != null) {
				this.uri = uri;
				loadMusicMetadata();
				// The URI is saved so the next promptForMusic restores this track.
				prefs.edit().putString(KEY_MUSICURI, this.uri.toString()).commit();
				updateDialog();
			}
			return true;
		} else {
			return false;
		}
	}
	
	boolean isDialogShowing() {
		// In the external mode this always reports true, so the activity's onPause never marks the
		// slideshow paused when the music app is opened.
		return useExternal || (dialog != null && dialog.isShowing());
	}
	
	void pauseMusic() {
		if(hasMusic && mp.isPlaying())
			mp.pause();
	}
	
	void playMusic() {
		if(hasMusic)
			mp.start();
	}

	void onDestroy() {
		if(hasMusic) {
			if(mp.isPlaying())
				mp.stop();
			mp.release();
			mp = null;
		}
	}
	
	private void initDialogSearch() {
		final Preference.OnPreferenceChangeListener prefListener = new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference p, Object newValue) {
				// Only the query preference is expected; SettingsActivity receives this listener
				// so that edits there refresh this dialog.
				if (p.getKey().equals("settings_music_search_query")) {
					updateDialogSearch(newValue.toString().trim(),
							settings.getBoolean("slideshow_music_use_search", false));
				} else {
					throw new IllegalArgumentException("Incorrect preference");
				}
				return true;
			}
			
		};
		
		final TextView tv = (TextView) dialogRoot.findViewById(R.id.lbl_bio);
		
		final Button button = (Button) dialogRoot.findViewById(R.id.btn_makeChanges);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SettingsActivity.prefListener = prefListener;
				Intent intent = new Intent(act, SettingsActivity.class);
				intent.putExtra("com.brilaria.nav.ges.Settings.SHOW_PREFERENCE", true);
				act.startActivityForResult(intent, REQUEST_CHANGE_QUERY);
			}
		});
		
		DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The tag is set by updateDialogSearch; an empty string means no search, so a
				// plain music player is opened instead.
				String tvQuery = (String) tv.getTag(R.id.tag_music_query);
				Intent i;
				// search for the query if one is set, otherwise just open a music player
				if(!tvQuery.isEmpty()) {
					i = new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH);
					i.putExtra(SearchManager.QUERY, tvQuery);
				} else {
					i = new Intent("android.intent.action.MUSIC_PLAYER");
				}
				
				if(act.getPackageManager().queryIntentActivities(i, 0).size() > 0)
					act.startActivity(i);
				else {
					Toast.makeText(act, "No music players found.", Toast.LENGTH_LONG).show();
					dialog.cancel();
				}
			}
			
		};
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", yesListener);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", (DialogInterface.OnClickListener) null);
		
		final CheckBox checkBox = (CheckBox) dialogRoot.findViewById(R.id.view_music_checkbox);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!isChecked);
				// Unlike the internal mode, this disables the settings button rather than a Change
				// button.
				button.setEnabled(!isChecked);
				settings.edit().putBoolean("slideshow_music", !isChecked).commit();
			}
		});
		
		View checkboxText = dialogRoot.findViewById(R.id.view_music_checkbox_text);
		checkboxText.setClickable(true);
		checkboxText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkBox.performClick();
			}
		});
	}
	
	private void updateDialogSearch(String query, boolean useSearch) {
		TextView tv = (TextView) dialogRoot.findViewById(R.id.lbl_bio);
		Button b = (Button) dialogRoot.findViewById(R.id.btn_makeChanges);
		
		// Example: query "jazz" with useSearch false takes the else branch and stores "", so "Yes"
		// opens a player without searching.
		if (useSearch && !query.isEmpty()) {
			tv.setText(String.format("Will search for \"%s\".", query));
			tv.setTag(R.id.tag_music_query, query);
			b.setVisibility(View.VISIBLE);
		} else {
			tv.setVisibility(View.GONE);
			tv.setTag(R.id.tag_music_query, "");
			b.setVisibility(View.GONE);
		}
	}
}
