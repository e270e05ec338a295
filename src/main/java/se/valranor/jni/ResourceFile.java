package se.valranor.jni;

import android.content.res.AssetFileDescriptor;

import java.io.FileDescriptor;

/**
 * Where an asset lies inside the package: the native side reads size bytes from fd at offset.
 */
public class ResourceFile {
    public final FileDescriptor fd;
    public final long offset;
    public final long size;

    public ResourceFile(AssetFileDescriptor afd) {
        fd = afd.getFileDescriptor();
        offset = afd.getStartOffset();
        size = afd.getLength();
    }
}
