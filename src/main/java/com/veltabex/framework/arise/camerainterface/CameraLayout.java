/*
 * Builds the camera-screen overlay: three image buttons, a scanning indicator, a logo, a focus
 * region and a connection status view, all inflated by resource name. Each element is placed
 * either at a fixed default corner or from a rectangle in a CMS camera config. The constructors
 * inflate the views and apply an all-defaults Configs. setConfigs swaps the shared mConfigs and
 * runs update, which calls one update method per element; each method reads only its own field and
 * falls back to a built-in size, corner and drawable when that field is null. View-changing calls
 * made off the main thread re-post themselves to the main looper, and button taps go to an
 * optional CameraLayoutListener.
 */
package com.veltabex.framework.arise.camerainterface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.veltabex.framework.arise.configs.CmsConfigsResponse;
import com.veltabex.framework.arise.configs.SAConfigs;
import com.veltabex.framework.arise.utils.FileManager;
import com.veltabex.framework.arise.utils.SAUtils;

import java.io.File;

public class CameraLayout extends RelativeLayout {

    /**
     * Reference canvas in the units of CMS rects. updateLayoutParams compares a rect's center
     * against half of each value, 160 and 284, to pick the parent edge it anchors to.
     */
    protected static final int DEFAULT_CMS_SCREEN_WIDTH = 320;
    protected static final int DEFAULT_CMS_SCREEN_HEIGHT = 568;
    /**
     * Fallback logo size, used only when the config has no logo entry. Like every size here, it
     * goes through SAUtils.dp2Px with the context before it is applied.
     */
    protected static final int DEFAULT_LOGO_WIDTH = 160;
    protected static final int DEFAULT_LOGO_HEIGHT = 180;
    /**
     * Fallback edge length shared by the three buttons and the scanning indicator. The margin
     * below is the gap each of them keeps from the two parent edges of its default corner.
     */
    protected static final int DEFAULT_BUTTON_SIZE = 44;
    protected static final int DEFAULT_BUTTON_MARGIN = 3;

    /**
     * Found in inflateViews. The update methods and the public show, hide and indicator methods
     * dereference these, so they must be set before setConfigs first runs.
     */
    protected ImageButton mCloseBtn;
    protected ImageButton mHistoryBtn;
    protected ImageButton mSettingsBtn;
    protected ScanningIndicator mScanningIndicator;
    protected ImageView mLogoIv;
    protected FocusView mFocusView;
    protected ConnectionStatus mConnectionStatusRl;

    /**
     * Read by every update method. It is assigned on the caller's thread in setConfigs but read on
     * the main thread, which can be later when update was posted.
     */
    private Configs mConfigs;
    private CameraLayoutListener mCameraLayoutListener;
    private Context mContext;
    /**
     * Bound to the main looper so methods called from other threads can re-post themselves there.
     */
    private Handler mMainHandler;

    /**
     * Per-element CMS settings. A null element field makes that element use its built-in default
     * placement and image in the matching update method.
     */
    public static class Configs {
        protected boolean useDefaults;
        protected CmsConfigsResponse.UserInterface.Camera.ButtonClose closeBtnJson;
        protected CmsConfigsResponse.UserInterface.Camera.ButtonHistory historyBtnJson;
        protected CmsConfigsResponse.UserInterface.Camera.ButtonSetting settingsBtnJson;
        protected CmsConfigsResponse.UserInterface.Camera.Logo logoJson;
        protected CmsConfigsResponse.UserInterface.Camera.ScanningIndicator scanningIndicatorJson;
        protected CmsConfigsResponse.UserInterface.Camera.FocusRegion focusRegionJson;

        /**
         * All-defaults state; setConfigs(null) substitutes an instance of this.
         */
        public Configs() {
            useDefaults = true;
            closeBtnJson = null;
            historyBtnJson = null;
            settingsBtnJson = null;
            logoJson = null;
            scanningIndicatorJson = null;
            focusRegionJson = null;
        }

        public Configs(CmsConfigsResponse.UserInterface.Camera cameraJson) {
            // A missing camera section and one flagged to use defaults both collapse to the same
            // all-null state as the no-argument constructor, so no CMS element is applied.
            if (cameraJson == null || cameraJson.isUseDefaults()) {
                useDefaults = true;
                closeBtnJson = null;
                historyBtnJson = null;
                settingsBtnJson = null;
                logoJson = null;
                scanningIndicatorJson = null;
                focusRegionJson = null;
            } else {
                // Each getter result is stored as is. If one returns null, only that element falls
                // back to its default while the others still follow the CMS.
                useDefaults = false;
                closeBtnJson = cameraJson.getButtonClose();
                historyBtnJson = cameraJson.getButtonHistory();
                settingsBtnJson = cameraJson.getButtonSetting();
                logoJson = cameraJson.getLogo();
                scanningIndicatorJson = cameraJson.getScanningIndicator();
                focusRegionJson = cameraJson.getFocusRegion();
            }
        }
    }

    /**
     * Receives taps from the three buttons. The click listeners call it on the main thread, and no
     * callback fires while no listener is set.
     */
    public interface CameraLayoutListener {
        void onCloseButtonClicked();
        void onHistoryButtonClicked();
        void onSettingsButtonClicked();
    }

    /**
     * Order matters: the context and handler must exist before inflateViews, and the views must be
     * inflated before setConfigs(null) runs update and lays out every element with defaults.
     */
    public CameraLayout(Context context) {
        super(context);
        mContext = context;
        mMainHandler = new Handler(Looper.getMainLooper());
        inflateViews(context);
        this.setConfigs(null);
    }

    public CameraLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mMainHandler = new Handler(Looper.getMainLooper());
        inflateViews(context);
        this.setConfigs(null);
    }

    public CameraLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        mMainHandler = new Handler(Looper.getMainLooper());
        inflateViews(context);
        this.setConfigs(null);
    }

    /**
     * Null is replaced with a default Configs, so mConfigs is never null by the time update reads
     * it.
     */
    public void setConfigs(Configs configs) {
        if (configs == null) mConfigs = new Configs();
        else mConfigs = configs;

        // When called off the main thread, update is only posted, so the views change after this
        // method has returned.
        update();
    }

    /**
     * Only stored here. The click listeners read it at tap time, so it can be set or replaced
     * after construction.
     */
    public void setCameraLayoutListener(CameraLayoutListener cameraLayoutListener) {
        mCameraLayoutListener = cameraLayoutListener;
    }

    public void show() {
        // Off the main thread, the call is re-posted to mMainHandler and returns at once. The
        // posted run executes on the main looper, passes this check and applies the change there,
        // so callers cannot assume visibility changed on return.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    show();
                }
            });
            return;
        }
        this.setVisibility(View.VISIBLE);
    }

    public void hide() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    hide();
                }
            });
            return;
        }
        // Cancels any animation attached to this layout before it is set to GONE.
        this.clearAnimation();
        this.setVisibility(View.GONE);
    }

    public void startScanningIndicator() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    startScanningIndicator();
                }
            });
            return;
        }
        // Same main-thread hop as show(); the indicator must already have been found by
        // inflateViews.
        mScanningIndicator.startAnimating();
    }

    public void stopScanningIndicator() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    stopScanningIndicator();
                }
            });
            return;
        }
        mScanningIndicator.stopAnimating();
    }

    /**
     * These three call the status view directly on the caller's thread, without the main-thread
     * hop used by show and hide.
     */
    public void hideConnectionStatus() {
        mConnectionStatusRl.hide();
    }

    public void showSlowConnectionStatus() {
        mConnectionStatusRl.showSlowConnection();
    }

    public void showNoConnectionStatus() {
        mConnectionStatusRl.showNoConnection();
    }

    private void inflateViews(Context context) {
        // With a null context nothing is inflated and every view field stays null.
        if (context == null) return;
        // The layout and ids are resolved by name in the context's package at runtime. Passing
        // this as root attaches the inflated views to this layout and returns this, so the
        // findViewById calls below search this layout.
        View rootView = LayoutInflater.from(context).inflate(context.getResources()
                .getIdentifier("sa_layout_camera_interface", "layout", context.getPackageName()), this);

        mCloseBtn = (ImageButton) rootView.findViewById(context.getResources()
                .getIdentifier("sa_layout_camera_interface_close_btn", "id", context.getPackageName()));
        // Each click listener reads mCameraLayoutListener at tap time. It makes the button
        // unclickable only for the duration of the synchronous callback.
        mCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCloseBtn.setClickable(false);
                if (mCameraLayoutListener != null) {
                    mCameraLayoutListener.onCloseButtonClicked();
                }
                mCloseBtn.setClickable(true);
            }
        });

        mHistoryBtn = (ImageButton) rootView.findViewById(context.getResources()
                .getIdentifier("sa_layout_camera_interface_history_btn", "id", context.getPackageName()));
        mHistoryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mHistoryBtn.setClickable(false);
                if (mCameraLayoutListener != null) {
                    mCameraLayoutListener.onHistoryButtonClicked();
                }
                mHistoryBtn.setClickable(true);
            }
        });

        mSettingsBtn = (ImageButton) rootView.findViewById(context.getResources()
                .getIdentifier("sa_layout_camera_interface_setting_btn", "id", context.getPackageName()));
        mSettingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSettingsBtn.setClickable(false);
                if (mCameraLayoutListener != null) {
                    mCameraLayoutListener.onSettingsButtonClicked();
                }
                mSettingsBtn.setClickable(true);
            }
        });

        // Cast to this package's view types, so the layout must declare these ids with matching
        // classes or the casts fail with ClassCastException.
        mScanningIndicator = (ScanningIndicator) rootView.findViewById(context.getResources()
                .getIdentifier("sa_layout_camera_interface_scanning_indicator", "id", context.getPackageName()));

        mLogoIv = (ImageView) rootView.findViewById(context.getResources()
                .getIdentifier("sa_layout_camera_interface_logo_iv", "id", context.getPackageName()));

        mFocusView = (FocusView) rootView.findViewById(context.getResources()
                .getIdentifier("sa_layout_camera_interface_focus_view", "id", context.getPackageName()));

        mConnectionStatusRl = (ConnectionStatus) rootView.findViewById(context.getResources()
                .getIdentifier("sa_layout_camera_interface_connection_status_rl", "id", context.getPackageName()));

    }

    private void update() {
        // Re-posts itself so that all six element updates run together on the main thread; the
        // per-element methods are marked @MainThread for this reason.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    update();
                }
            });
            return;
        }
        // Each step touches only its own config field and view, so their order does not change the
        // result.
        updateCloseButton();
        updateHistoryButton();
        updateSettingsButton();
        updateScanningIndicator();
        updateLogoImageView();
        updateFocusView();
    }

    @MainThread
    private void updateCloseButton() {
        CmsConfigsResponse.UserInterface.Camera.ButtonClose buttonCloseJson =
                (mConfigs == null) ? null : mConfigs.closeBtnJson;

        // Default: a fixed-size button in the top-right corner with the bundled close drawable.
        // Earlier rules are cleared first so that an old LEFT or CENTER anchor from a previous CMS
        // placement does not stay alongside the new RIGHT and TOP ones.
        if (buttonCloseJson == null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mCloseBtn.getLayoutParams();
            mCloseBtn.setVisibility(View.VISIBLE);

            layoutParams.width = SAUtils.dp2Px(mContext, DEFAULT_BUTTON_SIZE);
            layoutParams.height = SAUtils.dp2Px(mContext, DEFAULT_BUTTON_SIZE);
            removeHorizontalAlignmentRules(layoutParams);
            removeVerticalAlignmentRules(layoutParams);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            layoutParams.addRule(ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            layoutParams.setMargins(0, SAUtils.dp2Px(mContext, DEFAULT_BUTTON_MARGIN),
                    SAUtils.dp2Px(mContext, DEFAULT_BUTTON_MARGIN), 0);
            mCloseBtn.requestLayout();
            mCloseBtn.setImageResource(mContext.getResources().getIdentifier("sa_camera_btn_close", "drawable",
                    mContext.getPackageName()));
            return;
        }

        // A disabled entry, or one without a rect, hides the button and leaves its previous layout
        // params and image untouched.
        if (!buttonCloseJson.isEnabled()) {
            mCloseBtn.setVisibility(View.GONE);
            return;
        }

        if (buttonCloseJson.getRect() == null) {
            mCloseBtn.setVisibility(View.GONE);
            return;
        }

        // Made visible explicitly because an earlier config may have set it to GONE.
        mCloseBtn.setVisibility(View.VISIBLE);

        CmsConfigsResponse.UserInterface.Camera.Rect rect = buttonCloseJson.getRect();

        // Rect values are in the 320 by 568 CMS canvas; updateLayoutParams converts them into an
        // anchor, a size and margins.
        updateLayoutParams((RelativeLayout.LayoutParams) mCloseBtn.getLayoutParams(), rect.getLeft(), rect.getTop(),
                rect.getWidth(), rect.getHeight());

        // The image is not fetched here. Its file name is derived from the URL with
        // URLUtil.guessFileName and read from FileManager's user-interface directory. If that file
        // is missing or cannot be decoded, BitmapFactory.decodeFile returns null and the button is
        // left without an image.
        String fileName = URLUtil.guessFileName(buttonCloseJson.getImageUrl(), null, null);
        File cachedImageFile = new File(FileManager.sharedManager().getUserInterfaceDirectory(mContext), fileName);
        Bitmap cachedImageBitmap = BitmapFactory.decodeFile(cachedImageFile.getAbsolutePath());
        mCloseBtn.setImageBitmap(cachedImageBitmap);
        mCloseBtn.requestLayout();
    }

    @MainThread
    private void updateHistoryButton() {
        CmsConfigsResponse.UserInterface.Camera.ButtonHistory buttonHistoryJson =
                (mConfigs == null) ? null : mConfigs.historyBtnJson;

        // The default corner is bottom-right, with margins on the right and bottom edges.
        // Otherwise it follows the same flow as the close button.
        if (buttonHistoryJson == null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mHistoryBtn.getLayoutParams();
            mHistoryBtn.setVisibility(View.VISIBLE);

            layoutParams.width = SAUtils.dp2Px(mContext, DEFAULT_BUTTON_SIZE);
            layoutParams.height = SAUtils.dp2Px(mContext, DEFAULT_BUTTON_SIZE);
            removeHorizontalAlignmentRules(layoutParams);
            removeVerticalAlignmentRules(layoutParams);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            layoutParams.setMargins(0,0, SAUtils.dp2Px(mContext, DEFAULT_BUTTON_MARGIN),
                    SAUtils.dp2Px(mContext, DEFAULT_BUTTON_MARGIN));
            mHistoryBtn.setImageResource(mContext.getResources().getIdentifier("sa_camera_btn_history", "drawable",
                    mContext.getPackageName()));
            mHistoryBtn.requestLayout();
            return;
        }

        if (!buttonHistoryJson.isEnabled()) {
            mHistoryBtn.setVisibility(View.GONE);
            return;
        }

        if (buttonHistoryJson.getRect() == null) {
            mHistoryBtn.setVisibility(View.GONE);
            return;
        }

        mHistoryBtn.setVisibility(View.VISIBLE);

        CmsConfigsResponse.UserInterface.Camera.Rect rect = buttonHistoryJson.getRect();

        updateLayoutParams((RelativeLayout.LayoutParams) mHistoryBtn.getLayoutParams(), rect.getLeft(), rect.getTop(),
                rect.getWidth(), rect.getHeight());

        // Same cached-file lookup as the close button. The name depends only on the image URL, so
        // entries that share a URL read the same file.
        String fileName = URLUtil.guessFileName(buttonHistoryJson.getImageUrl(), null, null);
        File cachedImageFile = new File(FileManager.sharedManager().getUserInterfaceDirectory(mContext), fileName);
        Bitmap cachedImageBitmap = BitmapFactory.decodeFile(cachedImageFile.getAbsolutePath());
        mHistoryBtn.setImageBitmap(cachedImageBitmap);
        mHistoryBtn.requestLayout();
    }

    @MainThread
    private void updateSettingsButton() {
        CmsConfigsResponse.UserInterface.Camera.ButtonSetting buttonSettingsJson =
                (mConfigs == null) ? null : mConfigs.settingsBtnJson;

        // The default corner is bottom-left, mirroring the history button, with margins on the
        // left and bottom edges.
        if (buttonSettingsJson == null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mSettingsBtn.getLayoutParams();
            mSettingsBtn.setVisibility(View.VISIBLE);

            layoutParams.width = SAUtils.dp2Px(mContext, DEFAULT_BUTTON_SIZE);
            layoutParams.height = SAUtils.dp2Px(mContext, DEFAULT_BUTTON_SIZE);
            removeHorizontalAlignmentRules(layoutParams);
            removeVerticalAlignmentRules(layoutParams);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            layoutParams.setMargins(SAUtils.dp2Px(mContext, DEFAULT_BUTTON_MARGIN), 0, 0,
                    SAUtils.dp2Px(mContext, DEFAULT_BUTTON_MARGIN));
            mSettingsBtn.setImageResource(mContext.getResources().getIdentifier("sa_camera_btn_settings", "drawable",
                    mContext.getPackageName()));
            mSettingsBtn.requestLayout();
            return;
        }

        if (!buttonSettingsJson.isEnabled()) {
            mSettingsBtn.setVisibility(View.GONE);
            return;
        }

        if (buttonSettingsJson.getRect() == null) {
            mSettingsBtn.setVisibility(View.GONE);
            return;
        }

        mSettingsBtn.setVisibility(View.VISIBLE);

        CmsConfigsResponse.UserInterface.Camera.Rect rect = buttonSettingsJson.getRect();

        updateLayoutParams((RelativeLayout.LayoutParams) mSettingsBtn.getLayoutParams(), rect.getLeft(), rect.getTop(),
                rect.getWidth(), rect.getHeight());

        String fileName = URLUtil.guessFileName(buttonSettingsJson.getImageUrl(), null, null);
        File cachedImageFile = new File(FileManager.sharedManager().getUserInterfaceDirectory(mContext), fileName);
        Bitmap cachedImageBitmap = BitmapFactory.decodeFile(cachedImageFile.getAbsolutePath());
        mSettingsBtn.setImageBitmap(cachedImageBitmap);
        mSettingsBtn.requestLayout();
    }

    @MainThread
    private void updateLogoImageView() {
        CmsConfigsResponse.UserInterface.Camera.Logo logoJson =
                (mConfigs == null) ? null : mConfigs.logoJson;

        // Default: the logo is centered at the fixed logo size with no margins. Its image comes
        // from SAConfigs rather than a named drawable, and a resource id of zero or below hides
        // the logo even though this branch first made it visible.
        if (logoJson == null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mLogoIv.getLayoutParams();
            mLogoIv.setVisibility(View.VISIBLE);

            layoutParams.width = SAUtils.dp2Px(mContext, DEFAULT_LOGO_WIDTH);
            layoutParams.height = SAUtils.dp2Px(mContext, DEFAULT_LOGO_HEIGHT);
            removeHorizontalAlignmentRules(layoutParams);
            removeVerticalAlignmentRules(layoutParams);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            layoutParams.setMargins(0, 0, 0, 0);

            if (SAConfigs.getConfigs().getLogoResourceId() <= 0) {
                mLogoIv.setVisibility(View.GONE);
            } else  {
                mLogoIv.setImageResource(SAConfigs.getConfigs().getLogoResourceId());
                mLogoIv.setVisibility(View.VISIBLE);
            }

            mLogoIv.requestLayout();
            return;
        }

        // Disabled or rect-less entries hide the logo without resetting its layout or image.
        if (!logoJson.isEnabled()) {
            mLogoIv.setVisibility(View.GONE);
            return;
        }

        if (logoJson.getRect() == null) {
            mLogoIv.setVisibility(View.GONE);
            return;
        }

        mLogoIv.setVisibility(View.VISIBLE);

        CmsConfigsResponse.UserInterface.Camera.Rect rect = logoJson.getRect();

        updateLayoutParams((RelativeLayout.LayoutParams) mLogoIv.getLayoutParams(), rect.getLeft(), rect.getTop(),
                rect.getWidth(), rect.getHeight());

        // Same cached-file lookup as the buttons; a missing file leaves the logo visible but
        // without an image.
        String fileName = URLUtil.guessFileName(logoJson.getImageUrl(), null, null);
        File cachedImageFile = new File(FileManager.sharedManager().getUserInterfaceDirectory(mContext), fileName);
        Bitmap cachedImageBitmap = BitmapFactory.decodeFile(cachedImageFile.getAbsolutePath());
        mLogoIv.setImageBitmap(cachedImageBitmap);
        mLogoIv.requestLayout();
    }

    @MainThread
    private void updateScanningIndicator() {
        CmsConfigsResponse.UserInterface.Camera.ScanningIndicator scanningIndicatorJson =
                (mConfigs == null) ? null : mConfigs.scanningIndicatorJson;

        // Default: the top-left corner at button size with margins on the left and top edges. The
        // drawable is set as the background, not as an image.
        if (scanningIndicatorJson == null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mScanningIndicator
                    .getLayoutParams();
            mScanningIndicator.setVisibility(View.VISIBLE);

            layoutParams.width = SAUtils.dp2Px(mContext, DEFAULT_BUTTON_SIZE);
            layoutParams.height = SAUtils.dp2Px(mContext, DEFAULT_BUTTON_SIZE);
            removeHorizontalAlignmentRules(layoutParams);
            removeVerticalAlignmentRules(layoutParams);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            layoutParams.setMargins(SAUtils.dp2Px(mContext, DEFAULT_BUTTON_MARGIN),
                    SAUtils.dp2Px(mContext, DEFAULT_BUTTON_MARGIN), 0, 0);
            mScanningIndicator.setBackgroundResource(mContext.getResources().getIdentifier("sa_camera_indicator",
                    "drawable", mContext.getPackageName()));
            mScanningIndicator.requestLayout();
            return;

        }

        if (!scanningIndicatorJson.isEnabled()) {
            mScanningIndicator.setVisibility(View.GONE);
            return;
        }

        if (scanningIndicatorJson.getRect() == null) {
            mScanningIndicator.setVisibility(View.GONE);
            return;
        }

        // The CMS path only repositions the indicator and sets no drawable, so it keeps whatever
        // background it already had.
        mScanningIndicator.setVisibility(View.VISIBLE);

        CmsConfigsResponse.UserInterface.Camera.Rect rect = scanningIndicatorJson.getRect();

        updateLayoutParams((RelativeLayout.LayoutParams) mScanningIndicator.getLayoutParams(), rect.getLeft(), rect
                .getTop(), rect.getWidth(), rect.getHeight());

        mScanningIndicator.requestLayout();
    }

    @MainThread
    private void updateFocusView() {
        CmsConfigsResponse.UserInterface.Camera.FocusRegion focusRegionJson =
                (mConfigs == null) ? null : mConfigs.focusRegionJson;

        // Without a focus-region entry, FocusView receives a null config; what that means is
        // decided inside FocusView.
        if (focusRegionJson == null) {
            mFocusView.setConfigs(null);
            return;
        }

        String colorStr = focusRegionJson.getColor();
        if (colorStr == null || colorStr.isEmpty()) {
            mFocusView.setConfigs(null);
            return;
        }

        // Only 6- or 8-character strings without a leading '#' are accepted. Six characters get an
        // opaque alpha prefix, so '00FF00' is parsed as '#FF00FF00'. Eight characters are passed
        // through with '#' and read by Color.parseColor with alpha first.
        if (colorStr.length() == 6) {
            // Color.parseColor throws IllegalArgumentException for non-hex characters, for example
            // 'GGGGGG'. The catch turns that into the null config instead of crashing the update.
            try {
                int colorInt = Color.parseColor("#FF"+colorStr);
                mFocusView.setConfigs(new FocusView.Configs(colorInt, focusRegionJson.getHorizontalMargin(),
                        focusRegionJson.getVerticalMargin()));
            } catch (IllegalArgumentException e) {
                mFocusView.setConfigs(null);
            }
        } else if (colorStr.length() == 8) {
            try {
                int colorInt = Color.parseColor("#"+colorStr);
                mFocusView.setConfigs(new FocusView.Configs(colorInt, focusRegionJson.getHorizontalMargin(),
                        focusRegionJson.getVerticalMargin()));
            } catch (IllegalArgumentException e) {
                mFocusView.setConfigs(null);
            }
        } else {
            mFocusView.setConfigs(null);
        }
    }

    @MainThread
    private void removeHorizontalAlignmentRules(@NonNull RelativeLayout.LayoutParams layoutParams) {
        // Passing 0 as the subject clears that verb in RelativeLayout, so the view has no
        // horizontal anchor left before a new one is added.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
    }

    @MainThread
    private void removeVerticalAlignmentRules(@NonNull RelativeLayout.LayoutParams layoutParams) {
        // Vertical counterpart; callers always clear both axes before adding a corner or a center
        // rule.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
    }

    // Maps a rect given in CMS screen coordinates onto the nearest parent edge (or the center).
    private void updateLayoutParams(@NonNull RelativeLayout.LayoutParams layoutParams, int rectLeft, int rectTop,
                                    int rectWidth, int rectHeight) {
        // Width and height come straight from the rect; only the anchor and the margins depend on
        // where the rect sits.
        layoutParams.width = SAUtils.dp2Px(mContext, rectWidth);
        layoutParams.height = SAUtils.dp2Px(mContext, rectHeight);
        removeHorizontalAlignmentRules(layoutParams);

        int leftMargin = 0;
        int rightMargin = 0;
        int topMargin = 0;
        int bottomMargin = 0;

        // Uses integer division. For example, left 10 with width 45 gives centerX 10 + 22 = 32,
        // which is under 160, so the view is anchored left with a left margin of 10.
        int centerX = rectLeft + (rectWidth / 2);
        if (centerX < (DEFAULT_CMS_SCREEN_WIDTH / 2)) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            leftMargin = SAUtils.dp2Px(mContext, rectLeft);
        } else if ((rectLeft + (rectWidth / 2)) > (DEFAULT_CMS_SCREEN_WIDTH / 2)) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            rightMargin = SAUtils.dp2Px(mContext, DEFAULT_CMS_SCREEN_WIDTH - rectLeft - rectWidth);
        } else { // centerX == DEFAULT_CMS_SCREEN_WIDTH / 2
            // Only an exact center reaches this branch, for example left 138 with width 44. No
            // horizontal margin is set.
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        }

        removeVerticalAlignmentRules(layoutParams);

        // The vertical test uses 284. Top 500 with height 44 gives centerY 522, so the view is
        // anchored to the bottom with margin 568 - 500 - 44 = 24. Top 20 with the same height
        // anchors it to the top with a margin of 20.
        int centerY = rectTop + (rectHeight / 2);
        if (centerY < (DEFAULT_CMS_SCREEN_HEIGHT / 2)) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            topMargin = SAUtils.dp2Px(mContext, rectTop);
        } else if ((rectTop + (rectHeight / 2)) > (DEFAULT_CMS_SCREEN_HEIGHT / 2)) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            bottomMargin = SAUtils.dp2Px(mContext, DEFAULT_CMS_SCREEN_HEIGHT - rectTop - rectHeight);
        } else { // centerY == DEFAULT_CMS_SCREEN_HEIGHT / 2
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        }

        // Margins that no branch set stay 0, so a view gets a margin only on the edges it is
        // anchored to. This call overwrites all four earlier margins.
        layoutParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
    }

}
