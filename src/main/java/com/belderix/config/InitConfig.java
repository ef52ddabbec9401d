/*
 * Keeps loader-wide settings in static state: here the disk cache size, which the Glide engine
 * reads when it starts.
 */
package com.belderix.config;

/**
 * The app's settings for the image loader.
 */
public class InitConfig {
    /**
     * Static and shared by every engine; the tests put it back to 100 after each run.
     */
    private static long mDefaultDiskCacheSize = 100;

    /**
     * @return the disk cache size in megabytes, 100 unless the app sets another
     */
    public static long getDefaultDiskCacheSize() {
        return mDefaultDiskCacheSize;
    }

    /**
     * Sets the disk cache size in megabytes; it takes effect when Glide starts.
     */
    public static void setDefaultDiskCacheSize(long defaultDiskCacheSize) {
        mDefaultDiskCacheSize = defaultDiskCacheSize;
    }
}
