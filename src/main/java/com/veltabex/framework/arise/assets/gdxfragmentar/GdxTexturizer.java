/*
 * Turns NV21 camera preview bytes into a libGDX texture. It does this by compressing the frame to
 * JPEG at quality 60 and decoding that JPEG into a Pixmap. The single shared instance keeps only
 * the newest Pixmap and Texture, and disposes the old pair on each new frame. A returned texture
 * is therefore usable only until the next non-null call. Calls are synchronized on the instance.
 */
package com.veltabex.framework.arise.assets.gdxfragmentar;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.support.annotation.Nullable;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.veltabex.framework.arise.utils.SALog;

import java.io.ByteArrayOutputStream;

/**
 * Dynamic texturizer
 */
public class GdxTexturizer
{
    private static final String TAG = "SA-sdk.GdxTexturizer";

    private static GdxTexturizer sTexturizer = new GdxTexturizer();

    public static GdxTexturizer sharedTexturizer()
    {
        return sTexturizer;
    }

    @Nullable
    private Pixmap mPixmap;

    @Nullable
    private Texture mLatestTexture;

    private GdxTexturizer()
    {
    }

    public Texture texturize(byte[] cameraFrame, int previewWidth, int previewHeight)
    {
        synchronized (this)
        {
            long now = System.currentTimeMillis();

            // A null frame returns null and disposes nothing, so the last texture stays usable.
            if (cameraFrame != null)
            {
                if (mPixmap != null)
                {
                    // Creating and disposing textures needs the GL context, so callers run this on
                    // the render thread, as drawCameraPreview() does.
                    mPixmap.dispose();
                }

                if (mLatestTexture != null)
                {
                    mLatestTexture.dispose();
                }

                // Null strides let YuvImage use its default row strides, and the Rect covers the
                // whole frame.
                YuvImage yuvImage = new YuvImage(cameraFrame, ImageFormat.NV21, previewWidth,
                        previewHeight, null);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                yuvImage.compressToJpeg(new Rect(0, 0, previewWidth, previewHeight), 60, baos);

                byte[] jpegArray = baos.toByteArray();

                mPixmap = new Pixmap(jpegArray, 0, jpegArray.length);
                mLatestTexture = new Texture(mPixmap);

                SALog.i(TAG, "texturize() executed in " + (System.currentTimeMillis() - now) + "ms.");

                return mLatestTexture;
            }

            return null;
        }
    }
}
