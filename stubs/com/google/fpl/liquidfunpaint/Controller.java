/*
 * Stand-in for the liquidfun paint controller, which turns touches into particles with the
 * selected tool. The engine is not rebuilt here: this keeps the selected tool and whether it is
 * paused, and takes a touch only while a tool is selected.
 */
package com.google.fpl.liquidfunpaint;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import com.google.fpl.liquidfunpaint.tool.Tool;

public class Controller {

    private final Activity mActivity;
    private Tool mTool;
    private boolean mPaused = false;

    public Controller(Activity activity) {
        mActivity = activity;
    }

    public boolean onTouch(View v, MotionEvent event) {
        return mTool != null;
    }

    public void reset() {
    }

    public void setTool(Tool.ToolType type) {
        mTool = type == null ? null : Tool.getTool(type);
    }

    public void onResume() {
        mPaused = false;
    }

    public void onPause() {
        mPaused = true;
    }
}
