/*
 * Pins down, under Robolectric with native graphics, the smaller rules that the board tests depend
 * on. These are rotation snapping of a board element, the text editor's automatic line breaking
 * and font reset, and how a colour background is saved and read back. They also cover the string
 * forms used for matrices, widget id lists and colour channels, draft bookkeeping, and the
 * newest-first list of board names. Some tests drive a real activity through its menu, dialogs and
 * results, while others call the static helpers directly with the application context.
 */
package com.brilaria.nav.ges.board;

import static com.brilaria.nav.ges.TestSupport.await;
import static com.brilaria.nav.ges.board.BoardJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.graphics.drawable.ColorDrawable;
import android.widget.*;
import com.brilaria.nav.ges.R;
import com.brilaria.nav.ges.board.text.TextEditActivity;
import com.brilaria.nav.ges.board.text.TextElement;
import com.brilaria.nav.ges.prefs.PrefsUtils;
import com.brilaria.nav.ges.util.*;
import java.io.File;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;

/** The rules the board jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardRulesTest {
    /**
     * Application context for the static helper calls; the preferences and files written through
     * it are what the later asserts read back.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void rotationSnapsWhenJustPastARightAngleAndKeepsTheRawAngle() throws Exception {
        VisionBoardActivity board = Robolectric.buildActivity(VisionBoardActivity.class, new Intent()).setup().get();
        click(board, R.id.vb_menu_add_text);
        Manueverable m = element(board, 0);
        // Each pair is {angle set, angle expected on the render node}: 92.5 and -93 lie a few
        // degrees past a multiple of 90 away from zero and draw as 90 and -90, and 2 draws as 0,
        // while 88 and 358, which fall short of a right angle, draw unchanged.
        float[][] drawn = {{92.5f, 90}, {-93, -90}, {2, 0}, {88, 88}, {358, 358}};
        for (float[] angle : drawn) {
            m.setRotation(angle[0]);
            // getRotation must still give the raw angle, so snapping changes only what is drawn,
            // which is read from the view's mRenderNode field.
            assertEquals(angle[0], m.getRotation(), 0);
            assertEquals(angle[1], ((RenderNode) field(m, "mRenderNode")).getRotationZ(), 0);
        }
    }

    @Test
    public void autobreakBreaksAtANearSpaceOrAt17Characters() {
        // Starts from an empty string so only the text typed in the loop decides the preview.
        Intent edit = new Intent().putExtra("string", "");
        Activity editor = Robolectric.buildActivity(TextEditActivity.class, edit).setup().get();
        EditText field = editor.findViewById(R.id.edit_text);
        TextView preview = editor.findViewById(R.id.edit_preview);
        // Each pair is {typed, preview}: a run without spaces is cut every 17 characters (36
        // letters become 17 + 17 + 2); a space a little past the 17th character is used instead of
        // a hard cut, here after 24 letters; an existing newline restarts the count (21 letters
        // give 17 + 4); and 16 characters stay as typed.
        String[][] broken = {
            {"abcdefghijklmnopqrstuvwxyzabcdefghij", "abcdefghijklmnopq\nrstuvwxyzabcdefgh\nij"},
            {"aaaaaaaaaaaaaaaaaaaaaaaa bb", "aaaaaaaaaaaaaaaaaaaaaaaa\nbb"},
            {"one\nabcdefghijklmnopqrstu", "one\nabcdefghijklmnopq\nrstu"},
            {"short words only", "short words only"}};
        for (String[] text : broken) {
            // The preview is read right after setText with no idling, so it must follow the field
            // as the text changes.
            field.setText(text[0]);
            assertEquals(text[1], preview.getText().toString());
        }
    }

    @Test
    public void fontSpinnerDefaultRowGoesBackToTheBuiltInFont() throws Exception {
        // Starts from a bundled font, so choosing the default row has to actively put the built-in
        // typeface back.
        Intent edit = new Intent().putExtra("string", "Hi").putExtra(TextEditActivity.EXTRA_FONT, "fonts/DejaVuSansMono.ttf");
        Activity editor = Robolectric.buildActivity(TextEditActivity.class, edit).setup().get();
        TextView preview = editor.findViewById(R.id.edit_preview);
        // The chosen font is not on the preview at once, so the test waits until the typeface is
        // no longer the default before testing the reset.
        await(() -> !Typeface.DEFAULT.equals(preview.getTypeface()));
        // The property is set only around the selection and the idle, then cleared, so no other
        // test runs with it.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        ((Spinner) editor.findViewById(R.id.edit_font)).setSelection(0);
        idle();
        System.clearProperty("robolectric.useRealSpinnerSelection");
        assertEquals(Typeface.DEFAULT, preview.getTypeface());
        // Leaving the editor returns the font in the result; the default row is reported as
        // TextElement.DEFAULT_TYPEFACE rather than as a font path.
        editor.onBackPressed();
        assertEquals(TextElement.DEFAULT_TYPEFACE, shadowOf(editor).getResultIntent().getStringExtra(TextEditActivity.EXTRA_FONT));
    }

    @Test
    public void colourBackgroundIsKeptUnderTheUriKey() throws Exception {
        VisionBoardActivity board = Robolectric.buildActivity(VisionBoardActivity.class, new Intent()).setup().get();
        // The menu click must be handled, because the picker it starts is answered next with
        // 0x43a047, a colour given without an alpha byte.
        assertTrue(click(board, R.id.vb_menu_change_bg));
        shadowOf(board).receiveResult(shadowOf(board).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("color", 0x43a047));
        // Leaving by the home button brings up a dialog whose positive button saves the board
        // under a name the test does not choose, so that name is read as the first entry of the
        // names list.
        shadowOf(board).clickMenuItem(android.R.id.home);
        press(AlertDialog.BUTTON_POSITIVE);
        String name = PrefsUtils.getNamesList(app).get(0);
        // The save lands later, so the test waits until the board's preferences hold
        // backgroundUri, the key a colour background shares with an image one.
        await(() -> app.getSharedPreferences("vb_" + name, 0).contains("backgroundUri"));
        Intent again = new Intent().putExtra(VisionBoardActivity.EXTRA_VISION_BOARD_NAME, name);
        Activity reopened = Robolectric.buildActivity(VisionBoardActivity.class, again).setup().get();
        // Reopened by name, the background is a ColorDrawable with the colour made opaque:
        // 0x43a047 reads back as 0xff43a047.
        assertEquals(0xff43a047, ((ColorDrawable) reopened.findViewById(R.id.vb_background).getBackground()).getColor());
    }

    @Test
    public void matrixStringsRoundTrip() {
        Matrix m = new Matrix();
        // The values need a sign, a fraction and up to four decimals, and all are exact in float,
        // so the round trip can compare for equality.
        m.setValues(new float[] {1.5f, 0, -29.25f, 0, 2, 0.125f, 0, 0, 1});
        String s = MathUtils.matrixToString(m);
        // The nine values go row by row, each with four decimals, separated by single spaces.
        assertEquals("1.5000 0.0000 -29.2500 0.0000 2.0000 0.1250 0.0000 0.0000 1.0000", s);
        assertEquals(m, MathUtils.stringToMatrix(s));
        // A string with fewer than nine numbers is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> MathUtils.stringToMatrix("1 2 3"));
    }

    @Test
    public void widgetIdStrings() {
        // Ids are parsed from the bracketed form whether or not a space follows each comma, and an
        // empty string gives an empty array.
        assertArrayEquals(new int[] {3, 7, 12}, ArrayUtils.fromIntArrayString("[3, 7,12]"));
        assertArrayEquals(new int[0], ArrayUtils.fromIntArrayString(""));
        assertTrue(ArrayUtils.intArrayStringContains("[3, 7, 12]", 12));
        // Containment matches whole numbers: 2 is not found even though 12 contains that digit.
        assertFalse(ArrayUtils.intArrayStringContains("[3, 7, 12]", 2));
    }

    @Test
    public void colourChannelsChangeAlone() {
        // Each call replaces one 8-bit channel of an ARGB int and keeps alpha 0x80 and the other
        // channels; red 0x12 becomes 200, which is 0xc8.
        assertEquals(0x80c83456, com.brilaria.nav.ges.util.Color.changeRed(0x80123456, 200));
        assertEquals(0x8012ab56, com.brilaria.nav.ges.util.Color.changeGreen(0x80123456, 0xab));
        assertEquals(0x80123400, com.brilaria.nav.ges.util.Color.changeBlue(0x80123456, 0));
    }

    @Test
    public void draftsAndThePendingName() {
        // Leaving a board without going back (false) records it as the pending draft.
        DraftHelper.leavingEvent(app, "b1", false);
        assertTrue(DraftHelper.hasAnyDraft(app));
        // getDraftName consumes the pending name as well as returning it, which is why the next
        // hasAnyDraft is false.
        assertEquals("b1", DraftHelper.getDraftName(app));
        assertFalse(DraftHelper.hasAnyDraft(app)); // read once
        DraftHelper.leavingEvent(app, "b1", false);
        DraftHelper.leavingEvent(app, "b1", true); // going back forgets it
        assertFalse(DraftHelper.hasAnyDraft(app));
        // A board counts as having a draft once its draft preferences hold any entry; one size key
        // is enough, and deleteDraft removes it.
        DraftHelper.getDraft(app, "b1").edit().putInt("size", 1).commit();
        assertTrue(DraftHelper.hasDraft(app, "b1"));
        DraftHelper.deleteDraft(app, "b1");
        assertFalse(DraftHelper.hasDraft(app, "b1"));
    }

    @Test
    public void namesListNewestFirstOnceAndDeletedWithTheBoard() {
        // Each board's first opening adds its name at the front of the list; opening old again
        // neither duplicates it nor moves it ahead of new.
        PrefsUtils.getVisionBoardPrefs(app, "old");
        PrefsUtils.getVisionBoardPrefs(app, "new").edit().putInt("size", 0).commit();
        PrefsUtils.getVisionBoardPrefs(app, "old");
        assertEquals(Arrays.asList("new", "old"), PrefsUtils.getNamesList(app));
        // The board's directory is created so the test can see that deleting the board removes its
        // files as well as its name.
        File dir = new File(VisionBoard.getDirPath(app, "new"));
        dir.mkdir();
        assertTrue(PrefsUtils.deleteVisionBoard(app, "new"));
        assertEquals(Arrays.asList("old"), PrefsUtils.getNamesList(app));
        assertFalse(dir.exists());
    }
}
