package com.veltabex.framework.arise.assets.gdxfragment;

import android.content.Context;

import com.badlogic.gdx.math.Rectangle;
import com.veltabex.framework.arise.assets.AssetType;
import com.veltabex.framework.arise.imagerecognition.ImageRecognitionResponse;
import com.veltabex.framework.arise.utils.FileManager;
import com.veltabex.framework.arise.utils.SAUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parsed description of one 3D model asset: download URL, local .g3db path, on-screen frame in
 * pixels, scale and an optional link opened on tap.
 */
public class Gdx3DModelData {

	public String modelName;
	public String modelUrl;
	public File modelFile;
	public Rectangle frame;
	public float scale;
	public String openedUrl;
	public boolean openedByInAppBrowser;

	private int mScreenWidth;
	private int mScreenHeight;

	/**
	 * Returns new Gdx3DModelData object from provided asset object, object
	 * construction could be succeeded or failed
	 * 
	 * @param context
	 *            A valid context
	 * @param assetJson
	 *            A valid object contains 3D model data, should not be null
	 * @return A pointer to Gdx3DModelData object, could be null
	 */
	public static Gdx3DModelData generate(Context context, ImageRecognitionResponse.Result.Asset assetJson) {

		Gdx3DModelData modelData = null;

		if (context != null && assetJson != null) {
			AssetType.map(assetJson.getType());

			String assetUrl = assetJson.getAsset();

			double[] coord = assetJson.getCoord();

			// Falls back to 1.0 when the scale text is not a number.
			float scale = 1.0f;
			try {
				scale = Float.parseFloat(assetJson.getScale());
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}

			modelData = new Gdx3DModelData(context);
			// Checks run in order URL, frame, scale and stop at the first failure; any failure
			// discards the object and returns null.
			if (modelData.extractModelUrl(context, assetUrl) && modelData.extractFrame(coord) && modelData.extractScale(scale)) {
				modelData.openedUrl = assetJson.getUrl();
				if (modelData.openedUrl != null) {
					// Only urlOpenType 1 selects the in-app browser; every other value opens the
					// device browser.
					modelData.openedByInAppBrowser = assetJson.getUrlOpenType() == 1;
				}
			} else {
				modelData = null;
			}
		}

		return modelData;
	}

	/**
	 * Returns new Gdx3DModelData object from provided json objects, object
	 * construction could be succeeded or failed
	 * 
	 * @param context
	 *            A valid context
	 * @param assetJson
	 *            A valid object contains 3D model data, should not be null
	 * @return A pointer to Gdx3DModelData object, could be null
	 */
	@SuppressWarnings("deprecation")
	public static Gdx3DModelData generate(Context context, JSONObject assetJson) {

		Gdx3DModelData modelData = null;

		if (context != null && assetJson != null) {

			String assetUrl = assetJson.optString("asset", "");

			JSONArray coord = assetJson.optJSONArray("coord");

			// A missing "scale" key falls back to "1.0", and so does a scale that is not a number.
			float scale = 1.0f;
			try {
				scale = Float.valueOf(assetJson.optString("scale", "1.0"));
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}

			modelData = new Gdx3DModelData(context);
			if (modelData.extractModelUrl(context, assetUrl) && modelData.extractFrame(coord) && modelData.extractScale(scale)) {
				modelData.openedUrl = assetJson.optString("url", null);
				if (modelData.openedUrl != null) {
					// Unlike the asset variant, a missing "urlOpenType" here defaults to 1, the
					// in-app browser.
					modelData.openedByInAppBrowser = assetJson.optInt("urlOpenType", 1) == 1;
				}
			} else {
				modelData = null;
			}
		}

		return modelData;
	}

	/**
	 * Create empty object
	 */
	@SuppressWarnings("deprecation")
	private Gdx3DModelData(Context context) {
		// Screen size is read once here; frames are computed against it and do not follow later
		// rotations.
		mScreenWidth = context.getResources().getDisplayMetrics().widthPixels;
		mScreenHeight = context.getResources().getDisplayMetrics().heightPixels;

		modelUrl = "";
		modelName = "";
		modelFile = null;
		frame = new Rectangle(0, 0, 0, 0);
		scale = 1.0f;
	}

	/**
	 * Set model url
	 * 
	 * @save modelFile object stores information of current model file to open
	 * @return true if valid url is given, model file is created, false otherwise
	 */
	private boolean extractModelUrl(Context context, String url) {
		boolean valid = false;

		if (context != null && url != null && !url.isEmpty() && url.length() > 7) {
			modelUrl = url;

			try {
				String modelName = SAUtils.Url.guessFileNameFromUrl(modelUrl);
				// Drops the last 7 characters of the guessed file name, so "robot.tar.gz" becomes
				// "robot".
				this.modelName = modelName.substring(0, modelName.length() - 7);
				// The path <assetDir>/<name>/<name>.g3db is where the downloaded archive is
				// extracted, so both must agree on modelName.
				modelFile = new File(String.format("%s/%s/%s.g3db", FileManager.sharedManager().getAssetDirectory(context).getAbsolutePath(),
						this.modelName, this.modelName));
				valid = true;
			} catch (IllegalArgumentException | IndexOutOfBoundsException e) {
				// A file name shorter than the 7 characters dropped above is not a model archive.
				e.printStackTrace();
			}
		}

		return valid;
	}

	/**
	 * Detect model frame from provided JSONArray
	 * 
	 * @param coord
	 *            An object of type JSONArray
	 * @save frame object stores information of current model frame to overlay on
	 * @return true if valid coordinates are given, false otherwise
	 */
	private boolean extractFrame(JSONArray coord) {
		boolean valid = true;

		// Requires exactly four values x, y, width and height, each a fraction of the screen size.
		if (coord == null || coord.length() != 4) {
			valid = false;
		} else {
			// Example: 0.25 on a 1080-pixel-wide screen gives 270; the cast truncates, and a
			// missing or non-numeric entry becomes 0.
			int originX = (int) (coord.optDouble(0, 0) * mScreenWidth);
			int originY = (int) (coord.optDouble(1, 0) * mScreenHeight);
			int width = (int) (coord.optDouble(2, 0) * mScreenWidth);
			int height = (int) (coord.optDouble(3, 0) * mScreenHeight);

			frame = new Rectangle(originX, originY, width, height);
		}

		return valid;
	}

	/**
	 * Detect model frame from provided array of coordinates
	 * 
	 * @param coord
	 *            An array of four relative coordinates
	 * @save frame object stores information of current model frame to overlay on
	 * @return true if valid coordinates are given, false otherwise
	 */
	private boolean extractFrame(double[] coord) {
		boolean valid = true;

		if (coord == null || coord.length != 4) {
			valid = false;
		} else {
			int originX = (int) (coord[0] * mScreenWidth);
			int originY = (int) (coord[1] * mScreenHeight);
			int width = (int) (coord[2] * mScreenWidth);
			int height = (int) (coord[3] * mScreenHeight);

			frame = new Rectangle(originX, originY, width, height);
		}

		return valid;
	}

	/**
	 * Detect scale information from provided value
	 * 
	 * @param scale
	 *            Scale factor of the model
	 * @save scale object stores information of current model scale to overlay
	 *       on
	 * @return false if scale is negative, true otherwise
	 */
	private boolean extractScale(float scale) {
		boolean valid = true;
		// Zero is accepted; only negative scales are rejected.
		if (scale < 0) {
			valid = false;
		} else {
			this.scale = scale;
		}
		return valid;
	}

	/**
	 * Output 3D model info in string
	 * 
	 * @return A readable string describes model information
	 */
	@Override
	public String toString() {
		String str = String.format("%s - [%f, %f, %f, %f] - %f",
									modelName,
									frame.getX(), frame.getY(), frame.getWidth(), frame.getHeight(),
									scale);
		return str;
	}

}
