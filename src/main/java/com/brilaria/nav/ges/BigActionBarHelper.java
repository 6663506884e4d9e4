/*
 * Lets an activity switch to a larger action bar based on the "big_ab" boolean in the default
 * shared preferences. The flag is read once in the constructor, which also applies the
 * BigActionBar theme style when the flag is set. recreateIfChanged restarts the activity when the
 * stored preference no longer matches that flag. The menu methods double bitmap icon sizes in big
 * mode and pass icons through unchanged otherwise.
 */
package com.brilaria.nav.ges;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

public class BigActionBarHelper {
    private final Activity act;
    /**
     * Fixed at construction; recreateIfChanged compares the current preference against this value.
     */
    private final boolean big;
    /**
     * Zero until the first icon is scaled, then the doubled height of the last scaled bitmap.
     */
    private int height;

    public BigActionBarHelper(Activity a) {
        act = a;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(act);
        big = settings.getBoolean("big_ab", false);
        if(big) {
            act.getTheme().applyStyle(R.style.BigActionBar, true);
        }
    }

    public void recreateIfChanged() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(act);
        boolean newBig = settings.getBoolean("big_ab", false);
        if(big != newBig) {
            // A fresh intent for the same class re-runs the constructor with the new preference;
            // extras of the original intent are not carried over.
            Intent i = new Intent(act, act.getClass());
            act.startActivity(i);
            act.finish();
        }
    }

    public void fixMenu(Menu m) {
        if(big) {
            for(int i = 0, maxI = m.size(); i < maxI;++i) {
                MenuItem mi = m.getItem(i);
                Drawable icon = mi.getIcon();
                // Icons that are not BitmapDrawable, including null, come back unchanged.
                icon = scaleDrawable(icon);
                mi.setIcon(icon);
            }
        }
    }

    public void setMenuItemIcon(MenuItem menuItem, int iconResId) {
        if(big) {
            Drawable d = act.getResources().getDrawable(iconResId);
            setMenuItemIcon(menuItem, d);
        }
        else {
            menuItem.setIcon(iconResId);
        }
    }

    public void setMenuItemIcon(MenuItem menuItem, Drawable d) {
        if(big) {
            menuItem.setIcon(scaleDrawable(d));
        }
        else {
            menuItem.setIcon(d);
        }
    }

    private Drawable scaleDrawable(Drawable d) {
        if(d instanceof BitmapDrawable) {
            final Bitmap orig = ((BitmapDrawable) d).getBitmap();
            // E.g. a first 24px icon sets height to 48 and is scaled to 48px; a later 24px icon is
            // also scaled, while one already 48px tall stays as is.
            if(height == 0 || orig.getHeight() < height) {
                height = orig.getHeight()*2;
                final Bitmap bitmap = Bitmap.createScaledBitmap(orig, orig.getWidth()*2,  height, true);
                d = new BitmapDrawable(act.getResources(), bitmap);
            }
        }
        return d;
    }
}
