package com.veltabex.framework.arise.assets.gdxfragment;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.utils.AnimationController;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;

/**
 * Model instance that grows in on entry, spins on its own, fits its frame and reacts to pan,
 * pinch, tap and long press.
 */
public class Gdx3DModelInstance extends ModelInstance {

	private Matrix4 mOriginalMatrix;
	private Matrix4 mGestureRotationMatrix;
	private float mScaleGesture;
	private float mScaleCms;
	private float mScaleEntrance;
	private float mScaleBoundingBox;

	private boolean mSelfRotationFlag;
	private boolean mSelfRotationLock;
	private final float SELF_ROTATION_DELTA = 3.0f;

	/*
	 * Used to handle touch event
	 */
	private SAGestureListener mGestureListener;

	/*
	 * Play animation
	 */
	private AnimationController mAnimationController;

	/*
	 * Delegation to handle event
	 */
	private EventListener mEventListener;

	/**
	 * Constructs a new Gdx3DModelInstance object
	 * 
	 * @param model
	 *            An instance of com.badlogic.gdx.graphics.g3d.Model
	 */
	public Gdx3DModelInstance(Model model) {
		super(model);

		// Set initial states
		mScaleCms = 1.0f;
		// Entrance scale starts at 0 so the model grows into view during its first frames.
		mScaleEntrance = 0.0f;
		mScaleBoundingBox = 1.0f;
		mSelfRotationFlag = true;

		// Input handler
		mGestureListener = new SAGestureListener();
		// Replaces the global input processor, so only the most recently created instance receives
		// gestures.
		Gdx.input.setInputProcessor(new GestureDetector(mGestureListener));

		// Instantiate AnimationController object
		if (animations.size > 0) {
			mAnimationController = new AnimationController(this);
		}

		// Play animation
		startAnimation(0);

		// Must run before the first updateWithTime, which reads the gesture matrix.
		resetInitializedValues();
	}

	/**
	 * Set initialized values
	 */
	private void resetInitializedValues() {
		// Long press also calls this; it restores gesture rotation and pinch zoom but leaves the
		// CMS and fit scales alone.
		mGestureRotationMatrix = new Matrix4().idt();
		mScaleGesture = 1.0f;
	}

	/**
	 * Update current 3D model instance to fit into its container better
	 * 
	 * @param _windowWidth
	 *            An int indicates container's frame width, in pixels
	 * @param _windowHeight
	 *            An int indicates container's frame height, in pixels
	 */
	public void updateScaleBoundingBox(int _windowWidth, int _windowHeight) {
		// Get aspectRatio and viewport size to match up with camera
		float aspectRatio = (float) _windowHeight / _windowWidth;
		// About 11.55 units. Example: a 1080x1920 frame gives an aspect of 1.778 and a viewport
		// height of about 20.5.
		float viewportWidth = GdxCameraGenerator.DEFAULT_DISTANCE * (float) Math.tan(Math.PI / 6.0) * 2 / 2;
		float viewportHeight = viewportWidth * aspectRatio;

		Vector3 dimensions = new Vector3(2, 2, 2);

		float maxX = -Float.MAX_VALUE;
		float minX = Float.MAX_VALUE;
		float maxY = -Float.MAX_VALUE;
		float minY = Float.MAX_VALUE;
		float maxZ = -Float.MAX_VALUE;
		float minZ = Float.MAX_VALUE;

		// First method of retrieving model transformed bounding box
		try {
			BoundingBox boundingBox = new BoundingBox();
			calculateBoundingBox(boundingBox);
			boundingBox.mul(new Matrix4().idt());
			dimensions = boundingBox.getDimensions();
		} catch (Exception e) {
			try {
				// Second method of calculating current boundingbox
				// Unfortunately the results generally vary
				for (Mesh mesh : model.meshes) {
					int numOfVertices = mesh.getNumVertices();
					// Each vertex holds all its attributes; only the position's three floats are read
					int floatsPerVertex = mesh.getVertexSize() / 4;
					int positionOffset = mesh.getVertexAttribute(VertexAttributes.Usage.Position).offset / 4;
					float[] vertArr = new float[numOfVertices * floatsPerVertex];
					mesh.getVertices(vertArr);
					for (int i = 0; i < vertArr.length; i++) {
						switch (i % floatsPerVertex - positionOffset) {
						case 0: // x
							if (vertArr[i] > maxX) {
								maxX = vertArr[i];
							}
							if (vertArr[i] < minX) {
								minX = vertArr[i];
							}
							break;
						case 1: // y
							if (vertArr[i] > maxY) {
								maxY = vertArr[i];
							}
							if (vertArr[i] < minY) {
								minY = vertArr[i];
							}
							break;
						case 2: // z
							if (vertArr[i] > maxZ) {
								maxZ = vertArr[i];
							}
							if (vertArr[i] < minZ) {
								minZ = vertArr[i];
							}
							break;
						}
					}
				}
				dimensions = new Vector3((maxX - minX), (maxY - minY), (maxZ - minZ));
			} catch (Exception e2) {
			}
		}

		// Picks the tighter axis so the model fits both ways. If both measurements fail,
		// dimensions stay 2, giving about min(5.77, 10.3) = 5.77 for the frame above.
		mScaleBoundingBox = Math.min(viewportWidth / dimensions.x, viewportHeight / dimensions.y);
	}

	/**
	 * Set CMS scale factor of current model, defined by user
	 * 
	 * @param cmsScale
	 *            A float indicates extra scale factor
	 */
	public void setCmsScaleFactor(float cmsScale) {
		mScaleCms = cmsScale;
	}

	/**
	 * Set rotation function to be off
	 */
	public void lockSelfRotation() {
		mSelfRotationLock = true;
	}

	/**
	 * Turn self rotation back on if it is off, directly called when user taps on
	 * current model
	 */
	public void toggleSelfRotation() {
		if (!mSelfRotationFlag) {
			// Only switches rotation on; a lock set by lockSelfRotation still wins, since nothing
			// in this class clears it.
			mSelfRotationFlag = !mSelfRotationFlag;
		}
	}

	/**
	 * Connect current model with a delegate
	 * 
	 * @param eventListener
	 *            Delegate to handle user events
	 */
	public void setEventListener(EventListener eventListener) {
		mEventListener = eventListener;
	}

	/**
	 * Update model state based on time passed, start animation and self rotation
	 * from scratch, should be called every frame
	 * 
	 * @param deltaTime
	 *            interval within each frame
	 */
	public void updateWithTime(float deltaTime) {
		// Update scale factor from 0 to 1, in 12 steps
		if (mScaleEntrance < 1.0f) {
			// Counts frames, not time: the model reaches full size after 12 calls whatever
			// deltaTime is.
			mScaleEntrance += 1.0f / 12.0f;
		}

		// Reset matrix to identity, apply user gesture transform
		mOriginalMatrix = new Matrix4().idt().rotate(Vector3.X, -90).rotate(Vector3.X, 90).scale(mScaleCms, mScaleCms, mScaleCms)
				.scale(mScaleBoundingBox, mScaleBoundingBox, mScaleBoundingBox)
				.scale(mScaleEntrance, mScaleEntrance, mScaleEntrance);

		// The transform is rebuilt from identity every frame so the scales do not compound between
		// frames.
		transform.idt().mul(mOriginalMatrix);
		// Self-rotation below changes mGestureRotationMatrix after this line, so it shows up next
		// frame. -3 x deltaTime x 60 gives 3 degrees per frame at 60 fps, 180 degrees per second
		// at any frame rate.
		transform.mul(mGestureRotationMatrix.cpy().scale(mScaleGesture, mScaleGesture, mScaleGesture));

		// Self-rotation controller
		if (!mSelfRotationLock && mSelfRotationFlag) {
			// Around vertical axis
			rotateYAxis(-SELF_ROTATION_DELTA * deltaTime * 60);
		}

		// Update animation state
		if (mAnimationController != null) {
			mAnimationController.update(deltaTime);
		}
	}

	/**
	 * Start playing certain animation associated with current model
	 * 
	 * @param animId
	 *            A valid animation ID
	 */
	public void startAnimation(int animId) {
		if ((mAnimationController != null) && (animId >= 0 && animId < this.animations.size)) {
			// Loop count -1 loops forever at normal speed, blending in over 0.2 seconds.
			mAnimationController.animate(this.animations.get(animId).id, -1, 1f, null, 0.2f);
		}
	}

	/**
	 * Rotate current model around vertical axis
	 * 
	 * @param angleInDegree
	 *            Rotate angle increment
	 */
	public void rotateYAxis(float angleInDegree) {
		// Inverse of gesture rotation matrix
		Matrix4 inversed = mGestureRotationMatrix.cpy().inv();

		// Rotation vector in camera space
		Vector3 rotationVector = new Vector3(0, 1, 0).mul(inversed);

		// Update current rotation matrix
		// Notice it's invertely rotated to adjust its position
		// to its rather relative position to camera
		mGestureRotationMatrix.rotate(rotationVector, -angleInDegree);
	}

	/**
	 * Rotate current model around horizontal axis
	 * 
	 * @param angleInDegree
	 *            Rotate angle increment
	 */
	public void rotateXAxis(float angleInDegree) {

		// Inverse of gesture rotation matrix
		Matrix4 inversed = mGestureRotationMatrix.cpy().inv();

		// Rotation vector in camera space
		Vector3 rotationVector = new Vector3(1, 0, 0).mul(inversed);

		// Update current rotation matrix
		// Notice it's invertely rotated to adjust its position
		// to its rather relative position to camera
		mGestureRotationMatrix.rotate(rotationVector, -angleInDegree);
	}

	public class SAGestureListener extends GestureDetector.GestureAdapter {

		/**
		 * Pan deltas times ROTATE_MULTIPLIER become degrees, so moves of 1 pixel or less are
		 * ignored.
		 */
		private static final float ROTATE_THRESHOLD = 0.5f; // degree
		private static final float ROTATE_MULTIPLIER = 0.5f;
		private static final float SCALE_THRESHOLD = 0.01f;
		private static final float SCALE_UP_LIMIT = 5.0f;
		private static final float SCALE_DOWN_LIMIT = 0.2f;

		// Two-fingers care
		private float initialZoomDistance;
		private float previousZoomScale;

		public SAGestureListener() {
		}

		public boolean touchDown(float x, float y, int pointer, int button) {
			return super.touchDown(x, y, pointer, button);
		}

		public boolean tap(float x, float y, int count, int button) {

			toggleSelfRotation();

			if (mEventListener != null) {
				mEventListener.onTap();
			}

			return super.tap(x, y, count, button);
		}

		public boolean longPress(float x, float y) {

			resetInitializedValues();

			if (mEventListener != null) {
				mEventListener.onLongPress();
			}

			return super.longPress(x, y);
		}

		public boolean fling(float velocityX, float velocityY, int button) {
			return super.fling(velocityX, velocityY, button);
		}

		public boolean pan(float x, float y, float deltaX, float deltaY) {
			// Only the dominant axis rotates. Example: deltaX 4 and deltaY 1 turn the model -2
			// degrees about Y.
			boolean isHorizontalGesture = Math.abs(deltaX) > Math.abs(deltaY);

			float rotateDeg = isHorizontalGesture ? -deltaX : -deltaY;
			rotateDeg *= ROTATE_MULTIPLIER;

			if (Math.abs(rotateDeg) > ROTATE_THRESHOLD) {
				if (isHorizontalGesture) {
					rotateYAxis(rotateDeg);
				} else {
					rotateXAxis(rotateDeg);
				}

				if (mEventListener != null) {
					mEventListener.onRotate();
				}
			}

			return super.pan(x, y, deltaX, deltaY);
		}

		public boolean panStop(float x, float y, int pointer, int button) {
			return super.panStop(x, y, pointer, button);
		}

		public boolean zoom(float initialDistance, float distance) {
			// Scale ratio compared with initial state
			float scaleRatio = distance / initialDistance;

			// Scale ratio compared with previous state
			if (initialDistance == initialZoomDistance) {
				scaleRatio /= previousZoomScale;
			} else {
				// A changed initial distance marks a new pinch, so the first event of a gesture
				// uses the plain ratio.
				initialZoomDistance = initialDistance;
				previousZoomScale = 1.0f;
			}

			// The previous ratio is updated only when the step is taken, so steps under 1% are
			// saved up rather than dropped.
			if (Math.abs(scaleRatio - 1.0f) > SCALE_THRESHOLD) {
				previousZoomScale = distance / initialDistance;
				float scale = mScaleGesture * scaleRatio;

				// A scale outside 0.2 to 5 is dropped rather than clamped, yet onZoom still fires.
				if (SCALE_DOWN_LIMIT <= scale && scale <= SCALE_UP_LIMIT) {
					mScaleGesture = scale;
				}

				if (mEventListener != null) {
					mEventListener.onZoom();
				}
			}

			return super.zoom(initialDistance, distance);
		}

		public boolean pinch(Vector2 initialPointer1, Vector2 initialPointer2, Vector2 pointer1, Vector2 pointer2) {
			return super.pinch(initialPointer1, initialPointer2, pointer1, pointer2);
		}
	}

	public interface EventListener {

		void onTap();

		void onLongPress();

		void onRotate();

		void onZoom();
	}
}
