/*
 * Stand-in for the interstitial ad service. No ad network is reached: it shows nothing and logs
 * the ad it would show.
 */
package com.misatra.drinkwater2;

import android.app.Activity;
import android.util.Log;

public class GAdv {

    private static final String TAG = "GAdv";

    private Activity activity;

    public GAdv(Activity activity) {
        this.activity = activity;
    }

    public void showAD(int type){
        Log.i(TAG, "interstitial ad " + type);
    }
}
