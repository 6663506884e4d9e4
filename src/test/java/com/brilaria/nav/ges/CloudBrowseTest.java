/*
 * Walks through the browsing side of Vision Cloud: the Recent and Popular grids with paging, the
 * post viewer's like, report, repost and delete actions, comments, profiles and following, the
 * leader board, publishing a board, image search, and the affirmation list behind the promo code
 * dialog. It reuses CloudAccountTest's helpers for the drawer, dialogs and forms. It adds launch,
 * which holds back AsyncTasks until a screen's options menu exists, so replies that update menu
 * items find them in place. Every network result is awaited rather than asserted after a fixed
 * idle.
 */
package com.brilaria.nav.ges;

import static com.brilaria.nav.ges.CloudAccountTest.drawer;
import static com.brilaria.nav.ges.CloudAccountTest.frames;
import static com.brilaria.nav.ges.CloudAccountTest.logIn;
import static com.brilaria.nav.ges.CloudAccountTest.pick;
import static com.brilaria.nav.ges.CloudAccountTest.build;
import static com.brilaria.nav.ges.CloudAccountTest.submit;
import static com.brilaria.nav.ges.CloudAccountTest.tap;
import static com.brilaria.nav.ges.CloudAccountTest.text;
import static com.brilaria.nav.ges.CloudAccountTest.type;
import static com.brilaria.nav.ges.CloudAccountTest.yes;
import static com.brilaria.nav.ges.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import androidx.test.platform.app.InstrumentationRegistry;
import com.brilaria.nav.ges.board.VisionBoard;
import com.brilaria.nav.ges.board.VisionBoardActivity;
import com.brilaria.nav.ges.board.text.TextEditActivity;
import com.brilaria.nav.ges.net.AffirmationActivity;
import com.brilaria.nav.ges.net.Bing;
import com.brilaria.nav.ges.net.CommentViewer;
import com.brilaria.nav.ges.net.Follower;
import com.brilaria.nav.ges.net.Following;
import com.brilaria.nav.ges.net.LeaderBoard;
import com.brilaria.nav.ges.net.Login;
import com.brilaria.nav.ges.net.NetViewer;
import com.brilaria.nav.ges.net.Profile;
import com.brilaria.nav.ges.net.PublishActivity;
import com.brilaria.nav.ges.net.UserImageViewer;
import com.brilaria.nav.ges.prefs.PrefsUtils;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import standin.StandInServers;

/** J21-J28: Vision Cloud's posts, comments, profiles, leader board, publishing, image search and affirmations. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudBrowseTest {

    @Before
    public void start() {
        StandInServers.start();
        TestSupport.setAndroidId();
    }

    @After
    public void logOut() {
        Login.logout(RuntimeEnvironment.getApplication());
    }

    /** The options menu of the screen launched last; the screen keeps the items it finds in it. */
    static RoboMenu menu;

    /** Starts a screen as on a device, where its window and menu are up before the network answers. */
    static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // While the executor is overridden, every AsyncTask the screen starts during setup is
        // collected instead of run.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        menu = new RoboMenu(screen);
        // onCreateOptionsMenu is called by hand on a RoboMenu, so the screen holds its items
        // before any reply tries to change them.
        screen.onCreateOptionsMenu(menu);
        // The executor is restored before the held tasks are released, so later tasks run
        // normally. The held tasks go to the thread pool in the order they were started.
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        return screen;
    }

    static String title(int item) {
        return menu.findItem(item).getTitle().toString();
    }

    static void select(Activity screen, int item) {
        screen.onOptionsItemSelected(menu.findItem(item));
    }

    /**
     * Compares only with the latest toast, so earlier toasts are not seen.
     */
    static boolean toast(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    /** DrawerActivity showing a drawer filter row, logged in through the Login dialog it asks. */
    static DrawerActivity browse(int row, String user, String password) throws Exception {
        DrawerActivity activity = drawer();
        pick(activity, row);
        // Picking a row that needs a login opens the Login dialog, which this fills in.
        submit(user + "@mail.example", password);
        await(Login::isLoggedIn);
        // Lets the drawer finish closing after the login.
        frames(activity);
        return activity;
    }

    static JSONObject post(GridView grid, int position) {
        try {
            // Each grid item is a post as a JSON string. A parse failure fails the test with an
            // AssertionError.
            return new JSONObject((String) grid.getAdapter().getItem(position));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void browseRecentAndPopularInGridAndPages() throws Exception {
        DrawerActivity activity = browse(2, "ann", "sunrise1");
        GridView grid = (GridView) activity.findViewById(R.id.grid);
        // A page holds 48 posts. The test waits first for the first page, then for a thumbnail to
        // be drawn in the first cell.
        await(() -> grid.getAdapter() != null && grid.getCount() == 48);
        await(() -> grid.getChildCount() > 0 && grid.getChildAt(0).findViewById(R.id.board_thumbnail).getBackground() != null);
        grid.setSelection(47); // scrolled to the end: the next page comes
        await(() -> grid.getCount() > 48);
        // Counting distinct items over the whole adapter checks that loading the second page added
        // no post twice.
        assertEquals(grid.getCount(), IntStream.range(0, grid.getCount()).mapToObj(grid.getAdapter()::getItem).distinct().count());

        // The toggle switches the ViewSwitcher to its second child, a ViewPager over the same
        // posts.
        assertTrue(tap(activity, R.id.toggle_view));
        assertEquals(1, ((ViewSwitcher) grid.getParent()).getDisplayedChild());
        ViewPager pages = (ViewPager) activity.findViewById(R.id.boards_list);
        // The grid and the pager show the same number of posts.
        assertEquals(grid.getCount(), pages.getAdapter().getCount());
        await(() -> pages.getChildCount() > 0 && pages.getChildAt(0).findViewById(R.id.board_thumbnail).getBackground() != null);

        pick(activity, 3);
        assertEquals("Popular", activity.getActionBar().getTitle());
        await(() -> grid.getCount() == 48);
        for (int i = 1; i < 48; i++) { // the most popular first
            assertTrue(post(grid, i - 1).getInt("popularity_score") >= post(grid, i).getInt("popularity_score"));
        }
        grid.setSelection(47);
        await(() -> grid.getCount() > 48);
    }

    /** Opens a post of the grid in NetViewer. */
    static NetViewer open(DrawerActivity activity, int position) throws Exception {
        GridView grid = (GridView) activity.findViewById(R.id.grid);
        // Waits until the cell is laid out. performItemClick then starts NetViewer, which launch
        // builds from that intent.
        await(() -> grid.getChildCount() > position);
        grid.performItemClick(grid.getChildAt(position), position, position);
        return launch(NetViewer.class, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void viewLikeReportRepostAndDeleteAPost() throws Exception {
        DrawerActivity activity = browse(2, "bob", "mountain2");
        NetViewer viewer = open(activity, 0); // cleo's newest post
        await(() -> title(R.id.author).equals("Author: cleo"));
        // The like item's title carries both the state and the count. Like, Current: 0 becomes
        // Unlike, Current: 1 and then goes back.
        assertEquals("Like, Current: 0", title(R.id.like));
        assertEquals("Archive card", text(viewer, R.id.viewer_text));
        select(viewer, R.id.like);
        await(() -> title(R.id.like).equals("Unlike, Current: 1"));
        select(viewer, R.id.like);
        await(() -> title(R.id.like).equals("Like, Current: 0"));
        // Reporting someone else's post marks it for review.
        select(viewer, R.id.report);
        await(() -> toast("This image has been marked for review"));
        select(viewer, R.id.author);
        // Author opens the poster's profile and passes the name in the user_name extra.
        assertEquals("cleo", shadowOf(viewer).getNextStartedActivity().getStringExtra("user_name"));
        // The image is awaited before Profile and Repost, which act on it.
        await(() -> ((ImageView) viewer.findViewById(R.id.viewer_image)).getDrawable() != null);
        select(viewer, R.id.profile);
        await(() -> toast("This is your new profile picture"));
        select(viewer, R.id.repost);
        await(() -> toast("Image reposted"));

        // Recent anew: the repost is bob's own, so it can be deleted, not reposted
        pick(activity, 3);
        pick(activity, 2);
        GridView grid = (GridView) activity.findViewById(R.id.grid);
        // Waits until the newest post in Recent is the repost, identified by its poster id.
        await(() -> grid.getCount() > 0 && post(grid, 0).optString("image_poster_id").equals("bob"));
        NetViewer own = open(activity, 0);
        await(() -> title(R.id.author).equals("Author: bob"));
        // On the user's own post, the report item becomes Delete and repost is disabled.
        assertEquals("Delete", title(R.id.report));
        assertFalse(menu.findItem(R.id.repost).isEnabled());
        select(own, R.id.report);
        // Delete asks for confirmation. Once it is confirmed, the viewer shows a toast and
        // finishes.
        yes();
        await(own::isFinishing);
        assertTrue(toast("Image deleted"));
    }

    static String row(ListView list, int position, int field) {
        // A ListView has children only for visible rows, so the position is shifted by the first
        // visible position. A row scrolled out of view has no child.
        return ((TextView) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(field)).getText().toString();
    }

    @Test
    public void commentsListAddDeleteReportAndPage() throws Exception {
        DrawerActivity activity = browse(3, "ann", "sunrise1");
        GridView grid = (GridView) activity.findViewById(R.id.grid);
        await(() -> grid.getCount() > 0);
        int position = 0;
        while (post(grid, position).getInt("image_id") != 2) position++; // bob's much discussed post
        NetViewer viewer = open(activity, position);
        // The comment count in the menu title covers all 25 comments, while the list loads them 20
        // at a time.
        await(() -> title(R.id.comment).equals("Comment, Current: 25"));
        select(viewer, R.id.comment);
        CommentViewer comments = launch(CommentViewer.class, shadowOf(viewer).getNextStartedActivity());
        ListView list = (ListView) comments.findViewById(R.id.l);
        await(() -> list.getAdapter() != null && list.getCount() == 20);
        assertEquals("cleo", row(list, 0, R.id.name));
        assertEquals("Keep going!", row(list, 0, R.id.comment));
        assertEquals("6 Days", row(list, 0, R.id.time));
        list.setSelection(19); // scrolled to the bottom: the older ones come, once
        shadowOf(Looper.getMainLooper()).idle();
        list.setSelection(19); // laid out again while they are on their way
        await(() -> list.getCount() == 25);
        assertEquals("You can do it.", list.getAdapter().getItem(24));
        // Twenty idles of 50ms give any duplicate request time to arrive, and the count must still
        // be 25.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(25, list.getCount());

        File mine = new File(activity.getFilesDir(), "myProfilePic.jpg");
        await(mine::exists);
        mine.delete(); // no picture of mine here: my comment shows the placeholder
        list.setSelection(0);
        type(comments, R.id.ed, "Nearly at the top!");
        ((ViewGroup) comments.findViewById(R.id.ed).getParent()).getChildAt(1).performClick();
        // A new comment appears at the top and is timed Just Now.
        await(() -> list.getCount() == 26 && "ann".equals(row(list, 0, R.id.name)));
        assertEquals("Just Now", row(list, 0, R.id.time));
        list.performItemClick(list.getChildAt(0), 0, 0); // my own comment: delete
        yes();
        await(() -> toast("Deleted"));
        // Deleting brings the count back from 26 to 25.
        assertEquals(25, list.getCount());
        list.performItemClick(list.getChildAt(0), 0, 0); // cleo's on bob's post: report
        yes();
        await(() -> toast("This image will be reviewed."));
    }

    static View page(Profile profile, Class<?> type) {
        // Profile pages are fragments. This returns the view of the first one of the given class,
        // and get() fails if there is none.
        return profile.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get().getView();
    }

    /** Taps a profile's picture, says yes and returns the chooser it starts. */
    static Intent changePicture(Profile profile) {
        // Tapping the picture asks whether to change it, and yes starts a chooser. That intent is
        // returned so the test can answer it with receiveResult.
        profile.findViewById(R.id.iv).performClick();
        yes();
        return shadowOf(profile).getNextStartedActivity();
    }

    static boolean showsUpload(Profile profile) {
        ImageView picture = (ImageView) profile.findViewById(R.id.iv);
        // The new picture is recognised by a bitmap 500 pixels wide, as the 640 by 480 photo below
        // shows once it has been handled.
        return picture.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 500;
    }

    @Test
    public void profileFollowPagesAndOwnPicture() throws Exception {
        DrawerActivity activity = drawer();
        logIn(activity, "bob", "mountain2");
        tap(activity, R.id.main_menu_profile);
        Profile own = launch(Profile.class, shadowOf(activity).getNextStartedActivity());
        assertEquals("bob's Profile", own.getTitle().toString());
        GridView posts = (GridView) page(own, UserImageViewer.class).findViewById(R.id.grid);
        await(() -> posts.getCount() == 2);
        assertEquals("Run a marathon", post(posts, 0).getString("image_caption"));
        ListView followers = (ListView) page(own, Follower.class), following = (ListView) page(own, Following.class);
        await(() -> followers.getAdapter() != null && following.getAdapter() != null);
        assertEquals("ann", followers.getAdapter().getItem(0));
        assertEquals(1, following.getCount());
        File mine = new File(own.getFilesDir(), "myProfilePic.jpg");
        await(mine::exists);
        mine.delete(); // no picture of mine here: Flip has nothing to turn
        own.findViewById(R.id.iv).performClick();
        // With no local picture, the neutral button must not create the file.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertFalse(mine.exists());

        Intent chooser = changePicture(own); // my picture from the camera
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.MAGENTA);
        // The camera returns the photo as a Bitmap in the data extra, filled with magenta.
        shadowOf(own).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        await(() -> showsUpload(own));
        // Magenta has no green, so a low green value at the centre shows the saved file holds this
        // photo. The limit of 60 leaves room for JPEG loss.
        assertTrue(Color.green(BitmapFactory.decodeFile(own.getFilesDir() + "/myProfilePic.jpg").getPixel(250, 250)) < 60);

        followers.performItemClick(followers.getChildAt(0), 0, 0); // a follower: unfollow, follow again
        // The follower's row opens that user's profile, launched here so its follow item is in the
        // menu.
        launch(Profile.class, shadowOf(own).getNextStartedActivity());
        RoboMenuItem follow = (RoboMenuItem) menu.findItem(R.id.profile_menu_follow);
        // The title is Unfollow while the user is already followed. Each click flips it once the
        // server answers.
        await(() -> "Unfollow".equals(follow.getTitle().toString()));
        follow.click();
        await(() -> "Follow".equals(follow.getTitle().toString()));
        follow.click();
        await(() -> "Unfollow".equals(follow.getTitle().toString()));
    }

    @Test
    public void leaderBoardRowsOpenProfiles() throws Exception {
        DrawerActivity activity = browse(2, "ann", "sunrise1");
        tap(activity, R.id.leader);
        LeaderBoard leaders = launch(LeaderBoard.class, shadowOf(activity).getNextStartedActivity());
        ListView rows = (ListView) leaders.findViewById(R.id.l);
        await(() -> rows.getAdapter() != null && rows.getChildCount() >= 3);
        assertEquals("bob", row(rows, 0, R.id.name)); // his post's 25 comments this month
        for (int i = 1; i < rows.getChildCount(); i++) { // "Score: 32"
            // substring(7) drops the seven-character "Score: " prefix. Scores must not increase
            // from one row to the next.
            assertTrue(Integer.parseInt(row(rows, i - 1, R.id.points).substring(7)) >= Integer.parseInt(row(rows, i, R.id.points).substring(7)));
        }
        rows.performItemClick(rows.getChildAt(2), 2, 2);
        // Tapping a row opens the profile of the user named in that row.
        assertEquals(row(rows, 2, R.id.name), shadowOf(leaders).getNextStartedActivity().getStringExtra("user_name"));
    }

    /** A new board from My Boards' add item. */
    static VisionBoardActivity newBoard(DrawerActivity activity) {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawers();
        frames(activity);
        tap(activity, R.id.main_menu_add);
        return build(VisionBoardActivity.class, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void publishABoardThenSeeItInBrowse() throws Exception {
        DrawerActivity activity = drawer();
        VisionBoardActivity board = newBoard(activity); // with a text, saved
        // The drawer activity is paused and stopped while the board is edited, as it would be
        // behind the board on a device, and is resumed afterwards to show the new board.
        CloudAccountTest.shown.pause().stop();
        tap(board, R.id.vb_menu_add_text);
        // Up on a changed board asks whether to save it, and yes saves it.
        shadowOf(board).clickMenuItem(android.R.id.home);
        yes();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(board); // left: its thumbnail is drawn
        // The first saved name is this board's, since it is the only board.
        String thumbnail = VisionBoard.getThumbnailPath(board, PrefsUtils.getNamesList(board).get(0));
        await(() -> new File(thumbnail).length() > 0);
        // Resuming the drawer makes My Boards show the saved board.
        CloudAccountTest.shown.restart().start().resume();
        GridView boards = (GridView) activity.findViewById(R.id.grid);
        await(() -> boards.getChildCount() == 1);
        boards.performItemClick(boards.getChildAt(0), 0, 0);
        board = build(VisionBoardActivity.class, shadowOf(activity).getNextStartedActivity());
        tap(board, R.id.vb_menu_share);
        Intent chooser = shadowOf(board).getNextStartedActivity();
        // Sharing opens a chooser whose first initial intent targets PublishActivity.
        PublishActivity publish = launch(PublishActivity.class, (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]);
        // The caption ends with a space, and the post later shows it trimmed.
        type(publish, R.id.publish_edit, "My first board ");
        tap(publish, R.id.upload);
        submit("cleo@mail.example", "garden33"); // Upload asks for a login
        await(publish::isFinishing);
        assertTrue(toast("Shared"));

        pick(activity, 2);
        GridView grid = (GridView) activity.findViewById(R.id.grid);
        await(() -> grid.getCount() > 0 && post(grid, 0).optString("image_caption").equals("My first board"));
        // The uploaded image is fetched from the image server by its image_name.
        Bitmap thumb = BitmapFactory.decodeFile(thumbnail), sent = BitmapFactory.decodeStream(new URL("https://www.app-server.example/images/" + post(grid, 0).getString("image_name") + ".jpg").openStream());
        // The aspect ratios must agree within 0.01, so the upload may be scaled but keeps its
        // shape.
        assertEquals(thumb.getHeight() / (float) thumb.getWidth(), sent.getHeight() / (float) sent.getWidth(), 0.01);
        int drawn = thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 2), received = sent.getPixel(sent.getWidth() / 2, sent.getHeight() / 2);
        // The blue, green and red bytes of the centre pixel (shifts 0, 8 and 16) must each match
        // within 8, which allows for JPEG loss.
        for (int shift = 0; shift < 24; shift += 8) assertEquals(drawn >> shift & 0xff, received >> shift & 0xff, 8); // the board's colour, not black
        NetViewer viewer = open(activity, 0);
        await(() -> "My first board".equals(text(viewer, R.id.viewer_text)));
        await(() -> "Delete".equals(title(R.id.report))); // tidy up: delete it again
        select(viewer, R.id.report);
        yes();
        await(viewer::isFinishing);
    }

    /** Searches in Bing, taps the results at the positions given and, picking several, Done; returns Bing's result. */
    static Intent search(Intent chooser, String query, int... picks) throws Exception {
        // Bing is reached as the chooser's first initial intent and is launched with held tasks,
        // like the other screens.
        Bing bing = launch(Bing.class, (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]);
        type(bing, R.id.textbox, query);
        View button = bing.findViewById(R.id.button);
        button.performClick();
        GridView grid = (GridView) bing.findViewById(R.id.grid);
        // Waits until the cell of the last pick is laid out, so picks must be given in ascending
        // order.
        await(() -> grid.getChildCount() > picks[picks.length - 1]);
        for (int p : picks) grid.performItemClick(grid.getChildAt(p), p, 0);
        // A single pick returns at once. Several picks need Done, the same button that searched,
        // to finish.
        if (picks.length > 1) button.performClick();
        await(bing::isFinishing);
        return shadowOf(bing).getResultIntent();
    }

    @Test
    public void imageSearchPicksComeBackToBoardAndProfile() throws Exception {
        DrawerActivity activity = drawer();
        logIn(activity, "bob", "mountain2");
        VisionBoardActivity board = newBoard(activity); // several for a board
        tap(board, R.id.vb_menu_add_image);
        Intent chooser = shadowOf(board).getNextStartedActivity();
        // Two picks come back as a list of file URIs under EXTRA_RETURN_URIS, each pointing to a
        // downloaded file.
        Intent found = search(chooser, "sea", 0, 1);
        List<String> uris = found.getStringArrayListExtra(Bing.EXTRA_RETURN_URIS);
        assertEquals(2, uris.size());
        for (String uri : uris) assertTrue(new File(Uri.parse(uri).getPath()).isFile());
        shadowOf(board).receiveResult(chooser, Activity.RESULT_OK, found);
        // Each returned image becomes one child of the board layout.
        assertEquals(2, ((ViewGroup) board.findViewById(R.id.vb_layout)).getChildCount());

        tap(activity, R.id.main_menu_profile); // one for my picture
        Profile own = launch(Profile.class, shadowOf(activity).getNextStartedActivity());
        chooser = changePicture(own);
        // A single pick returns its file in the intent's data instead of a list.
        found = search(chooser, "blue mountain", 0);
        assertTrue(new File(found.getData().getPath()).isFile());
        shadowOf(own).receiveResult(chooser, Activity.RESULT_OK, found);
        await(() -> showsUpload(own));
    }

    @Test
    public void affirmationsBehindThePromoCodeGate() throws Exception {
        DrawerActivity activity = drawer(); // it asks the server for its affirmations
        VisionBoardActivity board = newBoard(activity);
        tap(board, R.id.vb_menu_add_text);
        View element = ((ViewGroup) board.findViewById(R.id.vb_layout)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        for (long at : new long[] {t, t + 150, t + 300}) { // taps: Edit
            // Each press lasts 50ms, at 5,5 inside the element, and starts 150ms after the
            // previous one.
            element.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 5, 5, 0));
            element.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        }
        yes();
        TextEditActivity editor = build(TextEditActivity.class, shadowOf(board).getNextStartedActivity());

        // the gate: the dialog asks, the push server refuses, the refusal shows
        ViewGroup buttons = (ViewGroup) editor.findViewById(R.id.edit_font).getParent();
        ((ViewGroup) buttons.getChildAt(buttons.getChildCount() - 1)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enter promo code", shadowOf(ask).getTitle().toString());
        ((TextView) ((ViewGroup) ask.findViewById(android.R.id.custom)).getChildAt(0)).setText("FREE2024");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> toast("Code not recognized."));
        // A refused code starts no activity, so the list is built directly below.
        assertNull(shadowOf(editor).getNextStartedActivity());

        // the list it guards: the server's affirmations; a pick goes back into the editor
        AffirmationActivity list = build(AffirmationActivity.class, new Intent(editor, AffirmationActivity.class));
        ListView rows = (ListView) list.findViewById(R.id.l);
        // Entries marked with tildes, at rows 0 and 4, head groups, and row 1 is an affirmation.
        assertEquals("~ Confidence ~", rows.getAdapter().getItem(0));
        assertEquals("~ Health ~", rows.getAdapter().getItem(4));
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        // The list's result is fed to the editor by hand, and the editor then shows the picked
        // text.
        shadowOf(editor).callOnActivityResult(0, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        assertEquals("I believe in myself.", text(editor, R.id.edit_text));
    }
}
