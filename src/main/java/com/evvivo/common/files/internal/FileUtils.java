package com.evvivo.common.files.internal;

import android.content.Context;

import java.io.File;

/**
 * Provides the directories the SDK caches its files in.
 */
public class FileUtils {

    private static final String WORLDS_DIRECTORY = "worlds";

    private final Context context;

    public FileUtils(final Context context) {
        this.context = context;
    }

    /**
     * @return the cache directory of the given context
     */
    public static File getCacheDirectory(final Context context) {
        return context.getCacheDir();
    }

    /**
     * @return the root directory for the caches of the loaded worlds, created where missing
     */
    public File getRootDirectory() {
        final File root = new File(getCacheDirectory(this.context), WORLDS_DIRECTORY);
        root.mkdirs();
        return root;
    }
}
