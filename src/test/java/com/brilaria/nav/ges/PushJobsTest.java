/*
 * Drives whole user flows against the push server started by StandInServers, then polls that
 * server's shared state ("devices", "places", "usage", "items") with await until the expected
 * record appears. A device is always keyed as the app id, a space, and the token stored under
 * "RegID", so each lookup rebuilds that key from the preferences at the moment it runs. The static
 * helpers at the end let a test deliver a push broadcast and read back the notification's intent,
 * turn any explicit Intent into a running Activity, and fetch the URLs that views were given. All
 * tests share process-wide server state and the static location opt-in flag, which the @After
 * method clears.
 */
package com.brilaria.nav.ges;

import static com.brilaria.nav.ges.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;
import com.brilaria.nav.ges.sp.MessageViewer;
import com.brilaria.nav.ges.sp.Plain;
import com.brilaria.nav.ges.sp.Rich;
import com.brilaria.nav.ges.sp.Video;
import com.dordaren.sp.MWMessage;
import com.dordaren.sp.MWSmartPushUtil;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import standin.PushServer;
import standin.StandInServers;

/** J29-J31 against the push stand-in: registration and reports, MessageViewer's lists, push notifications. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    /**
     * The app id stored with every device key and item; PushRulesTest reads it from here so both
     * classes address the same server records.
     */
    static final String APP = "YOUR_SMARTPUSH_APP_ID";
    final Context app = RuntimeEnvironment.getApplication();
    /**
     * The preference file whose "RegID", "UUID" and "ExpirationTime" the code under test reads and
     * writes.
     */
    final SharedPreferences sp = app.getSharedPreferences("SmartPush", 0);

    @Before
    public void setUp() {
        // Both run before any activity is built, so the server is already answering when the first
        // registration request goes out.
        StandInServers.start();
        TestSupport.setAndroidId();
    }

    @After
    public void optOut() {
        // userOptLocation is static, so a test that turned location on would otherwise leave it on
        // for the next test in the same process.
        MWSmartPushUtil.userOptLocation = false;
    }

    @Test
    public void j29RegistersReportsPlacesAndUsageAndUpdatesItsToken() throws Exception {
        ActivityController<DrawerActivity> first = Robolectric.buildActivity(DrawerActivity.class).setup();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) question.findViewById(R.id.checkbox)).setChecked(true);
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Map<String, Map<String, String>> devices = PushServer.state("devices");
        // The token is unknown until registration writes it, so the key is re-read on every poll;
        // until then it ends in an empty token and the check stays false.
        await(() -> devices.containsKey(APP + " " + sp.getString("RegID", "")));
        String token = sp.getString("RegID", "");

        ShadowLocationManager device = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // A simulated location reaches only listeners that are already registered, so the test
        // waits for the app's network listener before sending one.
        await(() -> !device.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(47.5);
        here.setLongitude(19.04);
        device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        device.simulateLocation(here);
        List<Map<String, String>> places = PushServer.state("places");
        // Server values are strings, so the latitude is matched as "47.5", and only a place filed
        // under this device's key counts.
        await(() -> places.stream().anyMatch(p -> p.get("device").equals(APP + " " + token) && p.get("lat").equals("47.5")));
        // The first activity is torn down before the stored times are moved, so the next setup is
        // a fresh launch.
        first.pause().stop().destroy();

        // a week later the app is opened again: the stale token is replaced and the last session reported
        long week = 7 * 24 * 3600_000L;
        SharedPreferences times = app.getSharedPreferences("MWTimes", 0);
        // Moving the expiry a week into the past makes the stored token expired by the next
        // launch.
        sp.edit().putLong("ExpirationTime", sp.getLong("ExpirationTime", 0) - week).commit();
        // Both session times move back together, so the last session appears to have ended a week
        // ago, far past the five-minute gap PushRulesTest shows triggers a report.
        times.edit().putLong("start", times.getLong("start", 0) - week).putLong("end", times.getLong("end", 0) - week).commit();
        Robolectric.buildActivity(DrawerActivity.class).setup();
        // Waits for two things: a token different from the old one, and the server knowing it.
        await(() -> !sp.getString("RegID", "").equals(token) && devices.containsKey(APP + " " + sp.getString("RegID", "")));
        // Renewal replaces the device record; the old key must not remain beside the new one.
        assertFalse(devices.containsKey(APP + " " + token));
        List<Map<String, String>> usage = PushServer.state("usage");
        await(() -> usage.stream().anyMatch(u -> u.get("device").equals(APP + " " + sp.getString("RegID", ""))));
    }

    @Test
    public void j30MessageViewerListsOpensAndDeletesEachKind() throws Exception {
        // the push server can't take messages from the app: the test adds the three it deletes
        List<Map<String, String>> items = PushServer.state("items");
        // Each item carries kind, id, title and app; the last two arguments add one kind-specific
        // field, such as an HTML body or a tone value.
        items.add(item("messages", "j30m", "Ten boards in ten days", "body", "<p>Start today.</p>"));
        items.add(item("videos", "j30v", "Board tour", "body", ""));
        items.add(item("tracks", "j30a", "Night rain", "tone", "220"));
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        // Accepting without ticking leaves location off for this test.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Opens the messages screen through the options menu as a menu tap would; the call returns
        // true only if the item was handled.
        assertTrue(drawer.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.main_menu_messages, 0));
        // The menu only fires an Intent, so start builds the activity it names.
        MessageViewer viewer = (MessageViewer) start(shadowOf(drawer).getNextStartedActivity());

        Activity rich = open(viewer, R.id.messages, "Ten boards in ten days");
        // The WebView is handed a URL rather than HTML, so the page is fetched to check it carries
        // the body stored on the server.
        assertTrue(fetch(shadowOf((WebView) rich.findViewById(R.id.message_frag)).getLastLoadedUrl()).contains("Start today."));
        assertEquals("Ten boards in ten days", rich.getTitle().toString());
        delete(viewer, "Ten boards in ten days", "j30m");

        Activity video = open(viewer, R.id.videos, "Board tour");
        // The stream address is built from the item id alone: "j30v" goes into the video path
        // ahead of a playlist name.
        assertEquals("http://www.smartpush.com/management/client_video/j30v/prog_index.m3u8",
                shadowOf((VideoView) video.findViewById(R.id.video_frag)).getVideoURIString());
        delete(viewer, "Board tour", "j30v");

        Activity track = open(viewer, R.id.audios, "Night rain");
        // A track uses the same VideoView, with its id placed in the audio path plus a ".wav"
        // suffix.
        assertEquals("http://www.notifyhub.example/management/client_audio/j30a.wav",
                shadowOf((VideoView) track.findViewById(R.id.video_frag)).getVideoURIString());
        delete(viewer, "Night rain", "j30a");
    }

    @Test
    public void j31PushesPostNotificationsThatOpenPlainVideoAndRich() throws Exception {
        // Gives the receiver a registered device without running registration.
        sp.edit().putString("UUID", APP).putString("RegID", "j31-token").commit();
        Plain plain = (Plain) start(push("N", "Your board got ten likes", null));
        // Plain shows the alert as the first child of a ScrollView placed directly in the content
        // frame.
        ScrollView shown = (ScrollView) ((ViewGroup) plain.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Your board got ten likes", ((TextView) shown.getChildAt(0)).getText().toString());

        // A "V" push carries the video's server id in its URL extra, looked up by title from the
        // seeded items.
        Video video = (Video) start(push("V", "Making your first board", idOf("Making your first board")));
        String stream = shadowOf((VideoView) video.findViewById(R.id.video_frag)).getVideoURIString();
        // "#EXTM3U" is the first line of an HLS playlist, so this proves the address resolves to a
        // served stream.
        assertTrue(fetch(stream).startsWith("#EXTM3U"));

        // For a rich message the id travels inside the action code after "M:", and no URL extra is
        // sent.
        Rich rich = (Rich) start(push("M:" + idOf("Welcome to Vision Cloud"), "Welcome to Vision Cloud", null));
        assertTrue(fetch(shadowOf((WebView) rich.findViewById(R.id.message_frag)).getLastLoadedUrl()).contains("<h2>Welcome to Vision Cloud</h2>"));
    }

    /** The user picks a tab and taps the row; returns the activity it opens. */
    private Activity open(MessageViewer viewer, int tab, String subject) throws Exception {
        // The tabs share one ListView; clicking a tab changes what it lists.
        viewer.findViewById(tab).performClick();
        ListView list = (ListView) viewer.findViewById(R.id.l);
        // The list fills asynchronously, and rowOf returns -1 while there is no adapter, so this
        // polls until the row exists.
        await(() -> rowOf(list, subject) >= 0);
        list.performItemClick(null, rowOf(list, subject), 0);
        return start(shadowOf(viewer).getNextStartedActivity());
    }

    /** A long press on the row and Delete: the row goes, and the item leaves the server. */
    private void delete(MessageViewer viewer, String subject, String id) throws Exception {
        ListView list = (ListView) viewer.findViewById(R.id.l);
        // Calls the long-click listener directly with the row's position, as a long press on that
        // row would.
        list.getOnItemLongClickListener().onItemLongClick(list, null, rowOf(list, subject), 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the dialog's queued main-thread work so the row is gone before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, rowOf(list, subject));
        List<Map<String, String>> items = PushServer.state("items");
        // The server-side delete happens off the main thread, so it is polled rather than asserted
        // at once.
        await(() -> items.stream().noneMatch(i -> i.get("id").equals(id)));
    }

    /**
     * Linear scan that returns the first row whose subject matches, or -1 when there is no adapter
     * or no match; every adapter item must be an MWMessage or the cast throws.
     */
    private static int rowOf(ListView list, String subject) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            if (((MWMessage) list.getAdapter().getItem(i)).getSubject().equals(subject)) return i;
        return -1;
    }

    /** GCM delivers a push to the app; returns what tapping the notification BR posts opens. */
    static Intent push(String ac, String alert, String url) {
        Context app = RuntimeEnvironment.getApplication();
        // Builds the receive broadcast the platform delivers for a push, in the app's own package
        // category, with the action code, alert text and sender extras the receiver reads.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("AC", ac).putExtra("alert", alert).putExtra("from", "YOUR_SENDER_ID")
                .putExtra("collapse_key", "do_not_collapse");
        if (url != null) gcm.putExtra("URL", url);
        app.sendBroadcast(gcm);
        // Lets the receiver run and post its notification before the notification manager is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Reads entry 0; PushRulesTest's newer-push test relies on that entry carrying the latest
        // push's text.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals(alert, shadowOf(n).getContentText().toString());
        // The saved Intent is what the notification's PendingIntent would start when tapped.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @SuppressWarnings("unchecked")
    static Activity start(Intent intent) throws Exception {
        // The Intent must name an explicit component; with none, getComponent returns null and
        // this line throws.
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    static String idOf(String title) {
        List<Map<String, String>> items = PushServer.state("items");
        // Takes the first item with that title; get throws NoSuchElementException when the server
        // has no such item, so the title must already be seeded.
        return items.stream().filter(i -> i.get("title").equals(title)).findFirst().get().get("id");
    }

    static Map<String, String> item(String kind, String id, String title, String key, String value) {
        // Map.of is immutable, so it is copied into a HashMap before the extra field is put; every
        // item is tagged with APP.
        Map<String, String> m = new HashMap<>(Map.of("kind", kind, "id", id, "title", title, "app", APP));
        m.put(key, value);
        return m;
    }

    static String fetch(String url) throws Exception {
        // A blocking read of the whole response, decoded as UTF-8, with the stream closed by
        // try-with-resources.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
