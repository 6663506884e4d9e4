package com.dordaren.sp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

/**
 * Keeps the current session's start and last end in the MWTimes preferences and reports finished
 * sessions through UsageTracker.
 */
class UsageHelper {

    static void start(Context c){
        SharedPreferences prefs = c.getSharedPreferences("MWTimes", Activity.MODE_PRIVATE);
        long startCheck = prefs.getLong("start", -1);
        long endCheck = prefs.getLong("end", -1);
        // Epoch millis minus the zone and DST offsets. At UTC+1 without DST this is 3,600,000 ms
        // below the epoch time.
        long now = System.currentTimeMillis() - Calendar.getInstance().get(Calendar.ZONE_OFFSET) -
                Calendar.getInstance().get(Calendar.DST_OFFSET);
        SharedPreferences.Editor ed = prefs.edit();
        // Within five minutes (300,000 ms) of the last end nothing changes, so the earlier start
        // is kept. A missing end reads -1: the check passes, and a new session starts unreported.
        if(startCheck != -1) {
            // A new session starts once more than five minutes have passed since the last end
            if (now > endCheck + 1000*60*5) {
                if (endCheck != -1)
                    UsageTracker.putTimes(c,startCheck,endCheck);
                ed.putLong("start",System.currentTimeMillis() - Calendar.getInstance().get(Calendar.ZONE_OFFSET) -
                        Calendar.getInstance().get(Calendar.DST_OFFSET));
                ed.commit();
            }
        }else{
            ed.putLong("start", System.currentTimeMillis() - Calendar.getInstance().get(Calendar.ZONE_OFFSET) -
                    Calendar.getInstance().get(Calendar.DST_OFFSET));
            ed.commit();
        }
    }

    static void end(Context c){
        SharedPreferences prefs = c.getSharedPreferences("MWTimes", Activity.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putLong("end", System.currentTimeMillis() - Calendar.getInstance().get(Calendar.ZONE_OFFSET) -
                Calendar.getInstance().get(Calendar.DST_OFFSET));
        ed.commit();
    }
}
