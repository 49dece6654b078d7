package com.veltabex.framework.arise.localtracking;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.veltabex.framework.arise.utils.SALog;

import imagetracking.engine.TargetTracker;

/**
 * Local tracking of the recognised target in the camera frames, for the augmented reality views.
 *
 * The camera preview hands every frame in through setCameraFrame, and the AR views take the newest
 * one for display through getCameraFrame. Between prepare and release, a thread named
 * {@link LocalTrackingConstants#THREAD_NAME} passes the newest frame to the tracking engine
 * {@link LocalTrackingConstants#TRACKING_DATA_QUERY_RATE} times per second and keeps the pose it
 * answers. The render threads take that pose with imageQueryTrack (video and 3D model) and update
 * (3D model placement). While the target is not found, the placements are the lost-target ones of
 * {@link LocalTrackingConstants}.
 *
 * Called from the UI thread, the camera thread, libGDX's GL thread and the video's GL thread, so
 * the state is guarded by this instance's lock. The engine is called outside the lock.
 *
 * LocalTrackingConstants' static initialiser runs native libGDX matrix code, so only the placement
 * getters, which run on the AR render paths, read its matrices. THREAD_NAME and
 * TRACKING_DATA_QUERY_RATE are compile-time constants and do not initialise that class.
 */
public class LocalTrackingManager {

    private static final String TAG = "SA-sdk.LocalTracking";                                       // Log tag

    /**
     * Created eagerly when the class loads, so sharedManager never returns null.
     */
    private static LocalTrackingManager sManager = new LocalTrackingManager();                      // static instance
    public static LocalTrackingManager sharedManager() {
        return sManager;
    }
    private LocalTrackingManager() {                                                                // constructor MUST NOT be accessible from outside to facilitate singleton pattern
    }

    // Camera frames
    private int mPreviewWidth;
    private int mPreviewHeight;
    private byte[] mCameraFrame;                                                                    // newest frame not yet handed out by getCameraFrame
    private byte[] mTrackingFrame;                                                                  // newest frame not yet passed to the engine

    // Tracking thread and its latest result
    private Thread mTrackingThread;                                                                 // null when not tracking
    private float[] mTrackingData;                                                                  // newest pose from the engine, null when the target is not found

    // Tracking state read by the render threads
    private float[] mPose;                                                                          // pose taken by imageQueryTrack, null when not tracked
    private float[] mPlacementPose;                                                                 // pose taken by update, for the 3D model placement

    /**
     * Set the size of the camera preview frames.
     *
     * @param width     Preview width in pixels.
     * @param height    Preview height in pixels.
     */
    public synchronized void setPreviewSize(int width, int height) {
        mPreviewWidth = width;
        mPreviewHeight = height;
    }

    public synchronized int getCameraPreviewWidth() {
        return mPreviewWidth;
    }

    public synchronized int getCameraPreviewHeight() {
        return mPreviewHeight;
    }

    /**
     * Keep a copy of the newest camera frame. A copy, because the camera reuses its buffer for the
     * next frame.
     *
     * @param nv21Frame     The camera frame, NV21 bytes.
     */
    public void setCameraFrame(byte[] nv21Frame) {
        byte[] copy = nv21Frame.clone();
        synchronized (this) {
            // The same copy serves display and tracking. Neither modifies it.
            mCameraFrame = copy;
            mTrackingFrame = copy;
        }
    }

    /**
     * Get the newest camera frame that has not been handed out yet.
     *
     * @return          The frame, or null when no new frame arrived since the last call.
     */
    public synchronized byte[] getCameraFrame() {
        byte[] frame = mCameraFrame;
        mCameraFrame = null;
        return frame;
    }

    /**
     * Start tracking the target of an entry on the tracking thread. A tracking already running is
     * stopped first.
     *
     * @param entryId   Id of the entry whose target is tracked.
     */
    public synchronized void prepare(String entryId) {
        SALog.i(TAG, "prepare(): " + entryId);
        release();

        final TargetTracker tracker = new TargetTracker(entryId);
        mTrackingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                track(tracker);
            }
        }, LocalTrackingConstants.THREAD_NAME);
        mTrackingThread.start();
    }

    /**
     * Stop tracking. The target counts as lost from now on. Calling it again does nothing more.
     */
    public synchronized void release() {
        if (mTrackingThread != null) {
            SALog.i(TAG, "release()");
            // The thread also checks that it is still the current one before storing a result, so
            // an engine call in progress cannot change the state after this.
            mTrackingThread.interrupt();
            mTrackingThread = null;
        }
        mTrackingFrame = null;
        mTrackingData = null;
        mPose = null;
        mPlacementPose = null;
    }

    /**
     * Body of the tracking thread: passes the newest frame to the engine at
     * TRACKING_DATA_QUERY_RATE per second until release or the next prepare replaces this thread.
     * A frame is tracked once; when no new frame has arrived the engine is not called.
     */
    private void track(TargetTracker tracker) {
        final Thread self = Thread.currentThread();
        final long period = 1000L / LocalTrackingConstants.TRACKING_DATA_QUERY_RATE;

        while (true) {
            long start = System.currentTimeMillis();
            byte[] frame;
            int width;
            int height;
            synchronized (this) {
                if (mTrackingThread != self) {
                    return;
                }
                frame = mTrackingFrame;
                mTrackingFrame = null;
                width = mPreviewWidth;
                height = mPreviewHeight;
            }

            if (frame != null) {
                float[] pose = tracker.track(frame, width, height);
                synchronized (this) {
                    if (mTrackingThread != self) {
                        return;
                    }
                    mTrackingData = pose;
                }
            }

            try {
                Thread.sleep(Math.max(0L, period - (System.currentTimeMillis() - start)));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Take the newest tracking result for this frame: isTracked and getOverlayVideoMatrix follow
     * it. Never throws; without tracking the target counts as lost.
     */
    public synchronized void imageQueryTrack() {
        mPose = mTrackingData;
    }

    /**
     * Apply the result taken by imageQueryTrack to the 3D model placement returned by
     * getRotationMatrix and getTranslationVector.
     */
    public synchronized void update() {
        mPlacementPose = mPose;
    }

    /**
     * @return          True when the last imageQueryTrack found the target.
     */
    public synchronized boolean isTracked() {
        return mPose != null;
    }

    /**
     * Get the rotation of the 3D model placement, as of the last update.
     *
     * @return          A new matrix: the tracked rotation, or the lost-target orientation.
     */
    public Matrix4 getRotationMatrix() {
        float[] pose;
        synchronized (this) {
            pose = mPlacementPose;
        }
        if (pose == null) {
            return LocalTrackingConstants.LOST_TRACK_3D_MODEL_ORIENTATION_MATRIX.cpy();
        }
        Matrix4 rotation = new Matrix4(pose);
        rotation.val[Matrix4.M03] = 0f;
        rotation.val[Matrix4.M13] = 0f;
        rotation.val[Matrix4.M23] = 0f;
        return rotation;
    }

    /**
     * Get the translation of the 3D model placement, as of the last update.
     *
     * @return          A new vector: the tracked translation, or the lost-target position.
     */
    public Vector3 getTranslationVector() {
        float[] pose;
        synchronized (this) {
            pose = mPlacementPose;
        }
        if (pose == null) {
            return LocalTrackingConstants.LOST_TRACK_3D_MODEL_POSITION.cpy();
        }
        return new Vector3(pose[Matrix4.M03], pose[Matrix4.M13], pose[Matrix4.M23]);
    }

    /**
     * Get the matrix that places the AR video: combined x placement x gestureRotation x scale,
     * where the placement is the tracked pose or, while the target is lost, LOST_TRACK_VIDEO_MATRIX.
     * Computed in plain Java, since libGDX's matrix product is native.
     *
     * @param combined          The camera's combined projection and view matrix.
     * @param gestureRotation   Rotation from the user's gestures.
     * @param gestureScale      Scale from the user's gestures.
     * @return                  A new column-major float[16] on each call.
     */
    public float[] getOverlayVideoMatrix(Matrix4 combined, Matrix4 gestureRotation, float gestureScale) {
        float[] pose;
        synchronized (this) {
            pose = mPose;
        }
        float[] placement = (pose != null) ? pose : LocalTrackingConstants.LOST_TRACK_VIDEO_MATRIX.val;

        float[] matrix = multiply(multiply(combined.val, placement), gestureRotation.val);
        // Multiplying by a scale matrix on the right scales the first three columns
        for (int i = 0; i < 12; i++) {
            matrix[i] *= gestureScale;
        }
        return matrix;
    }

    /**
     * Product a x b of two column-major 4x4 matrices, into a new array.
     */
    private static float[] multiply(float[] a, float[] b) {
        float[] result = new float[16];
        for (int column = 0; column < 4; column++) {
            for (int row = 0; row < 4; row++) {
                float sum = 0f;
                for (int k = 0; k < 4; k++) {
                    sum += a[k * 4 + row] * b[column * 4 + k];
                }
                result[column * 4 + row] = sum;
            }
        }
        return result;
    }
}
