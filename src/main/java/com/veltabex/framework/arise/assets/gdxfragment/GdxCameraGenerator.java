/*
 * Builds LibGDX perspective cameras with one fixed setup: a 60-degree field of view, placed 20
 * units along the positive z axis, aimed at the origin, and clipping between 0.1 and 1000. One
 * shared instance is created eagerly and reached through getGenerator().
 */
package com.veltabex.framework.arise.assets.gdxfragment;

import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.Vector3;

/**
 * Util class for generating the perspective camera for displaying the augmented reality view and content
 */

public class GdxCameraGenerator {

    public static final float       DEFAULT_FIELD_OF_VIEW = 60f;
    public static final float       DEFAULT_DISTANCE      = 20f;
    public static final float       DEFAULT_NEAR          = 0.1f;
    public static final float       DEFAULT_FAR           = 1000f;
    public static final Vector3     DEFAULT_LOOK_AT       = new Vector3(0, 0, 0);

    private static GdxCameraGenerator ourInstance = new GdxCameraGenerator();
    public static GdxCameraGenerator getGenerator() { return ourInstance; }
    private GdxCameraGenerator() {}

    /**
     * Each call returns a new camera sized to the given viewport, so every caller gets its own
     * camera.
     */
    public synchronized PerspectiveCamera getPerspectiveCamera(final int viewportWidth, final int viewportHeight) {

        final PerspectiveCamera pCamera = new PerspectiveCamera(DEFAULT_FIELD_OF_VIEW, viewportWidth, viewportHeight);
        pCamera.position.set(new Vector3(0, 0, DEFAULT_DISTANCE));
        pCamera.lookAt(DEFAULT_LOOK_AT);
        pCamera.near = DEFAULT_NEAR;
        pCamera.far = DEFAULT_FAR;
        return pCamera;
    }
}
