/*
 * Starts the app through the package's launch intent and checks the first screen a new user sees:
 * the drawer's rows, the logged-out header, the first default background written to the cache, and
 * the first-run location dialog. OK on that dialog must store the preference and lead to a push
 * registration id being saved. StandInServers.start() and the Android id are set before the
 * activity is built, so they are in place when setup() runs. A 480×800 picture of the activity's
 * window is written to target/start.png while the dialog is still open.
 */
package com.brilaria.nav.ges;

import static com.brilaria.nav.ges.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import standin.StandInServers;

/** J1, and the README's start: DrawerActivity from the launcher intent; a picture of the screen in target/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void drawerActivityStartsFromTheLauncher() throws Exception {
        StandInServers.start();
        android.app.Application app = RuntimeEnvironment.getApplication();
        TestSupport.setAndroidId();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(DrawerActivity.class.getName(), launch.getComponent().getClassName());
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // first-run dialog already exists when the test looks for it below.
        DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class, launch).setup().get();

        ListView rows = (ListView) activity.findViewById(R.id.left_drawer_list);
        // A null convertView makes the adapter inflate a new row; this row is then handed back for
        // reuse with position 2.
        View myBoards = rows.getAdapter().getView(0, null, rows);
        assertEquals("My Boards", ((TextView) myBoards.findViewById(R.id.nav_drawer_text)).getText().toString());
        // Position 1 must report disabled, so the list will not let it be tapped.
        assertFalse(rows.getAdapter().isEnabled(1));
        // a row handed back for reuse shows its new label
        assertEquals("Recent", ((TextView) rows.getAdapter().getView(2, myBoards, rows).findViewById(R.id.nav_drawer_text)).getText().toString());
        assertEquals(activity.getString(R.string.text_not_logged_in), ((TextView) activity.findViewById(R.id.user_name)).getText().toString());
        // getCreatedFromResId names the resource the drawable was loaded from, so the placeholder
        // picture is checked without comparing pixels.
        assertEquals(R.drawable.noman, shadowOf(((ImageView) activity.findViewById(R.id.user_pic)).getDrawable()).getCreatedFromResId());
        // The file only appears after background work, so await polls it and idles the main looper
        // for up to 10 s.
        File background = new File(activity.getCacheDir(), "backgrounds/" + activity.getResources().getStringArray(R.array.default_background_names)[0]);
        await(background::exists);

        // first run: the location question; OK stores the answer and push registration starts
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        screenshot(activity.getWindow().getDecorView(), "start.png");
        ((CheckBox) question.findViewById(R.id.checkbox)).setChecked(true);
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper before the preference is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("sp_user_opt_location", false));
        // An absent RegID reads as "", so the wait ends only once registration has stored a
        // non-empty id.
        await(() -> !activity.getSharedPreferences("SmartPush", 0).getString("RegID", "").isEmpty());
    }


    /**
     * EXACTLY specs give the view a fixed 480×800 size, since no real display measures it. It is
     * then laid out at that size, drawn into an ARGB_8888 bitmap and written out as a PNG.
     */
    private static void screenshot(View view, String name) throws Exception {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The target folder must already exist, or FileOutputStream throws. PNG is lossless, so
        // the quality of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
