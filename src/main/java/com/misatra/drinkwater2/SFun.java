package com.misatra.drinkwater2;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.ContextCompat;

/**
 * Values the game keeps across restarts (unlocked drinks, first start), stored as strings in the
 * app's shared preferences, and colour lookups for the particle tool.
 */
public class SFun {

    private Context context;
    private SharedPreferences prefs;

    public SFun(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("drinkwater2", Context.MODE_PRIVATE);
    }

    /** Returns the stored value, or "" when nothing is stored under the name. */
    public String getVar(String name){
        return prefs.getString(name, "");
    }

    public void setVar(String name, String value){
        prefs.edit().putString(name, value).apply();
    }

    public int getColorId(int colorRes){
        return ContextCompat.getColor(context, colorRes);
    }
}
