/*
 * Connects an Android context to a native pinball game. The constructor builds settings, the local
 * toplist, the leaderboard and audio, opens the packed data asset, creates the native game, and
 * wraps the game in a GL view. When the view reports init, it sends device and app info to the
 * game, subscribes to message keys, and loads the stored toplist and settings. The native side
 * then calls back through gameCallback, whose onMessage routes each observed key into settings,
 * the toplist or the menu-state flags, and whose dialog and score calls are posted to the view.
 * The hosting activity forwards its lifecycle and back presses here.
 */
package se.valranor.pinball.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import se.valranor.jni.AudioSystem;
import se.valranor.jni.NativeApp;
import se.valranor.jni.NativeGlView;
import se.valranor.jni.ResourceFile;
import se.valranor.pinball.PinballGameConfig;
import se.valranor.pinball.lib.Utils;

public class Pinball {

    /**
     * Name of the shared-preferences file that onInit reads for the stored local toplist, under
     * the key toplist-local.
     */
    public static final String PREFS_NAME = "PinballDB";

    // our native lib onbject
    public PinballLib pinballLib = null;

    // the unique class that have the native surface view
    public NativeGlView pinballView = null;

    Settings settings;
    LocalToplist localToplist;
    Leaderboard leaderboard;

    AudioSystem audioSystem;

    private Context context;

    /**
     * mayExit and maySleep are recomputed on every ui:menu-state message. Both start true, so
     * before the game reports any state the back key exits and the screen may sleep.
     */
    boolean mayExit = true;
    boolean maySleep = true;
    /**
     * Holds the last value given to setNetworkAvailable, which onInit sends again. This way a
     * state set before the view was initialised still reaches the game.
     */
    boolean initNetworkState = false;

    private boolean keepScreenOnState = false;
    /**
     * Acts only when the state changes, so repeated menu-state messages post nothing. The flag is
     * applied through a post to the view's thread. The second null check covers the case where
     * onDestroy cleared the view before the runnable ran.
     */
    void setKeepScreenOn(final boolean newState) {
        if (newState != keepScreenOnState) {
            keepScreenOnState = newState;
            if(pinballView != null) {
                pinballView.post(new Runnable() {
                    @Override
                    public void run() {
                        if(pinballView != null) {
                            pinballView.setKeepScreenOn(newState);
                        }
                    }
                });
            }
        }
    }

    /**
     * Receives calls from the native game. onMessage only sees the keys subscribed in onInit.
     */
    PinballLib.GameCallback gameCallback = new PinballLib.GameCallback() {

        @Override
        public void onMessage(String key, int[] value) {

            if(key.equals("ui:sound:volume:effects")) {
                // Volumes and zooms arrive as fixed-point ints where 4096 means 1.0. For example,
                // 2048 is stored as 0.5f.
                float volume = value[0] / 4096.0f;
                settings.updateSetting("EFFECTS_VOLUME", volume);
            }
            else if(key.equals("ui:sound:volume:music")) {
                float volume = value[0] / 4096.0f;
                settings.updateSetting("MUSIC_VOLUME", volume);
            }
            else if(key.equals("ui:sound:muted:music")) {
                boolean mute = value[0] > 0;
                settings.updateSetting("MUSIC_MUTED", mute);
            }
            else if (key.endsWith(":camera:zoom:wide")) {
                float zoom = value[0] / 4096.0f;
                settings.updateSetting("CAMERA_WIDE", zoom);
            }
            else if (key.endsWith(":camera:zoom:narrow")) {
                float zoom = value[0] / 4096.0f;
                settings.updateSetting("CAMERA_NARROW", zoom);
            }
            else if (key.equals("toplist-local")) {
                localToplist.update(value);
            }
            else if (key.equals("ui:menu-state")) {

                // The menu-state name arrives as one int per character. Each int is narrowed to a
                // byte, and the bytes are decoded with the platform default charset.
                byte[] bytes = new byte[value.length];
                for (int i = 0, len = value.length; i < len; i++) {
                    bytes[i] = (byte)value[i];
                }
                String menu_state_name = new String(bytes);

                // Back exits only from the title screen. The screen may sleep on title, suspended
                // or rules, and is kept on in every other state, such as playing.
                mayExit = menu_state_name.equals("title");
                maySleep = menu_state_name.equals("title") ||
                        menu_state_name.equals("suspended") ||
                        menu_state_name.equals("rules");

                setKeepScreenOn(!maySleep);

                // Outstanding leaderboard async tasks are cancelled as soon as play starts.
                if (menu_state_name.equals("playing")) {
                    leaderboard.cancelAsyncTasks();
                }
            }
        }

        @Override
        public void showSettings() {
            // The dialog is opened through the view's post rather than directly inside the native
            // callback.
            pinballView.post(new Runnable() {
                @Override
                public void run() {
                    settings.showSettings(pinballLib);
                }
            });
        }

        @Override
        public void showHighScoreList() {
            pinballView.post(new Runnable() {
                @Override
                public void run() {
                    leaderboard.showToplist(null, true, new Leaderboard.Callback() {
                        public void onShow() {}
                        public void onDismiss() {
                            // Tells the game to reactivate its UI once the toplist dialog is
                            // dismissed.
                            pinballLib.writeMessage("ui:activate", new int[]{});
                        }
                    });
                }
            });
        }

        @Override
        public void reportScore(final long score, final String scoreText) {
            pinballView.post(new Runnable() {
                @Override
                public void run() {
                    leaderboard.showSubmitDialog(score, scoreText, new Leaderboard.Callback() {
                        public void onShow() {}
                        public void onDismiss() {
                            pinballLib.writeMessage("ui:activate", new int[]{});
                        }
                    });
                }
            });
        }

        @Override
        public void launchMarket(String url) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(intent);
            } catch (ActivityNotFoundException anf) {
                // The Android Market link must be constructed manually if
                // there is no Market app available on the device.
                url = url.replace("market://", "http://play.google.com/store/apps/");
                openUrl(url);
            }
        }

        @Override
        public void openUrl(String url) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(intent);
            } catch (ActivityNotFoundException anf) {
                Log.e("nena", "Failed to launch ACTION_VIEW activity to open url: " + anf);
            }
        }

        @Override
        public void requestRankForScore(long score, String value) {
            // The rank is sent back under the key the native side passed in value. A rank of -1
            // from the leaderboard sends nothing.
            int rank = leaderboard.getRankForScore(score);
            if (rank != -1) {
                pinballLib.writeMessage(value, new int[] {rank});
            }
        }
    };

    /**
     * Throws IOException if the data asset can't be opened. The helper objects are built before
     * the native game because createGame takes audioSystem and gameCallback, and the callback uses
     * settings, localToplist and leaderboard.
     */
    public Pinball(final Context context, PinballGameConfig gameCfg) throws IOException {

        this.context = context;

        settings = new Settings(context);
        localToplist = new LocalToplist(context);
        leaderboard = new Leaderboard(
                context,
                gameCfg.layout,
                gameCfg.displayName,
                gameCfg.toplistCategory,
                gameCfg.toplistName);
        leaderboard.refreshRecentToplist();
        audioSystem = new AudioSystem(context);

        String dataFile = "pinballdata.mp3";
        // openFd works only for assets stored uncompressed in the package. The native side
        // receives the descriptor together with the asset's offset and size inside it.
        ResourceFile rf = new ResourceFile(context.getAssets().openFd(dataFile));

        // get the application's version name, or just keep our default version string
        String versionString = "v0.0";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionString = "v" + packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // create the native game instance
        pinballLib =  PinballLib.createGame(
                versionString,
                audioSystem,
                gameCallback,
                gameCfg.scene,
                gameCfg.gameType,
                context.getAssets(),
                rf.fd,
                rf.offset,
                rf.size,
                dataFile
                );
        // setView must run before any writeMessage or observeMessage call, because those queue
        // their work on the view.
        pinballView = new PinballView(pinballLib, context);
        pinballLib.setView(pinballView);
        pinballView.setId(1);
        pinballView.setFocusable(true);
        pinballView.setFocusableInTouchMode(true);
        pinballView.requestFocus();
        // The setup messages are sent from onInit, when the view reports it is initialised, rather
        // than from this constructor.
        pinballView.setCallbackHandler(new NativeGlView.Callback() {
			@Override public void onError(Throwable error) {
				Log.e("nena", "PinballView error: " + error);
				StringWriter sw = new StringWriter();
				error.printStackTrace(new PrintWriter(sw));
				String exceptionAsString = sw.toString();
				Log.e("nena ", "Stack: " + exceptionAsString);
			}
            @Override public void onInit() {
                // Sends the last known network state, which may have been recorded before the view
                // was ready.
                setNetworkAvailable(initNetworkState);
                try {
                    PackageInfo packageInfo = Pinball.this.context.getPackageManager().getPackageInfo(Pinball.this.context.getPackageName(), 0);
                    pinballLib.writeMessage("sysinfo:model", Build.MODEL);
                    pinballLib.writeMessage("sysinfo:os-version", Build.VERSION.RELEASE);
                    pinballLib.writeMessage("appinfo:package", packageInfo.packageName);
                    pinballLib.writeMessage("appinfo:versionName", packageInfo.versionName);
                    pinballLib.writeMessage("appinfo:versionCode", Integer.toString(packageInfo.versionCode));
                } catch (PackageManager.NameNotFoundException e) {}

                // Only the keys subscribed here are delivered to gameCallback.onMessage.
                pinballLib.observeMessage("ui:menu-state");
                pinballLib.observeMessage("toplist-local");

                pinballLib.observeMessage("ui:sound:volume:effects");
                pinballLib.observeMessage("ui:sound:volume:music");
                pinballLib.observeMessage("ui:sound:muted:music");

				pinballLib.observeMessage("game:" + gameCfg.scene + ":settings:camera:zoom:wide");
				pinballLib.observeMessage("game:" + gameCfg.scene + ":settings:camera:zoom:narrow");

                /* Load local toplist from preferences. */
				SharedPreferences prefs = Pinball.this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				String toplistString = prefs.getString("toplist-local", null);
                // The stored toplist text is parsed back into longs and sent to the game. When
                // nothing has been stored yet, the string is null.
                long[] local_toplist_data = Utils.parseLongArray(toplistString, 3);
                pinballLib.writeMessage("toplist-local", local_toplist_data);

                String[] render_info = pinballView.getRendererName();
                // The second entry of getRendererName is used only when at least two entries come
                // back. Otherwise the renderer is shown as N/A.
                settings.setRenderer(render_info != null && render_info.length >= 2 ? render_info[1] : "N/A");
                settings.applySettings(pinballLib);

                pinballLib.simulate(0.0f);
            }
        });

    }

    /**
     * Suspends the game and then saves the local toplist on every pause.
     */
    public void onPause() {
        pinballView.onPause();
        pinballLib.suspend();
        localToplist.storeLocalToplist();
    }

    public void onResume() {
        pinballView.onResume();
        pinballView.resumeTime();
        pinballLib.resume();
    }

    /**
     * Stops the view before releasing the native internals, then drops both references. After
     * this, pinballLib and pinballView are null, and the methods that use them without a null
     * check can no longer be called.
     */
    public void onDestroy() {
        pinballView.requestStop();
        pinballLib.releaseInternals();
        pinballLib = null;
        pinballView = null;
    }

    /**
     * Returns true when the back press was consumed. Outside the title screen it is forwarded to
     * the game as a Back key. Only on the title screen does the caller fall back to default
     * handling.
     */
    public boolean onBackPressed() {
        if (!mayExit) {
            pinballLib.writeMessage("input:key-down", "Back");
            return true;
        }
        return false;
    }

    /**
     * Sends 2 when a network is available and 1 when it is not. The value is also kept so onInit
     * can send it again.
     */
    public void setNetworkAvailable(boolean networkAvailable) {
        initNetworkState = networkAvailable;
        pinballLib.writeMessage("ui:leader", new int[] {(networkAvailable ? 2 : 1)});
    }


    // Create our view class that will run the game.
    private final class PinballView extends NativeGlView {
        private PinballView(NativeApp nativeLib, Context context) {
            super(nativeLib, context);
        }

        /**
         * Losing window focus tells the game it went to the background.
         */
        @Override public void onWindowFocusChanged(boolean focus) {
            super.onWindowFocusChanged(focus);
            if(!focus) {
                pinballLib.writeMessage("ui:background", new int[] {});
            }
        }

        /**
         * Scales the pinch delta to fixed point, so 0.25f becomes 1024, and sends it with the
         * gesture state through the view's event queue.
         */
        @Override public void onPinch(final int state, final float delta) {
            queueEvent(1, new Runnable() {
                @Override public void run() {
                    pinballLib.writeMessage("input:zoom", new int[]{ state, (int) (delta * 4096.0f) });
                }
            });
        }
    }
}
