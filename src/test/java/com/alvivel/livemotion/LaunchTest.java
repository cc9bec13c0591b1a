/*
 * Launches Splash as the launcher would, waits until it starts StartScreenActivity, then builds
 * that activity and checks its three-page pager and indicator, saving screenshots of both screens.
 * setUp sends the ad fetch to a local port nothing listens on, so the app runs its path for a
 * failed fetch.
 */
package com.alvivel.livemotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;

/** Starts the app as the launcher does and follows it to the start screen, with screenshots. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // A URL set from outside the test is kept; only a missing one is replaced.
        if (System.getProperty("livemotion.adsUrl") == null) {
            // No ad server is reachable: a local port that nothing listens on.
            ServerSocket socket = new ServerSocket(0);
            int port = socket.getLocalPort();
            socket.close();
            System.setProperty("livemotion.adsUrl", "http://127.0.0.1:" + port + "/addmob_admin/api.php");
        }
    }

    @Test
    public void launcherReachesTheStartScreen() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.alvivel.livemotion", Splash.class.getName());
        final ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class, launch).setup();
        TestSupport.screenshot(controller.get(), "splash");
        // peekNextStartedActivity does not consume the intent, so getNextStartedActivity below
        // still returns it.
        TestSupport.waitFor(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(StartScreenActivity.class.getName(), next.getComponent().getClassName());
        // With the ad server unreachable, res_ads is expected false.
        assertFalse(Splash.res_ads);

        StartScreenActivity start = Robolectric.buildActivity(StartScreenActivity.class, next).setup().get();
        // Runs the start screen's pending work before its views are inspected.
        TestSupport.advance(100);
        ViewPager pager = start.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertNotNull(start.findViewById(R.id.indicator));
        assertTrue(TestSupport.screenshot(start, "start_screen").length() > 0);
    }
}
