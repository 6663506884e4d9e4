/*
 * Drives the board widget through Robolectric's shadow of AppWidgetManager. addWidget creates a
 * widget and opens the configuration activity. runStartedServices plays the system's part by
 * running each queued start of BoardWidgetUpdateService. deleteWidget hands
 * ACTION_APPWIDGET_DELETED to the provider. The state under test lives in two preference stores:
 * "widget_info" maps the widget id followed by "name" to a board name, and each board's own prefs
 * keep a "widgets" string of ids. The tests cover a full configure, update and delete round,
 * duplicates and deletions in the id list, and a cancelled configuration with no boards.
 */
package com.brilaria.nav.ges;

import static com.brilaria.nav.ges.TestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;
import com.brilaria.nav.ges.board.VisionBoard;
import com.brilaria.nav.ges.board.VisionBoardActivity;
import com.brilaria.nav.ges.prefs.PrefsUtils;
import com.brilaria.nav.ges.widget.BoardWidgetActivity;
import com.brilaria.nav.ges.widget.BoardWidgetProvider;
import com.brilaria.nav.ges.widget.BoardWidgetUpdateService;
import com.brilaria.nav.ges.util.ArrayUtils;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** J14: a board widget configured, updated on a save and unlinked on deletion; then its id lists. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow can create widgets and return their inflated remote views, which stand in for a
     * home screen the test does not have.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /** The host adds a widget, then opens BoardWidgetActivity as android:configure says. */
    private ActivityController<BoardWidgetActivity> addWidget(int[] id) {
        // createWidget returns the new widget id; the one-element array carries it out, since the
        // method already returns the controller.
        id[0] = widgets.createWidget(BoardWidgetProvider.class, R.layout.widget_board);
        // Drains whatever service starts creating the widget caused, so the queue later holds only
        // starts that come after.
        runStartedServices();
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app, BoardWidgetActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id[0]);
        return Robolectric.buildActivity(BoardWidgetActivity.class, configure).setup();
    }

    /** What the system does with the services the app starts. */
    private void runStartedServices() {
        // Pops started-service intents until none is left. Each one is run through create and
        // onStartCommand with flags 0 and startId 1, and every intent is given to
        // BoardWidgetUpdateService whatever its component.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            Robolectric.buildService(BoardWidgetUpdateService.class, i).create().startCommand(0, 1);
    }

    /** The host deleting widgets. */
    private void deleteWidget(int id) {
        // Calls onReceive directly instead of broadcasting, so the deletion is complete before the
        // next assertion runs.
        new BoardWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
    }

    private SharedPreferences board(String name) {
        return PrefsUtils.getVisionBoardPrefs(app, name);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aWidgetShowsThePickedBoardFollowsItsSavesAndLetsGoWhenDeleted() throws Exception {
        String name = SlideshowTest.saveNewBoard();
        int[] id = new int[1];
        ActivityController<BoardWidgetActivity> c = addWidget(id);
        c.recreate(); // the screen turns: still one list, still for picking
        // A single fragment after recreation means the restored fragment was not added a second
        // time.
        assertEquals(1, c.get().getSupportFragmentManager().getFragments().size());
        GridView grid = (GridView) c.get().findViewById(R.id.grid);
        // The first cell is the board that saveNewBoard just made.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertTrue(c.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
        assertEquals(id[0], shadowOf(c.get()).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // The pick is recorded in both directions. With one widget, the board's "widgets" string
        // is just that id's digits.
        assertEquals(name, app.getSharedPreferences("widget_info", 0).getString(id[0] + "name", null));
        assertEquals("" + id[0], board(name).getString("widgets", null));

        // Runs the update that configuration started; the widget's image then fills in
        // asynchronously.
        runStartedServices();
        ImageView image = (ImageView) widgets.getViewFor(id[0]).findViewById(R.id.widget_board_img);
        await(() -> image.getDrawable() instanceof BitmapDrawable);
        Bitmap thumbnail = BitmapFactory.decodeFile(VisionBoard.getThumbnailPath(app, name));
        // sameAs compares dimensions, config and every pixel, so the widget must show the saved
        // thumbnail unscaled.
        assertTrue(thumbnail.sameAs(((BitmapDrawable) image.getDrawable()).getBitmap())); // the board's picture, as it is
        // The widget's click must start VisionBoardActivity with the board's name under the board
        // extra.
        image.performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(VisionBoardActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(name, open.getStringExtra("com.brilaria.nav.ges.board.visionBoardName"));

        // the board opened, touched and saved: the widget gets the new thumbnail
        ActivityController<VisionBoardActivity> vb = Robolectric.buildActivity(VisionBoardActivity.class, open).setup();
        // Clearing the image lets the later await tell a new thumbnail from the old one.
        image.setImageDrawable(null);
        // Action 0 is ACTION_DOWN at (10,10) on the board frame; it is enough for Back to ask
        // whether to save.
        vb.get().findViewById(R.id.vb_frame).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, 0, 10, 10, 0));
        vb.get().onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        vb.pause().stop().destroy();
        // The save starts the update service only after background work, so the queue is polled
        // before it is drained.
        await(() -> shadowOf(app).peekNextStartedService() != null);
        runStartedServices();
        await(() -> image.getDrawable() instanceof BitmapDrawable);
        assertEquals("" + id[0], board(name).getString("widgets", null));

        deleteWidget(id[0]);
        // Deletion leaves the board's "widgets" key as an empty string rather than removing it,
        // and drops the widget's entry in "widget_info".
        assertEquals("", board(name).getString("widgets", null));
        assertFalse(app.getSharedPreferences("widget_info", 0).contains(id[0] + "name"));
    }

    @Test
    public void aBoardListsEachWidgetOnceAndADeletionDropsOnlyItsId() {
        // The board "first" gets 1, 12, 7 and then 12 again, and "second" gets 5. The repeated 12
        // is stored once, and first-seen order is kept.
        int[][] added = {{1, 12, 7, 12}, {5}};
        String[] names = {"first", "second"};
        for (int b = 0; b < names.length; b++)
            for (int id : added[b]) BoardWidgetProvider.addWidget(app, names[b], id);
        assertArrayEquals(new int[] {1, 12, 7}, ids("first"));
        // {deleted id, what the first board keeps}: 1 is not taken for 12, nor 12 for 1
        int[][] steps = {{12, 1, 7}, {1, 7}};
        // Each step deletes step[0] and compares the rest: deleting 12 leaves {1, 7}, then
        // deleting 1 leaves {7}.
        for (int[] step : steps) {
            deleteWidget(step[0]);
            assertArrayEquals(Arrays.copyOfRange(step, 1, step.length), ids("first"));
        }
        // A new id goes to the end of the list, so {7} becomes {7, 3}.
        BoardWidgetProvider.addWidget(app, "first", 3);
        assertArrayEquals(new int[] {7, 3}, ids("first"));
        // Deletions of the first board's ids never touch the second board's list.
        assertArrayEquals(new int[] {5}, ids("second"));
    }

    @Test
    public void aWidgetAddedWithNoBoardsIsLeftUnconfiguredAndDroppedWithoutMakingOne() throws Exception {
        // The names are read before and after, so the check holds whatever boards already exist.
        ArrayList<String> boards = PrefsUtils.getNamesList(app);
        int[] id = new int[1];
        ActivityController<BoardWidgetActivity> c = addWidget(id);
        // Back without a pick must end configuration as RESULT_CANCELED.
        c.get().onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(c.get()).getResultCode());
        deleteWidget(id[0]);
        // Deleting the unconfigured widget must neither create nor remove a board.
        assertEquals(boards, PrefsUtils.getNamesList(app));
    }

    private int[] ids(String board) {
        // A board without the key reads as "" before it is parsed.
        return ArrayUtils.fromIntArrayString(board(board).getString("widgets", ""));
    }
}
