/*
 * Shows a splash screen that fetches this app's ad configuration from a server, prepares one
 * interstitial ad and then hands off to StartScreenActivity. checkInternet either starts
 * FetchAdsTask or shows a retry dialog. The task's background step posts the package name and
 * fills the public static fields, and onPostExecute then creates a Facebook or AdMob interstitial,
 * or goes straight on when res_ads was cleared. The first load result from either listener calls
 * refresh once, guarded by adAnswered, and refresh shows the ad when it is loaded or moves on. The
 * window is untouchable while loading, and every path that starts StartScreenActivity clears that
 * flag first.
 */
package com.alvivel.livemotion;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Splash extends AppCompatActivity {
    /**
     * These are public static so the values fetched by FetchAdsTask outlive this activity. They
     * stay null until a fetch succeeds.
     */
    public static String banner_key;
    public static String interstitial_key;
    public static String native_key;
    public static String fb_banner;
    public static String fb_interstitial;
    public static String fb_native;
    /**
     * Starts at 3 and is replaced by the server's "counter" value when the fetch gets that far.
     */
    public static int counter=3;
    public static int increment=1;
    /**
     * Set at the start of each fetch, and cleared when the request or its parsing fails, or the
     * ad type is not one the app handles; onPostExecute then skips ad setup and goes straight on.
     */
    public static Boolean res_ads=true;
    /**
     * image, tc and redirect_url are filled from the same response as the ad keys; nothing in this
     * class reads them back.
     */
    public static String image;
    public static String tc;
    public static String redirect_url;
    /**
     * Null until a response is parsed. After that it is normalized, so when res_ads is still true
     * it holds exactly "facebook" or "admob".
     */
    public static String adtype;
    /**
     * Written by the load listeners (true on load, false on error) and by a failed fetch; refresh
     * reads it to decide whether to wait for an ad or skip it.
     */
    public static boolean ads=true;
    /**
     * Holds the result of the most recent checkInternet call.
     */
    public static boolean connected = false;
    /**
     * Both interstitials are static, so they and their listeners stay reachable after this
     * activity finishes; the dismissal callbacks below keep reloading them.
     */
    public static com.facebook.ads.InterstitialAd interstitialAd;
    public static InterstitialAd ginterstitialAd;
    ProgressBar spin_kit;
    LinearLayout lnr;
    /**
     * 0 until the first listener callback and 1 afterwards. Dismissing an ad reloads it and fires
     * onAdLoaded again, but this guard stops refresh from running a second time.
     */
    int adAnswered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        this.getSupportActionBar().hide();
        AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH");
        adAnswered=0;
        lnr=findViewById(R.id.lnr);
        spin_kit=findViewById(R.id.spin_kit);
        // Starts the whole flow: a connectivity check, then the fetch, then the ad load, then
        // refresh.
        checkInternet();
    }

    /**
     * Runs after the first ad load result. For example, with adtype "admob" and ads true, a loaded
     * ad starts StartScreenActivity, finishes this screen and then shows the ad. If the ad is not
     * loaded yet, refresh re-posts itself every 500 ms until it is. If ads is false, it goes
     * straight on without an ad.
     */
    private void refresh() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        if (netInfo==null){
            // show() returns the dialog and setCancelable(false) is applied to it, so back or
            // outside taps cannot dismiss it; Retry calls refresh again and repeats the check.
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.app_name))
                    .setMessage("Please check your internet connection.")
                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            refresh();
                        }
                    }).show().setCancelable(false);

        }else {
            if (adtype.equals("facebook")) {

                if (!ads){
                    spin_kit.setVisibility(View.INVISIBLE);
                    lnr.setVisibility(View.INVISIBLE);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    startActivity(new Intent( Splash.this, StartScreenActivity.class));
                    finish();
                }else {
                    // The next screen is started and this one finished before show(), so the
                    // interstitial is displayed over StartScreenActivity rather than over the
                    // splash.
                    if (interstitialAd.isAdLoaded()) {
                        spin_kit.setVisibility(View.INVISIBLE);
                        lnr.setVisibility(View.INVISIBLE);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        startActivity(new Intent(Splash.this, StartScreenActivity.class));
                        finish();
                        interstitialAd.show();
                    } else if (ads) {
                        // Polling case: ads is true but the ad has not finished loading, so
                        // refresh checks again after half a second.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                refresh();
                            }
                        }, 500);
                    } else {
                        lnr.setVisibility(View.INVISIBLE);
                        spin_kit.setVisibility(View.INVISIBLE);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        startActivity(new Intent( Splash.this, StartScreenActivity.class));
                        finish();
                    }
                }
            } else if (adtype.equals("admob")) {
                if (!ads){
                    spin_kit.setVisibility(View.INVISIBLE);
                    lnr.setVisibility(View.INVISIBLE);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    startActivity(new Intent(Splash.this, StartScreenActivity.class));
                    finish();
                }else {
                    // Same sequence as the Facebook branch above, using the AdMob isLoaded check
                    // and show call.
                    if (ginterstitialAd.isLoaded()) {
                        spin_kit.setVisibility(View.INVISIBLE);
                        lnr.setVisibility(View.INVISIBLE);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        startActivity(new Intent( Splash.this, StartScreenActivity.class));
                        finish();
                        ginterstitialAd.show();
                    } else if (ads) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                refresh();
                            }
                        }, 500);
                    } else {
                        lnr.setVisibility(View.INVISIBLE);
                        spin_kit.setVisibility(View.INVISIBLE);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        startActivity(new Intent( Splash.this, StartScreenActivity.class));
                        finish();
                    }
                }
            }
        }
    }

    /**
     * Counts as connected if either the mobile or the Wi-Fi network reports CONNECTED. For
     * example, a tablet with no mobile radio gets a null mobile value, and a connected Wi-Fi still
     * makes this true. Otherwise a non-cancelable alert appears, and its Try Again button
     * dismisses it and runs this check again, repeating until a connection is found.
     */
    public void checkInternet() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        // A device without a mobile radio (or without Wi-Fi) has no NetworkInfo for that type.
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if ((mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) || (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED))
        {
            Splash.connected = true;
        }
        else {
            Splash.connected = false;
        }
        if (connected)
        {
            // A new task object is created on each call, because an AsyncTask instance can only be
            // executed once.
            new FetchAdsTask().execute();
        }else {
            android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(this)
                    .create();

            alertDialog.setTitle("Alert");
            alertDialog.setCancelable(false);
            alertDialog.setMessage("Please Check Your Internet Connection");

            // BUTTON_NEUTRAL is the only button, so the user's one choice is to retry.
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Try Again",
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            checkInternet();
                        }
                    });
            alertDialog.show();
        }
    }

    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }

    /**
     * The type parameters go unused: doInBackground returns null, and all results travel through
     * the static fields of Splash.
     */
    private class FetchAdsTask extends AsyncTask<String, String, String> {

        public FetchAdsTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each fetch starts with ads on, so an earlier failed fetch in this process does not
            // keep them off.
            res_ads=true;
            spin_kit.setVisibility(View.VISIBLE);
            lnr.setVisibility(View.VISIBLE);
            // Blocks all touches on the splash while the fetch and ad load run.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }

        /**
         * Fetches the ad configuration for this package from the server, whose address comes from
         * the system property livemotion.adsUrl (default: the original fixed address)
         * */
        @Override
        public String doInBackground(String... params) {
            {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(System.getProperty("livemotion.adsUrl", "https://ads-backend.example/addmob_admin/api.php"));
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                // The form body has a single field, package_name, set to this app's package, so
                // the server returns the configuration for this app.
                nameValuePairs.add(new BasicNameValuePair("package_name", getApplicationContext().getPackageName()));
                try {
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                HttpResponse response = null;
                try {
                    // On an IOException the response stays null, and the check below turns ads
                    // off.
                    response = httpclient.execute(httppost);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                if (response == null) {
                    res_ads=false;
                }
                else {
                    HttpEntity entity = response.getEntity();
                    try {
                        // Each getString or getInt throws JSONException if its key is missing,
                        // which clears res_ads. Fields read before the missing key keep their new
                        // values. For example, if only "tc" is absent, adtype has already been
                        // assigned the server's value, but res_ads ends up false.
                        String result = EntityUtils.toString(entity).trim();
                        JSONObject json = new JSONObject(result);
                        banner_key=json.getString("banner_key");
                        interstitial_key=json.getString("interstitial_key");
                        // native_key is filled from the response's "rewarded" field.
                        native_key=json.getString("rewarded");
                        fb_banner=json.getString("fb_banner");
                        fb_interstitial=json.getString("fb_interstitial");
                        fb_native=json.getString("fb_native");
                        counter=json.getInt("counter");
                        image=json.getString("image");
                        redirect_url=json.getString("redirect_url");
                        adtype=json.getString("adtype");
                        tc=json.getString("tc");
                        // Only "facebook" and "admob" are handled in onPostExecute and refresh. An
                        // empty value becomes facebook and "ad mob" becomes admob; any other value
                        // turns ads off, as a failed fetch does.
                        if (adtype.equals("")){
                            adtype="facebook";
                        }
                        if (adtype.equals("ad mob")){
                            adtype="admob";
                        }
                        if (!adtype.equals("facebook") && !adtype.equals("admob")){
                            res_ads=false;
                        }

                    } catch (IOException e) {
                        res_ads=false;
                        e.printStackTrace();
                    } catch (JSONException e) {
                        res_ads=false;
                        e.printStackTrace();
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // res_ads is true only after a complete parse that gave a supported adtype, so exactly
            // one of the two branches below runs.
            if (res_ads) {

                if (adtype.equals("facebook")) {
                    // Uses the Facebook placement id from the fb_interstitial field of the
                    // response.
                    interstitialAd = new com.facebook.ads.InterstitialAd(Splash.this, fb_interstitial);
                    interstitialAd.setAdListener(new InterstitialAdListener() {
                        @Override
                        public void onInterstitialDismissed(Ad ad) {
                            // When StartScreenActivity.exitAfterAd is set, dismissing the ad opens
                            // Exit and clears the flag so this happens once. Otherwise the next
                            // interstitial is loaded so one is ready again.
                            if(StartScreenActivity.exitAfterAd){
                                StartScreenActivity.exitAfterAd=false;
                                Intent intent =new Intent(Splash.this,Exit.class);
                                startActivity(intent);
                            }
                            else
                                interstitialAd.loadAd();

                        }

                        @Override
                        public void onError(Ad ad, AdError adError) {
                            // A failed load turns ads off. If this is the first answer, refresh
                            // then goes straight to StartScreenActivity.
                            ads=false;
                            if (adAnswered==0){
                                adAnswered=1;
                                refresh();
                            }
                        }

                        @Override
                        public void onAdLoaded(Ad ad) {
                            // The first successful load lets refresh show the ad. Later reloads
                            // only replace the ready ad and leave adAnswered unchanged.
                            ads=true;
                            if (adAnswered==0){
                                adAnswered=1;
                                refresh();
                            }

                        }

                        @Override
                        public void onAdClicked(Ad ad) {
                        }

                        @Override
                        public void onLoggingImpression(Ad ad) {
                        }

                        @Override
                        public void onInterstitialDisplayed(Ad ad) {
                        }

                    });
                    // The load runs asynchronously, and refresh happens only through the callbacks
                    // above.
                    interstitialAd.loadAd();
                }
                else if (adtype.equals("admob")) {
                    {
                        // The AdMob interstitial takes its unit id from interstitial_key, not from
                        // the banner or "rewarded" keys.
                        ginterstitialAd = new InterstitialAd(Splash.this);
                        ginterstitialAd.setAdUnitId(interstitial_key);
                        ginterstitialAd.setAdListener(new AdListener() {

                            @Override
                            public void onAdLoaded() {
                                // Mirrors the Facebook onAdLoaded: it records that an ad is
                                // available and triggers refresh only on the first answer.
                                ads=true;
                                if (adAnswered==0){
                                    adAnswered=1;
                                    refresh();
                                }
                            }

                            @Override
                            public void onAdFailedToLoad(int i) {
                                // The int argument is AdMob's error code. It is ignored here: any
                                // failure turns ads off and, if it is the first answer, moves on
                                // through refresh.
                                ads=false;
                                if (adAnswered==0){
                                    adAnswered=1;
                                    refresh();
                                }
                            }

                            @Override
                            public void onAdOpened() {

                            }

                            @Override
                            public void onAdClosed() {
                                // Same rule as onInterstitialDismissed above: it opens Exit once
                                // when exitAfterAd is set, and otherwise requests a fresh ad so
                                // one is ready again.
                                if(StartScreenActivity.exitAfterAd){
                                    StartScreenActivity.exitAfterAd=false;
                                    Intent intent =new Intent(Splash.this,Exit.class);
                                    startActivity(intent);
                                }
                                else
                                    ginterstitialAd.loadAd(new AdRequest.Builder().build());
                            }

                            @Override
                            public void onAdLeftApplication() {

                            }

                            @Override
                            public void onAdClicked() {

                            }
                        });
                        // A default AdRequest with no extra targeting starts the first load.
                        ginterstitialAd.loadAd(new AdRequest.Builder().build());
                    }
                }
            }else{
                // Reached when the fetch failed or gave an unsupported adtype. Ads are recorded as
                // off and the app moves on at once, without loading any interstitial or waiting
                // for refresh.
                ads=false;
                spin_kit.setVisibility(View.INVISIBLE);
                lnr.setVisibility(View.INVISIBLE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                startActivity(new Intent( Splash.this, StartScreenActivity.class));
                finish();
            }
        }
    }
}
