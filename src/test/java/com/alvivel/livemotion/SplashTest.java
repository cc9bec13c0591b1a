/*
 * Tests how Splash fetches the ad configuration. When both networks are down it shows a Try Again
 * dialog and asks again while still offline. With an AdConfigServer serving a JSON file, Splash's
 * static fields are set from the entry under the app's package, and a missing entry or an
 * unhandled ad type leaves res_ads false. Every test ends once Splash has started
 * StartScreenActivity. setUp points the URL at a closed port, serve() replaces it, and tearDown
 * stops any server.
 */
package com.alvivel.livemotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alvivel.livemotion.stub.AdConfigServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

/** Splash fetches the ad configuration, or first asks for a connection. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    /**
     * Set only by serve(); tests that never serve leave it null, so tearDown checks first.
     */
    private AdConfigServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // try-with-resources closes the socket after its port is read, leaving nothing listening
        // on that port.
        try (ServerSocket closed = new ServerSocket(0)) { // nothing listens there once closed
            System.setProperty("livemotion.adsUrl", "http://127.0.0.1:" + closed.getLocalPort() + "/addmob_admin/api.php");
        }
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    @Test
    public void offlineAsksToTryAgain() throws Exception {
        network(NetworkInfo.DetailedState.DISCONNECTED);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please Check Your Internet Connection: Try Again",
                shadowOf(dialog).getMessage() + ": " + dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Runs the work the click posted, so a still-offline check can show the next dialog.
        TestSupport.advance(0);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog(); // still offline: asked again
        // The old dialog is dismissed and a new one is shown, not the same one reused.
        assertTrue(again != dialog && again.isShowing() && !dialog.isShowing());

        // Both networks connected, then mobile removed: Wi-Fi alone counts as online, and the
        // fetch to the closed port fails, yet Splash still goes on.
        network(NetworkInfo.DetailedState.CONNECTED) // online, Wi-Fi alone: the fetch runs (and fails) and goes on
                .setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        again.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertStartScreenOpens(splash);
    }

    @Test
    public void fetchedConfigurationSetsTheAdsAndNoFillGoesOn() throws Exception {
        serve(CONFIG);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertStartScreenOpens(splash);
        assertTrue(splash.isFinishing());
        assertTrue(Splash.res_ads);
        // The counter comes from the package's own entry (2), not from other.app's 9.
        assertEquals(2, Splash.counter);
        // An empty adtype in the config ends as "facebook".
        assertEquals("facebook", Splash.adtype);
        // The order shows where each config key lands; native_key holds the value of the
        // 'rewarded' key.
        assertEquals("b i r fb fi fn No Image u t", String.join(" ", Splash.banner_key, Splash.interstitial_key,
                Splash.native_key, Splash.fb_banner, Splash.fb_interstitial, Splash.fb_native, Splash.image,
                Splash.redirect_url, Splash.tc));
        // ads ends false after the interstitial's no-fill answer.
        assertFalse(Splash.ads); // the stand-in interstitial answered "no fill"
    }

    @Test
    public void noEntryForThePackageTurnsAdsOff() throws Exception {
        serve("{'other.app': {'counter': 9}}");
        assertStartScreenOpens(Robolectric.buildActivity(Splash.class).setup().get());
        assertFalse(Splash.res_ads);
        // Without an entry for the package, counter stays at 3 and other.app's 9 is ignored.
        assertEquals(3, Splash.counter);
    }

    @Test
    public void anAdTypeTheAppDoesNotHandleTurnsAdsOff() throws Exception {
        // Only the adtype changes, so res_ads turning false is caused by that type alone.
        serve(CONFIG.replace("'adtype': ''", "'adtype': 'other'"));
        assertStartScreenOpens(Robolectric.buildActivity(Splash.class).setup().get());
        assertFalse(Splash.res_ads);
    }

    /**
     * Single quotes keep the literal readable; serve() turns them into the double quotes JSON
     * needs.
     */
    private static final String CONFIG = "{'other.app': {'counter': 9}, 'com.alvivel.livemotion': {'banner_key': 'b',"
            + " 'interstitial_key': 'i', 'rewarded': 'r', 'fb_banner': 'fb', 'fb_interstitial': 'fi', 'fb_native': 'fn',"
            + " 'counter': 2, 'image': 'No Image', 'redirect_url': 'u', 'adtype': '', 'tc': 't'}}";

    private void serve(String json) throws Exception {
        File config = File.createTempFile("ads", ".json");
        // Written as UTF-8 to a temp file, which the server then reads.
        Files.write(config.toPath(), json.replace('\'', '"').getBytes("UTF-8"));
        server = new AdConfigServer(config, 0);
        // Splash reads the URL from this property, so the fetch goes to the local server.
        System.setProperty("livemotion.adsUrl", server.getUrl());
    }

    private static void assertStartScreenOpens(Splash splash) throws Exception {
        // Waits until Splash has started an activity, since it may do so only after its fetch
        // finishes.
        TestSupport.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(StartScreenActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    /** Mobile and Wi-Fi both in this state. */
    private static ShadowConnectivityManager network(NetworkInfo.DetailedState state) {
        // Both network types are set, so neither one can still count as connected.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            // The last argument marks the network connected only for the CONNECTED state.
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(state, type, 0, true, state == NetworkInfo.DetailedState.CONNECTED));
        }
        // The shadow is returned so a caller can change one network further, as the offline test
        // does.
        return shadowOf(cm);
    }
}
