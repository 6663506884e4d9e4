/*
 * Static helpers used by the test classes; the private constructor keeps the class from being
 * instantiated.
 */
package com.brilaria.nav.ges;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;

/** What the tests share: waiting on the app's background work, and the device id a device has. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Runs the main looper until done holds (background tasks post their results to it), 10 s at most. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of a 50 ms sleep followed by a looper idle give the 10 s bound. The condition
        // is checked before each sleep, so a condition already true returns at once without
        // idling.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, so a timeout fails as an assertion instead of
        // returning quietly.
        assertTrue(done.getAsBoolean());
    }

    /** Login's credential store needs Settings.Secure.ANDROID_ID, which Robolectric leaves unset. */
    public static void setAndroidId() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5f3a9c21d7e4b806");
    }
}
