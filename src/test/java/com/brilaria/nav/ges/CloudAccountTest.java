/*
 * Exercises the Vision Cloud login, logout, registration, password recovery and account editing
 * flows by driving the real screens and dialogs under Robolectric. StandInServers.start() runs
 * before each test. The static helpers here (drawer, yes, pick, submit, logIn, register, type,
 * press, build, text and tap) are shared with CloudBrowseTest, which imports them. Replies that
 * arrive asynchronously are waited for with TestSupport.await rather than checked after a fixed
 * idle.
 */
package com.brilaria.nav.ges;

import static com.brilaria.nav.ges.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import com.brilaria.nav.ges.net.AcctEdit;
import com.brilaria.nav.ges.net.Forgot;
import com.brilaria.nav.ges.net.Login;
import com.brilaria.nav.ges.net.Register;
import java.io.File;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import standin.StandInServers;

/** J17-J20: the Vision Cloud account, from DrawerActivity's user name and menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudAccountTest {

    @Before
    public void start() {
        StandInServers.start();
        TestSupport.setAndroidId();
    }

    @After
    public void logOut() {
        // Login is queried through static methods, so logging out after every test keeps one
        // test's session from carrying into the next.
        Login.logout(RuntimeEnvironment.getApplication());
    }

    /**
     * The controller of the last DrawerActivity that drawer() built. CloudBrowseTest uses it to
     * pause and resume that activity around a board edit.
     */
    static ActivityController<DrawerActivity> shown;

    /** DrawerActivity as on a first run, the location question answered. */
    static DrawerActivity drawer() {
        shown = Robolectric.buildActivity(DrawerActivity.class).setup();
        // A first run asks the location question in an alert dialog. Answering it means the next
        // dialog shown becomes the latest one.
        yes();
        return shown.get();
    }

    /** Presses the positive button of the dialog shown last. */
    public static void yes() {
        // This acts on the most recent dialog, so callers must call it right after the dialog they
        // mean appears.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the click posted, such as the dialog dismissing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the drawer and taps a row; the drawer slides shut and loads the row. */
    static void pick(DrawerActivity activity, int row) {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(activity.findViewById(R.id.drawer_contents));
        // Lets the drawer finish opening so the list row can be clicked, and lets it close again
        // afterwards.
        frames(activity);
        ((ListView) activity.findViewById(R.id.left_drawer_list)).performItemClick(null, row, row);
        frames(activity);
    }

    /** Lets the drawer slide: a device's frames run its scroller. */
    static void frames(DrawerActivity activity) {
        // Twenty steps of 50ms advance the clock by one second. computeScroll runs after each step
        // so that DrawerLayout's scroller moves as it would with real frames.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            activity.findViewById(R.id.drawer_layout).computeScroll();
        }
    }

    /** Fills the Login dialog that is showing and presses Log In. */
    static AlertDialog submit(String email, String password) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.email)).setText(email);
        ((TextView) dialog.findViewById(R.id.pass)).setText(password);
        // yes presses Log In, the dialog's positive button. The dialog stays up when validation
        // fails, so the same dialog is returned for later checks.
        yes();
        return dialog;
    }

    /** Logs in by the user name in the drawer, then closes the drawer. */
    static void logIn(DrawerActivity activity, String user, String password) throws Exception {
        activity.findViewById(R.id.user_name).performClick();
        submit(user + "@mail.example", password);
        // Login answers asynchronously, so the test waits for isLoggedIn instead of asserting
        // straight away.
        await(Login::isLoggedIn);
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawers();
        frames(activity);
    }

    /** Types into the fields of a screen: id, text, id, text, ... */
    public static void type(Activity screen, Object... fields) {
        // Arguments must come in id, text pairs. A missing last text throws
        // ArrayIndexOutOfBoundsException, and a wrong type throws ClassCastException.
        for (int i = 0; i < fields.length; i += 2) ((TextView) screen.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
    }

    /** Presses the button that ends the form holding a field. */
    public static void press(Activity screen, int field) {
        // Relies on the form's button being the last child of the field's parent layout.
        ViewGroup form = (ViewGroup) screen.findViewById(field).getParent();
        form.getChildAt(form.getChildCount() - 1).performClick();
    }

    static <T extends Activity> T build(Class<T> type, Intent intent) {
        // setup() runs create, start, resume and visible, so the returned screen is fully up.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static String text(Activity screen, int field) {
        return ((TextView) screen.findViewById(field)).getText().toString();
    }

    /** Taps an item of the screen's options menu as the window holds it. */
    static boolean tap(Activity screen, int item) {
        // Goes through the window's panel dispatch, which looks the item up in the menu the
        // activity created. It returns false when the item is not there.
        return screen.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, item, 0);
    }

    @Test
    public void logInAndOut() throws Exception {
        DrawerActivity activity = drawer();
        pick(activity, 2); // "Recent" needs a login: Login asks
        // Validation runs in this order: empty email, malformed email, empty password. Each case
        // is answered at once with a toast, with nothing to await.
        AlertDialog dialog = submit("", "");
        assertEquals("Missing email", ShadowToast.getTextOfLatestToast());
        submit("ann", "");
        assertEquals("Invalid email", ShadowToast.getTextOfLatestToast());
        submit("ann@mail.example", "");
        assertEquals("Missing password", ShadowToast.getTextOfLatestToast());
        submit("ann@mail.example", "wrong1");
        // A wrong password needs a server round trip, so the toast is awaited, and the dialog must
        // stay open.
        await(() -> "Incorrect email or password".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());
        submit("ann@mail.example", "sunrise1");
        // A correct login closes the dialog, puts the user name in the drawer and leaves the
        // screen on Recent.
        await(() -> !dialog.isShowing());
        assertEquals("ann", text(activity, R.id.user_name));
        assertEquals("Recent", activity.getActionBar().getTitle());
        DrawerActivity recent = build(DrawerActivity.class, new Intent(activity, DrawerActivity.class).putExtra(DrawerActivity.EXTRA_SELECTION, 2));
        assertEquals("Recent", recent.getActionBar().getTitle()); // a row asked by the intent
        // Logging in also downloads the user's profile picture into the files directory.
        await(new File(activity.getFilesDir(), "myProfilePic.jpg")::exists);

        // Tapping the user name while logged in asks whether to log out. Confirming restores the
        // not-logged-in label and the main title.
        activity.findViewById(R.id.user_name).performClick();
        yes();
        assertFalse(Login.isLoggedIn());
        assertEquals(activity.getString(R.string.text_not_logged_in), text(activity, R.id.user_name));
        assertEquals(activity.getString(R.string.title_activity_main), activity.getActionBar().getTitle());
    }

    /** Registers an account through Login's Register button and the Register screen. */
    static void register(DrawerActivity activity, String user, String password) throws Exception {
        activity.findViewById(R.id.user_name).performClick();
        // The Login dialog's neutral button leads to registration.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The Register screen is built from the intent the drawer actually started.
        Register register = build(Register.class, shadowOf(activity).getNextStartedActivity());
        type(register, R.id.first, "Dora", R.id.last, "Vale", R.id.user, user, R.id.pass, password, R.id.repeat, password,
                R.id.email, user + "@mail.example");
        // press finds the form's button through any field in the form, here the one holding
        // textview.
        press(register, R.id.textview);
        // The Register screen finishes itself only after a successful registration, so the test
        // waits for that before reading the toast.
        await(register::isFinishing);
        assertEquals("A confirmation email was sent!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registerThenLogIn() throws Exception {
        DrawerActivity activity = drawer();
        // A freshly registered account can log in at once.
        register(activity, "dora", "tulip77");
        logIn(activity, "dora", "tulip77");
        assertEquals("dora", Login.getUsername());
    }

    @Test
    public void forgotPassword() throws Exception {
        DrawerActivity activity = drawer();
        // Password recovery is reached from the options menu without logging in.
        assertTrue(tap(activity, R.id.main_menu_recover));
        Forgot forgot = build(Forgot.class, shadowOf(activity).getNextStartedActivity());
        type(forgot, R.id.user, "nobody");
        // An unknown user gets an error toast and the screen stays. A known user gets the email,
        // and the screen finishes.
        press(forgot, R.id.user);
        await(() -> "No account found for nobody".equals(ShadowToast.getTextOfLatestToast()));
        type(forgot, R.id.user, "bob");
        press(forgot, R.id.user);
        await(forgot::isFinishing);
        assertEquals("An email has been sent", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editAccountAndGoOnWithIt() throws Exception {
        DrawerActivity activity = drawer();
        register(activity, "erin", "maple88");
        logIn(activity, "erin", "maple88");
        // Account editing relies on the session that logIn opened.
        assertTrue(tap(activity, R.id.main_menu_edit));
        Intent edit = shadowOf(activity).getNextStartedActivity();
        AcctEdit form = build(AcctEdit.class, edit);
        // The form fills itself from the server, so the test waits for the user name before
        // reading the first name that register set.
        await(() -> "erin".equals(text(form, R.id.txt_username)));
        assertEquals("Dora", text(form, R.id.txt_fname));
        type(form, R.id.txt_username, "erin2", R.id.txt_newemail, "erin2@mail.example", R.id.txt_newpassword1, "birch99",
                R.id.txt_newpassword2, "birch99", R.id.txt_gender, "female", R.id.txt_web, "www.erin.example");
        press(form, R.id.txt_username);
        await(form::isFinishing);
        assertEquals("Success!", ShadowToast.getTextOfLatestToast());
        // After saving, Login reports the new user name, so the session follows the rename.
        assertEquals("erin2", Login.getUsername());

        // the next screen asks with the new credentials and sees the changes
        AcctEdit again = build(AcctEdit.class, edit);
        await(() -> "female".equals(text(again, R.id.txt_gender)));
        assertEquals("erin2", text(again, R.id.txt_username));
        assertEquals("www.erin.example", text(again, R.id.txt_web));
    }
}
