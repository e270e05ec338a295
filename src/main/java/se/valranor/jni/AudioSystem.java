package se.valranor.jni;

import android.content.Context;

/**
 * The sound helper handed to the native engine, which plays its sounds in the given context.
 */
public class AudioSystem {
    public final Context context;

    public AudioSystem(Context context) {
        this.context = context;
    }
}
