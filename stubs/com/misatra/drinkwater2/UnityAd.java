/*
 * Stand-in for the rewarded-video ad service. No ad network is reached: show() logs the video it
 * would play and reports it watched to the end through the callback, as the service does when a
 * video completes.
 */
package com.misatra.drinkwater2;

import android.app.Activity;
import android.util.Log;

public class UnityAd {

    private static final String TAG = "UnityAd";

    public interface UnityAdCallback {
        void onOpenLock();
    }

    private Activity activity;
    private boolean testMode;
    private UnityAdCallback callback;

    public UnityAd(Activity activity, boolean testMode) {
        this.activity = activity;
        this.testMode = testMode;
    }

    public void setCallback(UnityAdCallback callback){
        this.callback = callback;
    }

    public void show(){
        Log.i(TAG, "rewarded video");
        if(callback != null) {
            callback.onOpenLock();
        }
    }
}
