/*
 * Hosts the pinball game in an Android activity. onCreate derives the game config from the package
 * name, builds Pinball and its view, and registers screen and connectivity receivers plus an
 * accelerometer listener. Lifecycle calls are forwarded to Pinball. Resuming is gated by
 * mScreenLock, which ScreenReceiver moves from screen off (2) to screen on (1) to unlocked (0), so
 * the game and the accelerometer restart only after the user gets past the lock screen. Both
 * receivers registered in onCreate are unregistered in onDestroy.
 */
package se.valranor.pinball.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.valranor.pinball.PinballGameConfig;
import se.valranor.pinball.lib.DeviceMotionListener;

public abstract class PinballActivity extends Activity {

    /**
     * Also adds the -debug suffix to the toplist name in setupPinballConfig.
     */
    public static final boolean LOG = false;

    /**
     * 0 means unlocked, 1 means screen on but not yet unlocked, 2 means screen off. ScreenReceiver
     * sets it and onResume checks it.
     */
    protected int mScreenLock;
    protected boolean mPaused;
    BroadcastReceiver mReceiver;
	NetworkStateReceiver networkStateReceiver;
    public Pinball pinball;
    DeviceMotionListener sensorListener;
    private SensorManager sensorManager;
    private Sensor accelerometerSensor;


	/**
	 * "se.valranor.lite.pinball.foo" gives group 1 ".lite" and group 2 "foo".
	 * "se.valranor.pinball.foo.bar" gives "" and "foo".
	 */
	private static Pattern pkg_rx = Pattern.compile("^se\\.valranor(\\.lite|)\\.pinball\\.([^.]+)($|\\..*$)");

	/**
	 * Leaves gameCfg untouched when the package name doesn't match. For the pattern's example game
	 * foo, the display name and scene become Foo and the category foo. The toplist name is
	 * android, or android-lite for a lite package, with -debug appended when LOG is set.
	 */
	public void setupPinballConfig(PinballGameConfig gameCfg) throws IOException {
		String pkg = getPackageName();
		Matcher m = pkg_rx.matcher(pkg);
		if (m.matches()) {
			boolean lite_version = m.group(1).equals(".lite");
			String game_type = m.group(2);
			boolean debug = LOG;
			// Only the first character is upper-cased. group 2 always has at least one character,
			// because the pattern requires [^.]+.
			String display_name = Character.toUpperCase(game_type.charAt(0)) + game_type.substring(1);
			gameCfg.displayName = display_name;
			gameCfg.toplistCategory = game_type;
			gameCfg.toplistName = "android" + (lite_version ? "-lite" : "") + (debug ? "-debug" : "");
			gameCfg.scene = display_name;
			gameCfg.gameType = "full";
		}
	}

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Starts in the unlocked state, so the first onResume resumes the game.
        mScreenLock = 0;

        // Listen for screen on/off broadcasts.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        mReceiver = new ScreenReceiver();
        registerReceiver(mReceiver, filter);

        // Listener for device orientation.
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // Any failure while building the game is printed and swallowed, leaving pinball null. The
        // null checks in the lifecycle methods and receivers handle that case.
        try {

            PinballGameConfig gameCfg = new PinballGameConfig();
            setupPinballConfig(gameCfg);
            pinball = new Pinball(this, gameCfg);
            sensorListener = new DeviceMotionListener(this, pinball.pinballLib);
            setContentView(pinball.pinballView);

        } catch (Exception e) {

            e.printStackTrace();

        }
        // The connectivity receiver is registered even when the game failed to build, since it
        // checks pinball for null.
        networkStateReceiver = new NetworkStateReceiver();
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

    }

    public int orientation;
    public void onConfigurationChanged(Configuration newConfig) {
        orientation = newConfig.orientation;
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The accelerometer listener is removed on every pause and registered again only in resume().
     */
    @Override protected void onPause() {
        mPaused = true;

        /* Unhook sensor dependent device motion emulation. */
        sensorManager.unregisterListener(sensorListener, accelerometerSensor);

        if(pinball != null) {
            pinball.onPause();
        }

        super.onPause();
    }

    @Override protected void onStop() {
        super.onStop();
    }

    @Override protected void onStart() {
        super.onStart();
    }

    @Override protected void onRestart() {
        super.onRestart();
    }

    @Override protected void onResume() {
        super.onResume();
        mPaused = false;

        // While the screen is off or locked, resuming is left to ScreenReceiver, which calls
        // resume() once the user unlocks.
        if (mScreenLock == 0) {
            resume();
        }
    }

    /**
     * Shared by onResume and ScreenReceiver. It resumes the game and registers the accelerometer
     * at game rate.
     */
    protected void resume() {
        if (pinball != null) {
            pinball.onResume();
        }
        sensorManager.registerListener(sensorListener, accelerometerSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override protected void onDestroy() {
        if(pinball != null) {
            pinball.onDestroy();
        }
        unregisterReceiver(mReceiver);
		unregisterReceiver(networkStateReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (pinball == null || !pinball.onBackPressed()) {
            /* Either the game was not around or it does not handle the back button action,
             * drop back to the default action. */
            super.onBackPressed();
        }
    }

    public class ScreenReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            // Screen off sets the lock to 2. Screen on only moves 2 to 1, so a screen-on without
            // an earlier screen-off leaves the state unchanged.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                mScreenLock = 2;
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                if (mScreenLock == 2) {
                    mScreenLock = 1;
                }
            } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                // Resumes here instead of in onResume when the activity came back while the
                // keyguard was still up; a paused activity resumes later in onResume.
                if (mScreenLock == 1) {
                    mScreenLock = 0;
                    if (!mPaused) {
                        resume();
                    }
                }
            }
        }
    }

    public class NetworkStateReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as connected.
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            if (pinball != null) {
                pinball.setNetworkAvailable(!noConnectivity);
            }
        }
    }
}
