/*
 * Runs a drink-pouring toy: a gradient menu leads to a chooser of twelve drinks, and each choice
 * plays in one of two modes. For the choices in liquidM, touches on a GLSurfaceView pour particles
 * through the LiquidFun Controller and Renderer. For the others, a glass image rises,
 * accelerometer tilt drains it step by step through the animH/animR loop, and a shake refills it,
 * with fruit overlays drifting for some choices. Shared flags (mainScreen, startWater, startAnim,
 * runAnim, endGame) hand control between the sensor callback, the animator listeners and the
 * Handler loop. Choices 7 to 12 stay locked until a UnityAd callback marks them in sFun, and every
 * second screen change shows a GAdv ad.
 */
package com.misatra.drinkwater2;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.fpl.liquidfunpaint.Controller;
import com.google.fpl.liquidfunpaint.Renderer;
import com.google.fpl.liquidfunpaint.tool.Tool;

import java.util.ArrayList;
import java.util.Random;

/**
 * Listens to the accelerometer for tilt and shake, and receives the UnityAd callback that unlocks
 * the drink held in choose.
 */
public class MainActivity
        extends AppCompatActivity
        implements SensorEventListener, UnityAd.UnityAdCallback {

    private static final String TAG = "MainActivity";

    private GLSurfaceView mWorldView;
    private Controller mController;

    /**
     * Selected drink, 1 to 12. It picks the drawable and sound names and, through checkLiquid and
     * checkFruit, the play mode.
     */
    private int choose = 1;
    /**
     * True until the first startGame call, which stores the glass's untouched position in startX
     * and startY.
     */
    private boolean startGame = true;

    /**
     * Axis readings from the last throttled sensor event; onSensorChanged compares them with the
     * next reading to detect a shake.
     */
    private float last_sensor_x = 0;
    private float last_sensor_y = 0;
    private float last_sensor_z = 0;
    /**
     * Compared with the scaled change rate computed in onSensorChanged, not with a raw
     * acceleration.
     */
    private static final int SHAKE_THRESHOLD = 800;
    private long lastUpdate = 0;

    /**
     * While true, onSensorChanged ignores all events. setChoose clears it and backButton sets it
     * again.
     */
    private boolean mainScreen = true;
    /**
     * One-shot gate for startAnim(): set when the rise ends or when animR stops looping, and
     * cleared when the loop is posted, so only one drain loop runs at a time.
     */
    private boolean startAnim = false;
    /**
     * True while the phone is tilted past 5 on the x axis; animR keeps rescheduling itself only
     * while it holds.
     */
    private boolean runAnim = false;
    /**
     * Draining is allowed only after the rise animation has finished and until a shake refill
     * starts.
     */
    private boolean startWater = false;
    /**
     * Drain steps taken since the glass last reached its raised position; each step moves the
     * target y one ctH further down.
     */
    private int countAnim = 0;
    /**
     * Set once the glass sinks to startY + 0.3 * displayH; a shake refills the glass only while it
     * is set.
     */
    private boolean endGame = false;

    private int displayW;
    private int displayH;
    private int startX;
    private int startY;
    private int endX;
    private int endY;

    /**
     * Fruit overlays are square, 40% of the screen width; fruitAnim keeps their x range inside the
     * screen with it.
     */
    private int fruitSize;

    private SensorManager senSensorManager;
    private Sensor senAccelerometer;

    private MediaPlayer sound;
    private MediaPlayer sound_out;

    /**
     * Choices simulated as particles; every other choice uses the rising-glass images.
     */
    private int[] liquidM = {4, 6, 9, 11};
    /**
     * Choices whose overlay images drift around; setChoose adds overlay images for exactly these
     * values.
     */
    private int[] fruitM = {5, 7, 8, 10, 12};

    private GAdv adv;
    private SFun sFun;
    private UnityAd unityAd;

    /**
     * showAd shows an ad only when the count is odd before it is incremented, so on the 2nd, 4th,
     * 6th... call.
     */
    private int countGames = 0;

    private ObjectAnimator waterAnimStart;
    private ObjectAnimator waterAnim;
    private ObjectAnimator waterAnim2;
    private AnimationDrawable animationUp;

    /**
     * Fruit AnimatorSets kept so backButton can detach and cancel them; they would otherwise
     * restart forever.
     */
    private ArrayList<AnimatorSet> as = new ArrayList<AnimatorSet>();

    private RelativeLayout fruitLayout;

    /**
     * Blinks the shake prompt between half and full opacity, reversing every 300 ms without end.
     */
    private AlphaAnimation aa;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before setContentView, which is why this runs
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);

        // The native libraries are loaded before the renderer and controller below are created.
        System.loadLibrary("liquidfun");
        System.loadLibrary("liquidfun_jni");

        setContentView(R.layout.activity_main);

        adv = new GAdv(this);
        sFun = new SFun(this);
        unityAd = new UnityAd(this, false);
        unityAd.setCallback(this);

        // Registered here and again in onResume; onPause unregisters it.
        senSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        senAccelerometer = senSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        senSensorManager.registerListener(this, senAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);

        // Sizes must be set before any choice is played, because setChoose and fruitAnim read
        // displayW, displayH and fruitSize.
        setSizes();

        // Wires buttons choose1 to choose12 by looking up their ids by name.
        for(int i = 1; i <= 12; i++){
            final int finalI = i;
            int chooseId = getResources().getIdentifier("choose"+finalI, "id", getPackageName());
            findViewById(chooseId).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // choose is set before the lock check, so a later onOpenLock unlocks the drink
                    // that was tapped.
                    choose = finalI;
                    // Choices 7 and up need the stored value "1"; otherwise the unlock popup opens
                    // instead of the drink.
                    if(finalI >= 7 && !sFun.getVar("choose"+finalI).equals("1")){
                        findViewById(R.id.popup).setVisibility(View.VISIBLE);
                    }else {
                        setChoose();
                    }
                }
            });
        }

        // An empty listener makes the view clickable, so it consumes taps that would otherwise
        // reach the views beneath it; the same holds for the three listeners below.
        findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        findViewById(R.id.choose_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        findViewById(R.id.water_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        findViewById(R.id.popup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        findViewById(R.id.popup_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.popup).setVisibility(View.INVISIBLE);
            }
        });
        findViewById(R.id.popup_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.popup).setVisibility(View.INVISIBLE);

                // Unlocking happens later, in onOpenLock, when the ad reports back.
                unityAd.show();
            }
        });

        aa = new AlphaAnimation(0.5f, 1.0f);
        aa.setDuration(300);
        aa.setRepeatMode(Animation.REVERSE);
        aa.setRepeatCount(Animation.INFINITE);

        // Initialize the renderer singleton.
        Renderer renderer = Renderer.getInstance();
        // Initialized before the controller is built and before the view gets the renderer.
        Renderer.getInstance().init(this);
        mController = new Controller(this);

        mWorldView = findViewById(R.id.world);
        mWorldView.setEGLContextClientVersion(2);
        // RGBA 8-8-8-8 with a 16-bit depth buffer and no stencil; together with the translucent
        // holder format, layouts behind the GL view show through.
        mWorldView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        mWorldView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        mWorldView.setPreserveEGLContextOnPause(true);
        mWorldView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Each press restarts the pour sound, and release frees it again through
                        // stopMusic.
                        startMusic();

                        // Records the first touch so setChoose stops showing the tap hint on later
                        // plays.
                        if(sFun.getVar("firststart").equals("")){
                            sFun.setVar("firststart", "1");
                        }

                        findViewById(R.id.tap).setVisibility(View.INVISIBLE);
                        break;
                    case MotionEvent.ACTION_UP:
                        stopMusic();
                        break;
                }

                // Every touch is still passed to the controller, which does the actual pouring.
                return mController.onTouch(v, event);
            }
        });
        mWorldView.setRenderer(renderer);
        renderer.startSimulation();

        Renderer.getInstance().reset();
        mController.reset();

        fruitLayout = findViewById(R.id.fruit_layout);

        // One gradient object is shared by the menu and the inner layout.
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[] {Color.parseColor("#e5bd80"), Color.parseColor("#036d87")});
        g.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        findViewById(R.id.menu).setBackgroundDrawable(g);
        findViewById(R.id.inner_layout).setBackgroundDrawable(g);
    }

    private void setSizes(){
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        displayH = displaymetrics.heightPixels;
        displayW = displaymetrics.widthPixels;

        // ratio3 is the height-to-width ratio of choose_2_up. For example, a 500x1000 bitmap gives
        // 2.0, so on a 1920 px tall screen waterup gets 3840 px and waterup_back a 1920 px bottom
        // margin.
        BitmapDrawable bd3 = (BitmapDrawable)ContextCompat.getDrawable(this, R.drawable.choose_2_up);
        float ratio3 = (float)bd3.getBitmap().getHeight() / bd3.getBitmap().getWidth();

        RelativeLayout.LayoutParams waterup_lp = (RelativeLayout.LayoutParams)findViewById(R.id.waterup).getLayoutParams();
        waterup_lp.height = (int)(displayH * ratio3);
        findViewById(R.id.waterup).setLayoutParams(waterup_lp);

        RelativeLayout.LayoutParams waterup_back = (RelativeLayout.LayoutParams)findViewById(R.id.waterup_back).getLayoutParams();
        waterup_back.bottomMargin = (int)(displayH * ratio3 / 2);
        findViewById(R.id.waterup_back).setLayoutParams(waterup_back);

        FrameLayout.LayoutParams waterup_layout = (FrameLayout.LayoutParams)findViewById(R.id.waterup_layout).getLayoutParams();
        // The glass container is a square three screen heights on each side.
        waterup_layout.width = displayH * 3;
        waterup_layout.height = displayH * 3;
        findViewById(R.id.waterup_layout).setLayoutParams(waterup_layout);

        AutoResizeTextView textView = findViewById(R.id.playText);
        AutoResizeTextView textView2 = findViewById(R.id.moreText);

        Typeface typeface = Typeface.createFromAsset(getAssets(), "arciform_sans_cyr_la.otf");
        textView.setTypeface(typeface);
        textView2.setTypeface(typeface);

        fruitSize = (int)(displayW * 0.4);
    }

    /**
     * Switches from the menu to the chooser and refreshes the lock icons.
     */
    public void startGame(View v){
        showAd();

        findViewById(R.id.menu).setVisibility(View.INVISIBLE);
        findViewById(R.id.inner_layout).setVisibility(View.VISIBLE);

        updateViews();

        // Runs only once, so startX and startY hold the position before any rise or drain
        // animation has moved the glass; backButton restores it there.
        if(startGame) {
            startGame = false;

            startX = (int) findViewById(R.id.waterup_layout).getX();
            startY = (int) findViewById(R.id.waterup_layout).getY();
        }
    }

    private void showAd(){
        if(countGames % 2 != 0) {
            adv.showAD(0);
        }

        countGames++;
    }

    /**
     * Tries the store app first, then falls back to the web store page when no activity handles
     * the market URI.
     */
    public void moreGames(View v){
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://search?q=pub:ExampleStudio")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/search?q=pub:ExampleStudio")));
        }
    }

    /**
     * Returns from any game or chooser screen to the menu and undoes all game state so the next
     * setChoose starts fresh.
     */
    private void backButton(){
        showAd();

        findViewById(R.id.menu).setVisibility(View.VISIBLE);
        findViewById(R.id.menu).requestLayout();
        findViewById(R.id.menu).invalidate();

        findViewById(R.id.inner_layout).setVisibility(View.INVISIBLE);

        stopMusic();

        // Cancelling the animators stops them from moving the glass after its position is reset
        // below.
        if(waterAnimStart != null) {
            waterAnimStart.cancel();
        }
        if(waterAnim != null) {
            waterAnim.cancel();
        }
        if(waterAnim2 != null) {
            waterAnim2.cancel();
        }

        if(animationUp != null && animationUp.isRunning()) {
            animationUp.stop();
        }

        for(int i = 0; i < fruitLayout.getChildCount(); i++) {
            View nextChild = fruitLayout.getChildAt(i);
            nextChild.clearAnimation();
        }
        // The fruit sets restart themselves in onAnimationEnd, which cancel also calls, so their
        // listeners go first.
        for(AnimatorSet as_fruit : as) {
            as_fruit.removeAllListeners();
            as_fruit.cancel();
        }
        as.clear();

        // setX/setY override the translation left by the rise and drain animators, putting the
        // glass back where startGame found it.
        findViewById(R.id.waterup_layout).setX(startX);
        findViewById(R.id.waterup_layout).setY(startY);

        fruitLayout.removeAllViews();

        // Stops a pending drain step so animR cannot run after the reset.
        animH.removeCallbacks(animR);

        mainScreen = true;
        startWater = false;
        endGame = false;
        startAnim = false;
        runAnim = false;
        countAnim = 0;

        findViewById(R.id.shake).clearAnimation();
        findViewById(R.id.shake).setVisibility(View.INVISIBLE);

        Renderer.getInstance().reset();
        mController.reset();

        // With no tool, touches on the hidden GL view do not pour.
        mController.setTool(null);
        mWorldView.setVisibility(View.INVISIBLE);
        findViewById(R.id.water_layout).setVisibility(View.INVISIBLE);
    }

    /**
     * Starts the chosen drink in one of two modes and enables sensor handling by clearing
     * mainScreen.
     */
    private void setChoose() {
        showAd();

        if(!checkLiquid(choose)) {
            findViewById(R.id.water_layout).setVisibility(View.VISIBLE);
            mWorldView.setVisibility(View.INVISIBLE);
            findViewById(R.id.tap).setVisibility(View.INVISIBLE);

            // Each glass drink needs drawables named choose_<n>_up, _up1 and _up2 for a
            // three-frame loop and choose_<n>_full for the static image.
            int choosedIdBgUp = getResources().getIdentifier("choose_" + choose + "_up", "drawable", getPackageName());
            int choosedIdBgUp2 = getResources().getIdentifier("choose_" + choose + "_up1", "drawable", getPackageName());
            int choosedIdBgUp3 = getResources().getIdentifier("choose_" + choose + "_up2", "drawable", getPackageName());

            Bitmap d = BitmapFactory.decodeResource(getResources(), choosedIdBgUp);
            // All frames are scaled to screen width at the first frame's aspect ratio; for
            // example, a 720x1280 frame on a 1080 px wide screen gets nh = 1280 * 1.5 = 1920.
            int nh = (int) (d.getHeight() * (displayW * 1.0f / d.getWidth()));
            Bitmap scaled = Bitmap.createScaledBitmap(d, displayW, nh, true);
            Bitmap d2 = BitmapFactory.decodeResource(getResources(), choosedIdBgUp2);
            Bitmap scaled2 = Bitmap.createScaledBitmap(d2, displayW, nh, true);
            Bitmap d3 = BitmapFactory.decodeResource(getResources(), choosedIdBgUp3);
            Bitmap scaled3 = Bitmap.createScaledBitmap(d3, displayW, nh, true);
            animationUp = new AnimationDrawable();
            animationUp.setOneShot(false);

            BitmapDrawable frame = new BitmapDrawable(scaled);
            BitmapDrawable frame2 = new BitmapDrawable(scaled2);
            BitmapDrawable frame3 = new BitmapDrawable(scaled3);
            // Three frames at 200 ms each repeat every 600 ms, since the drawable is not one-shot.
            animationUp.addFrame(frame, 200);
            animationUp.addFrame(frame2, 200);
            animationUp.addFrame(frame3, 200);
            animationUp.start();

            ((ImageView) findViewById(R.id.waterup)).setImageDrawable(animationUp);

            int choosedIdBg = getResources().getIdentifier("choose_" + choose + "_full", "drawable", getPackageName());
            ((ImageView) findViewById(R.id.water)).setImageResource(choosedIdBg);

            ArrayList<Integer> imgIds = new ArrayList<>();

            // The overlays per choice match fruitM, so fruitAnim below always finds children to
            // animate.
            if(choose == 5){
                imgIds.add(R.drawable.ice_1);
                imgIds.add(R.drawable.ice_2);
                imgIds.add(R.drawable.ice_3);
            }else if(choose == 7){
                imgIds.add(R.drawable.kivi);
                imgIds.add(R.drawable.kivi);
            }else if(choose == 8){
                imgIds.add(R.drawable.malina);
                imgIds.add(R.drawable.ejevika);
                imgIds.add(R.drawable.strawberry);
            }else if(choose == 10){
                imgIds.add(R.drawable.cherry);
                imgIds.add(R.drawable.cherry);
            }else if(choose == 12){
                imgIds.add(R.drawable.malina);
                imgIds.add(R.drawable.malina);
                imgIds.add(R.drawable.ejevika);
                imgIds.add(R.drawable.ejevika);
            }

            for(int i = 0; i < imgIds.size(); i++) {
                ImageView iv = new ImageView(this);
                iv.setLayoutParams(new RelativeLayout.LayoutParams(fruitSize, fruitSize));
                iv.setAlpha(0.8f);
                iv.setImageResource(imgIds.get(i));
                fruitLayout.addView(iv);
            }

            if(checkFruit(choose)) {
                fruitAnim();
            }

            // Raises the glass; draining can begin only when this rise ends.
            startAnimStart();
        }else{
            findViewById(R.id.water_layout).setVisibility(View.INVISIBLE);
            mWorldView.setVisibility(View.VISIBLE);

            // The tap hint appears only until the first touch on the GL view has been recorded.
            if(sFun.getVar("firststart").equals("1")){
                findViewById(R.id.tap).setVisibility(View.INVISIBLE);
            }else {
                findViewById(R.id.tap).setVisibility(View.VISIBLE);
            }

            // Every liquid choice (4, 6, 9, 11) sets its own water colour before the tool is
            // selected.
            if(choose == 4){
                Tool.getTool(Tool.ToolType.WATER).setColor(sFun.getColorId(R.color.choose4));
            }
            if(choose == 6){
                Tool.getTool(Tool.ToolType.WATER).setColor(sFun.getColorId(R.color.choose6));
            }
            if(choose == 9){
                Tool.getTool(Tool.ToolType.WATER).setColor(sFun.getColorId(R.color.choose9));
            }
            if(choose == 11){
                Tool.getTool(Tool.ToolType.WATER).setColor(sFun.getColorId(R.color.choose11));
            }

            mController.setTool(Tool.ToolType.WATER);
        }

        mainScreen = false;

        findViewById(R.id.inner_layout).setVisibility(View.INVISIBLE);
    }

    Handler animH = new Handler();
    /**
     * One drain step, repeated every 200 ms while the phone stays tilted. ctH uses integer
     * division before becoming a float: on a 1920 px screen the rise spans about -1344 px and
     * (int)(38.4) is 38, so ctH = -35 and each step targets 35 px lower. Reaching startY + 576
     * from 1344 px above startY then takes about 55 steps, roughly 11 seconds of tilt.
     */
    Runnable animR = new Runnable() {
        @Override
        public void run() {

            countAnim++;

            float ctH = (endY - startY) / (int)(displayH * 0.02);

            waterAnim = ObjectAnimator.ofFloat(findViewById(R.id.waterup_layout), "y", (int) (endY - (countAnim * ctH)));
            waterAnim.setDuration(200);
            waterAnim.setInterpolator(new LinearInterpolator());
            waterAnim.start();

            // When the loop stops, either because of a level phone or a drained glass, startAnim
            // is reopened so the next tilt can post a new loop.
            if(!runAnim || findViewById(R.id.waterup_layout).getY() >= startY + displayH * 0.3) {
                startAnim = true;
            }else{
                animH.postDelayed(animR, 200);
            }

            // The same drained check as in onSensorChanged, so the shake prompt appears even while
            // the phone is held still.
            if(findViewById(R.id.waterup_layout).getY() >= startY + displayH * 0.3) {
                endGame = true;

                if (findViewById(R.id.shake).getVisibility() == View.INVISIBLE) {
                    findViewById(R.id.shake).setVisibility(View.VISIBLE);
                    findViewById(R.id.shake).clearAnimation();
                    findViewById(R.id.shake).startAnimation(aa);
                }
            }
        }
    };

    /**
     * Posts the drain loop at most once per opening of the gate, and only while the glass is above
     * the drained line.
     */
    private void startAnim() {
        if(startAnim) {
            startAnim = false;

            if(findViewById(R.id.waterup_layout).getY() < startY + displayH * 0.3) {

                startMusicOut();

                animH.postDelayed(animR, 0);
            }
        }
    }

    /**
     * Raises the glass and restarts the pour sound; stopMusic releases both players, so a fresh
     * player is created for the current choice.
     */
    private void startAnimStart() {
        findViewById(R.id.shake).clearAnimation();
        findViewById(R.id.shake).setVisibility(View.INVISIBLE);

        stopMusic();
        startMusic();

        // A single target value animates from the current translation, so a refill after draining
        // climbs back to the same height of 0.7 screen heights above the layout position.
        waterAnimStart = ObjectAnimator.ofFloat(findViewById(R.id.waterup_layout), "translationY", -(float)(displayH * 0.7));
        waterAnimStart.setDuration(4000);
        waterAnimStart.setInterpolator(new AccelerateDecelerateInterpolator());
        waterAnimStart.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The end position becomes endY, the reference from which animR measures each
                // drain step.
                endX = (int) findViewById(R.id.waterup_layout).getX();
                endY = (int) findViewById(R.id.waterup_layout).getY();

                startWater = true;
                startAnim = true;

                countAnim = 0;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        waterAnimStart.start();
    }

    /**
     * Each fruit drifts to a random rotation and position. On every end, the same three animators
     * get new values from the current ones, so the drift never stops on its own.
     */
    private void fruitAnim() {
        for(int i = 0; i < fruitLayout.getChildCount(); i++) {
            final View nextChild = fruitLayout.getChildAt(i);

            final AnimatorSet as_fruit = new AnimatorSet();
            // Targets fall in [0, displayW - fruitSize) for x and [displayH / 3, displayH -
            // fruitSize) for y. For example, on a 1080x1920 screen with fruitSize 432, x lies in
            // [0, 648) and y in [640, 1488).
            as_fruit.playTogether(
                    ObjectAnimator.ofFloat(nextChild, "rotation", new Random().nextInt(360)),
                    ObjectAnimator.ofFloat(nextChild, "x", new Random().nextInt(displayW - fruitSize)),
                    ObjectAnimator.ofFloat(nextChild, "y", new Random().nextInt(displayH * 2 / 3 - fruitSize) + displayH / 3)
            );
            // Each leg lasts between 6000 and 6999 ms.
            as_fruit.setDuration(new Random().nextInt(1000) + 6000);
            as_fruit.setInterpolator(new LinearInterpolator());
            as_fruit.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Child order follows playTogether: rotation, x, then y. Each new leg starts
                    // from the view's current value, so a fruit continues from where the previous
                    // leg ended.
                    ArrayList<Animator> legs = as_fruit.getChildAnimations();
                    ((ObjectAnimator) legs.get(0)).setFloatValues(nextChild.getRotation(), new Random().nextInt(360));
                    ((ObjectAnimator) legs.get(1)).setFloatValues(nextChild.getX(), new Random().nextInt(displayW - fruitSize));
                    ((ObjectAnimator) legs.get(2)).setFloatValues(nextChild.getY(), new Random().nextInt(displayH * 2 / 3 - fruitSize) + displayH / 3);
                    as_fruit.setDuration(new Random().nextInt(1000) + 6000);
                    as_fruit.start();
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            as_fruit.start();

            as.add(as_fruit);
        }
    }

    /**
     * Creates the pour-in player lazily for the current choice, then plays it from the start.
     * MediaPlayer.create can return null, which leaves the sound off.
     */
    private void startMusic(){
        if(sound == null) {
            if (choose == 1) {
                sound = MediaPlayer.create(this, R.raw.water_in);
            } else if (choose == 2) {
                sound = MediaPlayer.create(this, R.raw.cofe_in);
            } else if (choose == 3) {
                sound = MediaPlayer.create(this, R.raw.chok_in);
            } else if (choose == 4) {
                sound = MediaPlayer.create(this, R.raw.juice_in);
            } else if (choose == 5) {
                sound = MediaPlayer.create(this, R.raw.tea_in);
            } else if (choose == 6) {
                sound = MediaPlayer.create(this, R.raw.smuzi_in);
            } else if (choose == 7) {
                sound = MediaPlayer.create(this, R.raw.qiwi_in);
            } else if (choose == 8) {
                sound = MediaPlayer.create(this, R.raw.smuzi_in);
            } else if (choose == 9) {
                sound = MediaPlayer.create(this, R.raw.pomegranate_in);
            } else if (choose == 10) {
                sound = MediaPlayer.create(this, R.raw.pomegranate_in);
            } else if (choose == 11) {
                sound = MediaPlayer.create(this, R.raw.juce_in);
            } else if (choose == 12) {
                sound = MediaPlayer.create(this, R.raw.smuzi_in);
            }
        }
        if(sound != null) {
            sound.seekTo(0);
            sound.start();
        }
    }

    /**
     * Same as startMusic, but for the looping pour-out sound. An existing player is rewound, so
     * each new tilt replays from the beginning.
     */
    private void startMusicOut(){
        if(sound_out == null) {
            if (choose == 1) {
                sound_out = MediaPlayer.create(this, R.raw.water_out);
            } else if (choose == 2) {
                sound_out = MediaPlayer.create(this, R.raw.cofe_out);
            } else if (choose == 3) {
                sound_out = MediaPlayer.create(this, R.raw.chok_out);
            } else if (choose == 4) {
                sound_out = MediaPlayer.create(this, R.raw.juice_out);
            } else if (choose == 5) {
                sound_out = MediaPlayer.create(this, R.raw.tea_out);
            } else if (choose == 6) {
                sound_out = MediaPlayer.create(this, R.raw.smuzi_out);
            } else if (choose == 7) {
                sound_out = MediaPlayer.create(this, R.raw.qiwi_out);
            } else if (choose == 8) {
                sound_out = MediaPlayer.create(this, R.raw.smuzi_out);
            } else if (choose == 9) {
                sound_out = MediaPlayer.create(this, R.raw.pomegranate_out);
            } else if (choose == 10) {
                sound_out = MediaPlayer.create(this, R.raw.pomegranate_out);
            } else if (choose == 11) {
                sound_out = MediaPlayer.create(this, R.raw.juce_out);
            } else if (choose == 12) {
                sound_out = MediaPlayer.create(this, R.raw.smuzi_out);
            }
            if (sound_out != null) {
                sound_out.setLooping(true);
            }
        }
        if(sound_out != null) {
            sound_out.seekTo(0);
            sound_out.start();
        }
    }

    /**
     * Releases both players and clears the fields, so the next start creates players for whatever
     * choose is then.
     */
    private void stopMusic(){
        if(sound != null && sound.isPlaying()){
            sound.pause();
        }
        if(sound != null) {
            sound.release();
            sound = null;
        }
        if(sound_out != null && sound_out.isPlaying()){
            sound_out.pause();
        }
        if(sound_out != null) {
            sound_out.release();
            sound_out = null;
        }
    }

    /**
     * Linear search of liquidM; checkFruit below does the same for fruitM.
     */
    private boolean checkLiquid(int num){
        boolean b = false;

        for(int i = 0; i < liquidM.length; i++){
            if(num == liquidM[i]){
                b = true;
                break;
            }
        }

        return b;
    }

    private boolean checkFruit(int num){
        boolean b = false;

        for(int i = 0; i < fruitM.length; i++){
            if(num == fruitM[i]){
                b = true;
                break;
            }
        }

        return b;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        Sensor mySensor = sensorEvent.sensor;

        // Sensor events do nothing until setChoose has left the main screen.
        if(!mainScreen) {
            if (mySensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                long curTime = System.currentTimeMillis();
                // Events are handled at most every 100 ms. On the first event lastUpdate is 0, so
                // diffTime is huge and speed is about 0, which means no false shake.
                if ((curTime - lastUpdate) > 100) {
                    long diffTime = (curTime - lastUpdate);
                    lastUpdate = curTime;

                    float sensor_x = sensorEvent.values[0];
                    float sensor_y = sensorEvent.values[1];
                    float sensor_z = sensorEvent.values[2];

                    if (!checkLiquid(choose)) {
                        // Change in the axis sum per millisecond, scaled by 10000. For example, a
                        // change of 12 over 120 ms gives 1000, above the threshold of 800.
                        float speed = Math.abs(sensor_x + sensor_y + sensor_z - last_sensor_x - last_sensor_y - last_sensor_z) / diffTime * 10000;

                        // The glass pivots on its bottom centre.
                        findViewById(R.id.waterup_layout).setPivotX(findViewById(R.id.waterup_layout).getWidth() / 2);
                        findViewById(R.id.waterup_layout).setPivotY(findViewById(R.id.waterup_layout).getHeight());

                        // Tilt maps to 9 degrees per unit on x, capped at 6 units. For example, x
                        // = 4 gives 36 degrees, while x = 8 is capped at 54.
                        float angle = 9f * sensor_x;

                        if (Math.abs(sensor_x) > 6f) {
                            angle = Math.signum(sensor_x) * 6f * 9f;
                        }

                        findViewById(R.id.waterup_layout).setRotation(angle);

                        if (startWater) {
                            // Draining starts past 5 units, which is 45 degrees of rotation;
                            // dropping back pauses the out-sound.
                            if (Math.abs(sensor_x) > 5f) {
                                startAnim();
                                runAnim = true;
                            } else {
                                runAnim = false;
                                if (sound_out != null && sound_out.isPlaying()) {
                                    sound_out.pause();
                                }
                            }

                            if (findViewById(R.id.waterup_layout).getY() >= startY + displayH * 0.3) {
                                endGame = true;

                                if (findViewById(R.id.shake).getVisibility() == View.INVISIBLE) {
                                    findViewById(R.id.shake).setVisibility(View.VISIBLE);
                                    findViewById(R.id.shake).clearAnimation();
                                    findViewById(R.id.shake).startAnimation(aa);
                                }
                            }
                        }

                        // A shake refills the glass only after it has drained; clearing startWater
                        // blocks draining until the new rise ends.
                        if (speed > SHAKE_THRESHOLD && endGame) {
                            startWater = false;
                            endGame = false;

                            startAnimStart();
                        }
                    } else {
                        // In liquid mode, tilt only drives the out-sound, starting it once when
                        // the tilt begins.
                        if (Math.abs(sensor_x) > 5f) {
                            if (!runAnim) {
                                runAnim = true;

                                startMusicOut();
                            }
                        } else {
                            runAnim = false;
                            if (sound_out != null && sound_out.isPlaying()) {
                                sound_out.pause();
                            }
                        }
                    }

                    // Stored only for handled events, so the next shake speed measures change
                    // across the 100 ms window.
                    last_sensor_x = sensor_x;
                    last_sensor_y = sensor_y;
                    last_sensor_z = sensor_z;
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    protected void onResume() {
        super.onResume();

        mController.onResume();
        mWorldView.onResume();
        Renderer.getInstance().totalFrames = -10000;

        // Registered again after onPause. The first resume repeats onCreate's registration, which
        // the sensor manager ignores.
        senSensorManager.registerListener(this, senAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onPause() {
        super.onPause();

        mController.onPause();
        mWorldView.onPause();

        senSensorManager.unregisterListener(this);
        // As when the phone is held level: the out-sound pauses, and the next tilt after onResume
        // starts it again.
        runAnim = false;
        if (sound_out != null && sound_out.isPlaying()) {
            sound_out.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Frees any media players still held when the activity ends.
        stopMusic();
    }

    @Override
    public void onBackPressed() {
        // A hidden menu means a game or the chooser is showing, so back returns to the menu
        // instead of closing the activity.
        if(findViewById(R.id.menu).getVisibility() == View.INVISIBLE) {
            backButton();
        }else{
            super.onBackPressed();
        }
    }

    /**
     * UnityAd callback: marks the drink stored in choose as unlocked and hides its lock icon.
     */
    @Override
    public void onOpenLock() {
        sFun.setVar("choose"+choose, "1");

        updateViews();
    }

    /**
     * Only hides lock icons for unlocked choices 7 to 12; nothing here shows them again.
     */
    private void updateViews(){
        if(sFun.getVar("choose7").equals("1")){
            findViewById(R.id.choose7_lock).setVisibility(View.INVISIBLE);
        }
        if(sFun.getVar("choose8").equals("1")){
            findViewById(R.id.choose8_lock).setVisibility(View.INVISIBLE);
        }
        if(sFun.getVar("choose9").equals("1")){
            findViewById(R.id.choose9_lock).setVisibility(View.INVISIBLE);
        }
        if(sFun.getVar("choose10").equals("1")){
            findViewById(R.id.choose10_lock).setVisibility(View.INVISIBLE);
        }
        if(sFun.getVar("choose11").equals("1")){
            findViewById(R.id.choose11_lock).setVisibility(View.INVISIBLE);
        }
        if(sFun.getVar("choose12").equals("1")){
            findViewById(R.id.choose12_lock).setVisibility(View.INVISIBLE);
        }
    }

}
