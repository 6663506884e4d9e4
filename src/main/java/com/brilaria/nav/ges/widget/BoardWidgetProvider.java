package com.brilaria.nav.ges.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.brilaria.nav.ges.prefs.PrefsUtils;
import com.brilaria.nav.ges.util.ArrayUtils;

import java.util.Arrays;

public class BoardWidgetProvider extends AppWidgetProvider {

	protected static final String TAG = "BoardWidgetProvider";
	
	public static final String WIDGET_PREFS = "widget_info";
	public static final String PREFSKEY_SUFFIX_NAME = "name";
	
	public static final String VB_PREFS_KEY = "widgets";
	
	/**
	 * An empty id list returns at once, so the update service is never started for nothing.
	 */
	public static void updateWidgets(Context context, AppWidgetManager manager, int[] appWidgetIds, boolean sameImage) {
		if (appWidgetIds.length == 0) {
			return;
		}
		
		if (manager == null) {
			manager = AppWidgetManager.getInstance(context);
		}
		
	    Intent intent = new Intent(context, BoardWidgetUpdateService.class);
	    intent.putExtra(BoardWidgetUpdateService.EXTRA_WIDGET_IDS, appWidgetIds);
	    intent.putExtra(BoardWidgetUpdateService.EXTRA_SAME_IMAGE, sameImage);
	    context.startService(intent);
	    Log.d(TAG, "start service");
	}
	
	public static void setWidgetBoardName(Context context, int appWidgetId, String boardName) {
		SharedPreferences infoPrefs = context.getSharedPreferences(WIDGET_PREFS, Context.MODE_PRIVATE);
		Log.d(TAG, appWidgetId + "");
		// The key is the widget id followed by the suffix, e.g. widget 12 stores its board under
		// "12name".
		infoPrefs.edit().putString(appWidgetId + PREFSKEY_SUFFIX_NAME, boardName).commit();
	}
	

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		updateWidgets(context, appWidgetManager, appWidgetIds, false);
	}
	
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		if (appWidgetIds.length == 0) {
			return;
		}
		// Each deleted id is unlinked from its board and its name key is removed; all removals are
		// committed together after the loop. An id with no stored name (a widget never
		// configured) has no board to unlink.
		SharedPreferences infoPrefs = context.getSharedPreferences(WIDGET_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = infoPrefs.edit();
		for (int id : appWidgetIds) {
			String boardName = infoPrefs.getString(id + PREFSKEY_SUFFIX_NAME, "");
			if (!boardName.isEmpty())
				removeWidgetFromBoard(context, boardName, id);
			editor.remove(id + PREFSKEY_SUFFIX_NAME);
		}
		editor.commit();
	}
	
	/**
	 * Removes only the first matching id. Example: "3 7 9" minus 7 copies 3, stops at index 1,
	 * then copies oldArray[2..] into newArray[1], giving [3, 9], stored as "3, 9".
	 */
	private static void removeWidgetFromBoard(Context context, String boardName, int appWidgetId) {
		SharedPreferences prefs = PrefsUtils.getVisionBoardPrefs(context, boardName);
		String arrayString = prefs.getString(VB_PREFS_KEY, "");
		if (ArrayUtils.intArrayStringContains(arrayString, appWidgetId)) {
			int[] oldArray = ArrayUtils.fromIntArrayString(arrayString);
			
			int newLength = oldArray.length - 1;
			// make new array
			int[] newArray = new int[newLength];
			
			int i = 0;
			for (int id : oldArray) {
				if (id == appWidgetId) {
					break;
				}
				newArray[i] = id;
				i++;
			}
			// add leftovers
			if (i != newLength) {
				// not adding the last one. copy everything after
				System.arraycopy(oldArray, i + 1, newArray, i, newLength - i);
			}
			
			// Arrays.toString gives "[3, 9]"; the brackets are cut off below.
			String newArrayString = Arrays.toString(newArray);
			// strip brackets
			newArrayString = newArrayString.substring(1, newArrayString.length() - 1);
			prefs.edit().putString(VB_PREFS_KEY, newArrayString).commit();
			Log.d(TAG, "old:" + arrayString);
			Log.d(TAG, "new:" + newArrayString);
		}
	}
	
	/**
	 * The board link is written before the name key and the service start, because the service
	 * reads the name key to find the thumbnail.
	 */
	public static void addWidget(Context context, String boardName, int appWidgetId) {
		addWidgetToBoard(context, boardName, appWidgetId);
		setWidgetBoardName(context, appWidgetId, boardName);
		updateWidgets(context, AppWidgetManager.getInstance(context), new int[]{appWidgetId}, true);
	}
	
	private static void addWidgetToBoard(Context context, String boardName, int appWidgetId) {
		SharedPreferences prefs = PrefsUtils.getVisionBoardPrefs(context, boardName);
		String arrayString = prefs.getString(VB_PREFS_KEY, "");
		if (!ArrayUtils.intArrayStringContains(arrayString, appWidgetId)) {
			// Ids are kept space separated; trim drops the leading space on the first entry, e.g.
			// "" becomes "5", then "5 8".
			arrayString = arrayString.concat(" " + appWidgetId).trim();
			boolean success = prefs.edit().putString(VB_PREFS_KEY, arrayString).commit();
			if (success) {
				Log.d(TAG, "putting " + arrayString);
			} else {
				Log.e(TAG, "failed: " + arrayString);
			}
		} else {
			Log.e(TAG, "arrayString (" + arrayString + ") already contains " + appWidgetId);
		}
	}

}
