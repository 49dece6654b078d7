package com.veltabex.framework.arise.localtracking;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.veltabex.framework.arise.utils.ARiseMathUtils;

/**
 * Local tracking thread's constants
 */
public class LocalTrackingConstants {
    /**
     * Tracking data query rate.
     */
    public static final int TRACKING_DATA_QUERY_RATE = 24;

    /**
     * Field of view, angle in degrees.
     */
    public static final float FIELD_OF_VIEW = 63.0f;

    /**
     * Focal length in the conventional computer vision format, calculated based on the FOV angle.
     */
    public static final float FOCAL_LENGTH = ARiseMathUtils.getFocalLength(FIELD_OF_VIEW, 320.0f);

    /**
     * Model orientation used when there is no local tracking data available (the target is not in sight).
     */
    public static final Matrix4 LOST_TRACK_3D_MODEL_ORIENTATION_MATRIX = new Matrix4().idt();

    /**
     * Model position used when there is no local tracking data available (the target is not in sight).
     */
    public static final Vector3 LOST_TRACK_3D_MODEL_POSITION = new Vector3(0.0f, 0.0f, -2.0f * FOCAL_LENGTH);

    /**
     * Video background matrix used when local tracking is lost.
     */
    public static final Matrix4 LOST_TRACK_VIDEO_MATRIX = new Matrix4().idt().rotate(Vector3.Z, 90.0f).trn(0.0f, 0.0f, -1.5f * FOCAL_LENGTH);

    /**
     * Tracking thread name.
     */
    public static final String THREAD_NAME = "SnapARise SDK: Local Tracking thread";
}
