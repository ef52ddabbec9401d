/*
 * Sets up the app-wide Glide instance with a disk cache sized from InitConfig's default, and stops
 * Glide reading modules from the manifest.
 */
package com.belderix.mx_image_loader_engine_glide.module;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.engine.cache.ExternalPreferredCacheDiskCacheFactory;
import com.bumptech.glide.module.AppGlideModule;
import com.belderix.config.InitConfig;

@GlideModule
public class MXAppGlideModule extends AppGlideModule {
    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        // Configured size is in megabytes
        long diskSize = InitConfig.getDefaultDiskCacheSize() * 1024 * 1024;
        // Glide caches on external storage when it can, else internal; a configured 250 gives
        // 262,144,000 bytes.
        builder.setDiskCache(new ExternalPreferredCacheDiskCacheFactory(context, diskSize));
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // Skips scanning the manifest for legacy Glide modules.
        return false;
    }
}
