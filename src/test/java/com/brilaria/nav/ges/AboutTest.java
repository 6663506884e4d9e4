/*
 * Checks the About screen opened from the drawer's options menu. With no browser installed, the
 * first link only shows a toast. Once the two web URLs resolve, each of the six icons starts its
 * own target. The test ends on Credits, whose text holds links and whose second child leads back
 * to Info.
 */
package com.brilaria.nav.ges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;
import com.brilaria.nav.ges.about.Credits;
import com.brilaria.nav.ges.about.Info;
import com.brilaria.nav.ges.net.Register;
import com.brilaria.nav.ges.sp.MessageViewer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J16: the About screen's six icons and Credits. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void theSixIconsOpenTheirTargetsAndCreditsLeadsBack() {
        Application app = RuntimeEnvironment.getApplication();
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        Info info = Robolectric.buildActivity(Info.class,
                SlideshowTest.select(drawer, SlideshowTest.optionsMenu(drawer), R.id.main_menu_about)).setup().get();
        ViewGroup icons = (ViewGroup) info.findViewById(R.id.l);
        // children: icon, label, icon, label...; with no browser a link only says so
        icons.getChildAt(0).performClick();
        assertEquals("No app to handle URL", ShadowToast.getTextOfLatestToast());
        String[] urls = {"http://www.vendor.example", "http://www.vendor.example/instructions"};
        // A resolver is registered for exactly these two VIEW intents, which makes the website and
        // instructions links openable. The first click above ran before this.
        for (String url : urls)
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), new ResolveInfo());
        String[] labels = {"Website", "Support", "Instructions", "Notifications", "Join", "Credits"};
        // Icons and labels alternate in one layout, so icon i is child 2i and its label is child
        // 2i+1.
        Intent[] opened = new Intent[6];
        for (int i = 0; i < 6; i++) {
            assertEquals(labels[i], ((TextView) icons.getChildAt(2 * i + 1)).getText().toString());
            icons.getChildAt(2 * i).performClick();
            // getNextStartedActivity pops one intent per click, so opened[i] lines up with icon i.
            opened[i] = shadowOf(info).getNextStartedActivity();
        }
        assertEquals(Uri.parse(urls[0]), opened[0].getData());
        // The support icon starts a chooser, so the mail intent is the chooser's EXTRA_INTENT. Its
        // body carries device details.
        Intent mail = opened[1].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("\nDevice OS: Android "));
        assertEquals(Uri.parse(urls[1]), opened[2].getData());
        // Icons 3 to 5 open app screens rather than URLs.
        Class<?>[] screens = {MessageViewer.class, Register.class, Credits.class};
        for (int i = 0; i < 3; i++)
            assertEquals(screens[i].getName(), opened[3 + i].getComponent().getClassName());

        Credits credits = Robolectric.buildActivity(Credits.class, opened[5]).setup().get();
        assertTrue(((TextView) credits.findViewById(R.id.mogul_txt)).getUrls().length > 0);
        ((ViewGroup) credits.findViewById(R.id.mogul_txt).getParent()).getChildAt(1).performClick();
        assertEquals(Info.class.getName(), shadowOf(credits).getNextStartedActivity().getComponent().getClassName());
    }
}
