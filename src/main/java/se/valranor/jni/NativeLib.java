package se.valranor.jni;

/**
 * Base of the Java handles to a native instance. Every native call passes the instance pointer and
 * runs while holding nativeLock.
 */
public class NativeLib implements NativeApp {

    protected final Object nativeLock = new Object();
    private long nativeInstancePointer;

    public NativeLib(long nativeInstancePointer) {
        this.nativeInstancePointer = nativeInstancePointer;
    }

    public long getNativeInstancePointer() {
        return nativeInstancePointer;
    }

    private native void simulate(long ptr, float seconds);
    /**
     * One game step of the given length.
     */
    public void simulate(float seconds) {
        synchronized(nativeLock) {
            simulate(nativeInstancePointer, seconds);
        }
    }

    private native void releaseInternals(long ptr);
    /**
     * Frees the native instance; no native call may follow.
     */
    public void releaseInternals() {
        synchronized(nativeLock) {
            releaseInternals(nativeInstancePointer);
            nativeInstancePointer = 0;
        }
    }
}
