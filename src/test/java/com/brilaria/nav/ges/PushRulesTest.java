/*
 * Pins down, one at a time, the behaviours the end-to-end flows depend on, mostly by calling
 * MWSmartPushUtil directly instead of going through the drawer. setUp presets a registered device:
 * the shared app id, token "rules-token", the installed version code and an expiry one hour ahead,
 * so each test starts from a current token and changes only what it checks. Results are read from
 * the push server's shared state with await, and tests that change the default time zone or the
 * static opt-in flag restore them in finally blocks.
 */
package com.brilaria.nav.ges;

import static com.brilaria.nav.ges.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import com.brilaria.nav.ges.sp.MessageViewer;
import com.dordaren.sp.MWMessage;
import com.dordaren.sp.MWSmartPushUtil;
import com.dordaren.sp.MWVideoMessage;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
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

/** The rules J29-J31 rest on: when the token is renewed, location opt-in, usage sessions, deleting, tabs, pushes. */
@RunWith(RobolectricTestRunner.class)
public class PushRulesTest {
    static final String APP = PushJobsTest.APP;
    final Context app = RuntimeEnvironment.getApplication();
    final SharedPreferences sp = app.getSharedPreferences("SmartPush", 0);

    @Before
    public void setUp() throws Exception {
        StandInServers.start();
        TestSupport.setAndroidId();
        // The stored version must match the installed one, or every register call would see
        // another app version and renew the token.
        int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        sp.edit().putString("UUID", APP).putString("RegID", "rules-token").putInt("Version", version)
                .putLong("ExpirationTime", System.currentTimeMillis() + 3600_000).commit();
    }

    @Test
    public void aCurrentTokenIsKeptAndOneFromAnotherAppVersionIsUpdated() throws Exception {
        Map<String, Map<String, String>> devices = PushServer.state("devices");
        // The server already knows this token, so register has nothing to renew.
        devices.put(APP + " rules-token", new HashMap<>(Map.of("dev_token", "rules-token")));
        Activity activity = Robolectric.setupActivity(Activity.class);
        boolean[] told = {false};
        MWSmartPushUtil.register(activity, "YOUR_SENDER_ID", APP, () -> told[0] = true);
        // No await here: with a current token the callback has already run by the time register
        // returns.
        assertTrue(told[0]);
        assertEquals("rules-token", sp.getString("RegID", ""));

        // A stored version one behind the installed app is what forces renewal.
        sp.edit().putInt("Version", sp.getInt("Version", 0) - 1).commit();
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null); // offline, no new token: the old one stays
        told[0] = false;
        MWSmartPushUtil.register(activity, "YOUR_SENDER_ID", APP, () -> told[0] = true);
        // The callback still arrives when the device is offline, with the old token kept.
        await(() -> told[0]);
        assertEquals("rules-token", sp.getString("RegID", ""));
        shadowOf(network).setActiveNetworkInfo(online);
        told[0] = false;
        MWSmartPushUtil.register(activity, "YOUR_SENDER_ID", APP, () -> told[0] = true);
        await(() -> told[0]);
        assertTrue(devices.containsKey(APP + " " + sp.getString("RegID", "")));
        // Once online, the new token is filed on the server and the old key is removed.
        assertFalse(devices.containsKey(APP + " rules-token"));
    }

    @Test
    public void aNewDeviceGoesOnOfflineThenRegistersUnderItsAccount() throws Exception {
        // An empty token is the state of a device that never registered.
        sp.edit().putString("RegID", "").commit();
        Activity activity = Robolectric.setupActivity(Activity.class);
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        boolean[] told = {false};
        MWSmartPushUtil.register(activity, "YOUR_SENDER_ID", APP, () -> told[0] = true);
        await(() -> told[0]);
        // Offline, registration finishes without storing any token.
        assertEquals("", sp.getString("RegID", ""));

        shadowOf(network).setActiveNetworkInfo(online);
        shadowOf(AccountManager.get(app)).addAccount(new Account("dora@mail.example", "com.google")); // the device's one account
        told[0] = false;
        MWSmartPushUtil.register(activity, "YOUR_SENDER_ID", APP, () -> told[0] = true);
        await(() -> told[0]);
        Map<String, Map<String, String>> devices = PushServer.state("devices");
        // The device record's dev_name is taken from the device's single account name.
        assertEquals("dora@mail.example", devices.get(APP + " " + sp.getString("RegID", "")).get("dev_name"));
    }

    @Test
    public void aPlaceIsSentWithItsTimeInUtcAlsoInSummerTime() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Picks a zone that is in daylight time now, Paris in the northern summer and Sydney
        // otherwise, so the local offset includes a summer shift.
        boolean paris = TimeZone.getTimeZone("Europe/Paris").inDaylightTime(new Date());
        TimeZone.setDefault(TimeZone.getTimeZone(paris ? "Europe/Paris" : "Australia/Sydney"));
        try {
            MWSmartPushUtil.userOptLocation = true;
            MWSmartPushUtil.startGeo(Robolectric.setupActivity(Activity.class));
            ShadowLocationManager device = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
            Location here = new Location(LocationManager.NETWORK_PROVIDER);
            here.setLatitude(-33.5);
            device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
            device.simulateLocation(here);
            List<Map<String, String>> places = PushServer.state("places");
            await(() -> places.stream().anyMatch(p -> p.get("lat").equals("-33.5")));
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The sent time is parsed as UTC; an unconverted local time would read as one hour or
            // more away from now.
            long sent = utc.parse(places.stream().filter(p -> p.get("lat").equals("-33.5")).findFirst().get().get("time")).getTime();
            // Within one minute of now; a summer offset is at least two hours (Paris) or eleven
            // (Sydney), so any leftover shift fails this.
            assertTrue(Math.abs(sent - System.currentTimeMillis()) < 60_000);
        } finally {
            TimeZone.setDefault(zone);
            MWSmartPushUtil.userOptLocation = false;
        }
    }

    @Test
    public void saidNoToLocationAsksForNoPlaces() throws Exception {
        Robolectric.buildActivity(DrawerActivity.class).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The default is true, so a missing key fails; accepting with the box unticked must store
        // false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sp_user_opt_location", true));
        // The session start is still recorded when location is refused.
        assertTrue(app.getSharedPreferences("MWTimes", 0).getLong("start", -1) > 0);
        assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
    }

    @Test
    public void aSessionIsReportedOnceTheUserWasAwayFiveMinutesWithItsOwnTimes() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A fixed offset with no daylight time keeps the expected timestamps stable for the test.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        try {
            sp.edit().putString("RegID", "usage-token").commit();
            Activity activity = Robolectric.setupActivity(Activity.class);
            SharedPreferences times = app.getSharedPreferences("MWTimes", 0);
            MWSmartPushUtil.start(activity);
            MWSmartPushUtil.end(activity);
            // End followed by an immediate start is the quick return the following comment
            // describes, which reports nothing.
            MWSmartPushUtil.start(activity);
            // 360,000 ms is six minutes, so both stored times move to before the five-minute
            // threshold.
            long start = times.getLong("start", -1) - 360_000, end = times.getLong("end", -1) - 360_000;
            // back within five minutes: still the same session; then the user was away six minutes
            times.edit().putLong("start", start).putLong("end", end).commit();
            MWSmartPushUtil.start(activity);
            // A start later than the old end shows a new session was opened.
            assertTrue(times.getLong("start", -1) > end);
            List<Map<String, String>> usage = PushServer.state("usage");
            await(() -> usage.stream().anyMatch(u -> u.get("device").equals(APP + " usage-token")));
            Map<String, String> sent = usage.stream().filter(u -> u.get("device").equals(APP + " usage-token")).findFirst().get();
            // Exactly one report: the earlier quick return sent none.
            assertEquals(1, usage.stream().filter(u -> u.get("device").equals(APP + " usage-token")).count());
            // the stored times are already shifted by the zone, and are sent as they are
            assertEquals(new Timestamp(start).toString(), sent.get("start"));
            assertEquals(new Timestamp(end).toString(), sent.get("end"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aVideoGivenByItsBareIdIsDeletedByThatId() throws Exception {
        List<Map<String, String>> items = PushServer.state("items");
        items.add(PushJobsTest.item("videos", "rules-v", "Bare", "body", ""));
        // Deleting a video built from only its bare id must still remove that id on the server.
        new MWVideoMessage(Robolectric.setupActivity(Activity.class), "rules-v", "Bare").delete();
        await(() -> items.stream().noneMatch(i -> i.get("id").equals("rules-v")));
    }

    @Test
    public void messageViewerReopensOnTheTabLeftFiveSecondsAgoAtMost() throws Exception {
        ActivityController<MessageViewer> left = Robolectric.buildActivity(MessageViewer.class).setup();
        left.get().findViewById(R.id.videos).performClick();
        left.pause();
        ListView again = (ListView) Robolectric.setupActivity(MessageViewer.class).findViewById(R.id.l);
        // Reopened within five seconds, the viewer restores the videos tab it was left on.
        await(() -> again.getAdapter() != null && again.getAdapter().getItem(0) instanceof MWVideoMessage);

        SharedPreferences state = app.getSharedPreferences("STATE_OF_THE_LIST_FRAG", 0);
        // The saved time is stored as a string; six seconds ago is past the five-second limit.
        state.edit().putString("time", Long.toString(System.currentTimeMillis() - 6000)).commit();
        ListView later = (ListView) Robolectric.setupActivity(MessageViewer.class).findViewById(R.id.l);
        await(() -> later.getAdapter() != null && later.getAdapter().getCount() > 0);
        // With the saved tab too old, the viewer opens on the messages list, whose first item is
        // the server's seeded welcome message.
        assertEquals("Welcome to Vision Cloud", ((MWMessage) later.getAdapter().getItem(0)).getSubject());
    }

    @Test
    public void aNewerPushOfTheSameKindOpensItsOwnText() throws Exception {
        PushJobsTest.push("N", "Your board got ten likes", null);
        // The second push's intent must carry its own text in "data", not the text of the earlier
        // push of the same kind.
        assertEquals("A new follower", PushJobsTest.push("N", "A new follower", null).getStringExtra("data"));
    }
}
