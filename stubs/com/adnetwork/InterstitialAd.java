// Stand-in for the ad network's interstitial: showing it only writes to the log.
package com.adnetwork;

public class InterstitialAd {
    public void show() {
        android.util.Log.i("InterstitialAd", "interstitial shown");
    }
}
