package se.valranor.jni;

/**
 * What NativeGlView needs of a game: its step.
 */
public interface NativeApp {
    void simulate(float seconds);
}
