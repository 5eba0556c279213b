/*
 * Stand-in for the liquidfun paint GL renderer, which simulates and draws the particle world.
 * The engine is not rebuilt here: this keeps the activity it is started with and counts the
 * frames it is asked for, and draws nothing.
 */
package com.google.fpl.liquidfunpaint;

import android.app.Activity;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Renderer implements GLSurfaceView.Renderer {

    private static final Renderer sInstance = new Renderer();

    public int totalFrames = 0;

    private Activity mActivity;
    private boolean mSimulating = false;

    public static Renderer getInstance() {
        return sInstance;
    }

    public void init(Activity activity) {
        mActivity = activity;
    }

    public void startSimulation() {
        mSimulating = true;
    }

    public void reset() {
        totalFrames = 0;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (mSimulating) {
            totalFrames++;
        }
    }
}
