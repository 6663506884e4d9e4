/*
 * Exercises the settings screen by tapping its rows, then checks that the code reading those
 * preferences follows them: a new board text's colour, gravity and font, the enlarged action bar,
 * the colour dialog's commit rule and the slideshow transition list. tap finds a preference's row
 * by identity in the fragment's ListView and clicks it, pick also chooses an item in the list
 * dialog that opens, and openSettings reaches the screen through the drawer's options menu. Every
 * value lands in the default SharedPreferences, which the settings field reads back.
 * SlideshowTest.idle flushes posted work between steps.
 */
package com.brilaria.nav.ges;

import static com.brilaria.nav.ges.TestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import com.brilaria.nav.ges.prefs.IndexedListPreference;
import com.brilaria.nav.ges.slideshow.SlideshowActivity;
import com.brilaria.nav.ges.util.view.AdapterViewFlipper;
import org.robolectric.android.controller.ActivityController;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.brilaria.nav.ges.board.BoardJobsTest;
import com.brilaria.nav.ges.board.VisionBoardActivity;
import com.brilaria.nav.ges.board.text.TextEditActivity;
import android.view.View;
import android.widget.EditText;
import com.brilaria.nav.ges.prefs.SettingsActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** J15: the settings screen and the code reading its values; then the preferences' own rules. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default shared preferences the screen writes to, read back directly by the assertions.
     */
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);

    /** A tap on the row of the preference with the given key. */
    static void tap(SettingsActivity activity, String key) {
        // The preference fragment sits in android.R.id.content, and its rows are in the standard
        // android.R.id.list.
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        // Rows are matched by identity with the Preference object, since the adapter's items are
        // the preferences themselves; the first match is clicked and the method returns.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == fragment.findPreference(key)) {
                // The list gets a freshly built row view and i as both position and id, so it
                // dispatches the same item click a finger would.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        // No row matched, so the test fails with the key as its message.
        fail(key);
    }

    /** A tap on a list preference's row, then on an item; the dialog's window is closed as its post asks. */
    static void pick(SettingsActivity activity, String key, int item) {
        tap(activity, key);
        // The tap opened a list dialog, the latest alert dialog, and the item index chooses the
        // value.
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(list).clickOnItem(item);
        list.dismiss();
        // Running the tasks already due lets the posted work of the click and the dismiss finish
        // before the caller reads the settings.
        SlideshowTest.idle(0);
    }

    /**
     * The screen is built from the intent the drawer's settings item starts, so it opens the way a
     * user reaches it; select also asserts that the item is enabled.
     */
    static SettingsActivity openSettings(DrawerActivity drawer) {
        return Robolectric.buildActivity(SettingsActivity.class,
                SlideshowTest.select(drawer, SlideshowTest.optionsMenu(drawer), R.id.main_menu_settings)).setup().get();
    }

    @Test
    public void settingsChosenOnTheScreenShapeANewText() throws Exception {
        SettingsActivity screen = openSettings(Robolectric.buildActivity(DrawerActivity.class).setup().get());
        tap(screen, "default_textColor");
        AlertDialog colour = ShadowAlertDialog.getLatestAlertDialog();
        // The sliders are set to 200, 30 and 60, so OK stores Color.rgb(200, 30, 60), the colour
        // the new text must carry.
        int[] sliders = {R.id.slider_red, R.id.slider_green, R.id.slider_blue};
        int[] rgb = {200, 30, 60};
        for (int i = 0; i < 3; i++) ((SeekBar) colour.findViewById(sliders[i])).setProgress(rgb[i]);
        colour.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Item 2 of the gravity list gives the right alignment checked below; item 2 of the font
        // list gives a non-default typeface.
        pick(screen, "default_gravity", 2);
        pick(screen, "default_font", 2);
        // A tap on the autobreak row flips its checkbox.
        tap(screen, "autobreak");

        VisionBoardActivity board = Robolectric.buildActivity(VisionBoardActivity.class).setup().get();
        shadowOf(board).clickMenuItem(R.id.vb_menu_add_text);
        // Adding a text puts a container as the first child of vb_layout, with the TextView as
        // that container's first child.
        TextView text = (TextView) ((ViewGroup) ((ViewGroup) board.findViewById(R.id.vb_layout)).getChildAt(0)).getChildAt(0);
        assertEquals(Color.rgb(200, 30, 60), text.getCurrentTextColor());
        assertEquals(Gravity.RIGHT, text.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        // The typeface is awaited rather than asserted, since it can be set after the view
        // appears.
        await(() -> text.getTypeface() != Typeface.DEFAULT);

        // A double tap on the text's container opens a dialog whose positive button starts the
        // editor; the started intent is then replayed into a real TextEditActivity.
        BoardJobsTest.doubleTap((View) text.getParent());
        BoardJobsTest.press(AlertDialog.BUTTON_POSITIVE); // "Edit"
        TextEditActivity editor = Robolectric.buildActivity(TextEditActivity.class, shadowOf(board).getNextStartedActivity()).setup().get();
        ((EditText) editor.findViewById(R.id.edit_text)).setText("I run a marathon every spring");
        // The preview mirrors the edit field as soon as its text changes.
        assertEquals("I run a marathon every spring", ((TextView) editor.findViewById(R.id.edit_preview)).getText().toString());
    }

    @Test
    public void aChangedBigActionBarSettingRecreatesTheDrawerWithDoubledIcons() {
        // The drawer is kept in a controller so its lifecycle can be driven after the setting
        // changes.
        ActivityController<DrawerActivity> c = Robolectric.buildActivity(DrawerActivity.class).setup();
        // Tapping big_ab flips the boolean preference.
        tap(openSettings(c.get()), "big_ab");
        // On resume the drawer sees the changed setting, finishes and starts itself again; the
        // restart intent is read from the shadow.
        c.pause().resume();
        assertTrue(c.get().isFinishing());
        Intent again = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(DrawerActivity.class.getName(), again.getComponent().getClassName());

        // The restarted drawer resolves actionBarSize to 64 under the big setting.
        ActivityController<DrawerActivity> big = Robolectric.buildActivity(DrawerActivity.class, again).setup();
        TypedValue bar = new TypedValue();
        big.get().getTheme().resolveAttribute(android.R.attr.actionBarSize, bar, true);
        assertEquals(64, TypedValue.complexToFloat(bar.data), 0);
        // plain is the unscaled height of the slideshow icon's bitmap; after onPreparePanel the
        // menu item's icon must be exactly twice that height.
        int plain = ((BitmapDrawable) big.get().getResources().getDrawable(R.drawable.ic_action_slideshow)).getBitmap().getHeight();
        Menu menu = SlideshowTest.optionsMenu(big.get());
        big.get().onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        MenuItem slideshow = menu.findItem(R.id.main_menu_slideshow);
        assertEquals(2 * plain, ((BitmapDrawable) slideshow.getIcon()).getBitmap().getHeight());
        // A second pause and resume with the setting unchanged must not recreate the activity.
        big.pause().resume();
        assertFalse(big.get().isFinishing());
    }

    @Test
    public void theColourPreferenceKeepsItsColourUntilOkAndShowsIt() {
        // The screen is opened directly, without going through the drawer.
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        int[] sliders = {R.id.slider_red, R.id.slider_green, R.id.slider_blue};
        // {red set, button: what is stored and shown next}; the default #444444 starts all at 68
        int[][] steps = {{255, AlertDialog.BUTTON_NEGATIVE, 0xFF444444}, {10, AlertDialog.BUTTON_POSITIVE, 0xFF0A4444}};
        // Each step reopens the dialog. All three sliders start at 68, the stored colour, so the
        // change cancelled in step one leaves nothing behind.
        for (int[] step : steps) {
            tap(screen, "default_textColor");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            for (int i = 0; i < 3; i++)
                assertEquals(68, ((SeekBar) dialog.findViewById(sliders[i])).getProgress());
            ((SeekBar) dialog.findViewById(R.id.slider_red)).setProgress(step[0]);
            // The positive button's background previews the slider colour before any button is
            // pressed, e.g. red 10 gives 0xFF0A4444.
            assertEquals(Color.rgb(step[0], 68, 68), ((ColorDrawable) dialog.getButton(AlertDialog.BUTTON_POSITIVE).getBackground()).getColor());
            dialog.getButton(step[1]).performClick();
            // Flushes the posted handling of the button so that the stored int can be read.
            SlideshowTest.idle(0);
            assertEquals(step[2], settings.getInt("default_textColor", 0));
        }
        // The colour row's widget must show 0xFF0A4444, the colour committed in the second step.
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == ((PreferenceFragment) screen.getFragmentManager()
                    .findFragmentById(android.R.id.content)).findPreference("default_textColor")) {
                ImageView preview = (ImageView) list.getAdapter().getView(i, null, list).findViewById(R.id.color_pref_widget);
                assertEquals(0xFF0A4444, ((ColorDrawable) preview.getDrawable()).getColor());
            }
    }

    @Test
    public void theTransitionListStoresIndexesThatPickTheSlideshowAnimations() {
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        IndexedListPreference transitions = (IndexedListPreference) ((PreferenceFragment) screen.getFragmentManager()
                .findFragmentById(android.R.id.content)).findPreference("slideshow_anim");
        // The list stores index strings rather than names, so its entry values are just 0 and 1.
        assertArrayEquals(new CharSequence[] {"0", "1"}, transitions.getEntryValues());
        // Picking item 1 stores "1", whose shown entry is Slide.
        pick(screen, "slideshow_anim", 1);
        assertEquals("1", settings.getString("slideshow_anim", null));
        assertEquals("Slide", transitions.getEntry());
        // A slideshow built afterwards reads the index and gets AnimationSet in and out
        // animations, unlike the AlphaAnimation the default gives in SlideshowTest.
        AdapterViewFlipper flipper = (AdapterViewFlipper) Robolectric.buildActivity(SlideshowActivity.class).setup().get()
                .findViewById(R.id.slideshow_flipper);
        assertTrue(flipper.getInAnimation() instanceof AnimationSet);
        assertTrue(flipper.getOutAnimation() instanceof AnimationSet);
    }
}
