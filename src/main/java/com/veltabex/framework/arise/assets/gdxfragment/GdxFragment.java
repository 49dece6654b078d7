/*
 * Hosts a LibGDX view inside an Android fragment. onAttach stores the context and builds an
 * RGBA8888 configuration. onCreateView then picks a GdxApplicationListener built with the context
 * and model data when both exist, or a no-argument one otherwise. It makes the resulting view keep
 * the screen on and, when the view is a SurfaceView, draw translucently above the window.
 */
package com.veltabex.framework.arise.assets.gdxfragment;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidFragmentApplication;

/**
 * Android fragment class for LibGDX, capable of automating the LibGDX initialization and custom
 * listener for displaying 3D models.
 */

public class GdxFragment extends AndroidFragmentApplication {

    private Context mContext;
    private Gdx3DModelData mModelData;
    private AndroidApplicationConfiguration mAndroidApplicationConfigurations;

    /**
     * Only takes effect if called before onCreateView, because that is where the listener is
     * chosen.
     */
    public void setModelData(final Gdx3DModelData modelData) {
        this.mModelData = modelData;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        this.mContext = context;

        this.mAndroidApplicationConfigurations = androidApplicationConfiguration();
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        View v = null;
        if ((this.mContext != null) && (this.mModelData != null)) {
            v = this.initializeForView(new GdxApplicationListener(this.mContext, this.mModelData), this.mAndroidApplicationConfigurations);
        } else {
            v = this.initializeForView(new GdxApplicationListener(), this.mAndroidApplicationConfigurations);
        }

        // Keeps the display from dimming or sleeping while this view is shown.
        v.setKeepScreenOn(true);

        // Draw the GL surface on top of the window and use a translucent pixel format so that
        // transparent areas let the content behind show through.
        if (v instanceof SurfaceView) {

            final SurfaceView glSurface = (SurfaceView) v;
            glSurface.setZOrderOnTop(true);
            glSurface.getHolder().setFormat(PixelFormat.TRANSPARENT);
        }

        return v;
    }

    /**
     * Requests 8 bits each for red, green, blue and alpha. The alpha channel is what lets the
     * TRANSPARENT surface format show content behind cleared pixels.
     */
    protected AndroidApplicationConfiguration androidApplicationConfiguration() {

        AndroidApplicationConfiguration configs = new AndroidApplicationConfiguration();
        configs.r = 8;
        configs.g = 8;
        configs.b = 8;
        configs.a = 8;
        return configs;
    }
}
