/*
 * Checks the app's network side against an HTTP server run on the loopback address and against the
 * app's own screens. It covers how ServerCom turns each kind of reply body into a JSONObject or an
 * error, and how Login sends, stores and restores credentials kept in static PasswordHolder
 * fields. It also covers the field checks of the register and account edit forms, and how comment
 * times are shown relative to now. Every test first starts the servers and sets the Android id,
 * and logs out when it ends, so a login made in one test is not left for the next.
 */
package com.brilaria.nav.ges.net;

import static com.brilaria.nav.ges.CloudAccountTest.press;
import static com.brilaria.nav.ges.CloudAccountTest.type;
import static com.brilaria.nav.ges.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.TextView;
import com.brilaria.nav.ges.R;
import com.brilaria.nav.ges.TestSupport;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import standin.StandInServers;

/** The rules the Vision Cloud jobs rest on: ServerCom's reply forms, the credential store, field checks, comment times. */
@RunWith(RobolectricTestRunner.class)
public class CloudRulesTest {

    @Before
    public void start() {
        StandInServers.start();
        TestSupport.setAndroidId();
    }

    @After
    public void logOut() {
        // The credential fields are static, so each test is followed by a logout and the next one
        // starts logged out.
        Login.logout(RuntimeEnvironment.getApplication());
    }

    /** Asks, through ServerCom, a server whose path /k answers the k-th body ("500": that status). */
    @Test
    public void serverComReadsEveryReplyFormAndReportsErrors() throws Exception {
        // The bodies are JSON spread over two lines with text after it, a JSON array, a bare word,
        // plain text with a space, an empty body and a server error.
        String[] bodies = {"{\"a\":\n1} junk", "[1,2]", "ok", "hello world", "", "500"};
        List<String> asked = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Records the method, URI and body of every request so the test can later check how the
        // arguments were sent.
        server.createContext("/", x -> {
            asked.add(x.getRequestMethod() + " " + x.getRequestURI() + " " + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String body = bodies[Integer.parseInt(x.getRequestURI().getPath().substring(1))];
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // HttpServer takes -1 as the length for a response with no body, so the empty reply is
            // sent that way; any other body goes out with its exact length.
            x.sendResponseHeaders(body.equals("500") ? 500 : 200, bytes.length == 0 ? -1 : bytes.length);
            x.getResponseBody().write(bytes);
            x.close();
        });
        server.start();
        try {
            String base = "http://www.app-server.example:" + server.getAddress().getPort() + "/";
            // Expected results in request order: a JSON object comes back as parsed, every other
            // body is wrapped under data (the array as an array, text as a string, even when
            // empty), and a 500 reaches onError as Connection Error.
            String[] expected = {"{\"a\":1}", "{\"data\":[1,2]}", "{\"data\":\"ok\"}", "{\"data\":\"hello world\"}",
                "{\"data\":\"\"}", "error: Connection Error"}; // lines joined, trailing junk ignored
            // Only the first request carries an args query, so only it should arrive as a POST.
            for (int k = 0; k < bodies.length; k++) assertEquals(expected[k], ask(base + k + (k == 0 ? "?args=e30+/=" : "")));
            // The query is moved into a form body, with '+', '/' and '=' percent-encoded so they
            // arrive as typed.
            assertEquals("POST /0 args=e30%2B%2F%3D", asked.get(0)); // the args, credentials and all, stay out of the URL
            // Without arguments the request is a GET with an empty body.
            assertEquals("GET /1 ", asked.get(1));
        } finally {
            server.stop(0);
        }
    }

    /**
     * Runs one ServerCom request and returns the first callback's text, prefixed with error: when
     * it failed; execute does not block, so the result is awaited.
     */
    static String ask(String url) throws Exception {
        List<String> got = new ArrayList<>();
        // One object implements both interfaces, so a result and an error land in the same list
        // and whichever comes first is returned.
        class Asker implements ServerCom.Handler, ServerCom.ErrorHandler {
            public String getUrl() { return url; }
            public void setResult(JSONObject result) { got.add(result.toString()); }
            public void onError(String error) { got.add("error: " + error); }
        }
        new ServerCom(new Asker()).execute();
        await(() -> !got.isEmpty());
        return got.get(0);
    }

    @Test
    public void loginKeepsTheCredentialsItSent() throws Exception {
        Login.ensureLogin(Robolectric.setupActivity(Activity.class), null);
        // The login dialog that ensureLogin shows is filled in with values ending in a space.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.email)).setText("ann@mail.example ");
        ((TextView) dialog.findViewById(R.id.pass)).setText("sunrise1 ");
        // The stored values must be the ones trimmed and taken when the button was pressed, so the
        // later edit to the password field must not reach PasswordHolder.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ((TextView) dialog.findViewById(R.id.pass)).setText("sunrise1 and more"); // typed while the answer comes
        await(Login::isLoggedIn);
        assertEquals("ann@mail.example", PasswordHolder.email);
        assertEquals("sunrise1", PasswordHolder.password);
    }

    @Test
    public void credentialsSurviveARestartAndIncompleteOnesAreWiped() {
        Activity app = Robolectric.setupActivity(Activity.class);
        PasswordHolder.email = "ann@mail.example";
        PasswordHolder.password = "sea\uFFE5\uFFEE1"; // signs near the top of the char range
        PasswordHolder.user = "ann";
        // Persisting writes all three values to the preferences store opened below.
        Login.persistCredentials(app);
        SharedPreferences store = app.getSharedPreferences("vb_13-10-08_16-46-45.438_00", 0);
        // The entry under asdfkj must differ from the email, so it is not stored as typed.
        assertNotEquals("ann@mail.example", store.getString("asdfkj", null));
        PasswordHolder.email = PasswordHolder.password = PasswordHolder.user = null; // a new process
        // Loading from the store alone restores all three values unchanged, including the
        // characters near the top of the char range.
        assertTrue(Login.loadCredentials(app));
        assertEquals("ann@mail.example", PasswordHolder.email);
        assertEquals("sea\uFFE5\uFFEE1", PasswordHolder.password);
        assertEquals("ann", Login.getUsername());

        PasswordHolder.email = PasswordHolder.password = PasswordHolder.user = null;
        // Removing the ljka12 entry leaves the stored set incomplete: loading then returns false
        // and clears every remaining entry.
        store.edit().remove("ljka12").commit();
        assertFalse(Login.loadCredentials(app));
        assertTrue(store.getAll().isEmpty());
    }

    @Test
    public void registerChecksItsFieldsThenTheServersAnswer() throws Exception {
        Register register = Robolectric.setupActivity(Register.class);
        TextView message = (TextView) register.findViewById(R.id.textview);
        // Each step breaks exactly one rule and reads the message shown: short has 5 characters,
        // below 6; gu has 2, below 3; then the repeat differs.
        type(register, R.id.user, "gus", R.id.pass, "short", R.id.repeat, "short", R.id.email, "ann@mail.example");
        press(register, R.id.textview);
        assertEquals("Password must be 6 characters or longer", message.getText().toString());
        type(register, R.id.user, "gu", R.id.pass, "longer1", R.id.repeat, "longer1");
        press(register, R.id.textview);
        assertEquals("Username must be 3 characters or longer", message.getText().toString());
        type(register, R.id.user, "gus", R.id.repeat, "longer2");
        press(register, R.id.textview);
        assertEquals("Different Passwords", message.getText().toString());
        type(register, R.id.repeat, "longer1"); // the server's refusal is shown
        press(register, R.id.textview);
        // With every field valid the request goes out, and the server's answer that the email is
        // taken arrives later in the same text view while the form stays open.
        await(() -> "An account with this email already exists".equals(message.getText().toString()));
        assertFalse(register.isFinishing());
    }

    @Test
    public void acctEditChecksPasswordsAndGender() throws Exception {
        PasswordHolder.email = "ann@mail.example";
        PasswordHolder.password = "sunrise1";
        PasswordHolder.user = "ann";
        // With credentials set, the form loads the account and fills in the gender, and the test
        // waits for that before editing anything.
        AcctEdit form = Robolectric.setupActivity(AcctEdit.class);
        TextView gender = (TextView) form.findViewById(R.id.txt_gender);
        await(() -> "female".equals(gender.getText().toString()));
        // Field faults are reported by toast and keep the form open; x is refused because only
        // male or female are accepted as gender.
        type(form, R.id.txt_newpassword1, "newpass1", R.id.txt_newpassword2, "newpass2");
        press(form, R.id.txt_username);
        assertEquals("Passwords do not match", ShadowToast.getTextOfLatestToast());
        type(form, R.id.txt_newpassword2, "newpass1", R.id.txt_gender, "x");
        press(form, R.id.txt_username);
        assertEquals("Improper Gender: enter Male or Female", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());

        // the birthday picker, turned with the screen, still sets the birthday
        ActivityController<AcctEdit> turned = Robolectric.buildActivity(AcctEdit.class).setup();
        // The picker is opened and the activity recreated as a rotation does; the dialog fragment
        // tagged datePicker must then be found on the new activity.
        turned.get().changeBDate(null);
        turned.recreate();
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) turned.get().getFragmentManager().findFragmentByTag("datePicker")).getDialog();
        // Months count from 0, so 4 is May; the check looks only for 90 in the text, so it holds
        // whatever date format is shown.
        picker.updateDate(1990, 4, 12);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(((TextView) turned.get().findViewById(R.id.txt_birthdate)).getText().toString().contains("90"));
    }

    /** Comment dates come in UTC; the viewer shows how long ago, whatever the device's zone. */
    @Test
    public void commentTimesCountFromUtc() {
        // The device zone is saved, set to one behind UTC and restored in finally, so a wrong
        // conversion would shift every age by hours.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            // The activity is only built, not set up, because only its inner TimeStampHelper class
            // is needed.
            CommentViewer viewer = Robolectric.buildActivity(CommentViewer.class).get();
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Each age sits inside one band: 30 s is under a minute, 90 s rounds down to 1 minute,
            // 3 h 100 s gives 3 hours, 30 h gives 1 day and 50 h gives 2 days.
            String[] expected = {"Just Now", "1 Minute", "5 Minutes", "3 Hours", "1 Day", "2 Days"};
            long[] secondsAgo = {30, 90, 300, 3 * 3600 + 100, 30 * 3600, 50 * 3600};
            for (int i = 0; i < expected.length; i++) {
                // Timestamp.valueOf reads the UTC wall-clock text in the default zone, so getTime
                // is off by the zone offset, and TimeStampHelper must undo that to show the true
                // age.
                Timestamp date = Timestamp.valueOf(utc.format(new Date(System.currentTimeMillis() - secondsAgo[i] * 1000)));
                assertEquals(expected[i], viewer.new TimeStampHelper(date.getTime()).getString());
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
