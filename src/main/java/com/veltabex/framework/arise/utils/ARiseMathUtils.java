/*
 * Converts a camera's field of view into a pinhole focal length in pixels with one static helper;
 * the private constructor keeps the class from being instantiated.
 */
package com.veltabex.framework.arise.utils;

/**
 * Math helpers for the augmented reality views.
 */
public class ARiseMathUtils {

    private ARiseMathUtils() {                                                                     // static helpers only
    }

    /**
     * Get the focal length in pixels of a pinhole camera whose field of view spans the given size.
     * For example, 63 degrees over 320 pixels gives 160 / tan(31.5 degrees), about 261.1.
     *
     * @param fovDegrees    Field of view angle, in degrees.
     * @param sizePixels    Size in pixels that the field of view spans.
     * @return              (sizePixels / 2) / tan(fovDegrees / 2)
     */
    public static float getFocalLength(float fovDegrees, float sizePixels) {
        // The angle is converted to radians before halving. A field of view of 0 makes tan return
        // 0, so the double division gives Infinity, and the float cast keeps it.
        return (float) ((sizePixels / 2.0) / Math.tan(Math.toRadians(fovDegrees) / 2.0));
    }
}
