/*
 * Builds Glide RequestOptions that round chosen corners of a loaded picture, from the radius and
 * corner mask of a DisplayConfig.
 */
package com.belderix.mx_image_loader_engine_glide.factory;

import android.content.Context;

import com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.belderix.config.DisplayConfig;
import com.belderix.factory.DisplayConfigFactory;

/**
 * Turns a DisplayConfig into Glide's RequestOptions.
 */
public class RequestOptionFactory implements DisplayConfigFactory {
    /**
     * @param context the engine's context; rounding needs none of it
     */
    public RequestOptionFactory(Context context) {
    }

    /**
     * @return options that round the corners named by radiusDircetion, or null when nothing is
     * to be rounded
     */
    @Override
    public Object toTargetConfig(DisplayConfig config) {
        int radius = config.getRadius();
        int direction = config.getRadiusDircetion();
        // Only the low 16 bits count, so a mask such as 0x10000 rounds nothing and null is
        // returned.
        if (radius <= 0 || (direction & 0xFFFF) == 0) {
            return null;
        }
        // GranularRoundedCorners takes top-left, top-right, bottom-right and bottom-left, the same
        // order as the mask digits.
        return new RequestOptions().transform(new GranularRoundedCorners(
                corner(direction, 0x1000, radius),
                corner(direction, 0x0100, radius),
                corner(direction, 0x0010, radius),
                corner(direction, 0x0001, radius)));
    }

    private static float corner(int direction, int digit, int radius) {
        // digit * 0xF spans the whole hex digit, e.g. 0x0100 * 0xF = 0x0F00, so any non-zero value
        // there, 2 as well as 1, rounds that corner.
        return (direction & (digit * 0xF)) != 0 ? radius : 0;
    }
}
