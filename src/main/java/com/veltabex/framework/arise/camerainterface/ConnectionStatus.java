/*
 * A banner view that shows a slow-connection or no-connection state as an icon plus localized
 * text, or hides itself. Each constructor creates a main-looper Handler and then inflates a layout
 * into this view, looking up the layout, child ids and both icons by name in the app's package at
 * runtime. The three public show and hide methods may be called from any thread. Off the main
 * thread they post themselves to the main looper and do the work there, so the views are only
 * touched on the main thread.
 */
package com.veltabex.framework.arise.camerainterface;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltabex.framework.arise.configs.language.LangPrefs;

public class ConnectionStatus extends RelativeLayout {

    private Handler mMainHandler;
    private ImageView mImageView;
    private TextView mTextView;

    /**
     * Drawable ids found by name in inflateViews; getIdentifier returns 0 when no resource has
     * that name.
     */
    private int mSlowConnectionIconResId;
    private int mNoConnectionIconResId;
   
    public ConnectionStatus(Context context) {
        super(context);
        mMainHandler = new Handler(Looper.getMainLooper());

        inflateViews(context);
    }

    public ConnectionStatus(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMainHandler = new Handler(Looper.getMainLooper());

        inflateViews(context);
    }

    public ConnectionStatus(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mMainHandler = new Handler(Looper.getMainLooper());

        inflateViews(context);
    }

    public void showSlowConnection() {
        //make sure that this is called in the main thread
        if (Looper.getMainLooper() != Looper.myLooper()) {
            // The posted Runnable calls this same method again, now on the main looper, so the
            // check passes and the else branch updates the views.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showSlowConnection();
                }
            });
        } else {
            setVisibility(VISIBLE);
            mImageView.setImageResource(mSlowConnectionIconResId);
            // The text is read from LangPrefs.sharedPrefs() on each call rather than stored in
            // this view.
            mTextView.setText(LangPrefs.sharedPrefs().txtSlowConnection);
           
        }
    }

    public void showNoConnection() {
        //make sure that this is called in the main thread
        if (Looper.getMainLooper() != Looper.myLooper()) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showNoConnection();
                }
            });
        } else {
            setVisibility(VISIBLE);
            mImageView.setImageResource(mNoConnectionIconResId);
            mTextView.setText(LangPrefs.sharedPrefs().txtNoConnection);
        }
    }

    public void hide() {
        //make sure that this is called in the main thread
        if (Looper.getMainLooper() != Looper.myLooper()) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    hide();
                }
            });
        } else {
            // Any running animation is cleared before the view goes GONE.
            clearAnimation();
            setVisibility(GONE);
          
        }
    }

    private void inflateViews(Context context) {
        // With a null context nothing is inflated, and both child fields and both icon ids keep
        // their defaults.
        if (context != null) {
            final String pkgName = context.getPackageName();
            int layoutId = getResources().getIdentifier("sa_layout_connection_status", "layout", pkgName);
            int imageViewId = getResources().getIdentifier("sa_layout_connection_status_iv", "id", pkgName);
            int textViewId = getResources().getIdentifier("sa_layout_connection_status_tv", "id", pkgName);
            mSlowConnectionIconResId = getResources().getIdentifier("sa_ic_slow_connection", "drawable", pkgName);
            mNoConnectionIconResId = getResources().getIdentifier("sa_ic_no_connection", "drawable", pkgName);

            // Passing this as the root attaches the layout's views as children of this view, which
            // is what lets findViewById below find them.
            inflate(context, layoutId, this);

            mImageView = (ImageView) findViewById(imageViewId);
            mTextView = (TextView) findViewById(textViewId);
        }
    }
}
