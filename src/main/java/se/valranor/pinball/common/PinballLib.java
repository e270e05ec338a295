/*
 * The Java side of the native pinball engine. createGame returns an instance bound to a native
 * pointer, and each wrapper passes that pointer to a private native method while holding
 * nativeLock. The int and String writeMessage variants, observeMessage, the orientation updates
 * and nudge queue their native call on the attached view, so setView must come first. suspend,
 * resume, and the long and float writeMessage variants make the native call on the calling thread.
 * The native library loads when the class initialises.
 */
package se.valranor.pinball.common;

import android.content.res.AssetManager;

import java.io.FileDescriptor;

import se.valranor.jni.AudioSystem;
import se.valranor.jni.NativeGlView;
import se.valranor.jni.NativeLib;

public class PinballLib extends NativeLib {

    public PinballLib(long nativeInstancePointer) {
		super(nativeInstancePointer);
    }

    /**
     * Stays null until setView is called. Every wrapper that queues work dereferences it.
     */
    private NativeGlView view = null;
    public void setView(NativeGlView view) {
        this.view = view;
    }

    static native public PinballLib createGame(
        String versionString,
        AudioSystem audioSystem,
        GameCallback gameCallback,

        String scene,
        String gameType,

        AssetManager assetManager,

        FileDescriptor fd,
        long offset,
        long size,
        String filename
    );
    static native public void logMsg(String msg);
    private native void writeMessageInts(long ptr, String key, int[] values);
    private native void writeMessageLongs(long ptr, String key, long[] values);
    private native void writeMessageFloats(long ptr, String key, float[] values);

    /**
     * Queued on the view's event queue and run under nativeLock. The array is captured by
     * reference, so any change made to it before the event runs is what the engine receives.
     */
    public void writeMessage(final String key, final int[] values) {
        view.queueEvent(1, new Runnable(){
            public void run() {
                synchronized(PinballLib.this.nativeLock) {
                    PinballLib.this.writeMessageInts(PinballLib.this.getNativeInstancePointer(), key, values);
                }
			}
		});
    }

    public void writeMessage(final String key, final long[] values) {
        view.queueEvent(1, new Runnable(){
            public void run() {
                synchronized(PinballLib.this.nativeLock) {
                }
			}
		});
        synchronized(nativeLock) {
            writeMessageLongs(getNativeInstancePointer(), key, values);
        }
    }

    public void writeMessage(final String key, final float[] values) {
        view.queueEvent(1, new Runnable(){
            public void run() {
                synchronized(PinballLib.this.nativeLock) {
                }
			}
		});
        synchronized(nativeLock) {
            writeMessageFloats(this.getNativeInstancePointer(), key, values);
        }
    }

    /**
     * Each char becomes one int, so Back is sent as four UTF-16 code units. An empty string sends
     * an empty array, and a null value throws NullPointerException at length().
     */
    public void writeMessage(final String key, final String value) {

        int len = value.length();
        int[] values = new int[len];

        for (int i = 0; i < len; ++i) values[i] = value.charAt(i);

        writeMessage(key, values);
    }

    private native void observeMessage(long ptr, String key);
    /**
     * Registers a key with the engine. Pinball subscribes the keys that its onMessage handles.
     */
    public void observeMessage(final String key) {
        view.queueEvent(1, new Runnable(){
            public void run() {
                synchronized(PinballLib.this.nativeLock) {
                    PinballLib.this.observeMessage(PinballLib.this.getNativeInstancePointer(), key);
                }
			}
		});
    }
    private native void updateOrientationTarget(long ptr, float angle);
    public void updateOrientationTarget(final float angle) {
        view.queueEvent(1, new Runnable(){
            public void run() {
                synchronized(PinballLib.this.nativeLock) {
                    PinballLib.this.updateOrientationTarget(PinballLib.this.getNativeInstancePointer(), angle);
                }
			}
		});
    }

    private native void updateOrientationVector(long ptr, float x, float y, float z);
    public void updateOrientationVector(final float x, final float y, final float z) {
        view.queueEvent(1, new Runnable(){
            public void run() {
                synchronized(PinballLib.this.nativeLock) {
                    PinballLib.this.updateOrientationVector(PinballLib.this.getNativeInstancePointer(), x, y, z);
                }
			}
		});
    }

    private native void suspend(long ptr);
    /**
     * Runs on the caller's thread and takes nativeLock, so it can't interleave with queued native
     * calls.
     */
    public void suspend() {
        synchronized(nativeLock) {
            suspend(this.getNativeInstancePointer());
        }
    }

    private native void resume(long ptr);
    public void resume() {
        synchronized(nativeLock) {
            resume(this.getNativeInstancePointer());
        }
    }

    private native void nudge(long ptr, float accX, float accY);
    public void nudge(final float accX, final float accY) {
        view.queueEvent(1, new Runnable(){
            @Override public void run() {
                synchronized(PinballLib.this.nativeLock) {
                    PinballLib.this.nudge(PinballLib.this.getNativeInstancePointer(), accX, accY);
                }
			}
		});
    }

    static {
        // Loaded in the static initialiser, so the native methods are bound before createGame or
        // any instance call.
        System.loadLibrary("nena_jni");
    }

    /**
     * Implemented by Pinball.gameCallback and handed to the engine through createGame.
     */
    interface GameCallback {
        void onMessage(String key, int[] value);
        void showSettings();
        void showHighScoreList();
        void reportScore(long score, String scoreText);
        void launchMarket(String url);
        void openUrl(String url);
        void requestRankForScore(long score, String value);
    }

}
