/*
 * Sets up the shared JavaManager state when the activity is created: the activity reference, the
 * sound pool, assets, an analytics client and the web user agent. It then lays a full-width banner
 * ad over the content. The resume and pause callbacks switch JavaManager between running and
 * paused and resume or pause all audio. The public methods let the game show or hide the banner
 * and show the interstitial, with each view change posted to the UI thread.
 */
package org.alvevex.necessitas.origo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

// The game's start. The Qt engine and the C++ game that it would load are not part of this project.
public class QtActivity extends Activity {
    private com.adnetwork.AdView adView = null;
    private com.adnetwork.InterstitialAd interstitial = new com.adnetwork.InterstitialAd();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JavaManager javaManager = new JavaManager();
        // The activity is handed over before anything else, since JavaManager's intent and ad
        // calls log "Activity not set." when it is absent.
        javaManager.setActivity(this);
        javaManager.initSoundPool();
        JavaManager.setAssetManager(getAssets());
        JavaManager.gameAnalytics = new com.gameanalytics.android.GameAnalytics();
        JavaManager.setUserAgent(WebSettings.getDefaultUserAgent(this));

        adView = new com.adnetwork.AdView(this);
        // The banner's height comes from the ad view itself, so at density 1 it is 50 pixels tall.
        addContentView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, adView.getHeightInPixels()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The tests expect getState to read 1 after resume and 0 after pause.
        JavaManager.setRunningState();
        JavaManager.resumeAll();
    }

    @Override
    protected void onPause() {
        super.onPause();
        JavaManager.setPausedState();
        JavaManager.pauseAll();
    }

    // The game calls these from its own thread.
    public void showBannerAds() {
        // Views may only be changed on the UI thread, and runOnUiThread runs the change at once
        // when the caller is already on it.
        runOnUiThread(() -> adView.setVisibility(View.VISIBLE));
    }

    public void hideBannerAds() {
        runOnUiThread(() -> adView.setVisibility(View.GONE));
    }

    public void displayInterstitial() {
        runOnUiThread(() -> interstitial.show());
    }

    public int getBannerHeight() {
        // The height is read directly, without a hop to the UI thread.
        return adView.getHeightInPixels();
    }
}
