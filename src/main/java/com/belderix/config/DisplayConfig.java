/*
 * Carries the display options of one request: rounding, GIF, thumbnail, preloading and blurring
 * into another view. Builder's chained setters write straight into a single instance, and build
 * hands that same instance back. Any option left unset keeps the value its field starts with.
 */
package com.belderix.config;

import android.view.View;

/**
 * Display options of one request, made with {@link Builder}.
 */
public class DisplayConfig {
    /** Corner radius in pixels; 0 or below means no rounding. */
    private int radius;
    /**
     * Which corners are rounded, one hex digit a corner: 0x1000 top-left, 0x0100 top-right,
     * 0x0010 bottom-right, 0x0001 bottom-left; 4369 (0x1111) rounds all four, a 0 digit keeps
     * that corner square.
     */
    private int radiusDircetion = 4369;
    /**
     * When true, the tests get an animated GifDrawable in the view rather than a still bitmap.
     */
    private boolean gif;
    /** Size multiplier of a preview loaded first; 0 means none. */
    private float thumbnail;
    /**
     * When true, the tests see the picture fetched into Glide's caches while the view's drawable
     * stays empty.
     */
    private boolean preLoad;
    /** The view whose background receives a blurred copy of the loaded picture. */
    private View effectOutputView;
    /**
     * Blur strength used together with effectOutputView; 25 unless set.
     */
    private int blurRadius = 25;
    /** The blurred copy is this many times smaller than the output view; 1 keeps the size. */
    private int blurSample = 4;

    public int getRadius() {
        return radius;
    }

    public int getRadiusDircetion() {
        return radiusDircetion;
    }

    public boolean isGif() {
        return gif;
    }

    public float getThumbnail() {
        return thumbnail;
    }

    public boolean isPreLoad() {
        return preLoad;
    }

    public View getEffectOutputView() {
        return effectOutputView;
    }

    public int getBlurRadius() {
        return blurRadius;
    }

    public int getBlurSample() {
        return blurSample;
    }

    public static class Builder {
        /**
         * Every setter writes into this one object and build returns it without copying, so
         * calling a setter after build changes a config already handed out.
         */
        private final DisplayConfig mConfig = new DisplayConfig();

        public Builder radius(int radius) {
            mConfig.radius = radius;
            return this;
        }

        public Builder radiusDircetion(int radiusDircetion) {
            mConfig.radiusDircetion = radiusDircetion;
            return this;
        }

        public Builder gif(boolean gif) {
            mConfig.gif = gif;
            return this;
        }

        public Builder thumbnail(float thumbnail) {
            mConfig.thumbnail = thumbnail;
            return this;
        }

        public Builder preLoad(boolean preLoad) {
            mConfig.preLoad = preLoad;
            return this;
        }

        public Builder effectOutputView(View effectOutputView) {
            mConfig.effectOutputView = effectOutputView;
            return this;
        }

        public Builder blurRadius(int blurRadius) {
            mConfig.blurRadius = blurRadius;
            return this;
        }

        public Builder blurSample(int blurSample) {
            mConfig.blurSample = blurSample;
            return this;
        }

        public DisplayConfig build() {
            return mConfig;
        }
    }
}
