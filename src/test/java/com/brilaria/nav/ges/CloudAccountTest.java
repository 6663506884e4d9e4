package com.brilaria.nav.ges;

import static com.brilaria.nav.ges.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.support.v4.widget.DrawerLayout;
import android.widget.EditText;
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
        Login.logout(RuntimeEnvironment.getApplication());
    }

    static ActivityController<DrawerActivity> shown;

    /** DrawerActivity as on a first run, the location question answered. */
    static DrawerActivity drawer() {
        shown = Robolectric.buildActivity(DrawerActivity.class).setup();
        DrawerActivity activity = shown.get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Opens the drawer and taps a row; the drawer slides shut and loads the row. */
    static void pick(DrawerActivity activity, int row) {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(activity.findViewById(R.id.drawer_contents));
        frames(activity);
        ((ListView) activity.findViewById(R.id.left_drawer_list)).performItemClick(null, row, row);
        frames(activity);
    }

    /** Lets the drawer slide: a device's frames run its scroller. */
    static void frames(DrawerActivity activity) {
        DrawerLayout layout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            layout.computeScroll();
        }
    }

    /** Fills the Login dialog that is showing and presses Log In. */
    static AlertDialog submit(String email, String password) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.email)).setText(email);
        ((EditText) dialog.findViewById(R.id.pass)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void logInAndOut() throws Exception {
        DrawerActivity activity = drawer();
        TextView name = (TextView) activity.findViewById(R.id.user_name);
        pick(activity, 2); // "Recent" needs a login: Login asks
        AlertDialog dialog = submit("", "");
        assertEquals("Missing email", ShadowToast.getTextOfLatestToast());
        submit("ann", "");
        assertEquals("Invalid email", ShadowToast.getTextOfLatestToast());
        submit("ann@mail.example", "");
        assertEquals("Missing password", ShadowToast.getTextOfLatestToast());
        submit("ann@mail.example", "wrong1");
        await(() -> "Incorrect email or password".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());
        submit("ann@mail.example", "sunrise1");
        await(() -> !dialog.isShowing());
        assertEquals("ann", name.getText().toString());
        assertEquals("Recent", activity.getActionBar().getTitle());
        File picture = new File(activity.getFilesDir(), "myProfilePic.jpg");
        await(picture::exists);
        assertTrue(activity.getSharedPreferences("vb_13-10-08_16-46-45.438_00", 0).contains("asdfkj"));

        name.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Login.isLoggedIn());
        assertEquals(activity.getString(R.string.text_not_logged_in), name.getText().toString());
        assertEquals(activity.getString(R.string.title_activity_main), activity.getActionBar().getTitle());
    }

    /** Types into the fields of a screen: id, text, id, text, ... */
    static void type(android.app.Activity screen, Object... fields) {
        for (int i = 0; i < fields.length; i += 2) ((TextView) screen.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
    }

    /** Taps an item of the screen's options menu as the window holds it. */
    static boolean tap(android.app.Activity screen, int item) {
        return screen.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, item, 0);
    }

    /** Registers an account through Login's Register button and the Register screen. */
    static void register(DrawerActivity activity, String user, String password) throws Exception {
        activity.findViewById(R.id.user_name).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Register register = Robolectric.buildActivity(Register.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        type(register, R.id.first, "Dora", R.id.last, "Vale", R.id.user, user, R.id.pass, password, R.id.repeat, password,
                R.id.email, user + "@mail.example");
        ViewGroup form = (ViewGroup) register.findViewById(R.id.textview).getParent();
        form.getChildAt(form.getChildCount() - 1).performClick();
        await(register::isFinishing);
        assertEquals("A confirmation email was sent!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registerThenLogIn() throws Exception {
        DrawerActivity activity = drawer();
        register(activity, "dora", "tulip77");
        activity.findViewById(R.id.user_name).performClick();
        submit("dora@mail.example", "tulip77");
        await(() -> "dora".equals(Login.getUsername()));
    }

    @Test
    public void forgotPassword() throws Exception {
        DrawerActivity activity = drawer();
        assertTrue(tap(activity, R.id.main_menu_recover));
        Forgot forgot = Robolectric.buildActivity(Forgot.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        type(forgot, R.id.user, "nobody");
        Button send = (Button) ((ViewGroup) forgot.findViewById(R.id.user).getParent()).getChildAt(2);
        send.performClick();
        await(() -> "No account found for nobody".equals(ShadowToast.getTextOfLatestToast()));
        type(forgot, R.id.user, "bob");
        send.performClick();
        await(forgot::isFinishing);
        assertEquals("An email has been sent", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editAccountAndGoOnWithIt() throws Exception {
        DrawerActivity activity = drawer();
        register(activity, "erin", "maple88");
        activity.findViewById(R.id.user_name).performClick();
        submit("erin@mail.example", "maple88");
        await(Login::isLoggedIn);
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawers();
        frames(activity);
        assertTrue(tap(activity, R.id.main_menu_edit));
        android.content.Intent edit = shadowOf(activity).getNextStartedActivity();
        AcctEdit form = Robolectric.buildActivity(AcctEdit.class, edit).setup().get();
        TextView user = (TextView) form.findViewById(R.id.txt_username);
        await(() -> "erin".equals(user.getText().toString()));
        assertEquals("Dora", ((TextView) form.findViewById(R.id.txt_fname)).getText().toString());
        type(form, R.id.txt_username, "erin2", R.id.txt_newemail, "erin2@mail.example", R.id.txt_newpassword1, "birch99",
                R.id.txt_newpassword2, "birch99", R.id.txt_gender, "female", R.id.txt_web, "www.erin.example");
        ViewGroup fields = (ViewGroup) user.getParent();
        fields.getChildAt(fields.getChildCount() - 1).performClick();
        await(form::isFinishing);
        assertEquals("Success!", ShadowToast.getTextOfLatestToast());
        assertEquals("erin2", Login.getUsername());

        // the next screen asks with the new credentials and sees the changes
        AcctEdit again = Robolectric.buildActivity(AcctEdit.class, edit).setup().get();
        await(() -> "female".equals(((TextView) again.findViewById(R.id.txt_gender)).getText().toString()));
        assertEquals("erin2", ((TextView) again.findViewById(R.id.txt_username)).getText().toString());
        assertEquals("www.erin.example", ((TextView) again.findViewById(R.id.txt_web)).getText().toString());
    }
}
