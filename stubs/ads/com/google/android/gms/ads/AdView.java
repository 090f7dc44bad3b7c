// Stand-in for the ad service's banner (not served here): a plain view that logs its load.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        // The real AdView fetches an ad; this one only logs.
        Log.d("Ads", "banner loaded");
    }
}
