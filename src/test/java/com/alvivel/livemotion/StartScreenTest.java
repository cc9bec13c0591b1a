/*
 * Drives the start screen under Robolectric and checks it by what it starts, shows and draws: the
 * auto-advancing slide pager and its dot indicator, the create-picture and my-work buttons with
 * their permission request and image chooser, the promo dialog, the ad check on repeated taps, and
 * the back-button exit that types a farewell. Each test resets shared static state in setUp, then
 * opens the screen with start(), which refuses the permission request made on launch so the
 * started-activity queue holds only what the test's own clicks cause. Time is driven by advancing
 * the main looper's clock, and opened editors and exit screens are rebuilt from the intents the
 * screen started.
 */
package com.alvivel.livemotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The start screen's slides, buttons, promo popup, ad gating and exit. */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
    /**
     * Action of the intent Android's runtime permission request starts; finding it as the next
     * started activity means the click only asked for permission.
     */
    private static final String ASK = "android.content.pm.action.REQUEST_PERMISSIONS";

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // TestSupport.reset leaves res_ads true, so it is turned off here; the promo and ad tests
        // set it back to true themselves.
        Splash.res_ads = false;
    }

    @Test
    public void slidesMoveOnEveryOneAndAHalfSeconds() throws Exception {
        StartScreenActivity a = start();
        ViewPager pager = a.findViewById(R.id.pager);
        View indicator = a.findViewById(R.id.indicator);
        // Slides in order; page() reports the drawable resource of the page scrolled into view, so
        // item n must show steps[n].
        int[] steps = {R.drawable.step1, R.drawable.step2, R.drawable.step3};
        assertEquals(steps[0], page(pager));
        float dot0 = dot(indicator);
        long moved = 0;
        // Four moves wrap once: n = 1, 2, 3, 4 expects items 1, 2, 0, 1, so the pager comes back
        // to the first slide after the third.
        for (int n = 1; n <= 4; n++) {
            int item = n % 3;
            TestSupport.waitFor(() -> pager.getCurrentItem() == item);
            // waitFor sleeps in real time while idling the looper, so the timer is measured on the
            // wall clock; from the second move on, the gap must be 1500 ms within 600 ms, since
            // the first move has no earlier one to compare with.
            if (n > 1) assertEquals(1500, System.currentTimeMillis() - moved, 600);
            moved = System.currentTimeMillis();
            // 700 ms of looper time lets the page change settle before the page and indicator are
            // read.
            TestSupport.advance(700);
            TestSupport.screenshot(a, "start_screen"); // drawing runs the smooth scroll on
            assertEquals(steps[item], page(pager));
            // The filled dot's centre moves 15 dp per item from where it sat on slide 0; at a
            // density of 2, item 2 is 60 px right, within 2 px.
            assertEquals(item * 15 * a.getResources().getDisplayMetrics().density, dot(indicator) - dot0, 2);
        }
        a.onDestroy(); // the timer stops with the screen
        // The item is recorded after destroy; two real seconds then a looper pass give any pending
        // advance its chance to run, and the item must not change.
        int at = pager.getCurrentItem();
        Thread.sleep(2000);
        TestSupport.advance(0);
        assertEquals(at, pager.getCurrentItem());
    }

    @Test
    public void createPictureAsksThenPicksThenReopensTheProject() throws Exception {
        StartScreenActivity a = start();
        ShadowActivity shadow = shadowOf(a);
        // Without storage permission the click starts only the permission request, as the null
        // read after it shows.
        click(a, R.id.createpicture);
        assertEquals(ASK, shadow.getNextStartedActivity().getAction());
        assertNull(shadow.getNextStartedActivity());

        TestSupport.grantStorage();
        TestSupport.installPicker();
        // With permission and a gallery that answers ACTION_PICK, the click starts a chooser for
        // result with request code 1 wrapping the pick intent in EXTRA_INTENT.
        click(a, R.id.createpicture);
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        assertEquals(1, chooser.requestCode);
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK + " image/*", pick.getAction() + " " + pick.getType());
        // Drains the chooser from the plain started-activity queue so the next intent opened()
        // reads is the editor's.
        shadow.getNextStartedActivity();
        // The result is a 160 x 120 grey PNG with a red 10-pixel square at (10, 10), delivered for
        // the chooser's request.
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK, // the user picks a photo
                new Intent().setData(TestSupport.photo(TestSupport.patchPhoto(160, 120, 10, 10, 20), Bitmap.CompressFormat.PNG)));
        JavaActivity editor = Robolectric.buildActivity(JavaActivity.class, opened(a, JavaActivity.class)).setup().get();
        assertEquals(160, editor.projecto.getBitmap().getWidth()); // the photo, a new project

        click(a, R.id.createpicture); // an unfinished project is stored now: no picker
        JavaActivity again = Robolectric.buildActivity(JavaActivity.class, opened(a, JavaActivity.class)).setup().get();
        // The second click goes straight to the editor with nothing started after it, and the
        // editor reopens the same project id.
        assertNull(shadow.getNextStartedActivity());
        assertEquals(editor.projecto.getId(), again.projecto.getId());
    }

    @Test
    public void myWorkOpensMyCreationOnceGranted() throws Exception {
        StartScreenActivity a = start();
        // Before permission is granted, the click again only asks.
        click(a, R.id.mywork);
        assertEquals(ASK, shadowOf(a).getNextStartedActivity().getAction());
        assertNull(shadowOf(a).getNextStartedActivity());
        Splash.res_ads = true; // at the ad count after "no fill", refused: the screen is freed
        Splash.ads = false;
        Splash.adtype = "facebook";
        Splash.counter = 1;
        click(a, R.id.mywork);
        // lnr invisible and FLAG_NOT_TOUCHABLE cleared together mean the screen is left showing no
        // progress layout and accepting touches.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.lnr).getVisibility());
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        TestSupport.grantStorage();
        click(a, R.id.mywork);
        // opened() fails unless the next started intent targets MyCreation, so nothing else may
        // have been queued before it.
        opened(a, MyCreation.class);
    }

    @Test
    public void promoPopupShowsTheImageRateOpensTheLinkLaterCloses() throws Exception {
        Splash.res_ads = true;
        Splash.redirect_url = "https://example.com/app";
        // A red 40-pixel square at the origin covers the whole 40 x 30 photo, so any pixel of it,
        // such as (20, 15), is red.
        Splash.image = TestSupport.photo(TestSupport.patchPhoto(40, 30, 0, 0, 40), Bitmap.CompressFormat.PNG).toString();
        StartScreenActivity a = start();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        // Waits for prg to turn invisible before reading the dialog's drawable.
        TestSupport.waitFor(() -> popup.findViewById(R.id.prg).getVisibility() == View.INVISIBLE);
        ImageView image = popup.findViewById(R.id.img_ad);
        assertEquals(Color.RED, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(20, 15));
        // Rate dismisses the dialog and starts ACTION_VIEW on the redirect URL.
        popup.findViewById(R.id.rate).performClick();
        assertFalse(popup.isShowing());
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " " + Splash.redirect_url, view.getAction() + " " + view.getDataString());

        // A second launch shows a new dialog whose later button only dismisses it.
        start();
        Dialog later = ShadowDialog.getLatestDialog();
        later.findViewById(R.id.later).performClick();
        assertFalse(later.isShowing());

        Splash.image = "No Image";
        start();
        // With the image set to "No Image" a third launch shows no dialog: the latest one is still
        // the second launch's.
        assertSame(later, ShadowDialog.getLatestDialog());
    }

    @Test
    public void everyThirdTapGoesThroughTheAdCheck() throws Exception {
        Splash.res_ads = true; // as Splash leaves it after a fetch and the stand-in's "no fill"
        Splash.ads = false;
        Splash.adtype = "facebook";
        Splash.image = "No Image";
        TestSupport.grantStorage();
        TestSupport.installPicker();
        StartScreenActivity a = start();
        // With a network, all three taps reach the chooser with request code 1 and the screen is
        // left usable.
        for (int tap = 1; tap <= 3; tap++) {
            click(a, R.id.createpicture);
            assertEquals(1, shadowOf(a).getNextStartedActivityForResult().requestCode);
        }
        assertEquals(View.INVISIBLE, a.findViewById(R.id.lnr).getVisibility());
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        // Without an active network, taps 1 and 2 still start the chooser but tap 3 starts
        // nothing; tap < 3 encodes that.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        for (int tap = 1; tap <= 3; tap++) {
            click(a, R.id.createpicture);
            assertEquals(tap < 3, shadowOf(a).getNextStartedActivityForResult() != null);
        }
        // The third tap instead leaves an alert whose positive button reads Retry, with lnr still
        // visible behind it.
        AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(retry.isShowing());
        assertEquals("Retry", retry.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.lnr).getVisibility());
    }

    @Test
    public void backAsksAndYesTypesThankYouThenCloses() throws Exception {
        StartScreenActivity a = start();
        a.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        // rlno1 dismisses the exit dialog and the screen stays.
        exit.findViewById(R.id.rlno1).performClick();
        assertFalse(exit.isShowing());

        a.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.rlyes1).performClick();
        // rlyes1 starts Exit; t0 is taken right after so typing is timed from the tap.
        long t0 = SystemClock.uptimeMillis();
        Exit bye = Robolectric.buildActivity(Exit.class, opened(a, Exit.class)).setup().get();
        TextView text = bye.findViewById(R.id.typewriter);
        long last = t0;
        while (!bye.isFinishing()) { // one more character about every 100 ms
            int typed = text.length();
            // Stepping 5 ms at a time catches each new character within 5 ms of its due time.
            TestSupport.advance(5);
            if (text.length() > typed) {
                assertEquals(typed + 1, text.length());
                // Each character comes one at a time, 100 ms after the previous within 30 ms; the
                // first is timed from t0.
                assertEquals(100, SystemClock.uptimeMillis() - last, 30);
                last = SystemClock.uptimeMillis();
            }
        }
        assertEquals("Thank You.", text.getText().toString());
        // "Thank You." has ten characters, about 1000 ms of typing, and the activity finishes
        // about 1500 ms after t0, within 40 ms.
        assertEquals(1500, SystemClock.uptimeMillis() - t0, 40);
    }

    /** Opens the start screen; the user says no to the permission request of its start. */
    private static StartScreenActivity start() {
        // setup() takes the activity through create, start and resume; 50 ms of looper time lets
        // the launch-time permission request be issued.
        StartScreenActivity a = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
        TestSupport.advance(50);
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        // A pending request is answered RESULT_CANCELED as a refusal, then the started-activity
        // queue is cleared.
        if (asked != null) shadowOf(a).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        shadowOf(a).clearNextStartedActivities();
        return a;
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static Intent opened(Activity a, Class<?> type) {
        // Pops the next started intent and fails unless it targets the given class; if nothing was
        // started, the call on null throws.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static int page(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page in view is the child whose left edge equals the pager's scroll offset;
            // returns 0 when none lines up.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                ImageView image = pager.getChildAt(i).findViewById(R.id.image);
                return shadowOf(image.getDrawable()).getCreatedFromResId();
            }
        }
        return 0;
    }

    /** The middle of the indicator's filled dot, across. */
    private static float dot(View v) {
        // Draws the indicator into a bitmap and scans its middle row for colorPrimary pixels; the
        // dot's centre is halfway between the first and last match, e.g. 40 and 50 give 45, so
        // every matching pixel counts as one span.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        int fill = v.getResources().getColor(R.color.colorPrimary), first = -1, last = -1;
        for (int x = 0; x < b.getWidth(); x++) {
            if (b.getPixel(x, v.getHeight() / 2) == fill) {
                last = x;
                if (first < 0) first = x;
            }
        }
        assertTrue(first >= 0);
        return (first + last) / 2f;
    }
}
