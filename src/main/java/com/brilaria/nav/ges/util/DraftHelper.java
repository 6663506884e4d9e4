/*
 * Tracks unsaved drafts in SharedPreferences. Each draft lives in its own file, named after the
 * item plus a _2 suffix, and a shared home_press file remembers which item's draft was left open.
 * leavingEvent writes that name, and getDraftName reads it once and clears it.
 */
package com.brilaria.nav.ges.util;

import android.content.Context;
import android.content.SharedPreferences;

public class DraftHelper {
	public static void deleteDraft(Context c, String name) {
		SharedPreferences.Editor ed = c.getSharedPreferences(name + "_2", Context.MODE_PRIVATE).edit();
		ed.clear();
		ed.apply();
	}

	public static boolean hasDraft(Context c, String name) {
		SharedPreferences prefs = c.getSharedPreferences(name + "_2", Context.MODE_PRIVATE);
		// A draft counts as present when its file holds any key at all.
		return !prefs.getAll().isEmpty();
	}
	
	public static boolean hasAnyDraft(Context c) {
		SharedPreferences sp = c.getSharedPreferences("home_press", Context.MODE_PRIVATE);
		return !sp.getAll().isEmpty();
	}
	
	public static String getDraftName(Context c) {
		SharedPreferences sp = c.getSharedPreferences("home_press", Context.MODE_PRIVATE);
		// Reading consumes the marker: the file is cleared afterwards, so a second call returns
		// the empty default.
		String name = sp.getString("name", "");
		SharedPreferences.Editor editor = sp.edit();
		editor.clear();
		editor.apply();
		return name;
	}
	public static SharedPreferences getDraft(Context c, String name) {
		return c.getSharedPreferences(name + "_2", Context.MODE_PRIVATE);
	}

	public static void leavingEvent(Context c, String name, boolean isBack){

		SharedPreferences.Editor sp = c.getSharedPreferences("home_press", Context.MODE_PRIVATE).edit();

		// Back navigation or an empty name means nothing should be resumed, so the marker is wiped
		// rather than written.
		if(name == null || name.equals("") || isBack){
			sp.clear();
		}else{
			sp.putString("name", name);
		}
		sp.apply();
	}
}
