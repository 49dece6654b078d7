package imagetracking.engine;

/**
 * STAND-IN: this is not a tracking engine. The engine that would find an entry's target image in
 * a camera frame is outside code that is not part of this project, so this plain class stands in
 * for it with only what LocalTrackingManager calls. It never finds the target: every call to
 * {@link #track(byte[], int, int)} answers null, and the AR views therefore use the lost-target
 * placements of LocalTrackingConstants.
 */
public class TargetTracker {

    /**
     * Get ready to track the target image of one entry.
     *
     * @param targetId  Id of the entry whose target image is tracked.
     */
    public TargetTracker(String targetId) {
    }

    /**
     * Look for the target in one camera frame.
     *
     * @param nv21Frame     The camera frame, NV21 bytes.
     * @param width         Width of the frame in pixels.
     * @param height        Height of the frame in pixels.
     * @return              The target's pose in camera space as a column-major 4x4 matrix
     *                      (float[16], OpenGL and libGDX layout), or null when the target is not in
     *                      the frame. This stand-in always returns null.
     */
    public float[] track(byte[] nv21Frame, int width, int height) {
        return null;
    }
}
