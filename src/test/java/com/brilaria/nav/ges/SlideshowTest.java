/*
 * Builds real boards on disk, then drives SlideshowActivity through its entry points and dialogs
 * under Robolectric, advancing the main looper by hand. saveNewBoard creates a board the way a
 * user does. optionsMenu and select reproduce how the action bar builds a menu and dispatches a
 * tap. play starts the show and gives it focus, and shown reads the board name on the current
 * page. idle moves virtual time, so flip intervals, memo lengths and posted dialog work can be
 * stepped through exactly; SettingsTest reuses these static helpers.
 */
package com.brilaria.nav.ges;

import static com.brilaria.nav.ges.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.brilaria.nav.ges.board.VisionBoard;
import com.brilaria.nav.ges.board.VisionBoardActivity;
import com.brilaria.nav.ges.prefs.PrefsUtils;
import com.brilaria.nav.ges.prefs.SettingsActivity;
import com.brilaria.nav.ges.slideshow.SlideshowActivity;
import com.brilaria.nav.ges.util.view.AdapterViewFlipper;
import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** J13: the slideshow of the boards; then its speed bar, a selection with memos, the music dialog's two ways. */
@RunWith(RobolectricTestRunner.class)
public class SlideshowTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);

    /** A new board saved as a user does: back, then Yes; VisionBoardActivity renders its thumbnail on pause. */
    static String saveNewBoard() throws Exception {
        ActivityController<VisionBoardActivity> c = Robolectric.buildActivity(VisionBoardActivity.class).setup();
        // Back on a new board asks whether to save it, and the positive button answers yes.
        c.get().onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The controller is run through to destroy so the board's whole lifecycle completes.
        c.pause().stop().destroy();
        // The newest board is first in the saved names list, so index 0 is the one just saved.
        String name = PrefsUtils.getNamesList(c.get()).get(0);
        // The thumbnail is written after the pause, so the test waits until its file has content.
        await(() -> new File(VisionBoard.getThumbnailPath(c.get(), name)).length() > 0);
        return name;
    }

    /** DrawerActivity with the drawer closed, and its options menu as the action bar builds it. */
    static Menu optionsMenu(DrawerActivity drawer) {
        ((DrawerLayout) drawer.findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START, false);
        // A RoboMenu is filled by onCreatePanelMenu and then adjusted by onPreparePanel, the two
        // calls the framework makes, so enabled states match what a user would see.
        Menu menu = new RoboMenu(drawer);
        drawer.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        drawer.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /** A tap on a menu item: the activity's handlers first, then the item's intent, as the framework does. */
    static Intent select(Activity activity, Menu menu, int id) {
        MenuItem item = menu.findItem(id);
        assertTrue(item.isEnabled());
        // If no handler consumes the item, its intent is started as the framework would. Either
        // way the next started activity is returned, or null when none was started.
        if (!activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item))
            activity.startActivity(item.getIntent());
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The slideshow started from intent and given the window focus, which starts the flipping. */
    static ActivityController<SlideshowActivity> play(Intent intent) {
        ActivityController<SlideshowActivity> c = Robolectric.buildActivity(SlideshowActivity.class, intent).setup();
        c.windowFocusChanged(true);
        return c;
    }

    static String shown(Activity slideshow) {
        AdapterViewFlipper flipper = (AdapterViewFlipper) slideshow.findViewById(R.id.slideshow_flipper);
        // The last child of the flipper is the page added most recently, the one on screen; its
        // tag holds the board name that tests compare with saved names.
        return (String) flipper.getChildAt(flipper.getChildCount() - 1).getTag();
    }

    static void idle(long millis) {
        // Advances the main looper's virtual clock by millis and runs every task due by then; 0
        // runs only the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void mainMenuSlideshowFlipsThroughTheBoardsAndATouchPausesIt() throws Exception {
        String older = saveNewBoard();
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        // With one saved board, the slideshow item is disabled; saving a second board enables it.
        assertFalse(optionsMenu(drawer).findItem(R.id.main_menu_slideshow).isEnabled());
        String newer = saveNewBoard();
        ActivityController<SlideshowActivity> c = play(select(drawer, optionsMenu(drawer), R.id.main_menu_slideshow));
        SlideshowActivity slideshow = c.get();
        AdapterViewFlipper flipper = (AdapterViewFlipper) slideshow.findViewById(R.id.slideshow_flipper);
        // Fade is the default transition, an AlphaAnimation.
        assertTrue(flipper.getInAnimation() instanceof AlphaAnimation);
        // The show opens on the newest board. 3100 ms is just past the 3 s default interval, so
        // exactly one flip brings the older board.
        assertEquals(newer, shown(slideshow));
        idle(3100);
        assertEquals(older, shown(slideshow));

        long now = SystemClock.uptimeMillis();
        // A touch on the screen pauses the show and opens the pause dialog.
        slideshow.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        AlertDialog pause = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Slideshow paused", shadowOf(pause).getTitle().toString());
        // The dialog takes focus from the window; its positive button then ends the show, and the
        // activity is finishing once the posted work has run.
        c.windowFocusChanged(false);
        pause.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(slideshow.isFinishing());
    }

    @Test
    public void flipsFasterThanTheOutAnimationRemoveTheViewsGoingOut() {
        // A bare flipper inflated from the slideshow layout, given three text rows and the
        // framework's fade animations.
        AdapterViewFlipper flipper = (AdapterViewFlipper) LayoutInflater.from(app).inflate(R.layout.activity_slideshow, null)
                .findViewById(R.id.slideshow_flipper);
        flipper.setAdapter(new ArrayAdapter<String>(app, android.R.layout.simple_list_item_1, new String[] {"a", "b", "c"}));
        flipper.setInAnimation(app, android.R.anim.fade_in);
        flipper.setOutAnimation(app, android.R.anim.fade_out);
        // Three quick flips start out animations that overlap. After 1 s of looper time all of
        // them have ended, so only the last view, c, remains as a child.
        flipper.showNext();
        flipper.showNext();
        flipper.showNext(); // as a resume right after a flip does
        idle(1000);
        assertEquals(1, flipper.getChildCount());
        assertEquals("c", ((TextView) flipper.getChildAt(0)).getText().toString());
    }

    @Test
    public void theSpeedBarMapsOneToTenSecondsAFlipFasterToTheRight() {
        // The intent carries an empty board list, so this test needs no saved boards.
        Intent noBoards = new Intent(app, SlideshowActivity.class)
                .putStringArrayListExtra(SlideshowActivity.EXTRA_BOARD_NAMES, new ArrayList<String>());
        SlideshowActivity slideshow = play(noBoards).get();
        AdapterViewFlipper flipper = (AdapterViewFlipper) slideshow.findViewById(R.id.slideshow_flipper);
        // {bar progress shown, progress set, flip interval in ms}: the 3 s default shows as 78 of 100
        int[][] steps = {{78, 100, 1000}, {100, 0, 10000}, {0, 50, 5500}, {50, 78, 2980}};
        // The bar maps progress p to 10000 − 90·p ms: 100 gives 1000, 0 gives 10000, 50 gives 5500
        // and 78 gives 2980. The 3000 ms default works out to 77.8 and shows as 78, and each later
        // step finds the progress set in the step before.
        for (int[] step : steps) {
            slideshow.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            AlertDialog pause = ShadowAlertDialog.getLatestAlertDialog();
            SeekBar bar = (SeekBar) pause.findViewById(R.id.slideshow_pause_speed);
            assertEquals(step[0], bar.getProgress());
            bar.setProgress(step[1]);
            // The interval changes only when tracking stops, so the listener is called directly
            // after setProgress.
            shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
            assertEquals(step[2], flipper.getFlipInterval());
            // The label shows the interval in seconds to one decimal, e.g. 2980 ms as 3.0.
            assertEquals(String.format("%.1f seconds per board", step[2] / 1000f),
                    ((TextView) pause.findViewById(R.id.slideshow_pause_label)).getText().toString());
            // The negative button closes the dialog, so the next touch opens a fresh one.
            pause.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        }
    }

    @Test
    public void aSelectionPlaysTheCheckedBoardsInTurnEachMemoHoldingTheFlip() throws Exception {
        // Boards are saved in the order first, unchecked, second. Memos are switched on so that a
        // board's recorded memo can hold its page.
        String first = saveNewBoard(), unchecked = saveNewBoard(), second = saveNewBoard();
        settings.edit().putBoolean("slideshow_memos", true).commit();
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        optionsMenu(drawer);
        // the action mode the grid starts, caught as the window hands it to the activity
        Window window = drawer.getWindow();
        // The proxy forwards every callback call to the activity's own callback. Only
        // onActionModeStarted is also recorded, which captures the contextual mode the grid
        // starts.
        Window.Callback activityCallback = window.getCallback();
        ActionMode[] mode = new ActionMode[1];
        window.setCallback((Window.Callback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Window.Callback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onActionModeStarted")) mode[0] = (ActionMode) args[0];
                    return method.invoke(activityCallback, args);
                }));
        GridView grid = (GridView) drawer.findViewById(R.id.grid);
        // newest first: second, unchecked, first; checked here as first then second
        grid.setItemChecked(2, true);
        grid.setItemChecked(0, true);
        // Checking rows starts the grid's action mode, and its slideshow item starts a show of the
        // checked boards.
        assertTrue(mode[0].getMenu().performIdentifierAction(R.id.cab_slideshow, 0));
        Intent intent = shadowOf(drawer).getNextStartedActivity();

        // Only the first board gets a memo: an empty file named after the board, which
        // ShadowMediaPlayer reports as 5000 ms long.
        File memo = new File(drawer.getFilesDir(), first + "_memo.3gp");
        memo.createNewFile();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(memo.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        SlideshowActivity slideshow = play(intent).get();
        assertEquals(first, shown(slideshow));
        // At 4000 ms the first board is still shown although the 3 s interval has passed, because
        // its 5 s memo holds the flip. By 5100 ms the show has moved to second, skipping the
        // unchecked board.
        idle(4000);
        assertEquals(first, shown(slideshow));
        idle(1100);
        assertEquals(second, shown(slideshow));
    }

    @Test
    public void theMusicDialogPlaysAPickedTrackThroughTheShowAndOffersItNextTime() throws Exception {
        settings.edit().putBoolean("slideshow_music", true).commit();
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*");
        // A ResolveInfo for the audio content picker lets its intent resolve.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(pick, new ResolveInfo());
        Uri track = Uri.parse("content://media/external/audio/media/42");
        // The picked track is given a 60 s duration so the shadow player can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, track), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MediaPlayer[] player = new MediaPlayer[1];
        // The create listener keeps the MediaPlayer the activity makes, for the state checks
        // below.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = mp);

        // With music on, the slideshow asks about music first; the neutral button opens the
        // content picker.
        ActivityController<SlideshowActivity> c = Robolectric.buildActivity(SlideshowActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to play music?", shadowOf(dialog).getMessage().toString());
        assertEquals("Choose track", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Intent picker = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The picker's result hands back the track's uri, and a new dialog then names the track.
        shadowOf(c.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(track));

        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Will play \"42\"", shadowOf(dialog).getMessage().toString());
        // Accepting the track and then gaining focus starts playback. Pausing the activity stops
        // the player, and destroying the activity leaves the player in END.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        c.windowFocusChanged(true);
        assertTrue(player[0].isPlaying());
        c.pause();
        assertFalse(player[0].isPlaying());
        c.stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());

        // A new slideshow offers the same track, so the choice is kept across activities.
        Robolectric.buildActivity(SlideshowActivity.class).setup();
        assertEquals("Will play \"42\"", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void anExternalPlayerSearchesTheQueryChangedInSettingsOrJustOpens() throws Exception {
        // External player with search on and a query padded with spaces; the first dialog shows it
        // trimmed to jazz.
        settings.edit().putBoolean("slideshow_music", true)
                .putBoolean("slideshow_music_use_external", true).putBoolean("slideshow_music_use_search", true)
                .putString("settings_music_search_query", " jazz ").commit();
        // Each step pairs the query typed in settings with the player action expected: a query
        // plays from search, and an empty one just opens the music player.
        String[][] steps = {{"rock", MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH}, {"", "android.intent.action.MUSIC_PLAYER"}};
        for (String[] step : steps)
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(step[1]), new ResolveInfo());
        // shownQuery carries the query that each loop's dialog should show, the one set in the
        // step before.
        String shownQuery = "jazz";
        for (String[] step : steps) {
            SlideshowActivity slideshow = Robolectric.buildActivity(SlideshowActivity.class).setup().get();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            TextView label = (TextView) dialog.findViewById(R.id.lbl_bio);
            assertEquals("Will search for \"" + shownQuery + "\".", label.getText().toString());
            // The make-changes button opens SettingsActivity straight into the query's edit
            // dialog.
            dialog.findViewById(R.id.btn_makeChanges).performClick();
            SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class,
                    shadowOf(slideshow).getNextStartedActivity()).setup().get();
            AlertDialog queryDialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) queryDialog.findViewById(android.R.id.edit)).setText(step[0]);
            // Saving the query finishes the screen, and both the summary and the open slideshow
            // dialog's label follow the new value at once. rock gives "Search: rock" and a visible
            // label; empty gives "No search set" and a hidden label.
            queryDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle(0);
            assertTrue(screen.isFinishing());
            assertEquals(step[0].isEmpty() ? "No search set" : "Search: " + step[0], ((PreferenceFragment) screen.getFragmentManager()
                    .findFragmentById(android.R.id.content)).findPreference("settings_music_search_query").getSummary());
            assertEquals(step[0].isEmpty() ? View.GONE : View.VISIBLE, label.getVisibility());
            // The positive button starts the external player, whose query extra is the new text,
            // or absent when the text is empty.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle(0);
            Intent player = shadowOf(slideshow).getNextStartedActivity();
            assertEquals(step[1], player.getAction());
            assertEquals(step[0].isEmpty() ? null : step[0], player.getStringExtra(SearchManager.QUERY));
            shownQuery = step[0];
        }
        // an emptied query also turns the search off; "No music" stops the question
        assertFalse(settings.getBoolean("slideshow_music_use_search", true));
        Robolectric.buildActivity(SlideshowActivity.class).setup();
        // The no-music checkbox is clicked through its text view in the next slideshow's dialog.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.view_music_checkbox_text).performClick();
        assertFalse(settings.getBoolean("slideshow_music", true));
    }
}
