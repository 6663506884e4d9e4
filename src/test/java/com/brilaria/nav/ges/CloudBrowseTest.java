package com.brilaria.nav.ges;

import static com.brilaria.nav.ges.CloudAccountTest.drawer;
import static com.brilaria.nav.ges.CloudAccountTest.frames;
import static com.brilaria.nav.ges.CloudAccountTest.pick;
import static com.brilaria.nav.ges.CloudAccountTest.submit;
import static com.brilaria.nav.ges.CloudAccountTest.tap;
import static com.brilaria.nav.ges.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.widget.Button;
import android.widget.GridView;
import android.view.ViewGroup;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import com.brilaria.nav.ges.board.text.TextEditActivity;
import com.brilaria.nav.ges.net.AffirmationActivity;
import com.brilaria.nav.ges.net.Bing;
import com.brilaria.nav.ges.net.CommentViewer;
import com.brilaria.nav.ges.net.Follower;
import com.brilaria.nav.ges.net.Following;
import com.brilaria.nav.ges.net.LeaderBoard;
import com.brilaria.nav.ges.net.Login;
import com.brilaria.nav.ges.net.NetViewer;
import com.brilaria.nav.ges.board.VisionBoardActivity;
import com.brilaria.nav.ges.net.Profile;
import com.brilaria.nav.ges.net.PublishActivity;
import com.brilaria.nav.ges.net.UserImageViewer;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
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

    /** DrawerActivity showing a drawer filter row, logged in through the Login dialog it asks. */
    static DrawerActivity browse(int row, String user, String password) throws Exception {
        DrawerActivity activity = drawer();
        pick(activity, row);
        submit(user + "@mail.example", password);
        await(Login::isLoggedIn);
        frames(activity);
        return activity;
    }

    @Test
    public void browseRecentAndPopularInGridAndPages() throws Exception {
        DrawerActivity activity = browse(2, "ann", "sunrise1");
        GridView grid = (GridView) activity.findViewById(R.id.grid);
        await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 48);
        assertEquals("Recent", activity.getActionBar().getTitle());
        await(() -> grid.getChildCount() > 0 && ((ImageView) grid.getChildAt(0).findViewById(R.id.board_thumbnail)).getBackground() != null);
        grid.setSelection(47); // scrolled to the end: the next page comes
        await(() -> grid.getAdapter().getCount() > 48);
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            assertTrue(ids.add(new JSONObject((String) grid.getAdapter().getItem(i)).getString("image_id")));
        }

        assertTrue(tap(activity, R.id.toggle_view));
        assertEquals(1, ((ViewSwitcher) activity.findViewById(R.id.grid).getParent()).getDisplayedChild());
        ViewPager pages = (ViewPager) activity.findViewById(R.id.boards_list);
        assertEquals(grid.getAdapter().getCount(), pages.getAdapter().getCount());

        pick(activity, 3);
        assertEquals("Popular", activity.getActionBar().getTitle());
        await(() -> grid.getAdapter().getCount() == 48);
        for (int i = 1; i < 48; i++) { // the most popular first
            assertTrue(score(grid, i - 1) >= score(grid, i));
        }
        grid.setSelection(47);
        await(() -> grid.getAdapter().getCount() > 48);
    }

    static int score(GridView grid, int i) throws Exception {
        return new JSONObject((String) grid.getAdapter().getItem(i)).getInt("popularity_score");
    }

    /** Opens the post at a grid position in NetViewer, its menu built. */
    static NetViewer open(DrawerActivity activity, int position) throws Exception {
        GridView grid = (GridView) activity.findViewById(R.id.grid);
        await(() -> grid.getChildCount() > position);
        grid.performItemClick(grid.getChildAt(position), position, position);
        return launch(NetViewer.class, shadowOf(activity).getNextStartedActivity());
    }

    /** The options menu of the screen launched last; the screen keeps the items it finds in it. */
    static RoboMenu menu;

    /** Starts a screen as on a device, where its window and menu are up before the network answers. */
    static <T extends Activity> T launch(Class<T> type, Intent intent) {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        return screen;
    }

    @Test
    public void viewLikeReportRepostAndDeleteAPost() throws Exception {
        DrawerActivity activity = browse(2, "bob", "mountain2");
        NetViewer viewer = open(activity, 0); // cleo's newest post
        await(() -> menu.findItem(R.id.author).getTitle().toString().equals("Author: cleo"));
        assertEquals("Like, Current: 0", menu.findItem(R.id.like).getTitle().toString());
        assertEquals("Comment, Current: 0", menu.findItem(R.id.comment).getTitle().toString());
        assertEquals("Archive card", ((TextView) viewer.findViewById(R.id.viewer_text)).getText().toString());
        viewer.onOptionsItemSelected(menu.findItem(R.id.like));
        await(() -> menu.findItem(R.id.like).getTitle().toString().equals("Unlike, Current: 1"));
        viewer.onOptionsItemSelected(menu.findItem(R.id.like));
        await(() -> menu.findItem(R.id.like).getTitle().toString().equals("Like, Current: 0"));
        viewer.onOptionsItemSelected(menu.findItem(R.id.report));
        await(() -> "This image has been marked for review".equals(ShadowToast.getTextOfLatestToast()));
        viewer.onOptionsItemSelected(menu.findItem(R.id.author));
        assertEquals("cleo", shadowOf(viewer).getNextStartedActivity().getStringExtra("user_name"));
        await(() -> ((ImageView) viewer.findViewById(R.id.viewer_image)).getDrawable() != null);
        viewer.onOptionsItemSelected(menu.findItem(R.id.profile));
        await(() -> "This is your new profile picture".equals(ShadowToast.getTextOfLatestToast()));
        viewer.onOptionsItemSelected(menu.findItem(R.id.repost));
        await(() -> "Image reposted".equals(ShadowToast.getTextOfLatestToast()));

        // Recent anew: the repost is bob's own, so it can be deleted, not reposted
        pick(activity, 3);
        pick(activity, 2);
        GridView grid = (GridView) activity.findViewById(R.id.grid);
        await(() -> grid.getCount() > 0 && ((String) grid.getAdapter().getItem(0)).contains("\"image_poster_id\":\"bob\""));
        NetViewer own = open(activity, 0);
        RoboMenu mine = menu;
        await(() -> mine.findItem(R.id.author).getTitle().toString().equals("Author: bob"));
        assertEquals("Delete", mine.findItem(R.id.report).getTitle().toString());
        assertFalse(mine.findItem(R.id.repost).isEnabled());
        own.onOptionsItemSelected(mine.findItem(R.id.report));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(own::isFinishing);
        assertEquals("Image deleted", ShadowToast.getTextOfLatestToast());
    }

    /** The grid position of a post. */
    static int find(GridView grid, int imageId) throws Exception {
        await(() -> grid.getCount() > 0);
        for (int i = 0; ; i++) if (new JSONObject((String) grid.getAdapter().getItem(i)).getInt("image_id") == imageId) return i;
    }

    static String row(ListView list, int position, int field) {
        return ((TextView) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(field)).getText().toString();
    }

    @Test
    public void commentsListAddDeleteReportAndPage() throws Exception {
        DrawerActivity activity = browse(3, "ann", "sunrise1");
        NetViewer viewer = open(activity, find((GridView) activity.findViewById(R.id.grid), 2)); // bob's much discussed post
        await(() -> menu.findItem(R.id.comment).getTitle().toString().equals("Comment, Current: 25"));
        viewer.onOptionsItemSelected(menu.findItem(R.id.comment));
        CommentViewer comments = launch(CommentViewer.class, shadowOf(viewer).getNextStartedActivity());
        ListView list = (ListView) comments.findViewById(R.id.l);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 20);
        assertEquals("cleo", row(list, 0, R.id.name));
        assertEquals("Keep going!", row(list, 0, R.id.comment));
        assertEquals("6 Days", row(list, 0, R.id.time));
        list.setSelection(19); // scrolled to the bottom: the older ones come
        await(() -> list.getAdapter().getCount() == 25);
        assertEquals("You can do it.", list.getAdapter().getItem(24));

        await(() -> new File(activity.getFilesDir(), "myProfilePic.jpg").exists());
        list.setSelection(0);
        ((TextView) comments.findViewById(R.id.ed)).setText("Nearly at the top!");
        ((ViewGroup) comments.findViewById(R.id.ed).getParent()).getChildAt(1).performClick();
        await(() -> list.getAdapter().getCount() == 26);
        await(() -> "ann".equals(row(list, 0, R.id.name)));
        assertEquals("Just Now", row(list, 0, R.id.time));
        list.performItemClick(list.getChildAt(0), 0, 0); // my own comment: delete
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> "Deleted".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(25, list.getAdapter().getCount());
        list.performItemClick(list.getChildAt(0), 0, 0); // cleo's on bob's post: report
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> "This image will be reviewed.".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The list of a Profile page (Follower or Following) once loaded. */
    static ListView page(Profile profile, Class<?> type) throws Exception {
        await(() -> profile.getSupportFragmentManager().getFragments().stream().anyMatch(f -> type.isInstance(f)
                && ((ListView) f.getView()).getAdapter() != null));
        return (ListView) profile.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get().getView();
    }

    @Test
    public void profileFollowPagesAndOwnPicture() throws Exception {
        DrawerActivity activity = drawer();
        activity.findViewById(R.id.user_name).performClick();
        submit("bob@mail.example", "mountain2");
        await(Login::isLoggedIn);
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawers();
        frames(activity);
        tap(activity, R.id.main_menu_profile);
        Profile own = launch(Profile.class, shadowOf(activity).getNextStartedActivity());
        assertEquals("bob's Profile", own.getTitle().toString());
        GridView posts = (GridView) own.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof UserImageViewer).findFirst().get().getView().findViewById(R.id.grid);
        await(() -> posts.getCount() == 2);
        assertEquals("Run a marathon", new JSONObject((String) posts.getAdapter().getItem(0)).getString("image_caption"));
        ListView followers = page(own, Follower.class), following = page(own, Following.class);
        assertEquals("ann", followers.getAdapter().getItem(0));
        assertEquals(1, following.getAdapter().getCount());

        // my picture from the camera
        own.findViewById(R.id.iv).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(own).getNextStartedActivity();
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.MAGENTA);
        shadowOf(own).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        File mine = new File(own.getFilesDir(), "myProfilePic.jpg");
        await(() -> ((ImageView) own.findViewById(R.id.iv)).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) own.findViewById(R.id.iv)).getDrawable()).getBitmap().getWidth() == 500);
        int stored = BitmapFactory.decodeFile(mine.getPath()).getPixel(250, 250);
        assertTrue(Color.red(stored) > 200 && Color.green(stored) < 60);

        // a follower's profile: unfollow and follow again
        followers.performItemClick(followers.getChildAt(0), 0, 0);
        Profile ann = launch(Profile.class, shadowOf(own).getNextStartedActivity());
        MenuItem follow = menu.findItem(R.id.profile_menu_follow);
        await(() -> "Unfollow".equals(follow.getTitle().toString()));
        ((RoboMenuItem) follow).click();
        await(() -> "Follow".equals(follow.getTitle().toString()));
        ((RoboMenuItem) follow).click();
        await(() -> "Unfollow".equals(follow.getTitle().toString()));
    }

    @Test
    public void publishABoardThenSeeItInBrowse() throws Exception {
        DrawerActivity activity = drawer();
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawers();
        frames(activity);
        tap(activity, R.id.main_menu_add); // a board with a text, saved
        CloudAccountTest.shown.pause().stop();
        VisionBoardActivity board = Robolectric.buildActivity(VisionBoardActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        tap(board, R.id.vb_menu_add_text);
        shadowOf(board).clickMenuItem(android.R.id.home);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CloudAccountTest.shown.restart().start().resume();
        GridView boards = (GridView) activity.findViewById(R.id.grid);
        await(() -> boards.getChildCount() == 1);
        boards.performItemClick(boards.getChildAt(0), 0, 0);
        board = Robolectric.buildActivity(VisionBoardActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        tap(board, R.id.vb_menu_share);
        Intent chooser = shadowOf(board).getNextStartedActivity();
        PublishActivity publish = launch(PublishActivity.class, (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]);
        ((TextView) publish.findViewById(R.id.publish_edit)).setText("My first board ");
        tap(publish, R.id.upload);
        submit("cleo@mail.example", "garden33"); // Upload asks for a login
        await(publish::isFinishing);
        assertEquals("Shared", ShadowToast.getTextOfLatestToast());

        pick(activity, 2);
        GridView grid = (GridView) activity.findViewById(R.id.grid);
        await(() -> grid.getCount() > 0 && ((String) grid.getAdapter().getItem(0)).contains("My first board"));
        NetViewer viewer = open(activity, 0);
        await(() -> "My first board".equals(((TextView) viewer.findViewById(R.id.viewer_text)).getText().toString()));
        // tidy up: delete it again
        await(() -> "Delete".equals(menu.findItem(R.id.report).getTitle().toString()));
        viewer.onOptionsItemSelected(menu.findItem(R.id.report));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(viewer::isFinishing);
    }

    @Test
    public void leaderBoardRowsOpenProfiles() throws Exception {
        DrawerActivity activity = browse(2, "ann", "sunrise1");
        tap(activity, R.id.leader);
        LeaderBoard leaders = launch(LeaderBoard.class, shadowOf(activity).getNextStartedActivity());
        ListView rows = (ListView) leaders.findViewById(R.id.l);
        await(() -> rows.getAdapter() != null && rows.getChildCount() >= 3);
        assertEquals("bob", row(rows, 0, R.id.name)); // his post's 25 comments this month
        int last = Integer.MAX_VALUE;
        for (int i = 0; i < rows.getChildCount(); i++) {
            int points = Integer.parseInt(row(rows, i, R.id.points).replace("Score: ", ""));
            assertTrue(points <= last);
            last = points;
        }
        rows.performItemClick(rows.getChildAt(2), 2, 2);
        assertEquals(row(rows, 2, R.id.name), shadowOf(leaders).getNextStartedActivity().getStringExtra("user_name"));
    }

    /** Searches in Bing, taps the results at the positions given and, picking several, Done; returns Bing's result. */
    static Intent search(Intent request, String query, int... picks) throws Exception {
        Bing bing = launch(Bing.class, request);
        ((TextView) bing.findViewById(R.id.textbox)).setText(query);
        Button button = (Button) bing.findViewById(R.id.button);
        button.performClick();
        GridView grid = (GridView) bing.findViewById(R.id.grid);
        await(() -> grid.getChildCount() > picks[picks.length - 1]);
        for (int p : picks) grid.performItemClick(grid.getChildAt(p), p, 0);
        if (picks.length > 1) button.performClick();
        await(bing::isFinishing);
        return shadowOf(bing).getResultIntent();
    }

    @Test
    public void imageSearchPicksComeBackToBoardAndProfile() throws Exception {
        DrawerActivity activity = drawer();
        activity.findViewById(R.id.user_name).performClick();
        submit("bob@mail.example", "mountain2");
        await(Login::isLoggedIn);
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawers();
        frames(activity);
        tap(activity, R.id.main_menu_add); // several for a new board
        VisionBoardActivity board = Robolectric.buildActivity(VisionBoardActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        tap(board, R.id.vb_menu_add_image);
        Intent chooser = shadowOf(board).getNextStartedActivity();
        Intent found = search((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0], "sea", 0, 1);
        List<String> uris = found.getStringArrayListExtra(Bing.EXTRA_RETURN_URIS);
        assertEquals(2, uris.size());
        for (String uri : uris) assertTrue(new File(Uri.parse(uri).getPath()).isFile());
        shadowOf(board).receiveResult(chooser, Activity.RESULT_OK, found);
        assertEquals(2, ((ViewGroup) board.findViewById(R.id.vb_layout)).getChildCount());

        tap(activity, R.id.main_menu_profile); // one for my picture
        Profile own = launch(Profile.class, shadowOf(activity).getNextStartedActivity());
        own.findViewById(R.id.iv).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        chooser = shadowOf(own).getNextStartedActivity();
        found = search((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0], "blue mountain", 0);
        assertTrue(new File(found.getData().getPath()).isFile());
        shadowOf(own).receiveResult(chooser, Activity.RESULT_OK, found);
        await(() -> ((ImageView) own.findViewById(R.id.iv)).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) own.findViewById(R.id.iv)).getDrawable()).getBitmap().getWidth() == 500);
    }

    @Test
    public void affirmationsBehindThePromoCodeGate() throws Exception {
        DrawerActivity activity = drawer(); // it asks the server for its affirmations
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawers();
        frames(activity);
        tap(activity, R.id.main_menu_add);
        VisionBoardActivity board = Robolectric.buildActivity(VisionBoardActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        tap(board, R.id.vb_menu_add_text);
        View text = ((ViewGroup) board.findViewById(R.id.vb_layout)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        for (long at : new long[] {t, t + 150, t + 300}) { // taps: Edit
            text.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 5, 5, 0));
            text.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextEditActivity editor = Robolectric.buildActivity(TextEditActivity.class, shadowOf(board).getNextStartedActivity()).setup().get();

        // the gate: the dialog asks, the push server refuses, the refusal shows
        ViewGroup buttons = (ViewGroup) editor.findViewById(R.id.edit_font).getParent();
        ((ViewGroup) buttons.getChildAt(buttons.getChildCount() - 1)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enter promo code", shadowOf(ask).getTitle().toString());
        ((TextView) ((ViewGroup) ask.findViewById(android.R.id.custom)).getChildAt(0)).setText("FREE2024");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> "Code not recognized.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(editor).getNextStartedActivity());

        // the list it guards: the server's affirmations; a pick goes back into the editor
        AffirmationActivity list = Robolectric.buildActivity(AffirmationActivity.class, new Intent(editor, AffirmationActivity.class)).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.l);
        assertEquals("~ Confidence ~", rows.getAdapter().getItem(0));
        assertEquals("~ Health ~", rows.getAdapter().getItem(4));
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        shadowOf(editor).callOnActivityResult(0, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        assertEquals("I believe in myself.", ((TextView) editor.findViewById(R.id.edit_text)).getText().toString());
    }
}
