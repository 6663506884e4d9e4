/*
 * Keeps a registry of vision board names in a plain text file in the app's files directory, one
 * name per line with the newest first, alongside one SharedPreferences file per board named with
 * the vb_ prefix. Opening a board's preferences registers its name in that list. Deleting a board
 * clears and removes its preferences file, and only if that works does it drop the name from the
 * list and empty and remove the board's directory. New names come from a UTC timestamp plus a hex
 * nanosecond counter, redrawn until the name is not already in the list.
 */
package com.brilaria.nav.ges.prefs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.brilaria.nav.ges.board.VisionBoard;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Scanner;
import java.util.TimeZone;

public class PrefsUtils {
    private static final String NAMES_LIST = "names_list.txt";
    /**
     * Links each board's preferences file to its name: board X uses preferences vb_X, stored as
     * vb_X.xml under shared_prefs, a path that deleteVisionBoard rebuilds by hand.
     */
    private static final String PREFIX_VB = "vb_";
    private static final String TAG = "PrefsUtils";

    /**
     * Returns the board's private preferences. If the name is not yet listed, it is inserted at
     * index 0 and the whole list file is rewritten, so repeated calls for one name list it only
     * once.
     */
    public static SharedPreferences getVisionBoardPrefs(Context context, String name) {
        SharedPreferences prefs = context.getSharedPreferences(PREFIX_VB + name,
                Context.MODE_PRIVATE);
        prefs.edit().commit();
        ArrayList<String> names = getNamesList(context);
        if (!names.contains(name)) {
            names.add(0, name);
            commitNamesList(context, names);
        }
        return prefs;
    }

    private static String getNamesFilePath(Context context) {
        return new StringBuilder().append(context.getFilesDir().getAbsolutePath()).append(File.separator)
                .append(NAMES_LIST).toString();
    }

    /**
     * Creates the list file if it is absent, so a first call returns an empty list instead of
     * failing. On an IOException the trace is printed and whatever was read so far is returned.
     */
    public static ArrayList<String> getNamesList(Context context) {
        ArrayList<String> names = new ArrayList<String>();
        FileInputStream fis = null;
        try {
            File file = new File(getNamesFilePath(context));
            file.createNewFile();
            fis = new FileInputStream(file);
            Scanner s = new Scanner(fis);
            // hasNext looks for a token, so trailing blank lines are not read back, while blank
            // lines between names are.
            while (s.hasNext()) {
                names.add(s.nextLine());
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Log.e(PrefsUtils.TAG, "Unable to close FileInputStream");
                    e.printStackTrace();
                }
            }
        }
        Log.d(PrefsUtils.TAG, "num of names = " + names.size());
        return names;
    }

    public static void commitNamesList(Context context, ArrayList<String> names) {
        FileWriter fw = null;
        try {
            // Opens with append set to false, so the file is replaced by exactly the given list,
            // in its order.
            fw = new FileWriter(getNamesFilePath(context), false);
            for (String name : names) {
                fw.write(new StringBuilder().append(name).append("\n").toString());
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                    Log.e(PrefsUtils.TAG, "Unable to close FileWriter");
                    e.printStackTrace();
                }
            }
        }
    }

    public static boolean deleteVisionBoard(Context context, String name) {
        // Going through getVisionBoardPrefs also lists the name if it was missing. It leaves the
        // list again only when the preferences file is deleted.
        SharedPreferences prefs = getVisionBoardPrefs(context, name);
        prefs.edit().clear().commit();
        // Builds the preferences XML path from the parent of the files directory; for example,
        // name abc gives .../shared_prefs/vb_abc.xml.
        String prefsFilePath = new StringBuilder()
                .append(context.getFilesDir().getParentFile().getAbsolutePath())
                .append("/shared_prefs/").append(PrefsUtils.PREFIX_VB).append(name).append(".xml").toString();
        File vbFile = new File(prefsFilePath);
        boolean allDeleted = vbFile.delete();
        if (allDeleted) {
            Log.i(PrefsUtils.TAG, "Successfully deleted prefs");
        } else {
            Log.e(PrefsUtils.TAG, "Failed to delete prefs");
        }
        // Runs only after the preferences file is gone. A failed delete leaves the list and the
        // directory as they were.
        if (allDeleted) {
            ArrayList<String> names = getNamesList(context);
            if (names.remove(name)) {
                commitNamesList(context, names);
                Log.d(PrefsUtils.TAG, "Removed " + name + " from names_list");
            } else {
                Log.d(PrefsUtils.TAG, "Did not remove " + name + " from names_list");
            }
            File dir = new File(VisionBoard.getDirPath(context, name));
            if (dir.exists()) {
                // Only direct children are deleted. A nonempty subdirectory fails to delete and
                // makes the result false.
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        boolean deleted = file.delete();
                        if (deleted) {
                            Log.i(PrefsUtils.TAG, "  Deleted " + file.getName());
                        } else {
                            Log.e(PrefsUtils.TAG, "  Failed to delete " + file.getName());
                        }
                        allDeleted &= deleted;
                    }
                }
            }
            // Runs even when the directory does not exist. In that case delete returns false, and
            // so does the method.
            boolean deleted = dir.delete();
            if (deleted) {
                Log.i(PrefsUtils.TAG, "Successfully deleted directory");
            } else {
                Log.e(PrefsUtils.TAG, "Failed to delete directory");
            }
            allDeleted &= deleted;
        }
        if (!allDeleted) {
            Log.e(PrefsUtils.TAG, "Failed to fully delete VisionBoard");
        }
        return allDeleted;
    }

    @SuppressLint("SimpleDateFormat")
    public static String getUniqueName() {
        // Formats the current time in UTC, then appends an underscore and System.nanoTime in
        // lowercase hex (a value of 255 would give ff).
        SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd_HH-mm-ss.SSS");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar c = Calendar.getInstance();
        Date date = c.getTime();
        long nano = System.nanoTime();
        String dateStr = sdf.format(date);
        String nanoStr = Long.toHexString(nano);
        return new StringBuilder().append(dateStr).append("_").append(nanoStr).toString();
    }

    public static String getUniqueVisionBoardName(Context context) {
        // Reads the list once, then keeps drawing names until one is not in it.
        ArrayList<String> existingNames = getNamesList(context);
        String name;
        do {
            name = getUniqueName();
        } while (existingNames.contains(name));
        return name;
    }
}
