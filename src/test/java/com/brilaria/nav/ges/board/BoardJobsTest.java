/*
 * End-to-end tests of the board screens. Each test starts DrawerActivity as a returning user, then
 * moves through menus, dialogs and activity results the way the system would. Robolectric starts
 * no second activity itself, so started intents are taken from the shadow's queue and built by
 * hand, and results go back with receiveResult. drawerController and boardController hold the two
 * live activities so that openBoard and leaveBoard can step their lifecycles in order. Helpers
 * build touch events, reach the options menu and the grid's action mode by reflection, and reduce
 * a board to a string with describe(), so a reopened board can be compared with the one saved.
 */
package com.brilaria.nav.ges.board;

import static android.view.MotionEvent.*;
import static com.brilaria.nav.ges.TestSupport.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.graphics.drawable.*;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.*;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.*;
import com.aviary.android.feather.FeatherActivity;
import com.brilaria.nav.ges.*;
import com.brilaria.nav.ges.board.background.BackgroundPickerActivity;
import com.brilaria.nav.ges.board.image.ImageEditActivity;
import com.brilaria.nav.ges.board.text.TextEditActivity;
import com.brilaria.nav.ges.prefs.PrefsUtils;
import com.brilaria.nav.ges.util.*;
import com.example.touch.TouchImageView;
import java.io.*;
import java.lang.reflect.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import standin.StandInServers;

/** J2-J12, each followed from DrawerActivity through the app's menus, intents and results. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardJobsTest {
    /**
     * Set by startDrawer. openBoard replaces boardController and leaveBoard destroys the board it
     * holds, so at most one board is live at a time.
     */
    private ActivityController<DrawerActivity> drawerController;
    private DrawerActivity drawer;
    private ActivityController<VisionBoardActivity> boardController;

    @Test
    public void j2MyBoardsShowsNoContentThenGridAndPages() throws Exception {
        startDrawer();
        GridView grid = drawer.findViewById(R.id.grid);
        ViewGroup switcher = (ViewGroup) grid.getParent();
        assertTrue(visibleChild(switcher) instanceof TextView); // no boards yet
        // makeBoard saves a board and returns to the drawer, after which the grid takes the empty
        // text's place.
        String name = makeBoard();
        assertEquals(grid, visibleChild(switcher));
        ImageView thumb = grid.getChildAt(0).findViewById(R.id.board_thumbnail);
        // Thumbnails load after the grid is laid out, so the first cell's image is awaited.
        await(() -> thumb.getDrawable() != null);
        // toggle_view swaps the grid for the paged view in the same switcher.
        assertTrue(click(drawer, R.id.toggle_view));
        ViewPager pages = drawer.findViewById(R.id.boards_list);
        assertEquals(pages, visibleChild(switcher));
        ImageView page = pages.getChildAt(0).findViewById(R.id.board_thumbnail);
        await(() -> page.getDrawable() != null);
        // Tapping the page's thumbnail must open the very board just made.
        page.performClick();
        assertEquals(name, openBoard().getIntent().getStringExtra(VisionBoardActivity.EXTRA_VISION_BOARD_NAME));
    }

    @Test
    public void j3NewBoardIsSavedListedAndReopened() throws Exception {
        startDrawer();
        VisionBoardActivity board = openNewBoard();
        assertTrue(click(board, R.id.vb_menu_add_text));
        // A 60×40 picture in one colour, readable through the content resolver under a content
        // Uri.
        Uri gallery = galleryImage(0xff3366cc);
        // The three image results cover the ways a picture arrives: a Uri as data, a Bitmap under
        // "data", and a list of Uri strings under the URIS extra.
        pick(board, R.id.vb_menu_add_image, new Intent().setData(gallery));
        pick(board, R.id.vb_menu_add_image, new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        pick(board, R.id.vb_menu_add_image, new Intent().putStringArrayListExtra("com.brilaria.nav.ges.URIS",
                new ArrayList<>(Arrays.asList(gallery.toString())))); // a search's choice
        // Each round drags whichever element is at index 0. Because the dragged one moves to the
        // front, the next round's index 0 is a different element. The last round, i=3, moves to
        // 70·3=210, 40+90·3=310.
        for (int i = 0; i < 4; i++)
            drag(element(board, 0), 0, 0, 70 * i, 40 + 90 * i); // a drag brings the element to the front
        String made = describe(board);
        // Passing made as the message prints the whole board if the check fails.
        assertTrue(made, made.contains("Tap to edit") && made.contains("210,310"));
        saveAndLeave(board);
        String name = names().get(0);
        assertEquals(1, names().size());
        // "size" counts the elements: one text and three images make 4.
        assertEquals(4, board.getSharedPreferences("vb_" + name, 0).getInt("size", 0));
        // The thumbnail is written after the board closes, so its length is polled.
        await(() -> new File(VisionBoard.getThumbnailPath(board, name)).length() > 0);
        VisionBoardActivity again = reopen(0);
        assertEquals(made, describe(again));
        again.onBackPressed(); // unchanged: no question
        leaveBoard();
        openNewBoard().onBackPressed();
        press(AlertDialog.BUTTON_NEGATIVE); // "No" forgets a new board
        // Only the first board remains; the abandoned new one was never listed.
        assertEquals(Arrays.asList(name), names());
    }

    @Test
    public void j4TextEditorResultReachesTheElement() throws Exception {
        startDrawer();
        VisionBoardActivity board = openNewBoard();
        click(board, R.id.vb_menu_add_text);
        // The element's first child is its TextView. The reference stays valid after the editor's
        // result arrives.
        TextView text = (TextView) element(board, 0).getChildAt(0);
        doubleTap(element(board, 0));
        press(AlertDialog.BUTTON_POSITIVE); // "Edit"
        Intent toEditor = shadowOf(board).getNextStartedActivity();
        TextEditActivity editor = Robolectric.buildActivity(TextEditActivity.class, toEditor).setup().get();
        // Set only around the spinner changes and cleared afterwards, so the property does not
        // carry into later tests in the same JVM.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        ((EditText) editor.findViewById(R.id.edit_text)).setText("I run a marathon every spring");
        ((SeekBar) editor.findViewById(R.id.slider_red)).setProgress(200);
        ((Spinner) editor.findViewById(R.id.edit_alignment_spinner)).setSelection(2);
        ((Spinner) editor.findViewById(R.id.edit_font)).setSelection(2);
        // Lets the editor's posted updates reach the preview before it is read.
        idle();
        System.clearProperty("robolectric.useRealSpinnerSelection");
        // The preview breaks the text after "marathon", and this exact text must reach the board
        // element.
        String broken = "I run a marathon\nevery spring";
        assertEquals(broken, ((TextView) editor.findViewById(R.id.edit_preview)).getText().toString());
        // Back sets the editor's result, which receiveResult then hands to the board with the same
        // request intent.
        editor.onBackPressed();
        shadowOf(board).receiveResult(toEditor, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        await(() -> text.getText().toString().equals(broken));
        // Red at 200 is 0xc8. The green and blue channels keep 0x44, and alpha is 0xff.
        assertEquals(0xffc84444, text.getCurrentTextColor());
        // Spinner position 2 gives right alignment; the mask drops the vertical gravity bits.
        assertEquals(Gravity.RIGHT, text.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        // Font position 2 must give a typeface other than the default.
        assertNotEquals(Typeface.DEFAULT, text.getTypeface());
        String edited = describe(board);
        VisionBoardActivity reopened = reopenAfterSave(board);
        TextView again = (TextView) element(reopened, 0).getChildAt(0);
        // The reopened text and its font arrive asynchronously, so both are awaited before
        // comparing.
        await(() -> again.getText().length() > 0 && !Typeface.DEFAULT.equals(again.getTypeface()));
        assertEquals(edited, describe(reopened));
    }

    @Test
    public void j5ImageBorderEditorBackgroundAndDelete() throws Exception {
        startDrawer();
        VisionBoardActivity board = openNewBoard();
        pick(board, R.id.vb_menu_add_image, new Intent().setData(galleryImage(0xff3366cc)));
        pick(board, R.id.vb_menu_add_image, new Intent().setData(galleryImage(0xffcc6633)));
        // Elements keep the order in which they were added: the blue picture, then the orange one.
        Manueverable first = element(board, 0), second = element(board, 1);
        ImageView image = (ImageView) first.getChildAt(0);
        imageMenu(first, 0); // border
        Intent toBorder = shadowOf(board).getNextStartedActivity();
        ImageEditActivity border = Robolectric.buildActivity(ImageEditActivity.class, toBorder).setup().get();
        ((CheckBox) border.findViewById(R.id.image_edit_shadow)).setChecked(false);
        ((SeekBar) border.findViewById(R.id.slider_blue)).setProgress(0);
        // Confirms the border editor as its button would; null is passed in place of a clicked
        // view.
        border.buttonClick(null);
        shadowOf(board).receiveResult(toBorder, shadowOf(border).getResultCode(), shadowOf(border).getResultIntent());
        // With blue at 0 and the other channels at 0xff, the frame colour is 0xffffff00.
        assertEquals(0xffffff00, ((ColorDrawable) image.getBackground()).getColor());
        // The frame is drawn as padding around the picture.
        assertTrue(image.getPaddingTop() > 0);
        // With the shadow unchecked, the element itself has no background.
        assertEquals(null, first.getBackground());

        imageMenu(first, 1); // the photo editor
        Intent toEditor = shadowOf(board).getNextStartedActivity();
        // The photo editor sets its result during setup; its data Uri names the edited file.
        Activity feather = Robolectric.buildActivity(FeatherActivity.class, toEditor).setup().get();
        Uri edited = shadowOf(feather).getResultIntent().getData();
        // Waiting first makes picked the loaded picture, so the next check proves the result
        // replaced it.
        await(() -> image.getDrawable() != null);
        Drawable picked = image.getDrawable();
        shadowOf(board).receiveResult(toEditor, shadowOf(feather).getResultCode(), shadowOf(feather).getResultIntent());
        assertTrue(image.getDrawable() != null && image.getDrawable() != picked);

        imageMenu(first, 3); // set as background,
        press(AlertDialog.BUTTON_POSITIVE); // then drop the element but not its file
        imageMenu(second, 2); // delete
        // Both elements are gone: the first left the layout once it became the background, and the
        // second was deleted.
        assertEquals(0, layout(board).getChildCount());
        saveAndLeave(board);
        // The board's background is stored as the edited picture's Uri, and the file itself is
        // kept.
        assertEquals(edited.toString(), board.getSharedPreferences("vb_" + names().get(0), 0).getString("backgroundUri", ""));
        assertTrue(new File(edited.getPath()).exists());
    }

    @Test
    public void j6ElementMovesScalesAndTurnsByTouch() throws Exception {
        startDrawer();
        VisionBoardActivity board = openNewBoard();
        click(board, R.id.vb_menu_add_text);
        Manueverable m = element(board, 0);
        // The drag moves the element by (50, 30) from its starting place, which is the origin.
        drag(m, 100, 100, 150, 130);
        assertEquals(50, m.getLocationX());
        assertEquals(30, m.getLocationY());
        // the second finger goes from (200,100) to (200,273.2): twice as far, turned by 60 degrees
        int second = 1 << ACTION_POINTER_INDEX_SHIFT;
        touch(m, 0, ACTION_DOWN, 100, 100);
        touch(m, 0, ACTION_POINTER_DOWN | second, 100, 100, 200, 100);
        // The vector from the first finger to the second turns from (100, 0) to (100, 173.2);
        // atan2(173.2, 100) is about 60°.
        touch(m, 100, ACTION_MOVE, 100, 100, 200, 273.2f);
        touch(m, 200, ACTION_POINTER_UP | second, 100, 100, 200, 273.2f);
        touch(m, 300, ACTION_UP, 100, 100);
        assertEquals(1.0, m.getScale(), 0.01);
        assertEquals(60, m.getRotation(), 0.1);
        // Mapping (1, 0) through the view's matrix checks the rotation as drawn, not only the
        // stored value: it should become (cos 60°, sin 60°).
        float[] p = {1, 0};
        m.getMatrix().mapVectors(p); // as drawn
        assertEquals(60, Math.toDegrees(Math.atan2(p[1], p[0])), 0.1);
        String moved = describe(board);
        assertEquals(moved, describe(reopenAfterSave(board)));
    }

    @Test
    public void j7BackgroundsChangeAndTheirPanIsKept() throws Exception {
        startDrawer();
        VisionBoardActivity board = openNewBoard();
        // Follows the background through three pickers: a gallery picture, a colour from the app's
        // picker, and a camera bitmap that is then panned.
        TouchImageView bg = board.findViewById(R.id.vb_background);
        pick(board, R.id.vb_menu_change_bg, new Intent().setData(galleryImage(0xff3366cc)));
        assertTrue(bg.getDrawable() != null);
        // A second change starts a chooser; its initial intents include the app's own background
        // picker at index 2.
        assertTrue(click(board, R.id.vb_menu_change_bg));
        Intent chooser = shadowOf(board).getNextStartedActivity();
        Parcelable[] offered = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        BackgroundPickerActivity picker = Robolectric.buildActivity(BackgroundPickerActivity.class, (Intent) offered[2]).setup().get();
        ViewPager pager = picker.findViewById(R.id.background_uri_pager);
        // Pages already cached before the refresh.
        int cached = pager.getAdapter().getCount();
        assertTrue(click(picker, R.id.bg_menu_refresh)); // the server's pictures and colours
        // More than 7 new pages must arrive from the refresh.
        await(() -> pager.getAdapter().getCount() > cached + 7);
        // Jumps to the last page and idles so the pager creates the pages around it.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        idle();
        View colour = null;
        // A page whose image view carries an Integer tag is a colour. The loop keeps the last such
        // page among those the pager has created.
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).findViewById(R.id.background_picker_element_iv).getTag() instanceof Integer)
                colour = pager.getChildAt(i).findViewById(R.id.background_picker_element_iv);
        colour.performClick();
        shadowOf(board).receiveResult(chooser, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(null, bg.getDrawable());
        // The tag holds the colour without alpha, so it is ORed with 0xff000000 before being
        // compared with the ColorDrawable.
        assertEquals(0xff000000 | (Integer) colour.getTag(), ((ColorDrawable) bg.getBackground()).getColor());
        ActivityController<BackgroundPickerActivity> other = Robolectric.buildActivity(BackgroundPickerActivity.class, (Intent) offered[2]).setup();
        other.get().onRefreshComplete(true, new String[] {"ff0000"}); // a refresh with another list renews the shown page
        idle();
        // The refreshed list's "ff0000" becomes the tag 0xff0000 on the first page.
        assertEquals(0xff0000, ((ViewPager) other.get().findViewById(R.id.background_uri_pager)).getChildAt(0).findViewById(R.id.background_picker_element_iv).getTag());
        other.recreate(); // the screen turns: the restored page still picks
        idle();
        ((ViewPager) other.get().findViewById(R.id.background_uri_pager)).getChildAt(0).findViewById(R.id.background_picker_element_iv).performClick();
        // The picker returns the chosen colour as an int under "color".
        assertEquals(0xff0000, shadowOf(other.get()).getResultIntent().getIntExtra("color", -1));

        // A camera-style bitmap replaces the colour with a picture again.
        pick(board, R.id.vb_menu_change_bg, new Intent().putExtra("data", Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888)));
        assertTrue(bg.getDrawable() != null);
        String fitted = MathUtils.matrixToString(bg.getImageTransform());
        // edit_bg turns on panning; the drag moves the picture by (40, 20).
        assertTrue(click(board, R.id.vb_menu_edit_bg));
        drag(bg, 100, 100, 140, 120);
        board.onBackPressed(); // ends the adjustment
        // The transform after panning must differ from the fitted one recorded before.
        assertNotEquals(fitted, MathUtils.matrixToString(bg.getImageTransform()));
        String panned = describe(board);
        assertEquals(panned, describe(reopenAfterSave(board)));
    }

    @Test
    public void j8VoiceMemoRecordedPlayedAndDeleted() throws Exception {
        startDrawer();
        VisionBoardActivity board = openNewBoard();
        assertTrue(click(board, R.id.vb_menu_audio));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Button play = dialog.getButton(AlertDialog.BUTTON_POSITIVE), record = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        // Play is disabled while no memo exists.
        assertFalse(play.isEnabled());
        // The first tap starts recording. The memo file is then written by the test, under the new
        // board's name from the list.
        record.performClick();
        File memo = new File(board.getFilesDir(), names().get(0) + "_memo.3gp");
        Files.write(memo.toPath(), new byte[] {1, 2, 3}); // the microphone
        // Registers the memo's path with a 1000 ms length and no preparation delay, so the player
        // can open it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(memo.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created from here on is collected, so the test can check below that
        // each one was released.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
        record.performClick();
        play.performClick();
        assertEquals("Playing...", shadowOf(dialog).getMessage().toString());
        // Two seconds of looper time exceed the 1000 ms memo, so playback completes and the button
        // reads "Play" again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Play", play.getText().toString());
        dialog.dismiss();
        // Called by hand because the dialog's dismissal gives the board no focus change in the
        // test.
        board.onWindowFocusChanged(true);
        // The memo button is the frame's fourth child.
        ImageView button = (ImageView) ((ViewGroup) board.findViewById(R.id.vb_frame)).getChildAt(3);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertEquals(R.drawable.pause_audio, shadowOf(button.getDrawable()).getCreatedFromResId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After playback ends, the button's drawable returns from pause to play.
        assertEquals(R.drawable.play_audio, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertEquals(2, players.size()); // each player let go once its memo has played
        for (MediaPlayer player : players) assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertTrue(click(board, R.id.vb_menu_audio));
        // In the memo dialog the negative button deletes; the next press confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        press(AlertDialog.BUTTON_POSITIVE); // the delete prompt
        assertFalse(memo.exists());
    }

    @Test
    public void j9DraftKeptAndReopenedByTheDrawer() throws Exception {
        startDrawer();
        VisionBoardActivity board = openNewBoard();
        click(board, R.id.vb_menu_add_text);
        VisionBoardActivity reopened = reopenAfterSave(board);
        String saved = describe(reopened), name = names().get(0);
        touch(reopened.getWindow().getDecorView(), 0, ACTION_DOWN, 1, 1);
        drag(element(reopened, 0), 10, 10, 70, 10);
        String changed = describe(reopened);
        boardController.pause().stop(); // the home button
        // The draft is written by background work after the board stops, so it is polled.
        await(() -> DraftHelper.hasDraft(drawer, name));
        drawerController.resume(); // the app again
        // Resumed with a draft waiting, the drawer starts the board itself; openBoard takes that
        // intent.
        VisionBoardActivity draft = openBoard();
        assertEquals(name, draft.getIntent().getStringExtra(VisionBoardActivity.EXTRA_VISION_BOARD_NAME));
        // The draft holds the dragged position, not the saved one.
        assertEquals(changed, describe(draft));
        draft.onBackPressed();
        press(AlertDialog.BUTTON_NEGATIVE); // drops the draft
        // Dropping the draft removes it, and the last saved version opens unchanged.
        assertFalse(DraftHelper.hasDraft(drawer, name));
        leaveBoard();
        assertEquals(saved, describe(reopen(0)));
    }

    @Test
    public void j10BoardsDeletedOneAndSeveral() throws Exception {
        startDrawer();
        // Four saved boards, each holding one text element.
        for (int i = 0; i < 4; i++)
            makeBoard();
        List<String> made = names();
        VisionBoardActivity board = reopen(0);
        boardController.pause().resume(); // e.g. the screen went off
        assertTrue(click(board, R.id.vb_menu_delete));
        press(AlertDialog.BUTTON_POSITIVE);
        // Deleting from the menu also finishes the board.
        assertTrue(board.isFinishing());
        leaveBoard();
        // The deleted board was grid position 0 and first in the list; the other three keep their
        // order.
        assertEquals(made.subList(1, 4), names());
        assertEquals(null, shadowOf(drawer).getNextStartedActivity()); // nor reopened as a draft
        GridView grid = drawer.findViewById(R.id.grid);
        grid.setItemChecked(0, true);
        grid.setItemChecked(1, true);
        // Checking two items starts the grid's choice action mode, and the delete in its menu asks
        // about both.
        assertTrue(actionMode(grid).getMenu().performIdentifierAction(R.id.cab_delete, 0));
        assertEquals("Delete these boards?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        // Positions 0 and 1 held made.get(1) and made.get(2), so only made.get(3) is left.
        assertEquals(made.subList(3, 4), names());
        assertEquals(1, grid.getAdapter().getCount());
        assertTrue(click(drawer, R.id.toggle_view));
        ViewPager pages = drawer.findViewById(R.id.boards_list);
        // A long press on a page's thumbnail asks to delete that one board.
        pages.getChildAt(0).findViewById(R.id.board_thumbnail).performLongClick();
        assertEquals("Delete this board?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, names().size());
        // The board's folder goes along with its name.
        assertFalse(new File(VisionBoard.getDirPath(drawer, made.get(3))).exists());
        assertTrue(visibleChild((ViewGroup) pages.getParent()) instanceof TextView);
    }

    @Test
    public void j11BoardMovedByADrop() throws Exception {
        startDrawer();
        for (int i = 0; i < 3; i++)
            makeBoard();
        List<String> before = names();
        GridView grid = drawer.findViewById(R.id.grid);
        grid.setItemChecked(0, true); // one board selected starts its drag
        // Robolectric has no surface to drag on: the test plays the system with the app's clip and state
        ClipData clip = ClipData.newPlainText(before.get(0), before.get(0));
        // The drag's local state must be the fragment's own cabListener object, read here by
        // reflection.
        Object cab = field(drawer.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MyBoardsFragment).findFirst().get(), "cabListener");
        View target = grid.getChildAt(2);
        // STARTED, LOCATION and DROP are sent in that order, each 10 px inside the third cell.
        // Only the drop carries the clip data.
        for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP}) {
            grid.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setLocalState(cab)
                    .setX(target.getX() + 10).setY(target.getY() + 10).setClipDescription(clip.getDescription())
                    .setClipData(action == DragEvent.ACTION_DROP ? clip : null).build());
            // While the drag hovers, the target cell shows its insert marker.
            if (action == DragEvent.ACTION_DRAG_LOCATION)
                assertEquals(View.VISIBLE, target.findViewById(R.id.board_insert_marker).getVisibility());
        }
        // The first board, dropped on position 2, moves to the end: [b0, b1, b2] becomes [b1, b2,
        // b0], and the adapter follows.
        assertEquals(Arrays.asList(before.get(1), before.get(2), before.get(0)), names());
        assertEquals(before.get(0), grid.getAdapter().getItem(2));
    }

    @Test
    public void j12BoardsShared() throws Exception {
        startDrawer();
        makeBoard();
        makeBoard();
        List<String> made = names();
        VisionBoardActivity board = reopen(0);
        assertTrue(click(board, R.id.vb_menu_share));
        Intent chooser = shadowOf(board).getNextStartedActivity();
        // The chooser wraps the send intent, and its stream is the board's thumbnail.
        Uri thumb = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", thumb.getScheme()); // the thumbnail file stays private to the app
        assertEquals(new File(VisionBoard.getThumbnailPath(board, made.get(0))).getName(), thumb.getLastPathSegment());
        Parcelable[] offered = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // The first offered target is the app's publish screen.
        assertEquals(".net.PublishActivity", ((Intent) offered[0]).getComponent().getShortClassName());
        // The gallery target saves the board and finishes without showing anything.
        assertTrue(Robolectric.buildActivity(Gallery.class, (Intent) offered[1]).setup().get().isFinishing());
        assertEquals("Saved to gallery", ShadowToast.getTextOfLatestToast());
        // The saved picture is inserted with the board's name as its display name.
        assertEquals(made.get(0), shadowOf(board.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString("_display_name"));
        // Up on an unchanged board leaves without asking to save.
        shadowOf(board).clickMenuItem(android.R.id.home);
        leaveBoard();
        GridView grid = drawer.findViewById(R.id.grid);
        grid.setItemChecked(0, true);
        grid.setItemChecked(1, true);
        assertTrue(actionMode(grid).getMenu().performIdentifierAction(R.id.cab_share, 0));
        // Sharing two boards builds a single SEND_MULTIPLE with one stream per board.
        Intent multi = shadowOf(drawer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, multi.getAction());
        assertEquals(2, multi.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    /** A returning user (location question answered, drawer opened before) starts the app. */
    private void startDrawer() throws Exception {
        StandInServers.start();
        TestSupport.setAndroidId();
        Application app = RuntimeEnvironment.getApplication();
        // A stored answer, even false, counts as answered, so the first-run question stays away.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("sp_user_opt_location", false).commit();
        app.getSharedPreferences("DrawerActivity", 0).edit().putBoolean("userOpenedDrawer", true).commit();
        drawerController = Robolectric.buildActivity(DrawerActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        drawer = drawerController.get();
        // Waits for the default background copy, so later steps do not race it.
        await(() -> new File(drawer.getCacheDir(), "backgrounds/bg_sky").exists());
    }

    private VisionBoardActivity openNewBoard() throws Exception {
        assertTrue(click(drawer, R.id.main_menu_add));
        return openBoard();
    }

    /** The board the drawer started. */
    private VisionBoardActivity openBoard() {
        // Pauses the drawer first, in the order the system uses: the old activity pauses before
        // the new one is created.
        drawerController.pause();
        // Builds the board from whatever intent the drawer started last; a drawer that started
        // nothing gives a null intent.
        boardController = Robolectric.buildActivity(VisionBoardActivity.class, shadowOf(drawer).getNextStartedActivity()).setup();
        idle();
        return boardController.get();
    }

    /** A tap on a board in My Boards' grid. */
    private VisionBoardActivity reopen(int position) throws Exception {
        GridView grid = drawer.findViewById(R.id.grid);
        grid.performItemClick(grid.getChildAt(position), position, 0);
        VisionBoardActivity board = openBoard();
        // Image elements load their pictures asynchronously, so each one is awaited before
        // describe() reads the board. Text elements pass at once.
        for (int i = 0; i < layout(board).getChildCount(); i++) {
            View v = element(board, i).getChildAt(0);
            await(() -> !(v instanceof ImageView) || ((ImageView) v).getDrawable() != null);
        }
        return board;
    }

    /** Up and "Yes" to "Save?". */
    private void saveAndLeave(VisionBoardActivity board) throws Exception {
        shadowOf(board).clickMenuItem(android.R.id.home);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(board.isFinishing());
        leaveBoard();
    }

    /** The finished board goes, My Boards comes back. */
    private void leaveBoard() {
        // Up starts the drawer again, while a finish from Back or Delete starts nothing and leaves
        // up null.
        Intent up = shadowOf(boardController.get()).getNextStartedActivity();
        // The board is torn down fully before the drawer resumes, as the system would do.
        boardController.pause().stop().destroy();
        // The drawer gets Up's intent through onNewIntent before it resumes.
        if (up != null)
            drawerController.newIntent(up);
        drawerController.resume();
        idle();
    }

    private VisionBoardActivity reopenAfterSave(VisionBoardActivity board) throws Exception {
        saveAndLeave(board);
        return reopen(0);
    }

    /** A saved board with one text. */
    private String makeBoard() throws Exception {
        VisionBoardActivity board = openNewBoard();
        click(board, R.id.vb_menu_add_text);
        saveAndLeave(board);
        String name = names().get(0);
        await(() -> new File(VisionBoard.getThumbnailPath(board, name)).length() > 0);
        return name;
    }

    /** A menu item, then the gallery's, camera's or search's result. */
    private static void pick(VisionBoardActivity board, int item, Intent result) throws Exception {
        assertTrue(click(board, item));
        // Hands back the intent the menu item started, with RESULT_OK and the given data.
        shadowOf(board).receiveResult(shadowOf(board).getNextStartedActivity(), Activity.RESULT_OK, result);
        idle();
    }

    /** The gallery: a picture under a content Uri. */
    private static Uri galleryImage(int color) {
        // Encodes a 60×40 picture of one colour as PNG bytes.
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Different colours give different Uris, so several pictures can be registered at once.
        Uri uri = Uri.parse("content://media/external/images/media/" + Integer.toHexString(color));
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        return uri;
    }

    private static void imageMenu(Manueverable m, int item) {
        // A double tap opens the element's item dialog; clickOnItem then picks an entry by its
        // index.
        doubleTap(m);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    public static void doubleTap(View v) {
        // Two taps, each with 50 ms from down to up, each followed by 100 ms of looper time. Each
        // event takes its down time from the current clock, so the second tap comes well within
        // Android's double-tap timeout.
        for (int i = 0; i < 2; i++) {
            touch(v, 0, ACTION_DOWN, 10, 10);
            touch(v, 50, ACTION_UP, 10, 10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    static void drag(View v, float x0, float y0, float x1, float y1) {
        // The whole move happens in one step; the move and the up both come 300 ms after the down.
        touch(v, 0, ACTION_DOWN, x0, y0);
        touch(v, 300, ACTION_MOVE, x1, y1);
        touch(v, 300, ACTION_UP, x1, y1);
    }

    /** An event of a gesture begun now, the given ms later, with fingers at the x, y pairs. */
    static void touch(View v, long after, int action, float... xy) {
        // Coordinates come in x, y pairs; an odd value left at the end is ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their index, so pointer 1 is always the second pair.
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Each call takes the current uptime as its down time, so events of one gesture each get
        // their own down time. The event time is that down time plus the given delay.
        long t = SystemClock.uptimeMillis();
        // Precision is 1 on both axes; meta state, buttons, device, edge flags, source and flags
        // are all 0.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + after, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** A click in the options menu the action bar holds: the item's listener, then the activity's handler. */
    static boolean click(Activity a, int id) throws Exception {
        // Idles first so any menu updates the activity has posted are done before the menu is
        // read.
        idle();
        Method panel = a.getWindow().getClass().getDeclaredMethod("getPanelState", int.class, boolean.class);
        panel.setAccessible(true);
        // The options menu sits in the "menu" field of the window's options panel, which is
        // reached through the window's getPanelState.
        Menu menu = (Menu) field(panel.invoke(a.getWindow(), Window.FEATURE_OPTIONS_PANEL, false), "menu");
        boolean done = menu.performIdentifierAction(id, 0);
        // Runs what the item's handler posted. The result is true only if the item was found and
        // handled.
        idle();
        return done;
    }

    private static ActionMode actionMode(GridView grid) throws Exception {
        // The grid's choice action mode, read from a field that field() finds up the class chain.
        return (ActionMode) field(grid, "mChoiceActionMode");
    }

    /**
     * Walks from the object's class up its superclasses and returns the first declared field with
     * that name. A subclass field therefore hides a superclass field of the same name.
     */
    static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f.get(o);
                }
    }

    /**
     * Returns the first visible child; the caller expects the switcher to have one.
     */
    private static View visibleChild(ViewGroup switcher) {
        for (int i = 0; ; i++)
            if (switcher.getChildAt(i).getVisibility() == View.VISIBLE)
                return switcher.getChildAt(i);
    }

    private static List<String> names() {
        return PrefsUtils.getNamesList(RuntimeEnvironment.getApplication());
    }

    static ViewGroup layout(Activity board) {
        return board.findViewById(R.id.vb_layout);
    }

    static Manueverable element(Activity board, int i) {
        return (Manueverable) layout(board).getChildAt(i);
    }

    /** Each element's place, turn, scale, shadow, then text, colour and gravity, or frame; then the background. */
    static String describe(Activity board) {
        // Builds one line per element, in child order, and the background last. Two boards
        // therefore compare equal only with the same elements in the same order.
        StringBuilder sb = new StringBuilder();
        // An image element's frame must be a ColorDrawable for its colour to be read.
        for (int i = 0; i < layout(board).getChildCount(); i++) {
            Manueverable m = element(board, i);
            View c = m.getChildAt(0);
            sb.append(m.getLocationX() + "," + m.getLocationY() + " " + m.getRotation() + " " + m.getScale() + " "
                    + (m.getBackground() != null) + " " + (c instanceof TextView
                    ? ((TextView) c).getText() + " " + ((TextView) c).getCurrentTextColor() + " " + ((TextView) c).getGravity()
                    : c.getPaddingTop() + " " + ((ColorDrawable) c.getBackground()).getColor()) + "\n");
        }
        TouchImageView bg = board.findViewById(R.id.vb_background);
        // Records whether a picture is set, its transform as a string, and the zoom level.
        return sb + "bg " + (bg.getDrawable() != null) + " " + MathUtils.matrixToString(bg.getImageTransform()) + " " + bg.getSaveScale();
    }
}
