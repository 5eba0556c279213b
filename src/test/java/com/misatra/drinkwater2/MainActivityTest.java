/*
 * Drives MainActivity under Robolectric with native graphics the way a player would, through the
 * menu, the drink picker, the locked-drink popup, the tilting and refilling glass, the particle
 * world, ads, back presses and the activity lifecycle. setUp registers a media entry for every
 * sound, records each MediaPlayer as it is created, builds the activity through resume and pauses
 * the choreographer, so frames come only when idle advances the clock. The helpers read and drive
 * the live activity: pick opens a drink, tilt feeds accelerometer readings, touch presses the
 * world view and playing checks the newest player.
 */
package com.misatra.drinkwater2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.AnimatorSet;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.fpl.liquidfunpaint.Renderer;
import com.google.fpl.liquidfunpaint.tool.Tool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What the game does, driven from its start as a player drives it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * Each name has an "_in" and an "_out" raw resource. Drink numbers and sound names do not line
     * up by name: drink 5 plays "tea" and drink 6 plays "smuzi".
     */
    private static final String[] SOUNDS = {"water", "cofe", "chok", "juice", "tea", "smuzi", "qiwi", "pomegranate", "juce"};

    /**
     * Kept in creation order, so the last entry is the player made most recently.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Display height in pixels. Glass movements are measured against it, for example a rise of 0.7
     * times this height.
     */
    private int displayH;

    @Before
    public void setUp() {
        for (String sound : SOUNDS) {
            for (String end : new String[] {"_in", "_out"}) {
                // A duration of 100000 ms with no preparation delay. Registering it lets
                // ShadowMediaPlayer accept these data sources, and no test idles long enough for a
                // track to end.
                ShadowMediaPlayer.addMediaInfo(source(sound + end), new ShadowMediaPlayer.MediaInfo(100000, 0));
            }
        }
        // Runs for every MediaPlayer the activity creates, including ones created after a restart.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // setup() takes the activity through create, start and resume, so the sensor listener and
        // the menu are live before any test runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Frames come only as the clock is advanced, so animations take their real time.
        ShadowChoreographer.setPaused(true);
        displayH = activity.getResources().getDisplayMetrics().heightPixels;
    }

    private DataSource source(String raw) {
        // The URI is built from the numeric resource id, because playing() compares it for
        // equality with the data source the player was given.
        int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(raw, "raw", "com.misatra.drinkwater2");
        return DataSource.toDataSource("android.resource://com.misatra.drinkwater2/" + id);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private View view(String name) {
        return view(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    /**
     * Drinks 7 to 12 are locked until "choose<n>" is stored as "1", so tests store that value
     * before picking one of them.
     */
    private void pick(int drink) {
        view(R.id.playText).performClick();
        view("choose" + drink).performClick();
    }

    /** An accelerometer reading, msAgo after the previous one. */
    private void tilt(float x, float y, long msAgo) {
        // Moving lastUpdate back by msAgo sets the time since the previous reading, so the real
        // gap between calls does not decide whether a reading counts as a shake.
        ReflectionHelpers.setField(activity, "lastUpdate", System.currentTimeMillis() - msAgo);
        activity.onSensorChanged(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {x, y, 0}).build());
    }

    private void tilt(float x) {
        // A 100000 ms gap keeps any change far too slow to count as a shake, since a change of 10
        // over 125 ms already reads as only 800.
        tilt(x, 0, 100000);
    }

    /** Lets ms pass frame by frame. */
    private void idle(long ms) {
        // Advances in 16 ms steps and rounds up, so idle(100) takes 7 steps and moves the clock
        // 112 ms.
        for (long frame = 0; frame < ms; frame += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private boolean touch(int action) {
        // Uses down and event times of 0 and a point at (10, 10). The result is whether
        // dispatching the event reported it handled.
        return view(R.id.world).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
    }

    private float glassY() {
        // getY includes the translation, so a smaller value means the glass is higher and a larger
        // one means it has drained lower.
        return view(R.id.waterup_layout).getY();
    }

    private MediaPlayer playing(String raw) {
        // Takes only the newest player. The check below fails if another sound was created after
        // the one under test.
        MediaPlayer player = players.get(players.size() - 1);
        assertEquals(source(raw), shadowOf(player).getDataSource());
        assertEquals(State.STARTED, shadowOf(player).getState());
        return player;
    }

    @Test
    public void startShowsTheMenuWithLabelsThatFit() {
        // The first frames run the layout, and that fires onSizeChanged so AutoResizeTextView fits
        // its text.
        idle(100);
        assertEquals(View.VISIBLE, view(R.id.menu).getVisibility());
        assertTrue(view(R.id.menu).getBackground() instanceof GradientDrawable);
        assertEquals("Play", ((TextView) view(R.id.playText)).getText().toString());
        for (int id : new int[] {R.id.playText, R.id.moreText}) {
            TextView label = (TextView) view(id);
            // Both labels carry a custom typeface, and setting it sizes the text again.
            assertNotSame(Typeface.DEFAULT, label.getTypeface());
            // The layout gives 64sp, which is taller than the view: the text shrinks to one line inside it.
            assertTrue(label.getTextSize() < 64 * activity.getResources().getDisplayMetrics().scaledDensity);
            assertEquals(1, label.getLayout().getLineCount());
            // The single line must fit inside the height left after the top and bottom padding.
            assertTrue(label.getLayout().getHeight() <= label.getHeight() - label.getTotalPaddingTop() - label.getTotalPaddingBottom());
        }
    }

    @Test
    public void playShowsThePickerWithLocksOnlyOnLockedDrinks() {
        // Only drink 8 is stored as unlocked, so among drinks 7 to 12 only its lock is hidden.
        new SFun(activity).setVar("choose8", "1");
        view(R.id.playText).performClick();
        assertEquals(View.INVISIBLE, view(R.id.menu).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.inner_layout).getVisibility());
        for (int n = 7; n <= 12; n++) {
            assertEquals(n == 8 ? View.INVISIBLE : View.VISIBLE, view("choose" + n + "_lock").getVisibility());
        }
    }

    @Test
    public void moreGamesOpensTheStoreElseTheWebAddress() {
        // Without activity checking, Robolectric records any started intent, so the market intent
        // is captured even though nothing resolves it.
        view(R.id.moreText).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market", store.getData().getScheme());

        // From here, starting an intent that no activity resolves throws. The market intent now
        // fails and the browser intent registered below becomes the one that starts.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:ExampleStudio"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        view(R.id.moreText).performClick();
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void anImageDrinkRisesWithItsWaveFullImageFruitAndSound() {
        pick(5);
        assertEquals(View.VISIBLE, view(R.id.water_layout).getVisibility());
        AnimationDrawable wave = (AnimationDrawable) ((ImageView) view(R.id.waterup)).getDrawable();
        // The rising wave cycles through three frames.
        assertEquals(3, wave.getNumberOfFrames());
        assertTrue(wave.isRunning());
        BitmapDrawable full = (BitmapDrawable) ((ImageView) view(R.id.water)).getDrawable();
        // The full-glass image is filled with the drink's colour, so its first pixel equals colour
        // choose5.
        assertEquals(activity.getColor(R.color.choose5), full.getBitmap().getPixel(0, 0));
        assertEquals(3, ((ViewGroup) view(R.id.fruit_layout)).getChildCount());
        playing("tea_in");
        // After 4.5 s the rise is over, and the glass sits 0.7 display heights up, within 1 px.
        idle(4500);
        assertEquals(-0.7f * displayH, view(R.id.waterup_layout).getTranslationY(), 1);
        // Each drift leg ends within 7 s and the next one turns the same three animators.
        idle(3000);
        // The drift sets in field "as" must still be running after a leg ends, each turning three
        // animators.
        for (AnimatorSet drift : ReflectionHelpers.<List<AnimatorSet>>getField(activity, "as")) {
            assertTrue(drift.isRunning());
            assertEquals(3, drift.getChildAnimations().size());
        }
    }

    @Test
    public void tiltingTurnsAndDrainsTheGlassUntilTheShakeHintPulses() {
        pick(1);
        idle(4500);
        float top = glassY();
        tilt(6);
        // The turn is 9 degrees for each unit of x: 6 gives 54 and 3 gives 27. The turn stops at
        // 54 either way, so -8 gives -54 rather than -72.
        assertEquals(54, view(R.id.waterup_layout).getRotation(), 0.01);
        idle(400);
        assertTrue(glassY() > top);
        MediaPlayer out = playing("water_out");
        // The pour-out sound loops while the glass stays tipped.
        assertTrue(out.isLooping());

        tilt(0);
        assertEquals(State.PAUSED, shadowOf(out).getState());
        idle(500);
        // With no tilt, the level must hold still over a further second.
        float level = glassY();
        idle(1000);
        assertEquals(level, glassY(), 0);

        tilt(6);
        idle(6000);
        // A second 6 s tilt drains the glass fully, and then the shake hint shows with a running
        // animation.
        assertEquals(View.VISIBLE, view(R.id.shake).getVisibility());
        assertNotNull(view(R.id.shake).getAnimation());
    }

    @Test
    public void shakingADrainedGlassRefillsIt() {
        pick(1);
        idle(4500);
        float top = glassY();
        tilt(6);
        idle(6000);
        // A change of 20 in y over 150 ms is fast enough to refill. It hides the hint and raises
        // the glass back to its top, within 1 px.
        tilt(6, 20, 150);
        assertEquals(View.INVISIBLE, view(R.id.shake).getVisibility());
        idle(4500);
        assertEquals(top, glassY(), 1);
    }

    @Test
    public void aParticleDrinkShowsTheWorldWithTheRecolouredWaterTool() {
        pick(4);
        assertEquals(View.VISIBLE, view(R.id.world).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.water_layout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.tap).getVisibility());
        // getTool keeps one Tool for each type, so the activity's controller must hold this same
        // instance, recoloured to choose4.
        Tool water = Tool.getTool(Tool.ToolType.WATER);
        assertEquals(activity.getColor(R.color.choose4), (int) ReflectionHelpers.getField(water, "mColor"));
        assertSame(water, ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mController"), "mTool"));
    }

    @Test
    public void touchingTheWorldPoursAndHidesTheHintForGood() {
        pick(6);
        // A touch is reported handled only while the controller has a tool selected.
        assertTrue(touch(MotionEvent.ACTION_DOWN));
        MediaPlayer in = playing("smuzi_in");
        // The first pour stores "firststart" as "1". After a back press, drink 4 no longer shows
        // the tap hint.
        assertEquals("1", new SFun(activity).getVar("firststart"));
        assertEquals(View.INVISIBLE, view(R.id.tap).getVisibility());
        touch(MotionEvent.ACTION_UP);
        // Lifting the finger ends the pour-in player rather than only pausing it.
        assertEquals(State.END, shadowOf(in).getState());

        activity.onBackPressed();
        pick(4);
        assertEquals(View.INVISIBLE, view(R.id.tap).getVisibility());
    }

    @Test
    public void tiltingAParticleDrinkPlaysThePourOutSoundOncePerTilt() {
        new SFun(activity).setVar("choose9", "1");
        pick(9);
        tilt(6);
        MediaPlayer out = playing("pomegranate_out");
        // After 1000 ms of playback, a second tilt past the threshold must leave the same player
        // running, shown by its position reaching 500 ms or more, not restart it.
        idle(1000);
        tilt(7);
        assertTrue(out.getCurrentPosition() >= 500);
        tilt(0);
        assertEquals(State.PAUSED, shadowOf(out).getState());
        // Tilting the other way resumes the same paused player.
        tilt(-6);
        assertEquals(State.STARTED, shadowOf(out).getState());

        controller.pause();
        assertEquals(State.PAUSED, shadowOf(out).getState());
        controller.resume();
        // After a resume, tilting still restarts the player that the pause had paused.
        tilt(-6);
        assertEquals(State.STARTED, shadowOf(out).getState());
    }

    @Test
    public void aLockedDrinkOpensThePopupAndTheVideoUnlocksItForGood() {
        view(R.id.playText).performClick();
        view("choose7").performClick();
        assertEquals(View.VISIBLE, view(R.id.popup).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.water_layout).getVisibility());
        // Closing the popup leaves the drink locked and the glass hidden.
        view(R.id.popup_close).performClick();
        assertEquals(View.INVISIBLE, view(R.id.popup).getVisibility());

        view("choose7").performClick();
        // No idle follows the click, so the drink must unlock, store "1" and hide its lock within
        // the click itself.
        view(R.id.popup_ok).performClick();
        assertEquals(View.INVISIBLE, view(R.id.popup).getVisibility());
        assertEquals(View.INVISIBLE, view("choose7_lock").getVisibility());
        assertEquals("1", new SFun(activity).getVar("choose7"));
        view("choose7").performClick();
        assertEquals(View.VISIBLE, view(R.id.water_layout).getVisibility());
    }

    @Test
    public void backResetsToTheMenuAndFinishesFromTheMenu() {
        view(R.id.playText).performClick();
        // Read on the picker before any drink, so it is the glass's resting position.
        float start = glassY();
        new SFun(activity).setVar("choose12", "1");
        view("choose12").performClick();
        idle(4500);
        tilt(6);
        idle(1000);
        View fruit = ((ViewGroup) view(R.id.fruit_layout)).getChildAt(0);
        activity.onBackPressed();
        // The back press must stop the fruit drift, so the fruit's x stays the same over the next
        // second.
        float drift = fruit.getX();
        idle(1000);
        assertEquals(drift, fruit.getX(), 0);
        assertEquals(View.VISIBLE, view(R.id.menu).getVisibility());
        for (int id : new int[] {R.id.inner_layout, R.id.water_layout, R.id.world, R.id.shake}) {
            assertEquals(View.INVISIBLE, view(id).getVisibility());
        }
        // Back returns the glass to its resting position, removes the fruit and ends the last
        // player.
        assertEquals(start, glassY(), 0);
        assertEquals(0, ((ViewGroup) view(R.id.fruit_layout)).getChildCount());
        assertEquals(State.END, shadowOf(players.get(players.size() - 1)).getState());
        assertFalse(activity.isFinishing());

        // A back press on the menu finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anInterstitialShowsOnEverySecondScreenChange() {
        view(R.id.playText).performClick();
        // Each ad shown is logged under tag "GAdv". The counts 0, 1, 1, 2 over four screen changes
        // mean an ad appears on the second and fourth.
        assertEquals(0, ShadowLog.getLogsForTag("GAdv").size());
        view("choose1").performClick();
        assertEquals(1, ShadowLog.getLogsForTag("GAdv").size());
        activity.onBackPressed();
        assertEquals(1, ShadowLog.getLogsForTag("GAdv").size());
        view(R.id.playText).performClick();
        assertEquals(2, ShadowLog.getLogsForTag("GAdv").size());
    }

    @Test
    public void pauseAndResumeReachTheControllerAndStoredValuesSurviveARestart() {
        Object particles = ReflectionHelpers.getField(activity, "mController");
        ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        controller.pause();
        // A pause must reach the particle controller and unregister the activity from the sensor
        // manager. A resume reverses both.
        assertTrue((boolean) ReflectionHelpers.getField(particles, "mPaused"));
        assertFalse(sensors.hasListener(activity));
        controller.resume();
        assertFalse((boolean) ReflectionHelpers.getField(particles, "mPaused"));
        assertTrue(sensors.hasListener(activity));
        assertEquals(-10000, Renderer.getInstance().totalFrames);

        view(R.id.playText).performClick();
        view("choose11").performClick();
        view(R.id.popup_ok).performClick();
        view("choose11").performClick();
        touch(MotionEvent.ACTION_DOWN);
        // A full teardown ends the pouring player.
        controller.pause().stop().destroy();
        assertEquals(State.END, shadowOf(players.get(players.size() - 1)).getState());

        // The new activity reads the unlock and "firststart" back from shared preferences, so
        // drink 11 opens straight into the world with no tap hint.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pick(11);
        assertEquals(View.VISIBLE, view(R.id.world).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.tap).getVisibility());
    }

    @Test
    public void onlyParticleDrinksShowTheWorldAndOnlySomeImageDrinksFloatFruit() {
        for (int n = 1; n <= 12; n++) {
            // Unlocks each drink first so pick always opens it, and the back press returns to the
            // menu that the next pick starts from.
            new SFun(activity).setVar("choose" + n, "1");
            pick(n);
            boolean particle = n == 4 || n == 6 || n == 9 || n == 11;
            boolean fruit = n == 5 || n == 7 || n == 8 || n == 10 || n == 12;
            assertEquals(particle ? View.VISIBLE : View.INVISIBLE, view(R.id.world).getVisibility());
            assertEquals(particle ? View.INVISIBLE : View.VISIBLE, view(R.id.water_layout).getVisibility());
            assertEquals(fruit, ((ViewGroup) view(R.id.fruit_layout)).getChildCount() > 0);
            activity.onBackPressed();
        }
    }

    @Test
    public void theTurnIsCappedAndOnlyATiltPastFiveDrainsTheGlassToItsEnd() {
        view(R.id.playText).performClick();
        float start = glassY();
        view("choose2").performClick();
        idle(4500);
        float top = glassY();
        tilt(3);
        assertEquals(27, view(R.id.waterup_layout).getRotation(), 0.01);
        tilt(5);
        // A tilt of 5 turns the glass but drains nothing over a full second.
        idle(1000);
        assertEquals(top, glassY(), 0);

        tilt(-8);
        assertEquals(-54, view(R.id.waterup_layout).getRotation(), 0.01);
        idle(6000);
        float end = glassY();
        // Fully drained, the glass sits at least 0.3 display heights below its resting position
        // and moves no further.
        assertTrue(end >= start + displayH * 0.3f);
        idle(1000);
        assertEquals(end, glassY(), 0);
    }

    @Test
    public void onlyAShakeFasterThan800RefillsAndOnlyADrainedGlass() {
        pick(3);
        idle(4500);
        int created = players.size();
        // Shaking a glass that is still full creates no player, so it plays no refill.
        tilt(0, 20, 150);
        assertEquals(created, players.size());

        tilt(6);
        idle(6000);
        // A change of 10 over 125 ms is a speed of exactly 800.
        tilt(6, 10, 125);
        assertEquals(View.VISIBLE, view(R.id.shake).getVisibility());
    }
}
