/*
 * Base class for the augmented reality fragments. Its constructor asks the subclass for the LibGDX
 * configuration, and onAttach keeps the context. onCreateView inflates the layout by resource
 * name, obtains the subclass's ApplicationListener, embeds the GL view in its container, and looks
 * up the close, toggle and go buttons and the play and pause icons. Only the close button gets its
 * handler here; subclasses wire the others, and the host reacts through OnButtonClickListener.
 */
package com.veltabex.framework.arise.assets.gdxfragmentar;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidFragmentApplication;
import com.veltabex.framework.arise.utils.SALog;

/**
 * Abstract Gdx fragment class for Augmented Reality support
 */

public abstract class GdxFragmentARBase extends AndroidFragmentApplication {

    protected static final String       TAG               = "SA-sdk.GdxFragmentAR";

    protected Context                                               mContext;
    protected AndroidApplicationConfiguration                       mAndroidApplicationConfigurations;
    protected ApplicationListener                                   mApplicationListener;
    /**
     * Drawable resource ids looked up by name in onCreateView; each is 0 if the drawable is
     * absent.
     */
    protected int                                                   mIconPlayResourceId;
    protected int                                                   mIconPauseResourceId;

    // UI attributes
    public OnButtonClickListener                            mOnButtonClickListener;
    /**
     * Loading overlay that subclasses show and hide while a model loads. It is null if the layout
     * lacks its id, which is why callers check it.
     */
    protected RelativeLayout mLoadingRl;
    protected RelativeLayout mGdxViewRl;
    protected View mGdxView;
    protected ImageButton                                   mCloseBtn;
    protected ImageButton                                   mToggleBtn;
    protected ImageButton                                   mGoBtn;


    public GdxFragmentARBase() {

        super();
        // Runs in the constructor, so a subclass override executes before that subclass's fields
        // are initialized and before any context is attached.
        this.mAndroidApplicationConfigurations = this.androidApplicationConfiguration();
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // onCreateView dereferences mContext, so it relies on this running first.
        this.mContext = context;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {

        // The layout and every view id are found by name through getIdentifier, so the hosting
        // app's resources must define them under these exact names.
        final View v = inflater.inflate(this.mContext.getResources().
                getIdentifier("sa_fragment_augmented_reality", "layout", this.mContext.getPackageName()),
                container,false);

        if (v == null) {
            SALog.i(TAG, "... onCreateView() = null");
        } else {

            SALog.i(TAG, "onCreateView()");

            this.mLoadingRl = v.findViewById(
                    this.mContext.getResources().getIdentifier("sa_fragment_augmented_reality_loading_rl",
                            "id", this.mContext.getPackageName()));

            // Container that hosts the Gdx view
            this.mGdxViewRl = v.findViewById(
                    this.mContext.getResources().getIdentifier("sa_fragment_augmented_reality_gdx_view_rl",
                            "id", this.mContext.getPackageName()));

            // The listener is created before initializeForView and kept in mApplicationListener; a
            // new one is made each time the view is created.
            this.mApplicationListener = this.applicationListener();
            this.mGdxView = this.initializeForView(this.mApplicationListener, this.mAndroidApplicationConfigurations);

            if (this.mGdxView != null) {

                this.mGdxView.setKeepScreenOn(true);

                // Use a translucent pixel format so that transparent areas let the content behind show through
                if (this.mGdxView instanceof SurfaceView) {

                    final SurfaceView glSurface = (SurfaceView) this.mGdxView;
                    glSurface.getHolder().setFormat(PixelFormat.TRANSPARENT);
                }

                // The GL view fills its container in both directions.
                this.mGdxViewRl.addView(this.mGdxView, new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            }

            this.mCloseBtn = v.findViewById(
                    this.mContext.getResources().getIdentifier("sa_fragment_augmented_reality_close_btn",
                            "id", this.mContext.getPackageName()));

            // Close forwards to the host's close(); nothing happens without a listener.
            this.mCloseBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    if (GdxFragmentARBase.this.mOnButtonClickListener != null) {
                        GdxFragmentARBase.this.mOnButtonClickListener.close();
                    }
                }
            });

            // The toggle and go buttons only get click handlers when the subclass's listener wires
            // them, as GdxFragmentAR3DModel's create() does.
            this.mToggleBtn = v.findViewById(
                    this.mContext.getResources().getIdentifier("sa_fragment_augmented_reality_toggle_btn",
                            "id", this.mContext.getPackageName()));
            this.mGoBtn = v.findViewById(
                    this.mContext.getResources().getIdentifier("sa_fragment_augmented_reality_go_btn",
                            "id", this.mContext.getPackageName()));

            final String pkgName = this.mContext.getPackageName();
            this.mIconPlayResourceId = this.mContext.getResources().
                    getIdentifier("sa_ar_play", "drawable", pkgName);

            this.mIconPauseResourceId = this.mContext.getResources().
                    getIdentifier("sa_ar_pause", "drawable", pkgName);
        }

        return v;
    }

    /**
     * Can be set at any time, because the close and go handlers read this field when clicked and
     * skip a null listener.
     */
    public void setOnButtonClickListener(final OnButtonClickListener listener) {
        this.mOnButtonClickListener = listener;
    }

    protected abstract AndroidApplicationConfiguration androidApplicationConfiguration();

    /**
     * Called from onCreateView after the loading overlay and GL container are found but before the
     * buttons are looked up.
     */
    protected abstract ApplicationListener applicationListener();


    /**
     * close() is triggered by the close button, and openEntryLayout() by the go button in
     * GdxFragmentAR3DModel.
     */
    public interface OnButtonClickListener {

        void openEntryLayout();

        void close();

        void toggle();
    }

    public interface OnOpenEntryLayoutListener {
        void onOpenEntryLayout();
    }
}
