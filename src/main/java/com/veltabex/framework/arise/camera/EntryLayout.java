/*
 * Shows the content of a matched recognition result. setEntryJson stores the result, sends an
 * impression, starts the poster download and sets the background from a colour or a downloaded
 * image. It then builds a view for each asset in the asset container, opens websites in the in-app
 * browser, or attaches one 3D model fragment, and finally decides whether the favourites button
 * appears. show() makes the layout visible, scales the assets in and slides the bottom bar up;
 * hide() and close() take it off screen, and close() also notifies the close listener afterwards.
 * clearContents() detaches the model fragment and asset views and resets the camera frame, the
 * background and the stored result. Most methods called off the main thread re-post themselves
 * through the base class's main handler and return.
 */
package com.veltabex.framework.arise.camera;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veltabex.framework.arise.assets.AssetImageView;
import com.veltabex.framework.arise.assets.AssetType;
import com.veltabex.framework.arise.assets.AssetWebView;
import com.veltabex.framework.arise.assets.gdxfragment.Gdx3DModelData;
import com.veltabex.framework.arise.assets.gdxfragment.GdxFragment;
import com.veltabex.framework.arise.configs.SAConfigs;
import com.veltabex.framework.arise.configs.language.LangPrefs;
import com.veltabex.framework.arise.dialog.ProgressDialog;
import com.veltabex.framework.arise.download.DownloadListener;
import com.veltabex.framework.arise.download.DownloadManager;
import com.veltabex.framework.arise.download.DownloadRequest;
import com.veltabex.framework.arise.history.database.DbHelper;
import com.veltabex.framework.arise.imagerecognition.ImageRecognitionResponse;
import com.veltabex.framework.arise.tracking.SATrackingManager;
import com.veltabex.framework.arise.utils.FileManager;
import com.veltabex.framework.arise.utils.SALog;
import com.veltabex.framework.arise.utils.SAUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Contents viewer of successfully matched AR entry
 */

public class EntryLayout extends LayoutBase implements View.OnClickListener {
    /**
     * Log tag passed to every SALog call in this class.
     */
    private static final String TAG = "SA-sdk.EntryLayout";

    private ImageView mBackgroundIv;
    private RelativeLayout mAssetRl;
    private RelativeLayout mBottomRl;
    private ImageButton mFavBtn;
    private ImageButton mCloseBtn;
    private RelativeLayout mGdxRl;
    /**
     * Result currently shown: set first by setEntryJson, read by onClick and prepareBottomBar, and
     * set back to null by clearContents.
     */
    private ImageRecognitionResponse.Result mEntryJson;
    /**
     * Kept so that a tap while the dialog is still showing does not open a second one, and so the
     * delayed runnable can dismiss it.
     */
    private ProgressDialog mBookmarkingDialog;
    /**
     * Non-null while a model fragment is attached; this limits an entry to one model, and
     * clearContents sets it back to null.
     */
    private GdxFragment mGdxFragment;

    /**
     * {@inheritDoc}
     */
    public EntryLayout(Context context) {
        super(context);
    }

    /**
     * {@inheritDoc}
     */
    public EntryLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * {@inheritDoc}
     */
    public EntryLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void inflateViews(Context context) {
        // A null context skips inflation entirely and leaves every view field null.
        if (context != null) {
            // The layout and every id are looked up by name in the host app's package at runtime,
            // so resources with exactly these names must exist there, or getIdentifier returns 0
            // and the lookups fail.
            inflate(context, context.getResources().getIdentifier("sa_layout_entry", "layout", context.getPackageName()), this);

            mCameraIv = (ImageView) findViewById(context.getResources().getIdentifier("sa_layout_entry_camera_iv", "id", context.getPackageName()));
            mBackgroundIv = (ImageView) findViewById(context.getResources().getIdentifier("sa_layout_entry_background_iv", "id", context.getPackageName()));
            mAssetRl = (RelativeLayout) findViewById(context.getResources().getIdentifier("sa_layout_entry_assets_rl", "id", context.getPackageName()));
            mBottomRl = (RelativeLayout) findViewById(context.getResources().getIdentifier("sa_layout_entry_bottom_rl", "id", context.getPackageName()));
            mFavBtn = (ImageButton) findViewById(context.getResources().getIdentifier("sa_layout_entry_favorites_btn", "id", context.getPackageName()));
            // Both buttons share this listener; onClick tells them apart by resolving the same
            // names to ids again.
            mFavBtn.setOnClickListener(this);

            mCloseBtn = (ImageButton) findViewById(context.getResources().getIdentifier("sa_layout_entry_close_btn", "id", context.getPackageName()));
            mCloseBtn.setOnClickListener(this);

            mGdxRl = (RelativeLayout) findViewById(context.getResources().getIdentifier("sa_layout_entry_gdx_rl", "id", context.getPackageName()));
        }
    }

    /**
     * {@inheritDoc}
     */
    @MainThread
    @Override
    public void show() {
        // Off the main thread the same call is posted to the main handler and this invocation does
        // nothing further; the real work runs later on the main thread.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    show();
                }
            });
        } else {
            // Hide all the assets and bottom bar, before make visible such that visibility can be modified using animation.
            for (int i = 0; i < mAssetRl.getChildCount(); i++) {
                View childView = mAssetRl.getChildAt(i);
                childView.setVisibility(View.GONE);
            }
            mBottomRl.setVisibility(View.GONE);

            // Make EntryLayout visible
            setVisibility(View.VISIBLE);

            // Animate all the assets
            for (int i = 0; i < mAssetRl.getChildCount(); i++) {
                View childView = mAssetRl.getChildAt(i);
                // Each child scales from zero about its centre; the entrance animation makes it
                // visible again when the animation starts.
                ScaleAnimation scaleAnimation = generateAssetEntranceAnimation(childView);
                childView.startAnimation(scaleAnimation);
            }

            // Animate bottom bar
            Animation slidingUpAnim = AnimationUtils.loadAnimation(mContext, mContext.getResources().getIdentifier("sa_entry_layout_bottom_rl_sliding_up", "anim", mContext.getPackageName()));
            // The bottom bar was set to GONE above and only becomes visible when its slide
            // animation starts, so it never appears in its final position before sliding.
            slidingUpAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mBottomRl.setVisibility(View.VISIBLE);
                }

                @MainThread
                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mBottomRl.startAnimation(slidingUpAnim);
        }
    }

    /**
     * {@inheritDoc}
     */
    @MainThread
    @Override
    public void hide() {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    hide();
                }
            });
        } else {
            // Clears only this layout's own animation; the asset children keep theirs until
            // clearContents.
            clearAnimation();
            setVisibility(View.GONE);
        }
    }

    /**
     * {@inheritDoc}
     */
    @MainThread
    @Override
    public void close() {
        // When called off the main thread, hide posts its work first and the listener runnable is
        // posted after it on the same handler, so onClose runs only after the layout is gone.
        hide();
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnCloseListener != null) {
                    mOnCloseListener.onClose(EntryLayout.this);
                }
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @MainThread
    @Override
    public void clearContents() {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    clearContents();
                }
            });
        } else {
            // Holds the layout's monitor while the fragment, views and stored result are reset
            // together.
            synchronized (this) {
                if (mGdxFragment != null) {
                    // mContext must be a FragmentActivity, or this cast throws.
                    FragmentTransaction transaction = ((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction();
                    transaction.remove(mGdxFragment);
                    // commit is asynchronous, so the fragment is removed later; the field is
                    // cleared now so a new model can be attached at once.
                    transaction.commit();
                    mGdxFragment = null;
                }

                // Stops running entrance animations, which use fillAfter, before the children are
                // removed.
                for (int i = 0; i < mAssetRl.getChildCount(); i++) {
                    View childView = mAssetRl.getChildAt(i);
                    childView.clearAnimation();
                    childView.setVisibility(View.GONE);
                }

                mAssetRl.removeAllViews();

                // The camera frame and the background are hidden, not released.
                clearCameraFrame();
                clearEntryBackground();

                mEntryJson = null;
            }
        }
    }

    @MainThread
    public void setEntryJson(final ImageRecognitionResponse.Result entryJson) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    setEntryJson(entryJson);
                }
            });
        } else {
            try {
                // Stored first because the asset views, the model branch and prepareBottomBar in
                // the finally block all read mEntryJson.
                mEntryJson = entryJson;

                //send tracking
                SATrackingManager.getManager().sendImpressionTracking(mContext, entryJson.getId());

                //download entry poster
                downloadPoster(entryJson.getPosterUrl());

                //set entry background
                processEntryBackground(entryJson.getBackgroundColor(), entryJson.getBackground());

                //process assets
                List<ImageRecognitionResponse.Result.Asset> entryAssets = entryJson.getAssets();
                // With no assets the method returns here, but the finally block still runs
                // prepareBottomBar.
                if (entryAssets == null || entryAssets.isEmpty()) {
                    return;
                }

                // -1 marks a column count that is missing or not a number (for example "abc" or
                // null) and is passed unchanged to setGridSize.
                int totalColumns = -1;
                try {
                    totalColumns = Integer.parseInt(entryJson.getTotalColumns());
                } catch (NumberFormatException nfe) {
                    SALog.e(TAG, "NumberFormatException occurred while parsing total columns", nfe);
                }

                int totalRows = -1;
                try {
                    totalRows = Integer.parseInt(entryJson.getTotalRows());
                } catch (NumberFormatException nfe) {
                    SALog.e(TAG, "NumberFormatException occurred while parsing total rows", nfe);
                }

                for (ImageRecognitionResponse.Result.Asset entryAsset : entryAssets) {
                    // A type that cannot be parsed stays UNDEFINED, which matches no case below,
                    // so that asset is skipped.
                    AssetType type = AssetType.UNDEFINED;

                    try {
                        type = AssetType.map(Integer.parseInt(entryAsset.getType()));
                    } catch (NumberFormatException nfe) {
                        SALog.e(TAG, "NumberFormatException occurred while parsing asset type", nfe);
                    }

                    switch (type) {
                        case BANNER:
                        case BUTTON:
                        case VIDEO:
                            String asset = entryAsset.getAsset();
                            // continue skips to the next asset in the loop, not only out of the
                            // switch.
                            if (asset == null || asset.isEmpty()) {
                                continue;
                            }

                            // Asset views receive mAssetRl, so clearing the entry removes them.
                            AssetImageView assetImageView = new AssetImageView(mContext);
                            //set entry id to asset view
                            assetImageView.setEntryId(mEntryJson.getId());
                            // Every image and web asset view gets the same grid size parsed from
                            // the entry, -1 included.
                            assetImageView.setGridSize(totalColumns, totalRows);
                            //provide asset json to asset view to create appropriate view
                            assetImageView.update(entryAsset, mAssetRl);
                            break;
                        case FORM:
                            AssetWebView assetWebView = new AssetWebView(mContext);
                            //set entry id to asset view
                            assetWebView.setEntryId(mEntryJson.getId());
                            assetWebView.setGridSize(totalColumns, totalRows);
                            //provide asset json to asset view to create appropriate view
                            assetWebView.update(entryAsset, mAssetRl);
                            break;
                        case WEBSITE:
                            // A website asset creates no view; the browser opens as soon as the
                            // entry is set, and only when the URL is non-empty.
                            String url = entryAsset.getUrl();
                            if (url != null && !url.isEmpty()) {
                                SAUtils.Url.openInAppBrowser(mContext, url);
                            }
                            break;
                        case MODEL:
                            // Model assets are ignored entirely unless the native library is
                            // reported as supported.
                            if (SAConfigs.getConfigs().isNativeLibrarySupported()) {
                                Gdx3DModelData modelData = Gdx3DModelData.generate(mContext, entryAsset);
                                // Only the first model asset that yields model data gets a
                                // fragment; later ones are skipped because mGdxFragment is then
                                // non-null.
                                if (modelData != null && mGdxFragment == null) {
                                    mGdxFragment = new GdxFragment();
                                    mGdxFragment.setModelData(modelData);
                                    FragmentTransaction transaction = ((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction();
                                    // The fragment replaces whatever sits in the container
                                    // resolved by name, the same view held in mGdxRl.
                                    transaction.replace(mContext.getResources().getIdentifier("sa_layout_entry_gdx_rl", "id", mContext.getPackageName()), mGdxFragment);
                                    transaction.commit();

                                    mGdxRl.setVisibility(View.VISIBLE);
                                    ((LayoutParams) mGdxRl.getLayoutParams()).width = (int) modelData.frame.width;
                                    ((LayoutParams) mGdxRl.getLayoutParams()).height = (int) modelData.frame.height;
                                    ((LayoutParams) mGdxRl.getLayoutParams()).setMargins((int) modelData.frame.x, (int) modelData.frame.y, 0, 0);
                                }
                            }
                            break;
                    }
                }
            } catch (Exception e) {
                // Any exception stops the loop; assets already added stay in the container.
                SALog.e(TAG, "Exception occurred while passing entry JSON to layout", e);
            } finally {
                // In finally so the favourites button state is decided on early return and after
                // exceptions as well.
                prepareBottomBar();
            }
        }
    }

    @MainThread
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == mContext.getResources().getIdentifier("sa_layout_entry_favorites_btn", "id", mContext.getPackageName())) {
                try {
                    ObjectMapper objectMapper = new ObjectMapper();
                    // The whole result is serialized with Jackson and stored with its id, name and
                    // poster URL, so the bookmark can later be restored from the JSON.
                    String objToString = objectMapper.writeValueAsString(mEntryJson);
                    DbHelper.getInstance(mContext).addToBookmark(mEntryJson.getId(), mEntryJson.getName(), mEntryJson.getPosterUrl(), objToString);

                    // The database write above runs on every tap; only the dialog is guarded
                    // against duplicates.
                    if (mBookmarkingDialog == null || !mBookmarkingDialog.isShowing()) {
                        mBookmarkingDialog = new ProgressDialog.Builder(mContext).
                                setMessage(LangPrefs.sharedPrefs().progressAddingToFavorites).
                                build();
                        mBookmarkingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // The button is hidden when the dialog closes, whether by the
                                // timer or by the user.
                                hideFavoritesButton();
                            }
                        });
                        mBookmarkingDialog.show();

                        // The dialog is dismissed automatically 2000 ms after it is shown.
                        mMainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mBookmarkingDialog != null) {
                                    mBookmarkingDialog.dismiss();
                                }
                            }
                        }, 2000);
                    }
                } catch (JsonProcessingException jpe) {
                    SALog.e(TAG, "JsonProcessingException occurred white convert entry JSON to string", jpe);
                } catch (IOException ioe) {
                    SALog.e(TAG, "IOException occurred white convert entry JSON to string", ioe);
                }
            } else if (id == mContext.getResources().getIdentifier("sa_layout_entry_close_btn", "id", mContext.getPackageName())) {
                close();
            }
        }
    }

    /**
     * The poster is saved in the poster directory with no listener, so nothing here waits for the
     * download or reads the file.
     */
    private void downloadPoster(@Nullable String posterUrl) {
        if (posterUrl != null && !posterUrl.isEmpty()) {
            DownloadRequest request = new DownloadRequest(posterUrl, FileManager.sharedManager().getPosterDirectory(mContext), null);
            DownloadManager.sharedManger().startAsync(request);
        }
    }

    @MainThread
    private void processEntryBackground(@Nullable final String backgroundColorHexCode, final String backgroundUrl) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    processEntryBackground(backgroundColorHexCode, backgroundUrl);
                }
            });
        } else {
            // The background is shown when there is a six-character colour or a non-empty image
            // URL; with neither, the background view is hidden.
            if ((backgroundColorHexCode != null && backgroundColorHexCode.length() == 6) ||
                    (backgroundUrl != null && !backgroundUrl.isEmpty())) {
                try {
                    // Always prefers background color
                    // the background image is downloaded only if no valid background color is given.
                    if (backgroundColorHexCode != null && backgroundColorHexCode.length() == 6) {
                        // A six-character string that is not valid hex, such as "GGGGGG", throws
                        // IllegalArgumentException, which is caught below so the code falls
                        // through to the image download.
                        int color = Color.parseColor("#" + backgroundColorHexCode);
                        // "FF0000" parses to the opaque 0xFFFF0000.

                        mBackgroundIv.setVisibility(View.VISIBLE);
                        // Removes any image left from an earlier entry so that only the colour
                        // shows.
                        mBackgroundIv.setImageDrawable(null);
                        mBackgroundIv.setBackgroundColor(color);

                        // don't download the background image, as it is not required.
                        return;
                    }
                } catch (IllegalArgumentException iae) {
                    SALog.e(TAG, "IllegalArgumentException occurred while setting background color", iae);
                }

                // Download background image for user
                DownloadRequest request = new DownloadRequest(backgroundUrl,
                        FileManager.sharedManager().getAssetDirectory(mContext),
                        new DownloadListener() {
                            @Override
                            public void onStart(DownloadRequest downloadRequest) {
                                // Nothing
                            }

                            @Override
                            public void onProgress(final DownloadRequest downloadRequest, long readBytes, long totalBytes) {
                                // Nothing
                            }

                            @Override
                            public void onComplete(final DownloadRequest downloadRequest) {
                                // The view updates are posted to the main handler so they run on
                                // the main thread, whatever thread calls back.
                                final File outputFile = downloadRequest.getOutputFile();
                                if (outputFile != null && outputFile.exists() && outputFile.isFile()) {
                                    mMainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mBackgroundIv.setVisibility(View.VISIBLE);
                                            // A transparent background keeps a colour from an
                                            // earlier entry from showing behind the image.
                                            mBackgroundIv.setBackgroundColor(Color.TRANSPARENT);
                                            // Glide loads the downloaded file into the view
                                            // asynchronously.
                                            Glide.with(mContext).load(outputFile).into(mBackgroundIv);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onFailed(DownloadRequest downloadRequest) {
                                // Nothing
                            }
                        });
                DownloadManager.sharedManger().startAsync(request);
            } else {
                mBackgroundIv.setVisibility(View.GONE);
            }
        }
    }

    @MainThread
    private void clearEntryBackground() {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    clearEntryBackground();
                }
            });
        } else if (mBackgroundIv != null) {
            // Only hides the view; any colour or image stays set until the next entry overwrites
            // it.
            mBackgroundIv.clearAnimation();
            mBackgroundIv.setVisibility(View.GONE);
        }
    }

    @MainThread
    private void prepareBottomBar() {
        // Bookmarking disabled, already bookmarked, or any exception hides the button; only an
        // allowed entry that is not yet bookmarked shows it.
        boolean isBookmarkAllowed = mEntryJson.isBookmark();
        String id = mEntryJson.getId();

        if (!isBookmarkAllowed) {
            hideFavoritesButton();
        } else {
            try {
                if (DbHelper.getInstance(mContext).isBookmarked(id)) {
                    hideFavoritesButton();
                } else {
                    // Showing is always posted, even on the main thread, so it takes effect after
                    // the code that is running now.
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mFavBtn != null) {
                                mFavBtn.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            } catch (NullPointerException npe) {
                hideFavoritesButton();
            } catch (Exception e) {
                hideFavoritesButton();
            }
        }
    }

    @MainThread
    private void hideFavoritesButton() {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    hideFavoritesButton();
                }
            });
        } else if (mFavBtn != null) {
            mFavBtn.setVisibility(View.GONE);
        }
    }

    /**
     * The pivot is half of the layout params' width and height in absolute pixels, e.g. 200x100
     * gives a pivot of (100, 50), so the view grows from its centre; this needs fixed sizes in the
     * layout params.
     */
    private ScaleAnimation generateAssetEntranceAnimation(@NonNull final View view) {
        int width = view.getLayoutParams().width;
        int height = view.getLayoutParams().height;
        ScaleAnimation scaleAnimation = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.ABSOLUTE, width / 2, Animation.ABSOLUTE, height / 2);
        scaleAnimation.setDuration(300);
        // fillAfter keeps the full scale once the single 300 ms run ends.
        scaleAnimation.setFillAfter(true);
        scaleAnimation.setRepeatCount(0);
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The view is made visible only when its animation starts, because show() set it
                // to GONE beforehand.
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Nothing
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Nothing
            }
        });
        return scaleAnimation;
    }
}
