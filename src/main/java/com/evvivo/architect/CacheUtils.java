package com.evvivo.architect;

import java.io.File;

/**
 * Names and clears the cache directories of loaded worlds.
 */
final class CacheUtils {

    private CacheUtils() {
    }

    /**
     * @return the name of the cache directory of the world at the given url
     */
    static String directoryNameFor(final String url) {
        return Integer.toHexString(url.hashCode());
    }

    static void deleteRecursively(final File file) {
        final File[] children = file.listFiles();
        if (children != null) {
            for (final File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
