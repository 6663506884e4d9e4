/*
 * Pulls non-negative integers out of free-form strings and tests membership with regular
 * expressions.
 */
package com.brilaria.nav.ges.util;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ArrayUtils {
	private static final String TAG = "ArrayUtils";
	
	public static int[] fromIntArrayString(String string) {
		Pattern p = Pattern.compile("\\d+");
		Matcher m = p.matcher(string);

		int size = 0;
		// The first pass only counts matches so the array is sized exactly; reset rewinds the
		// matcher for the second pass. Example: "[3, -12, 7]" yields {3, 12, 7}, because the minus
		// sign is not part of the match.
		while (m.find()) {
			size++;
		}
		
		int[] array = new int[size];
		m.reset();
		
		int i = 0;
		while (m.find()) {
			array[i++] = Integer.parseInt(m.group());
		}
		
		return array;
	}
	
	public static boolean intArrayStringContains(String array, int toFind) {
		// Word boundaries keep 1 from matching inside 12, so "1, 12" contains 1 but "12" alone
		// does not.
		boolean retval = array.matches(".*\\b" + toFind + "\\b.*");
		Log.d(TAG, array + " contains " + toFind + "? " + retval);
		return retval;
	}
}
