/*
 * Sets out what an image engine offers the app: init with a context, then display overloads. These
 * vary by host (none, Activity or Context), by source (url string, resource id or File) and by
 * options (a radius, a radius with a corner mask, or a DisplayConfig). The remaining methods
 * control GIF playback, cancel or pause requests, react to memory callbacks and clear caches. In
 * the Glide engine's tests, a finishing or destroyed Activity, or a null host, makes display start
 * no request.
 */
package com.belderix.interfaces;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import com.belderix.config.DisplayConfig;

import java.io.File;

/**
 * An image loader as the app holds it; an engine such as the Glide one implements it.
 * A url is an http url, an absolute path or an assets:// url.
 */
public interface IImageLoader {
    /**
     * The tests call it before any display, and again after Glide.tearDown to build a fresh Glide.
     */
    void init(Context context);
    void display(ImageView imageView, String url);
    void display(ImageView imageView, String url, int radius);
    /**
     * radiusDircetion is DisplayConfig's mask, one hex digit a corner; with only a radius, all
     * four corners round.
     */
    void display(ImageView imageView, String url, int radius, int radiusDircetion);
    void display(ImageView imageView, String url, DisplayConfig op);
    void display(Activity activity, ImageView imageView, String url);
    void display(Activity activity, ImageView imageView, String url, DisplayConfig op);
    void display(Activity activity, ImageView imageView, String url, int radius);
    void display(Activity activity, ImageView imageView, String url, int radius, int radiusDircetion);
    void display(Context context, ImageView imageView, String url);
    void display(Context context, ImageView imageView, String url, DisplayConfig op);
    void display(Context context, ImageView imageView, String url, int radius);
    void display(Context context, ImageView imageView, String url, int radius, int radiusDircetion);
    void display(ImageView imageView, int resId);
    void display(ImageView imageView, int resId, int radius);
    void display(ImageView imageView, int resId, int radius, int radiusDircetion);
    void display(ImageView imageView, int resId, DisplayConfig op);
    void display(Activity activity, ImageView imageView, int resId);
    void display(Activity activity, ImageView imageView, int resId, DisplayConfig op);
    void display(Activity activity, ImageView imageView, int resId, int radius);
    void display(Activity activity, ImageView imageView, int resId, int radius, int radiusDircetion);
    void display(Context context, ImageView imageView, int resId);
    void display(Context context, ImageView imageView, int resId, DisplayConfig op);
    void display(Context context, ImageView imageView, int resId, int radius);
    void display(Context context, ImageView imageView, int resId, int radius, int radiusDircetion);
    void display(ImageView imageView, File file);
    void display(ImageView imageView, File file, DisplayConfig op);
    void display(ImageView imageView, File file, int radius);
    void display(ImageView imageView, File file, int radius, int radiusDircetion);
    void display(Activity activity, ImageView imageView, File file);
    void display(Activity activity, ImageView imageView, File file, DisplayConfig op);
    void display(Activity activity, ImageView imageView, File file, int radius);
    void display(Activity activity, ImageView imageView, File file, int radius, int radiusDircetion);
    void display(Context context, ImageView imageView, File file);
    void display(Context context, ImageView imageView, File file, DisplayConfig op);
    void display(Context context, ImageView imageView, File file, int radius);
    void display(Context context, ImageView imageView, File file, int radius, int radiusDircetion);
    /**
     * On a view that shows no GifDrawable, these three calls do nothing.
     */
    void startGif(ImageView imageView);
    void stopGif(ImageView imageView);
    void recycleGif(ImageView imageView);
    void cancel(ImageView imageView);
    /**
     * Requests displayed while paused start only after resumeRequest; release drops them instead.
     */
    void pauseRequest();
    void resumeRequest();
    void clearMemoryCache();
    void clearDiskCache();
    /**
     * With the Glide engine, TRIM_MEMORY_RUNNING_LOW keeps the memory cache while
     * TRIM_MEMORY_BACKGROUND empties it.
     */
    void onTrimMemory(int level);
    void onLowMemory();
    /**
     * Empties the memory cache and drops pending requests; when called off the main thread, the
     * work waits until the main looper runs.
     */
    void release();
}
