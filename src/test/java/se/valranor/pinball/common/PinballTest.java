/*
 * Drives the whole game through PinballAppLite and checks the messages the engine was sent. The
 * tests cover the start sequence, frame timing across pause and stop, touch and sensor input,
 * settings and stored values, menu state, broadcasts, URLs, and the config taken from a package
 * name. Most tests clear the log and then run one frame, since events raised on the main thread
 * reach the engine only when a frame runs them.
 */
package se.valranor.pinball.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import se.valranor.pinball.PinballGameConfig;
import se.valranor.pinball.lite.R;

public class PinballTest extends GameHost {

    /**
     * String payloads travel as one int per char, as in the ui:menu-state messages.
     */
    private static int[] chars(String s) {
        return s.chars().toArray();
    }

    @Test public void startSendsTheGameDataThenTheSetupMessagesThenTheStep() throws Exception {
        start();
        assertSame(view, shadowOf(activity).getContentView());
        List<String> sent = engine();
        // createGame comes first, carrying the head of the game data asset as read.
        assertEquals("createGame v1.0 Dino lite pinballdata.mp3 size=30 read=30 data=70 69 6e 62 61 6c 6c 20 ",
                sent.get(0));
        int leader = sent.indexOf("writeMessageInts ui:leader 1");
        int observe = sent.indexOf("observeMessage game:Dino:settings:camera:zoom:narrow");
        // Three zeros, because no local toplist is stored yet and missing values read as 0.
        int toplist = sent.indexOf("writeMessageLongs toplist-local 0 0 0");
        int quality = sent.indexOf("writeMessageInts cfg:set 3 3");
        // The setup messages must come in this order, all after createGame.
        assertTrue(0 < leader && leader < observe && observe < toplist && toplist < quality);
        // Setup ends with a zero-length step.
        assertEquals("simulate 0", sent.get(sent.size() - 1));
    }

    @Test public void framesStepByTheTimeSinceTheLastOneLeavingOutPausesAndEndWithDestroy() throws Exception {
        start();
        frame();
        ShadowSystemClock.advanceBy(Duration.ofMillis(2500));
        frame();
        // 2500 ms between frames gives a step of 2.5 s.
        assertEquals("simulate 2.5", engine().get(engine().size() - 1));
        controller.pause();
        assertTrue(engine().contains("suspend"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        ShadowLog.clear();
        controller.resume();
        frame();
        // Resuming resets the frame clock, so the ten paused seconds are not stepped and the first
        // frame afterwards steps 0.
        assertEquals(List.of("resume", "simulate 0"), engine());
        stop();
        assertTrue(engine().contains("releaseInternals"));
        ShadowLog.clear();
        frame();
        // After destroy a frame sends nothing, neither queued events nor a step.
        assertTrue(engine().isEmpty());
    }

    private static MotionEvent touch(int action, int pointers, float span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // Pointers sit span pixels apart on one row, so the span is what the scale detector
            // measures.
            coords[i].x = 100 + i * span;
            coords[i].y = 100;
        }
        return MotionEvent.obtain(0, 0, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test public void pinchBecomesZoomAndLostFocusBackground() throws Exception {
        start();
        // Pointer index 1 is folded into the action, as POINTER_DOWN and POINTER_UP for a second
        // finger need.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 0));
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, 2, 200));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 2, 300));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 2, 400));
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, 2, 400));
        // Losing window focus is sent as ui:background after the pinch messages.
        view.onWindowFocusChanged(false);
        ShadowLog.clear();
        frame();
        // Zoom values are fixed point with 4096 as 1.0, the scale the volume test also shows.
        // Going from a 300 to a 400 span is 400/300 - 1 = 0.333, and 0.333 times 4096 is 1365. The
        // begin sends 0 0 and the end sends 2 0.
        assertEquals(List.of("writeMessageInts input:zoom 0 0", "writeMessageInts input:zoom 1 0",
                "writeMessageInts input:zoom 1 1365", "writeMessageInts input:zoom 2 0",
                "writeMessageInts ui:background"), engine().subList(0, 5));
    }

    @Test public void settingsDialogStoresAndSendsLevelAndFpsMeter() throws Exception {
        // Set before start, because the renderer is read when the surface is created.
        renderer = "Adreno (TM) 200";
        start();
        pinball.gameCallback.showSettings();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        SeekBar level = dialog.findViewById(R.id.settings_light_bar);
        ShadowLog.clear();
        // Moving the bar stores META_LEVEL at once and sends the level's cfg:set values on the
        // next frame.
        level.setProgress(4);
        dialog.<CheckBox>findViewById(R.id.settings_fps_meter).performClick();
        frame();
        SharedPreferences prefs = activity.getSharedPreferences("PinballDB", Context.MODE_PRIVATE);
        assertEquals(4, prefs.getInt("META_LEVEL", -1));
        assertTrue(prefs.getBoolean("FPS_METER", false));
        assertTrue(engine().containsAll(List.of("writeMessageInts cfg:set 0 3", "writeMessageInts cfg:set 2 0",
                "writeMessageInts cfg:fps-meter 1")));
        // Defaults resets both the stored level and the bar to 1.
        dialog.findViewById(R.id.settings_defaults).performClick();
        assertEquals(1, prefs.getInt("META_LEVEL", -1));
        assertEquals(1, level.getProgress());
        dialog.findViewById(R.id.settings_ok).performClick();
        assertFalse(dialog.isShowing());
    }

    /** The cfg:set values that the renderer's default level sends. */
    private String levelFor(String renderer) throws Exception {
        pinball.settings.setRenderer(renderer);
        ShadowLog.clear();
        pinball.settings.applySettings(pinball.pinballLib);
        frame();
        // Keeps the last character of each cfg:set message, so a level reads as one digit per
        // setting, such as "3113".
        return engine().stream().filter(m -> m.startsWith("writeMessageInts cfg:set"))
                .map(m -> m.substring(m.length() - 1)).reduce("", String::concat);
    }

    @Test public void defaultLevelFollowsTheRenderer() throws Exception {
        start();
        // The cfg:set digits for each level, indexed by level 0 to 4.
        String[] levels = { "1011", "1011", "2112", "3113", "3102" };
        assertEquals(levels[3], levelFor("PowerVR SGX 540"));
        assertEquals(levels[3], levelFor("Mali-400 MP"));
        // The same renderer string maps to another level once the manufacturer is set.
        ShadowBuild.setManufacturer("samsung");
        assertEquals(levels[4], levelFor("Mali-400 MP"));
        assertEquals(levels[3], levelFor("NVIDIA Tegra 3"));
        assertEquals(levels[1], levelFor("Adreno (TM) 200"));
        assertEquals(levels[1], levelFor("Adreno (TM) 330"));
        assertEquals(levels[3], levelFor("Adreno (TM) 205"));
        assertEquals(levels[1], levelFor("Adreno (TM) 3xx"));
        assertEquals(levels[2], levelFor("GeForce ULP"));
    }

    @Test public void reportedVolumesZoomAndLocalToplistAreSentAtTheNextStart() throws Exception {
        start();
        PinballLib.GameCallback game = pinball.gameCallback;
        // The engine reports fixed point values, with 4096 as 1.0.
        game.onMessage("ui:sound:volume:effects", new int[] {2048});
        game.onMessage("ui:sound:volume:music", new int[] {1024});
        game.onMessage("ui:sound:muted:music", new int[] {1});
        game.onMessage("game:Dino:settings:camera:zoom:wide", new int[] {8192});
        game.onMessage("game:Dino:settings:camera:zoom:narrow", new int[] {6144});
        game.onMessage("toplist-local", new int[] {300, 200, 100});
        // Stop stores the reported values in the preferences, and the next start sends them back.
        // Volumes and zooms come back as floats, 2048 as 0.5 and 8192 as 2, with the zoom keys now
        // under ui:camera; the local toplist comes back as longs.
        stop();
        ShadowLog.clear();
        start();
        assertTrue(engine().containsAll(List.of("writeMessageFloats ui:sound:volume:effects 0.5",
                "writeMessageFloats ui:sound:volume:music 0.25", "writeMessageInts ui:sound:muted:music 1",
                "writeMessageFloats ui:camera:zoom:wide 2", "writeMessageFloats ui:camera:zoom:narrow 1.5",
                "writeMessageLongs toplist-local 300 200 100")));
    }

    @Test public void menuStateDecidesBackScreenAndLeaderboardWork() throws Exception {
        start();
        List<Runnable> background = new ArrayList<>();
        // Background tasks are held in a list, so the toplist fetch is still pending when play
        // begins.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        pinball.gameCallback.showHighScoreList();
        idle();
        pinball.gameCallback.onMessage("ui:menu-state", chars("playing"));
        background.forEach(Runnable::run);
        idle();
        assertTrue(view.getKeepScreenOn());
        // The progress view stays visible, because once playing has begun the held fetch never
        // fills the list.
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.toplist_progress).getVisibility());
        activity.onBackPressed();
        ShadowLog.clear();
        frame();
        assertFalse(activity.isFinishing());
        // While playing, back goes to the engine as a key-down and the activity stays.
        assertEquals("writeMessageInts input:key-down 66 97 99 107", engine().get(0));
        pinball.gameCallback.onMessage("ui:menu-state", chars("title"));
        idle();
        assertFalse(view.getKeepScreenOn());
        activity.onBackPressed();
        // In the title state back finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test public void networkStateBecomesLeader() throws Exception {
        start();
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        idle();
        ShadowLog.clear();
        frame();
        // A connectivity broadcast without the no-connectivity extra sends leader 2, and one with
        // it sends leader 1.
        assertEquals(List.of("writeMessageInts ui:leader 2", "writeMessageInts ui:leader 1"), engine().subList(0, 2));
    }

    @Test public void gameResumesOnlyOnceTheKeyguardIsGone() throws Exception {
        start();
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        controller.pause();
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        ShadowLog.clear();
        controller.resume();
        // Once the screen has been off, resuming waits for ACTION_USER_PRESENT before the game
        // resumes.
        assertFalse(engine().contains("resume"));
        activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        assertTrue(engine().contains("resume"));

        controller.pause();
        for (String action : List.of(Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT)) {
            activity.sendBroadcast(new Intent(action));
        }
        ShadowLog.clear();
        idle();
        // Broadcasts received while paused do not resume the game, but resuming the activity then
        // resumes it at once, since the user was already present.
        assertFalse(engine().contains("resume"));
        controller.resume();
        assertTrue(engine().contains("resume"));
    }

    @Test public void accelerometerReadingsReachTheEngine() throws Exception {
        start();
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // Pause and resume, so the listener registers with the sensor just added.
        controller.pause().resume();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 9.5f, 1}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {6, 9.5f, 1}).build());
        ShadowLog.clear();
        frame();
        // Each reading is sent as the orientation. The second reading changes x by 6, above the
        // threshold of 4, and y by 0, so it also nudges by 6, 0.
        assertEquals(List.of("updateOrientationVector 0 9.5 1", "updateOrientationVector 6 9.5 1", "nudge 6 0"),
                engine().subList(0, 3));
    }

    @Test public void urlsOpenAndMarketLinksFallBackToTheWeb() throws Exception {
        start();
        pinball.gameCallback.openUrl("http://example.com/dino");
        assertEquals(Uri.parse("http://example.com/dino"), shadowOf(activity).getNextStartedActivity().getData());
        // Intents with no handler now fail, so the market link has to fall back to the web
        // address, for which a browser entry is registered.
        shadowOf(activity.getApplication()).checkActivities(true);
        String web = "http://play.google.com/store/apps/details?id=dino";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        pinball.gameCallback.launchMarket("market://details?id=dino");
        assertEquals(Uri.parse(web), shadowOf(activity).getNextStartedActivity().getData());
    }

    private static PinballGameConfig configFor(final String pkg) throws Exception {
        PinballGameConfig cfg = new PinballGameConfig();
        // Only the package name is overridden, and setupPinballConfig fills the config from it.
        new PinballActivity() {
            @Override public String getPackageName() {
                return pkg;
            }
        }.setupPinballConfig(cfg);
        return cfg;
    }

    @Test public void packageNameConfiguresTheGame() throws Exception {
        PinballGameConfig lite = configFor("se.valranor.lite.pinball.foo");
        // The game name is the part after "pinball": capitalized for the display name and scene,
        // lowercase for the category. A lite package gets the android-lite toplist and the "full"
        // game type.
        assertEquals(List.of("Foo", "foo", "android-lite", "Foo", "full"),
                List.of(lite.displayName, lite.toplistCategory, lite.toplistName, lite.scene, lite.gameType));
        PinballGameConfig full = configFor("se.valranor.pinball.foo.bar");
        assertEquals(List.of("Foo", "foo", "android"), List.of(full.displayName, full.toplistCategory, full.toplistName));
        // A package outside the se.valranor prefix leaves displayName unset.
        assertNull(configFor("com.example.pinball.foo").displayName);
    }
}
