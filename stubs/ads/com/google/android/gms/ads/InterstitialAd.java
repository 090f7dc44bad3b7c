// Stand-in for the ad service's interstitial (not served here): loadAd marks it loaded, show logs
// it, clears that and tells the listener it was closed, as if the person closed it.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        // Loaded at once; the real ad loads asynchronously, and isLoaded stays false meanwhile.
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        Log.d("Ads", "interstitial shown");
        if (listener != null) {
            listener.onAdClosed();
        }
    }
}
