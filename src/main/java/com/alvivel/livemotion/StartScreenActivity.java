/*
 * Runs the start screen: a pager that advances through three step slides on a timer, two buttons
 * that lead to an image picker or a creations list, and a back-press exit dialog. Each button and
 * the exit choice read shared ad state held in Splash; when ads are on, a click count decides
 * whether the screen is blocked behind a spinner while refresh, refreshMyWork or refreshExit wait
 * for a facebook or admob interstitial before navigating and showing it. The gallery path reopens
 * JavaActivity when a project id is saved in shared preferences, or else opens a picker whose
 * result is copied into static fields before JavaActivity starts. On create, a network check may
 * also show a promo dialog built from Splash.image and Splash.redirect_url.
 */
package com.alvivel.livemotion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * spin_kit, lnr and the window's FLAG_NOT_TOUCHABLE flag move together: an ad path shows both
 * views and blocks touches, and the branch that navigates or gives up hides them and clears the
 * flag again, so a change to one of the three in any branch needs the other two beside it.
 */
public class StartScreenActivity extends Activity {
    /**
     * Bound by init(); onCreate attaches listeners to both right after, so init must have run
     * first or setOnClickListener throws a NullPointerException.
     */
    CardView btnGallery, btnCreation;
    private ArrayList<ImageModel> imageModelArrayList;
    /**
     * Field initialised with the activity itself, so the anonymous listeners and runnables below
     * can pass a Context where their own this would be the listener object.
     */
    Context cn = this;
    /**
     * The spinner and its overlay (lnr below) are shown only while an ad path is pending and
     * hidden again when it ends.
     */
    ProgressBar spin_kit;
    LinearLayout lnr;
    /**
     * Storage read and write permissions, passed to every MyUtils.checkPermission call in this
     * class; each navigation path runs only when that call returns true.
     */
    String[] permission = new String[]
            {android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
    private static int NUM_PAGES;
    /**
     * Index of the page on screen, starting at 0; the page listener overwrites it on every
     * selection and the Update runnable steps on from it.
     */
    private int currentPage;

    /**
     * Hold the last picker result from onActivityResult, written together just before JavaActivity
     * is started; a result with null data never reaches them, so they keep their previous values
     * in that case.
     */
    public static int pickRequestCode, pickResultCode;
    public static Intent pickData;
    /**
     * Set by inflateAd: the container looked up in this activity's layout and the native ad layout
     * inflated into it.
     */
    private NativeAdLayout nativeAdLayout;
    private LinearLayout adView;
    // native
    private NativeAd nativeAd;
    /**
     * The slide images, in display order. populateList makes one slide of each.
     */
    private int[] myImageList = new int[]{R.drawable.step1, R.drawable.step2, R.drawable.step3};

    /**
     * Builds the slide pager and its timer, wires the two buttons, and calls checkads last, so any
     * no-network or promo dialog opens over a fully set up screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_screen);
        init();
        // The list must exist before the adapter below is built from it and before NUM_PAGES is
        // read from its size.
        imageModelArrayList = populateList();
        lnr = findViewById(R.id.lnr);
        spin_kit = findViewById(R.id.spin_kit);
        mPager = findViewById(R.id.pager);
        mPager.setAdapter(new SlidingImage_Adapter(this, imageModelArrayList));
        CirclePageIndicator indicator = findViewById(R.id.indicator);
        // Linking the indicator to the pager makes it follow page changes; the listener set on the
        // indicator below is how currentPage learns of them.
        indicator.setViewPager(mPager);
        final float density = getResources().getDisplayMetrics().density;
        // Converts a 5 dp dot radius to pixels: at density 2.0 the radius is 10 px, at 3.0 it is
        // 15 px.
        indicator.setRadius(5 * density);
        // NUM_PAGES follows the list size, currently 3. It is static, so every instance of this
        // activity shares it; currentPage and mPager are this instance's own, so the timer of an
        // older start screen cannot move this one's slides.
        NUM_PAGES = imageModelArrayList.size();
        // Created on the main thread inside onCreate, so everything posted to it, including
        // Update, runs on the UI thread where the pager may be changed.
        final android.os.Handler handler = new android.os.Handler();
        final Runnable Update = new Runnable() {
            public void run() {
                if (currentPage == NUM_PAGES - 1) {
                    currentPage = -1;
                }
                // currentPage is the page shown (the page listener below keeps it so), and the
                // pre-increment moves on to the next one. The check above wraps the last page back
                // to 0. With 3 pages the sequence is 1, 2, 0, 1, ...
                mPager.setCurrentItem(++currentPage, true);
            }
        };
        // java.util.Timer runs its tasks on a background thread of its own, which is why the task
        // below only posts Update to handler instead of touching the pager directly.
        swipeTimer = new Timer();
        // The first tick comes after 1500 ms and then repeats every 1500 ms. The Timer is kept in
        // a field so that onDestroy cancels it.
        swipeTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                handler.post(Update);
            }

        }, 1500, 1500);

        // Pager listener over indicator
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageSelected(int position) {
                // Keeps currentPage equal to the page shown after a swipe by hand, so the next
                // tick moves on from where the user left off; with 3 pages, swiping to page 2
                // makes the next tick wrap to 0.
                currentPage = position;

            }

            public void onPageScrolled(int pos, float arg1, int arg2) {

            }

            public void onPageScrollStateChanged(int pos) {
            }
        });

        // The result is ignored here; each click handler calls MyUtils.checkPermission again and
        // acts on its return value.
        MyUtils.checkPermission(cn, permission);
        btnGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When Splash.res_ads is false the else branch below navigates at once with no
                // counting. Otherwise Splash.increment is compared with Splash.counter: with
                // counter 3 and increment at 1, the first click makes it 2 and navigates directly,
                // the second makes it 3 and navigates directly, and the third matches, resets it
                // to 1 and takes the ad path through refresh.
                if (Splash.res_ads) {
                    if (Splash.counter == Splash.increment) {
                        // Reset before refresh runs, so the count restarts even while refresh
                        // keeps polling for an ad.
                        Splash.increment = 1;
                        spin_kit.setVisibility(View.VISIBLE);
                        lnr.setVisibility(View.VISIBLE);
                        // Blocks every touch on this window while the spinner is up, so a second
                        // click cannot start another refresh; the branches of refresh that finish
                        // clear the flag.
                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        refresh();
                    } else {
                        // Splash.increment is static and shared with the creation button below, so
                        // clicks on either button advance the same count.
                        Splash.increment++;
                        if (MyUtils.checkPermission(cn, permission)) {
                            SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                            // -1 is the default when no id is stored, so any stored value other
                            // than -1 sends the user back into JavaActivity instead of the picker.
                            long projetoId = sharedPref.getLong("idUltimoProjeto", -1);

                            if (projetoId != -1) { // Se existe projeto não finalizado, automaticamente abre
                                Intent it = new Intent(getApplicationContext(), JavaActivity.class);
                                startActivity(it);
                                spin_kit.setVisibility(View.INVISIBLE);
                                lnr.setVisibility(View.INVISIBLE);
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                return;
                            }

                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                            intent.setType("image/*");
                            // resolveActivity returns null when no installed app handles the
                            // intent, and in that case nothing is started and the click has no
                            // visible effect.
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                // Request code 1 comes back in onActivityResult, which stores it
                                // without checking its value.
                                startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.tools_escolha_imagem)), 1);
                            }
                        } else {
                            // Permission refused: only the spinner, overlay and touch flag are
                            // reset; no screen opens.
                            spin_kit.setVisibility(View.INVISIBLE);
                            lnr.setVisibility(View.INVISIBLE);
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        }
                    }
                } else {
                    // Ads off: the same gallery navigation as the direct branch above, without
                    // touching Splash.increment.
                    if (MyUtils.checkPermission(cn, permission)) {
                        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                        long projetoId = sharedPref.getLong("idUltimoProjeto", -1);

                        if (projetoId != -1) { // Se existe projeto não finalizado, automaticamente abre
                            Intent it = new Intent(getApplicationContext(), JavaActivity.class);
                            startActivity(it);
                            spin_kit.setVisibility(View.INVISIBLE);
                            lnr.setVisibility(View.INVISIBLE);
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            return;
                        }

                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                        intent.setType("image/*");
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.tools_escolha_imagem)), 1);
                        }
                    } else {
                        spin_kit.setVisibility(View.INVISIBLE);
                        lnr.setVisibility(View.INVISIBLE);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    }
                }
            }

        });
        // Same counting scheme as the gallery button, but its ad path is refreshMyWork and its
        // destination is MyCreation.
        btnCreation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Splash.res_ads) {
                    if (Splash.counter == Splash.increment) {
                        Splash.increment = 1;
                        spin_kit.setVisibility(View.VISIBLE);
                        lnr.setVisibility(View.VISIBLE);
                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        refreshMyWork();
                    } else {
                        Splash.increment++;
                        // Without permission nothing happens on this branch; no spinner was shown,
                        // so there is nothing to reset.
                        if (MyUtils.checkPermission(cn, permission)) {
                            startActivity(new Intent(cn, MyCreation.class));
                            spin_kit.setVisibility(View.INVISIBLE);
                            lnr.setVisibility(View.INVISIBLE);
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        }
                    }
                } else {
                    if (MyUtils.checkPermission(cn, permission)) {
                        startActivity(new Intent(cn, MyCreation.class));
                        spin_kit.setVisibility(View.INVISIBLE);
                        lnr.setVisibility(View.INVISIBLE);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    }
                }
            }
        });
        // Runs after both listeners are attached, so the screen is usable behind whatever dialog
        // checkads opens.
        checkads();
    }
    /**
     * Called once from onCreate. With no active network it shows a plain alert; with a network and
     * Splash.res_ads on, it opens the promo dialog only when Splash.image is not the "No Image"
     * marker and Splash.redirect_url is not empty.
     */
    public void checkads() {
        ConnectivityManager check = (ConnectivityManager) this
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = check.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active; the OK button has no
        // listener, so the alert only closes.
        if (info == null) {

           new AlertDialog.Builder(StartScreenActivity.this)
                    .setTitle(getResources().getString(R.string.app_name))
                    .setMessage(
                           "Please Check Your Internet Connection First")
                    .setPositiveButton("OK", null).show();
        } else {
            if (Splash.res_ads) {
                if (Splash.image.equals("No Image") || Splash.redirect_url.equals("")) {
                } else {
                    advertisement();
                }
            }
        }
    }
    /**
     * Shows a non-cancelable dialog with the image at Splash.image and two buttons; the only ways
     * out are later, which just closes it, and rate, which closes it and opens
     * Splash.redirect_url.
     */
    public void advertisement() {
        View view =LayoutInflater.from(StartScreenActivity.this).inflate(R.layout.advertisement, null);
        // The support-library AlertDialog, unlike the android.app one used by checkads and the
        // exit dialog.
        final android.support.v7.app.AlertDialog adDialog = new android.support.v7.app.AlertDialog.Builder(StartScreenActivity.this).create();
        adDialog.setView(view);

        ImageView img_ad = view.findViewById(R.id.img_ad);
        final ProgressBar prg=view.findViewById(R.id.prg);
        // Picasso loads the image asynchronously; the callback then sets the progress bar: hidden
        // on success, left visible on error.
        Picasso.with(StartScreenActivity.this).load(Splash.image).into(img_ad, new Callback.EmptyCallback() {
            @Override
            public void onSuccess() {
                prg.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onError() {
                super.onError();
                prg.setVisibility(View.VISIBLE);
            }
        });
        View later = view.findViewById(R.id.later);
        View rate = view.findViewById(R.id.rate);
        later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adDialog.dismiss();
            }
        });
        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adDialog.dismiss();
                // ACTION_VIEW with the parsed URL lets the system pick the app that handles that
                // link, such as a browser.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Splash.redirect_url)));
            }
        });
        // Not cancelable, so back presses and outside taps do not close it; only the two buttons
        // above do.
        adDialog.setCancelable(false);
        // ColorDrawable(0) is fully transparent, so only the inflated layout's own background
        // shows around the content.
        adDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        adDialog.show();
    }
    /**
     * Ad path for the gallery button, entered with the spinner shown and touches blocked. Without
     * a network it offers Retry, which calls refresh again. With one, Splash.adtype picks the
     * facebook or admob interstitial: with Splash.ads off it navigates at once; with the ad loaded
     * it navigates and then shows the ad; while the ad is not loaded it calls itself again every
     * 500 ms.
     */
    private void refresh() {
        ConnectivityManager check = (ConnectivityManager) this
                .getSystemService(this.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = check.getActiveNetworkInfo();
        // The Retry dialog is made non-cancelable after show(), so the user must retry, and each
        // tap reruns the whole check.
        if (info == null) {

            new android.support.v7.app.AlertDialog.Builder(StartScreenActivity.this)
                    .setTitle(getResources().getString(R.string.app_name))
                    .setMessage(
                            "Please check your internet connection.")
                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            refresh();
                        }
                    }).show().setCancelable(false);

        } else {
            if (Splash.adtype.equals("facebook")) {
                // Splash.ads off: same navigation as the direct click path, then the spinner,
                // overlay and touch block are released.
                if (!Splash.ads) {
                    if (MyUtils.checkPermission(cn, permission)) {
                        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                        long projetoId = sharedPref.getLong("idUltimoProjeto", -1);

                        if (projetoId != -1) { // Se existe projeto não finalizado, automaticamente abre
                            Intent it = new Intent(getApplicationContext(), JavaActivity.class);
                            startActivity(it);
                            spin_kit.setVisibility(View.INVISIBLE);
                            lnr.setVisibility(View.INVISIBLE);
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            return;
                        }

                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                        intent.setType("image/*");
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.tools_escolha_imagem)), 1);
                        }

                        // startActivityForResult returns before the chooser appears, so the screen
                        // is unblocked here while the chooser is opening.
                        spin_kit.setVisibility(View.INVISIBLE);
                        lnr.setVisibility(View.INVISIBLE);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    } else {
                        spin_kit.setVisibility(View.INVISIBLE);
                        lnr.setVisibility(View.INVISIBLE);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    }
                } else {
                    // isAdLoaded tells whether the facebook interstitial held by Splash is ready;
                    // only then is the navigation below followed by show().
                    if (Splash.interstitialAd.isAdLoaded()) {
                        if (MyUtils.checkPermission(cn, permission)) {
                            SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                            long projetoId = sharedPref.getLong("idUltimoProjeto", -1);

                            if (projetoId != -1) { // Se existe projeto não finalizado, automaticamente abre
                                Intent it = new Intent(getApplicationContext(), JavaActivity.class);
                                startActivity(it);
                                spin_kit.setVisibility(View.INVISIBLE);
                                lnr.setVisibility(View.INVISIBLE);
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                // This early return skips the interstitial show() below, so a
                                // stored project id opens JavaActivity with no ad.
                                return;
                            }

                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                            intent.setType("image/*");
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.tools_escolha_imagem)), 1);
                            }

                            spin_kit.setVisibility(View.INVISIBLE);
                            lnr.setVisibility(View.INVISIBLE);
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        } else {
                            spin_kit.setVisibility(View.INVISIBLE);
                            lnr.setVisibility(View.INVISIBLE);
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            // Permission refused: returning here also skips the ad show.
                            return;
                        }
                        // Reached only after the picker was requested or found unavailable; the ad
                        // is shown last.
                        Splash.interstitialAd.show();

                    } else {
                        // Ad not loaded yet, retry shortly
                        if (Splash.ads) {
                            // Polls every 500 ms while the ad loads; the spinner and touch block
                            // stay in place for the whole wait, and each poll repeats the network
                            // and adtype checks.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    refresh();
                                }
                            }, 500);
                        } else {
                            // Splash.ads is read again here; if it became false after the outer
                            // check, the user is sent on without an ad instead of polling.
                            if (MyUtils.checkPermission(cn, permission)) {
                                SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                                long projetoId = sharedPref.getLong("idUltimoProjeto", -1);

                                if (projetoId != -1) { // Se existe projeto não finalizado, automaticamente abre
                                    Intent it = new Intent(getApplicationContext(), JavaActivity.class);
                                    startActivity(it);
                                    spin_kit.setVisibility(View.INVISIBLE);
                                    lnr.setVisibility(View.INVISIBLE);
                                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                    return;
                                }

                                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                                intent.setType("image/*");
                                if (intent.resolveActivity(getPackageManager()) != null) {
                                    startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.tools_escolha_imagem)), 1);
                                }

                                spin_kit.setVisibility(View.INVISIBLE);
                                lnr.setVisibility(View.INVISIBLE);
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            } else {
                                spin_kit.setVisibility(View.INVISIBLE);
                                lnr.setVisibility(View.INVISIBLE);
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            }
                        }
                    }
                }
            } else if (Splash.adtype.equals("admob")) {
                // Same structure as the facebook branch, with Splash.ginterstitialAd and its
                // isLoaded() in place of isAdLoaded().
                if (!Splash.ads) {
                    if (MyUtils.checkPermission(cn, permission)) {
                        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                        long projetoId = sharedPref.getLong("idUltimoProjeto", -1);

                        if (projetoId != -1) { // Se existe projeto não finalizado, automaticamente abre
                            Intent it = new Intent(getApplicationContext(), JavaActivity.class);
                            startActivity(it);
                            spin_kit.setVisibility(View.INVISIBLE);
                            lnr.setVisibility(View.INVISIBLE);
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            return;
                        }

                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                        intent.setType("image/*");
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.tools_escolha_imagem)), 1);
                        }
                        spin_kit.setVisibility(View.INVISIBLE);
                        lnr.setVisibility(View.INVISIBLE);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    } else {
                        spin_kit.setVisibility(View.INVISIBLE);
                        lnr.setVisibility(View.INVISIBLE);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    }
                } else {
                    if (Splash.ginterstitialAd.isLoaded()) {
                        if (MyUtils.checkPermission(cn, permission)) {
                            SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                            long projetoId = sharedPref.getLong("idUltimoProjeto", -1);

                            if (projetoId != -1) { // Se existe projeto não finalizado, automaticamente abre
                                Intent it = new Intent(getApplicationContext(), JavaActivity.class);
                                startActivity(it);
                                spin_kit.setVisibility(View.INVISIBLE);
                                lnr.setVisibility(View.INVISIBLE);
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                // As in the facebook branch, the stored-project return skips the
                                // admob show() below.
                                return;
                            }

                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                            intent.setType("image/*");
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.tools_escolha_imagem)), 1);
                            }
                            spin_kit.setVisibility(View.INVISIBLE);
                            lnr.setVisibility(View.INVISIBLE);
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        } else {
                            spin_kit.setVisibility(View.INVISIBLE);
                            lnr.setVisibility(View.INVISIBLE);
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            return;
                        }
                        // Shown only after the navigation above, as in the facebook branch.
                        Splash.ginterstitialAd.show();
                    } else {
                        // Ad not loaded yet, retry shortly
                        if (Splash.ads) {
                            // Same 500 ms poll as the facebook branch, calling refresh again.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    refresh();
                                }
                            }, 500);
                        } else {
                            if (MyUtils.checkPermission(cn, permission)) {
                                SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                                long projetoId = sharedPref.getLong("idUltimoProjeto", -1);

                                if (projetoId != -1) { // Se existe projeto não finalizado, automaticamente abre
                                    Intent it = new Intent(getApplicationContext(), JavaActivity.class);
                                    startActivity(it);
                                    spin_kit.setVisibility(View.INVISIBLE);
                                    lnr.setVisibility(View.INVISIBLE);
                                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                    return;
                                }

                                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                                intent.setType("image/*");
                                if (intent.resolveActivity(getPackageManager()) != null) {
                                    startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.tools_escolha_imagem)), 1);
                                }

                                spin_kit.setVisibility(View.INVISIBLE);
                                lnr.setVisibility(View.INVISIBLE);
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            } else {
                                spin_kit.setVisibility(View.INVISIBLE);
                                lnr.setVisibility(View.INVISIBLE);
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Ad path for the creation button, with the same network retry, adtype choice and 500 ms
     * polling as refresh, but its only destination is MyCreation; there is no picker and no
     * project check.
     */
    private void refreshMyWork() {
        ConnectivityManager check = (ConnectivityManager) this
                .getSystemService(this.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = check.getActiveNetworkInfo();
        if (info == null) {
            // Retry loops back into refreshMyWork, not refresh, so the user stays on the creation
            // path.
            new android.support.v7.app.AlertDialog.Builder(StartScreenActivity.this)
                    .setTitle(getResources().getString(R.string.app_name))
                    .setMessage(
                            "Please check your internet connection.")
                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            refreshMyWork();
                        }
                    }).show().setCancelable(false);
        } else {
            if (Splash.adtype.equals("facebook")) {
                if (!Splash.ads) {
                    if (MyUtils.checkPermission(cn, permission)) {
                        startActivity(new Intent(cn, MyCreation.class));
                        spin_kit.setVisibility(View.INVISIBLE);
                        lnr.setVisibility(View.INVISIBLE);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    } else {
                        spin_kit.setVisibility(View.INVISIBLE);
                        lnr.setVisibility(View.INVISIBLE);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    }
                } else {
                    // When the ad is loaded, MyCreation starts first and the interstitial is shown
                    // after; without permission the return below skips the ad.
                    if (Splash.interstitialAd.isAdLoaded()) {

                        if (MyUtils.checkPermission(cn, permission)) {
                            startActivity(new Intent(cn, MyCreation.class));
                            spin_kit.setVisibility(View.INVISIBLE);
                            lnr.setVisibility(View.INVISIBLE);
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        } else {
                            spin_kit.setVisibility(View.INVISIBLE);
                            lnr.setVisibility(View.INVISIBLE);
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            return;
                        }
                        Splash.interstitialAd.show();

                    } else {
                        // Ad not loaded yet, retry shortly
                        if (Splash.ads) {
                            // Polls as in refresh, keeping the spinner and touch block until the
                            // ad loads.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    refreshMyWork();
                                }
                            }, 500);
                        } else {
                            if (MyUtils.checkPermission(cn, permission)) {
                                startActivity(new Intent(cn, MyCreation.class));
                                spin_kit.setVisibility(View.INVISIBLE);
                                lnr.setVisibility(View.INVISIBLE);
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            } else {
                                spin_kit.setVisibility(View.INVISIBLE);
                                lnr.setVisibility(View.INVISIBLE);
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            }
                        }
                    }
                }
            } else if (Splash.adtype.equals("admob")) {
                if (!Splash.ads) {
                    if (MyUtils.checkPermission(cn, permission)) {
                        startActivity(new Intent(cn, MyCreation.class));
                        spin_kit.setVisibility(View.INVISIBLE);
                        lnr.setVisibility(View.INVISIBLE);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    } else {
                        spin_kit.setVisibility(View.INVISIBLE);
                        lnr.setVisibility(View.INVISIBLE);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    }
                } else {
                    // Admob counterpart, using ginterstitialAd.isLoaded().
                    if (Splash.ginterstitialAd.isLoaded()) {

                        if (MyUtils.checkPermission(cn, permission)) {
                            startActivity(new Intent(cn, MyCreation.class));
                            spin_kit.setVisibility(View.INVISIBLE);
                            lnr.setVisibility(View.INVISIBLE);
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        } else {
                            spin_kit.setVisibility(View.INVISIBLE);
                            lnr.setVisibility(View.INVISIBLE);
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            return;
                        }
                        // Shown after MyCreation has been started.
                        Splash.ginterstitialAd.show();

                    } else {
                        // Ad not loaded yet, retry shortly
                        if (Splash.ads) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    refreshMyWork();
                                }
                            }, 500);
                        } else {
                            if (MyUtils.checkPermission(cn, permission)) {
                                startActivity(new Intent(cn, MyCreation.class));
                                spin_kit.setVisibility(View.INVISIBLE);
                                lnr.setVisibility(View.INVISIBLE);
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            } else {
                                spin_kit.setVisibility(View.INVISIBLE);
                                lnr.setVisibility(View.INVISIBLE);
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Must run after setContentView, since both lookups search the layout it installs.
     */
    private void init() {
        btnCreation = findViewById(R.id.mywork);
        btnGallery = findViewById(R.id.createpicture);
    }


    /**
     * Started in onCreate and cancelled in onDestroy.
     */
    private Timer swipeTimer;

    @Override
    public void onDestroy() {
        // Stops further ticks, so the TimerTask no longer posts Update for the pager of a
        // destroyed activity.
        swipeTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data == null)
            return;

        // The three statics are written before startActivity, so they are already set when
        // JavaActivity is launched.
        pickData = data;
        pickRequestCode = requestCode;
        pickResultCode = resultCode;
        startActivity(new Intent(getApplicationContext(), JavaActivity.class));
    }



    /**
     * Creates a facebook NativeAd for the placement id in Splash.fb_native, attaches a listener
     * that inflates it on load, requests it, and schedules a second inflate 15 minutes later.
     */
    private void loadNativeAd() {

        nativeAd = new NativeAd(this, Splash.fb_native);
        NativeAdListener nativeAdListener = new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
                Log.e("FBAudienceNetwork", "Native ad finished downloading all assets.");
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                Log.e("FBAudienceNetwork", "Native ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Ignores callbacks for any ad other than the one now held in nativeAd, such as
                // one replaced by a later call to this method.
                if (nativeAd == null || nativeAd != ad) {
                    return;
                }
                inflateAd(nativeAd);
            }

            @Override
            public void onAdClicked(Ad ad) {
                Log.d("FBAudienceNetwork", "Native ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                Log.d("FBAudienceNetwork", "Native ad impression logged!");
            }
        };
        nativeAd.setAdListener(nativeAdListener);
        // Request an ad
        nativeAd.loadAd();
        // Scheduled right after loadAd, so the 15-minute delay counts from the request, not from
        // when the ad loads.
        showNativeAdWithDelay();

    }

    /**
     * After 15 minutes it inflates the same ad again, but only if it is loaded and not
     * invalidated; otherwise the run does nothing and nothing is rescheduled.
     */
    private void showNativeAdWithDelay() {
        final long ONE_SECOND_IN_MS = 1000;
        // 60 * 1000 = 60000 ms, so the delay below is 15 * 60000 = 900000 ms.
        final long ONE_MINUTE_IN_MS = 60 * ONE_SECOND_IN_MS;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (nativeAd == null || !nativeAd.isAdLoaded()) {
                    return;
                }
                if (nativeAd.isAdInvalidated()) {
                    return;
                }
                inflateAd(nativeAd);
            }
        }, 15 * ONE_MINUTE_IN_MS);
    }

    /**
     * Builds the native ad view from the ad's fields and registers it for clicks and impressions;
     * called both from onAdLoaded and from the delayed run.
     */
    private void inflateAd(NativeAd nativeAd) {
        // Drops any earlier registration of this ad's views before registerViewForInteraction
        // below registers the new ones.
        nativeAd.unregisterView();

        // Add the Ad view into the ad container.
        nativeAdLayout = findViewById(R.id.native_ad_container);
        LayoutInflater inflater = LayoutInflater.from(StartScreenActivity.this);
        // Inflate the Ad view.
        adView = (LinearLayout) inflater.inflate(R.layout.native_ad_layout, nativeAdLayout, false);
        // addView appends, so each call adds one more inflated layout to the container.
        nativeAdLayout.addView(adView);

        // Add the AdOptionsView
        LinearLayout adChoicesContainer = findViewById(R.id.ad_choices_container);

        AdOptionsView adOptionsView = new AdOptionsView(StartScreenActivity.this, nativeAd, nativeAdLayout);

        // Clearing first keeps a single AdOptionsView in the container however often this runs.
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);

        // Create native UI using the ad metadata.
        AdIconView nativeAdIcon = adView.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
        MediaView nativeAdMedia = adView.findViewById(R.id.native_ad_media);
        TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
        TextView nativeAdBody = adView.findViewById(R.id.native_ad_body);
        TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
        Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

        // Set the Text.
        nativeAdTitle.setText(nativeAd.getAdvertiserName());
        nativeAdBody.setText(nativeAd.getAdBodyText());
        nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
        // INVISIBLE, not GONE, so the button keeps its space in the layout when the ad has no call
        // to action.
        nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        sponsoredLabel.setText(nativeAd.getSponsoredTranslation());

        // Create a list of clickable views
        List<View> clickableViews = new ArrayList<>();
        // Only the title and the call-to-action button are passed as clickable; the media and icon
        // views are passed separately for rendering.
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);

        // Register the Title and CTA button to listen for clicks.
        nativeAd.registerViewForInteraction(
                adView,
                nativeAdMedia,
                nativeAdIcon,
                clickableViews);
    }

    /**
     * Converts dp to whole pixels with rounding: 16 dp at density 2.75 is 44 px, and 10 dp at 1.5
     * is 15 px.
     */
    public int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * super.onBackPressed is not called, so back never closes this activity directly; it always
     * opens the exit dialog.
     */
    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    /**
     * Held in a field so the no button's listener, built before the dialog exists, can dismiss it;
     * showExitDialog replaces it on each call.
     */
    AlertDialog exitDialog;


    /**
     * Inflates the custom1 layout with yes and no cards into a non-cancelable dialog. No just
     * dismisses it; yes opens Exit, going through refreshExit first when Splash.res_ads is on.
     */
    private void showExitDialog()
    {
        View rowView = LayoutInflater.from(StartScreenActivity.this).inflate(R.layout.custom1, null);
        AlertDialog.Builder exitDialogBuilder = new AlertDialog.Builder(StartScreenActivity.this);
        CardView yes = rowView.findViewById(R.id.rlyes1);
        CardView no = rowView.findViewById(R.id.rlno1);

        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
            }
        });

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With ads enabled, the exit goes through refreshExit() and may show an
                // interstitial. Otherwise Exit opens directly.
                if (Splash.res_ads) {
                    // Same spinner, overlay and touch block as the button ad paths, released by
                    // refreshExit.
                    spin_kit.setVisibility(View.VISIBLE);
                    lnr.setVisibility(View.VISIBLE);
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    refreshExit();
                } else {
                    Intent intent = new Intent(StartScreenActivity.this, Exit.class);
                    startActivity(intent);
                }
            }
        });
        exitDialogBuilder.setView(rowView);
        exitDialog = exitDialogBuilder.create();
        // Not cancelable, so back presses and outside taps do not close it.
        exitDialog.setCancelable(false);
        exitDialog.show();
        // Set after show(); makes the window background transparent so only the card layout's own
        // background shows.
        exitDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
    }

    /**
     * Public and static, so it can be read outside this activity; in this class it starts false
     * and is only ever set to true.
     */
    public static boolean exitAfterAd = false;
    /**
     * The slide pager bound in onCreate; the Update runnable moves it.
     */
    private ViewPager mPager;

    /**
     * Exit path with the same network retry and 500 ms ad polling as refresh, but with no
     * permission check. When an ad is loaded it sets exitAfterAd and shows the ad without starting
     * Exit; every other finishing branch starts Exit after releasing the spinner.
     */
    private void refreshExit() {
        ConnectivityManager check = (ConnectivityManager) this
                .getSystemService(this.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = check.getActiveNetworkInfo();
        if (info == null) {
            new android.support.v7.app.AlertDialog.Builder(StartScreenActivity.this)
                    .setTitle(getResources().getString(R.string.app_name))
                    .setMessage(
                            "Please check your internet connection.")
                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            refreshExit();
                        }
                    }).show().setCancelable(false);
        } else {
            if (Splash.adtype.equals("facebook")) {
                if (!Splash.ads) {
                    // Ads off: release the screen and open Exit at once.
                    spin_kit.setVisibility(View.INVISIBLE);
                    lnr.setVisibility(View.INVISIBLE);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    startActivity(new Intent(StartScreenActivity.this, Exit.class));
                } else {
                    if (Splash.interstitialAd.isAdLoaded()) {
                        spin_kit.setVisibility(View.INVISIBLE);
                        lnr.setVisibility(View.INVISIBLE);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        // exitAfterAd is set just before the interstitial from the exit dialog is
                        // shown. Within this class it is set only on these two exit paths. Exit is
                        // not started here when the ad is shown.
                        StartScreenActivity.exitAfterAd = true;
                        Splash.interstitialAd.show();

                    } else {
                        // Ad not loaded yet, retry shortly
                        if (Splash.ads) {
                            // Polls refreshExit every 500 ms until the interstitial loads; the
                            // spinner and touch block remain meanwhile.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    refreshExit();
                                }
                            }, 500);
                        } else {
                            spin_kit.setVisibility(View.INVISIBLE);
                            lnr.setVisibility(View.INVISIBLE);
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            startActivity(new Intent(StartScreenActivity.this, Exit.class));
                        }
                    }
                }
            } else if (Splash.adtype.equals("admob")) {
                if (!Splash.ads) {
                    spin_kit.setVisibility(View.INVISIBLE);
                    lnr.setVisibility(View.INVISIBLE);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    startActivity(new Intent(StartScreenActivity.this, Exit.class));
                } else {
                    // Admob counterpart, using ginterstitialAd.isLoaded().
                    if (Splash.ginterstitialAd.isLoaded()) {
                        spin_kit.setVisibility(View.INVISIBLE);
                        lnr.setVisibility(View.INVISIBLE);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        StartScreenActivity.exitAfterAd = true;
                        Splash.ginterstitialAd.show();

                    } else {
                        // Ad not loaded yet, retry shortly
                        if (Splash.ads) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    refreshExit();
                                }
                            }, 500);
                        } else {
                            spin_kit.setVisibility(View.INVISIBLE);
                            lnr.setVisibility(View.INVISIBLE);
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            startActivity(new Intent(StartScreenActivity.this, Exit.class));
                        }
                    }
                }
            }
        }
    }
    /**
     * Builds one slide per drawable.
     */
    private ArrayList<ImageModel> populateList(){

        // One ImageModel per entry of myImageList, in the same order, so slide i shows
        // myImageList[i]; an empty array gives an empty list and NUM_PAGES of 0.
        ArrayList<ImageModel> list = new ArrayList<ImageModel>();

        for(int i = 0; i < myImageList.length; i++){
            ImageModel imageModel = new ImageModel();
            imageModel.setImage_drawable(myImageList[i]);
            list.add(imageModel);
        }

        return list;
    }
}
