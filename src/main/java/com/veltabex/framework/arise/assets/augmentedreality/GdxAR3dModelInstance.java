package com.veltabex.framework.arise.assets.augmentedreality;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.utils.AnimationController;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ModelInstance whose transform combines the data scale, a fit-to-240 scale, an entrance animation
 * and the user's rotate and pinch gestures. It also loops the model's first animation when there
 * is one.
 */
public class GdxAR3dModelInstance extends ModelInstance {
    // Data
    private GdxAR3dModelData mModelData;

    // Animation
    private AnimationController mAnimController;
    private AtomicBoolean mIsAnimating;

    // Gestures
    private float mEntranceScale;
    private float mScale;
    private float mGestureScale;
    private Matrix4 mGestureRotationMatrix;

    /**
     * Create a new current model instance to be rendered.
     *
     * @param model     Model to render.
     * @param modelData Model data (e.g. path, scale).
     */
    public GdxAR3dModelInstance(Model model, GdxAR3dModelData modelData) {
        super(model);

        mModelData = modelData;
        mEntranceScale = 0f;
        // Computed once, from the model's initial bounding box.
        mScale = unitCubeScale();
        resetGestures();

        if (animations != null && animations.size > 0) {
            mAnimController = new AnimationController(this);
            // Loops the first animation indefinitely (-1) at normal speed, with a 0.2 second
            // blend.
            mAnimController.animate(animations.get(0).id, -1, 1f, null, 0.2f);
            mIsAnimating = new AtomicBoolean(true);

        } else {
            mAnimController = null;
            mIsAnimating = new AtomicBoolean(false);
        }

        // Register as the input processor
        Gdx.input.setInputProcessor(new GestureDetector(new SAGestureListener()));
    }

    public void toggleAnimating() {
        // This has no visible effect on a model without animations, because both isAnimating and
        // update check the controller first.
        mIsAnimating.set(!mIsAnimating.get());
    }

    public boolean isAnimating() {
        boolean animating;

        if (isAnimatable()) {
            animating = mIsAnimating.get();
        } else {
            animating = false;
        }

        return animating;
    }

    public boolean isAnimatable() {
        return (mAnimController != null);
    }

    public void update(float deltaTime) {
        if (mEntranceScale < 1f) {
            // The entrance advances per call rather than per second, so it lasts 12 updates
            // whatever the frame rate.
            mEntranceScale += 1/12f;
        }

        // Base transform: model scale, fit scale and entrance animation scale
        transform.idt().mul(new Matrix4().idt().rotate(Vector3.X, -90f).rotate(Vector3.X, 90f)
                .scale(mModelData.getScale(), mModelData.getScale(), mModelData.getScale()) // Scale scalar
                .scale(mScale, mScale, mScale) // Axis Scaling
                .scale(mEntranceScale, mEntranceScale, mEntranceScale)); // Entrance animation scale

        // Apply the gesture rotation & scale to the global matrix
        transform.mul(mGestureRotationMatrix.cpy().scale(mGestureScale, mGestureScale, mGestureScale));

        // Animate (only if applicable)
        if (mAnimController != null && mIsAnimating.get()) {
            mAnimController.update(deltaTime);
        }
    }

    /**
     * Rotate along the local y-axis.
     *
     * @param angle     Angle of rotation along the local y-axis.
     */
    private void rotateYAxis(float angle) {
        // Store the current local frame
        Matrix4 invMat = mGestureRotationMatrix.cpy().inv();

        // Transform the old y-axis vector to the current local frame
        Vector3 oldYAxis = new Vector3(0f, 1f, 0f).mul(invMat);

        // Create the new local frame
        mGestureRotationMatrix.rotate(oldYAxis, -angle);
    }

    /**
     * Rotate along the local x-axis.
     *
     * @param angle     Angle of rotation along the local x-axis.
     */
    private void rotateXAxis(float angle) {
        // Store the current local frame
        Matrix4 invMat = mGestureRotationMatrix.cpy().inv();

        // Transform the old x-axis vector to the current local frame
        Vector3 oldXAxis = new Vector3(1f, 0f, 0f).mul(invMat);

        // Create the new local frame
        mGestureRotationMatrix.rotate(oldXAxis, -angle);
    }

    /**
     * Scale that makes the larger of the model's x and y dimensions 240 units long.
     */
    private float unitCubeScale() {
        // The default of 240 stays when the box is empty or flat in x and y. Dimensions of 60 by
        // 120 give 240/120 = 2.
        float scale = 240f;
        BoundingBox boundingBox = new BoundingBox();
        calculateBoundingBox(boundingBox);
        Vector3 dimensions = boundingBox.getDimensions();
        float scaleDimension = dimensions.x;
        if (scaleDimension < dimensions.y) {
            scaleDimension = dimensions.y;
        }
        if (scaleDimension > 0) {
            scale = 240f / scaleDimension;
        }

        // Note: The Z component isn't considered.

        return scale;
    }

    /**
     * Reset all the instance transformations.
     */
    private void resetGestures() {
        mGestureScale = 1f;
        mGestureRotationMatrix = new Matrix4().idt();
    }

    /**
     * Custom gesture listener that implements rotation and zooming for a single model.
     */
    protected class SAGestureListener extends GestureDetector.GestureAdapter {
        /**
         * Pinch changes under 1% are ignored. Pan rotations under 0.5 degrees after halving are
         * also ignored, meaning deltas under 1 pixel.
         */
        private static final float SCALE_THRESHOLD = 0.01f;
        private static final float ROTATE_THRESHOLD = 0.5f;
        private static final float ROTATE_MULTIPLIER = 0.5f;

        /**
         * A step that would take the gesture scale outside 0.2 to 5 is dropped entirely rather
         * than clamped.
         */
        private static final float SCALE_UP_LIMIT = 5f;
        private static final float SCALE_DOWN_LIMIT = 0.2f;

        private float previousZoomScale;
        private float initialZoomDistance;

        @Override
        public boolean touchDown(float x, float y, int pointer, int button) {
            // Default handling
            return super.touchDown(x, y, pointer, button);
        }

        @Override
        public boolean tap(float x, float y, int count, int button) {
            // Default handling
            return super.tap(x, y, count, button);
        }

        @Override
        public boolean longPress(float x, float y) {
            // Default handling
            return super.longPress(x, y);
        }

        @Override
        public boolean fling(float velocityX, float velocityY, int button) {
            // Default handling
            return super.fling(velocityX, velocityY, button);
        }

        @Override
        public boolean pan(float x, float y, float deltaX, float deltaY) {
            // Rotate along the dominant direction of the pan
            boolean rotateHorizontal = Math.abs(deltaX) > Math.abs(deltaY);
            // The larger delta wins. When the deltas are equal, the pan counts as vertical and
            // rotates about the x axis.
            float rotateDeg = rotateHorizontal ? -deltaX : -deltaY;

            // Dampen the rotation and ignore small movements
            rotateDeg *= ROTATE_MULTIPLIER;
            if (Math.abs(rotateDeg) > ROTATE_THRESHOLD) {
                if (rotateHorizontal) {
                    rotateYAxis(rotateDeg);
                } else {
                    rotateXAxis(rotateDeg);
                }
            }

            // Default handling
            return super.pan(x, y, deltaX, deltaY);
        }

        @Override
        public boolean panStop(float x, float y, int pointer, int button) {
            // Default handling
            return super.panStop(x, y, pointer, button);
        }

        @Override
        public boolean zoom(float initialDistance, float distance) {
            float zoomScaleChange = distance / initialDistance;

            // Within the same zoom gesture the ratio is relative to the gesture start,
            // so only apply the change since the previous notification.
            if (initialDistance == initialZoomDistance) {
                zoomScaleChange /= previousZoomScale;
            } else {
                initialZoomDistance = initialDistance;
                previousZoomScale = 1f;
            }

            // If it's near 1.0f, it's not worth scaling, avoids jitter
            if (Math.abs(zoomScaleChange - 1f) > SCALE_THRESHOLD) {
                // Stored only when the step is taken, so slow pinches add up until they pass it
                previousZoomScale = distance / initialDistance;
                float scale = mGestureScale * zoomScaleChange;
                if (scale <= SCALE_UP_LIMIT && scale >= SCALE_DOWN_LIMIT) {
                    // Scale the model (note: acts as the zoom)
                    mGestureScale = scale;
                }
            }

            // Default handling
            return super.zoom(initialDistance, distance);
        }

        @Override
        public boolean pinch(Vector2 initialPointer1, Vector2 initialPointer2, Vector2 pointer1, Vector2 pointer2) {
            // Default handling
            return super.pinch(initialPointer1, initialPointer2, pointer1, pointer2);
        }
    }
}
