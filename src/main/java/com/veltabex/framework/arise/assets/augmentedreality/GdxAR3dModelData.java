/*
 * Builds the rendering data for a 3D model from an image-recognition asset. The constructor checks
 * the context, the asset, the asset URL and the asset type, and throws IllegalArgumentException if
 * any check fails. It then derives the model name and the path of the model file from the URL, and
 * reads the scale, which the two getters return.
 */
package com.veltabex.framework.arise.assets.augmentedreality;

import android.content.Context;
import android.support.annotation.NonNull;

import com.veltabex.framework.arise.assets.AssetType;
import com.veltabex.framework.arise.imagerecognition.ImageRecognitionResponse;
import com.veltabex.framework.arise.utils.FileManager;
import com.veltabex.framework.arise.utils.SAUtils;

public class GdxAR3dModelData {
    private static final String DEFAULT_MODEL_EXTENSION = "g3db";

    // Model properties
    private String mModelName;
    private float mScale;
    private String mModelPath;
    private String mAsset;

    /**
     * Create a new instance of an AR 3d model to be rendered.
     *
     * @param context   Context of the model instance.
     * @param asset     Asset to store the model properties.
     */
    public GdxAR3dModelData(@NonNull Context context, @NonNull ImageRecognitionResponse.Result.Asset asset) {
        if (context == null) {
            throw new IllegalArgumentException("Initializing a new GdxAR3dModelData failed (reason: null context)");
        }

        if (asset == null) {
            throw new IllegalArgumentException("Initializing a new GdxAR3dModelData failed (reason: null asset)");
        }

        String assetUrl = asset.getAsset();

        // Seven is the length of ".tar.gz", so a URL made only of that suffix is rejected.
        if (assetUrl == null || assetUrl.length() <= 7 || !assetUrl.endsWith(".tar.gz")) {
            throw new IllegalArgumentException("Initializing a new GdxAR3dModelData failed (reason: invalid asset resource URL)");
        }

        AssetType type = AssetType.map(asset.getType());
        if (!(type == AssetType.MODEL || type == AssetType.AR_MODEL)) {
            throw new IllegalArgumentException("Initializing a new GdxAR3dModelData failed (reason: invalid asset type)");
        }

        mAsset = assetUrl;
        String filename = SAUtils.Url.guessFileNameFromUrl(mAsset);
        // Strips the 7-character ".tar.gz" suffix, so a file name "chair.tar.gz" gives the model
        // name "chair".
        mModelName = filename.substring(0,filename.length() - 7);
        // For "chair" this gives "<asset directory>/chair/chair.g3db".
        mModelPath = String.format("%s/%s/%s.%s", FileManager.sharedManager().getAssetDirectory(context), mModelName, mModelName, DEFAULT_MODEL_EXTENSION);
        try {
            mScale = Float.parseFloat(asset.getScale());
        }
        catch (NumberFormatException e) {
            mScale = 1f;
        }
    }

    public String getModelPath() {
        return mModelPath;
    }

    public float getScale() {
        return mScale;
    }
}
