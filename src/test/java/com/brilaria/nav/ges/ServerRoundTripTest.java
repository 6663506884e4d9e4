/*
 * Drives the app's login dialog and message list against servers started in the test process,
 * under Robolectric. Each test builds an activity, acts through the real UI, then polls with await
 * until the asynchronous reply shows up: either the user name Login reports, or rows in the
 * message list's adapter. The servers must be running before any activity is built, and the
 * @Before method sees to that.
 */
package com.brilaria.nav.ges;

import static com.brilaria.nav.ges.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import com.brilaria.nav.ges.net.Login;
import com.brilaria.nav.ges.sp.MessageViewer;
import com.dordaren.sp.MWMessage;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import standin.StandInServers;

/** One round trip through the app's own code to each server (the stand-ins of stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class ServerRoundTripTest {

    /**
     * Runs before every test, so each test finds the servers up before its first request.
     */
    @Before
    public void startServers() {
        StandInServers.start();
    }

    @Test
    public void loginChecksTheAccountWithGetUser() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The Android id is set before ensureLogin, so it is already in place when the login code
        // runs.
        TestSupport.setAndroidId();
        // With a null second argument, ensureLogin opens the sign-in dialog that ShadowDialog then
        // returns as the latest dialog.
        Login.ensureLogin(activity, null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.email)).setText("ann@mail.example");
        ((EditText) dialog.findViewById(R.id.pass)).setText("sunrise1");
        // The positive button submits the typed credentials; the answer comes later, so the test
        // polls instead of asserting at once.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Passes once Login reports the user name the server returned for this account, which
        // shows the round trip completed.
        await(() -> "ann".equals(Login.getUsername()));
        // Logs out through the same activity once the check has passed.
        Login.logout(activity);
    }

    @Test
    public void listFragShowsThePushServersMessages() throws Exception {
        // DrawerActivity's push registration stores the app id the server files the messages under
        RuntimeEnvironment.getApplication().getSharedPreferences("SmartPush", Activity.MODE_PRIVATE)
                .edit().putString("UUID", "YOUR_SMARTPUSH_APP_ID").commit();
        // The list's adapter is filled only after the server answers, so the test waits for a
        // non-empty adapter before reading item 0.
        ListView list = (ListView) Robolectric.setupActivity(MessageViewer.class).findViewById(R.id.l);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // Item 0 is an MWMessage whose subject must equal the first message the server files under
        // the stored app id.
        assertEquals("Welcome to Vision Cloud", ((MWMessage) list.getAdapter().getItem(0)).getSubject());
    }
}
