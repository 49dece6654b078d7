package com.veltabex.framework.arise.nonnative;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veltabex.framework.arise.assets.AssetImageView;
import com.veltabex.framework.arise.assets.AssetType;
import com.veltabex.framework.arise.assets.AssetWebView;
import com.veltabex.framework.arise.camera.LayoutBase;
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

@SuppressWarnings("unused")
public class EntryLayout extends LayoutBase implements View.OnClickListener {
	private static final String TAG = "SA-sdk.EntryLayout";


	private ImageView mBackgroundIv;

	private RelativeLayout mAssetRl;


	private RelativeLayout mBottomRl;

	private ImageButton mFavBtn;

	private ImageButton mCloseBtn;


	private ImageRecognitionResponse.Result mEntryJson;
	@SuppressWarnings("FieldCanBeLocal")
	private ProgressDialog mBookmarkingDialog;

	public EntryLayout(Context context) {
		super(context);
	}

	public EntryLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EntryLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void inflateViews(Context context) {
		// With a null context nothing is inflated and every view field stays null. Each name below
		// must exist in the host package, because getIdentifier returns 0 for an unknown name.
		if (context != null) {
			inflate(context, context.getResources()
							.getIdentifier("sa_nonnative_entry_layout", "layout",
									context.getPackageName()),
					this);
			mCameraIv = (ImageView) findViewById(context.getResources()
							.getIdentifier("sa_nonnative_entry_layout_camera_iv", "id",
									context.getPackageName()));
			mBackgroundIv = (ImageView) findViewById(context.getResources()
							.getIdentifier("sa_nonnative_entry_layout_background_iv", "id",
									context.getPackageName()));
			mAssetRl = (RelativeLayout) findViewById(context.getResources()
							.getIdentifier("sa_nonnative_entry_layout_assets_rl", "id",
									context.getPackageName()));
			mBottomRl = (RelativeLayout) findViewById(context.getResources()
							.getIdentifier("sa_nonnative_entry_layout_bottom_rl", "id",
									context.getPackageName()));
			mFavBtn = (ImageButton) findViewById(context.getResources()
							.getIdentifier("sa_nonnative_entry_layout_favorites_btn", "id",
									context.getPackageName()));
			mFavBtn.setOnClickListener(this);
			mCloseBtn = (ImageButton) findViewById(context.getResources()
							.getIdentifier("sa_nonnative_entry_layout_close_btn", "id",
									context.getPackageName()));
			mCloseBtn.setOnClickListener(this);
		}
	}

	@Override
	public void show() {
		// Views may only be touched on the main thread, so a call from any other thread re-posts
		// itself through mMainHandler and returns.
		if (Looper.getMainLooper() != Looper.myLooper()) {
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					show();
				}
			});
		} else {
			/*Make asset container invisible so that each asset view can be
			* set visible one-by-one*/
			for (int i = 0; i < mAssetRl.getChildCount(); i++) {
				View childView = mAssetRl.getChildAt(i);
				childView.setVisibility(View.GONE);
			}
			// The bottom bar is hidden here and made visible only in onAnimationStart below, so it
			// never shows at its final position before sliding up.
			mBottomRl.setVisibility(View.GONE);
			setVisibility(View.VISIBLE);
			/*Start all the assets entrance animation*/
			for (int i = 0; i < mAssetRl.getChildCount(); i++) {
				View childView = mAssetRl.getChildAt(i);
				ScaleAnimation scaleAnimation = generateAssetEntranceAnimation(childView);
				childView.startAnimation(scaleAnimation);
			}
			Animation slidingUpAnim = AnimationUtils
					.loadAnimation(mContext,
							mContext.getResources()
									.getIdentifier("sa_entry_layout_bottom_rl_sliding_up",
											"anim", mContext.getPackageName()));
			slidingUpAnim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					mBottomRl.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Do nothing.
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					// Do nothing.
				}
			});
			mBottomRl.startAnimation(slidingUpAnim);

		}
	}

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
			clearAnimation();
			setVisibility(GONE);
		}
	}

	/**
	 * This method hides the entry layout and notifies the close listener.
	 */
	@Override
	public void close() {
		hide();
		// If hide() was called off the main thread, it queued its own runnable first. The handler
		// runs this one after it, so the listener always sees the layout already hidden.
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
	 * This method clears all the contents of layouts and holders.
	 */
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
			// Animations are cleared before the views are removed. mEntryJson is null afterwards,
			// so setEntryJson must be called again before the favourites button is used.
			synchronized (this) {
		/*Clear all the views from asset rl*/
				for (int i = 0; i < mAssetRl.getChildCount(); i++) {
					View childView = mAssetRl.getChildAt(i);
					childView.clearAnimation();
					childView.setVisibility(GONE);
				}
				mAssetRl.removeAllViews();
				clearCameraFrame();
				clearEntryBackground();
				mEntryJson = null;
			}
		}
	}

	/**
	 * This method is used for setting the entry JSON to the layout. It sets the
	 * background image/color and asset configurations. Also, it prepares the layout
	 * for showing in the screen.
	 *
	 * @param entryJson Parsed entry JSON.
	 */
	public void setEntryJson(ImageRecognitionResponse.Result entryJson) {
		// The finally block runs prepareBottomBar even when a step above throws, so the favourites
		// button state is set for whatever was stored in mEntryJson.
		try {
			mEntryJson = entryJson;
			/* Track impression for this entry */
			SATrackingManager.getManager().sendImpressionTracking(mContext, entryJson.getId());
			/* Download poster */
			downloadPoster(entryJson.getPosterUrl());
			/* Process and set entry background */
			processEntryBackground(entryJson.getBackgroundColor(), entryJson.getBackground());
			List<ImageRecognitionResponse.Result.Asset> entryAssets = entryJson.getAssets();
			if (entryAssets != null && !entryAssets.isEmpty()) {
				/*Grid size: a bad number is only logged and leaves the default grid*/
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
					/*Generate asset view based on the asset configuration*/
					AssetType type = AssetType.UNDEFINED;
					try {
						type = AssetType.map(Integer.parseInt(entryAsset.getType()));
					} catch (NumberFormatException nfe) {
						SALog.e(TAG, "NumberFormatException occurred while parsing asset type", nfe);
					}
					switch (type) {
						case BANNER:
						case BUTTON:
						case VIDEO:                                                /* Create layout image view for the asset */
							AssetImageView assetImageView = new AssetImageView(mContext);
							assetImageView.setEntryId(mEntryJson.getId());
							assetImageView.setGridSize(totalColumns, totalRows);
							// The asset view receives the container and the asset configuration;
							// nothing is added to mAssetRl here directly.
							assetImageView.update(entryAsset, mAssetRl);
							break;
						case FORM:
							AssetWebView assetWebView = new AssetWebView(mContext);
							assetWebView.setEntryId(mEntryJson.getId());
							assetWebView.setGridSize(totalColumns, totalRows);
							assetWebView.update(entryAsset, mAssetRl);
							break;
						case WEBSITE:                                                /* Open the URL in internal browser */
							String url = entryAsset.getUrl();
							if (url != null && !url.isEmpty()) {
								SAUtils.Url.openInAppBrowser(mContext, url);
							}
							break;
						case MODEL:
							mMainHandler.post(new Runnable() {
								@Override
								public void run() {
									String toastMsg = "This entry contains a 3D model but this " +
											"feature is not supported for this device.";
									Toast.makeText(mContext, toastMsg, Toast.LENGTH_LONG).show();
								}
							});
							break;
					}
				}
			}
		} catch (Exception e) {
			SALog.e(TAG, "Exception occurred while passing entry JSON to layout", e);
		} finally {
			prepareBottomBar();
		}

	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == mContext.getResources()
					.getIdentifier("sa_nonnative_entry_layout_favorites_btn", "id",
							mContext.getPackageName())) {
				/* Insert entry into bookmark database table (favourites) */
				try {
					ObjectMapper objectMapper = new ObjectMapper();
					String objToString = objectMapper.writeValueAsString(mEntryJson);
					DbHelper.getInstance(mContext).addToBookmark(mEntryJson.getId(),
							mEntryJson.getName(),
							mEntryJson.getPosterUrl(),
							objToString);
					// Only one bookmarking dialog is shown at a time; the database insert above
					// still runs on every click.
					if (mBookmarkingDialog == null || !mBookmarkingDialog.isShowing()) {
			/*Prepare a progress dialog for bookmarking*/
						mBookmarkingDialog = new ProgressDialog.Builder(mContext)
								.setMessage(LangPrefs.sharedPrefs()
										.progressAddingToFavorites)
								.build();
						// Dismissing the dialog hides the favourites button, so an entry cannot be
						// bookmarked twice from the same screen.
						mBookmarkingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								hideFavoritesButton();
							}
						});
						mBookmarkingDialog.show();
						// The dialog dismisses itself after 2000 ms, which triggers the dismiss
						// listener above.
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
			} else if (id == mContext.getResources()
					.getIdentifier("sa_nonnative_entry_layout_close_btn", "id",
							mContext.getPackageName())) {
		/*On close button click, hide the complete layout*/
				close();
			}
		}
	}

	//-------------------------------------PRIVATE METHODS---------------------------------------

	/**
	 * This method downloads the poster into local poster directory.
	 *
	 * @param posterUrl Poster URL.
	 */
	private void downloadPoster(String posterUrl) {
		/*Download poster from given URL*/
		if (posterUrl != null && !posterUrl.isEmpty()) {
			DownloadRequest request = new DownloadRequest(posterUrl, FileManager
					.sharedManager().getPosterDirectory(mContext), null);
			DownloadManager.sharedManger().startAsync(request);
		}
	}

	/**
	 * This method sets the background of the entry layout from the given color or
	 * image URL.
	 *
	 * @param backgroundColorHexCode Hex code of color to be set in background.
	 * @param backgroundUrl          Background image URL.
	 */
	private void processEntryBackground(final String backgroundColorHexCode, final String backgroundUrl) {
		if (Looper.getMainLooper() != Looper.myLooper()) {
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					processEntryBackground(backgroundColorHexCode, backgroundUrl);
				}
			});
		} else {
			// Only a six-character hex code without '#' counts as a color. With neither a color
			// nor a non-empty URL, the background view is hidden and nothing is downloaded.
			if (backgroundColorHexCode == null || backgroundColorHexCode.length() != 6) {
				if (backgroundUrl == null || backgroundUrl.isEmpty()) {
					mBackgroundIv.setVisibility(GONE);
					return;
				}
			}
			try {
				/*Set the background color if available*/
				if (backgroundColorHexCode != null && backgroundColorHexCode.length() == 6) {
					int color = Color.parseColor("#" + backgroundColorHexCode);
					mBackgroundIv.setVisibility(View.VISIBLE);
					// Removing the drawable keeps an image from an earlier entry from covering the
					// color.
					mBackgroundIv.setImageDrawable(null);
					mBackgroundIv.setBackgroundColor(color);
					return;
				}
			} catch (IllegalArgumentException iae) {
				SALog.e(TAG, "IllegalArgumentException occurred while setting background color", iae);
			}
			/*Download and set the background image*/
			DownloadRequest request = new DownloadRequest(backgroundUrl,
					FileManager.sharedManager().getAssetDirectory(mContext),
					new DownloadListener() {
						@Override
						public void onStart(DownloadRequest downloadRequest) {
							// Do nothing.
						}

						@Override
						public void onProgress(DownloadRequest downloadRequest, long readBytes, long totalBytes) {
							// Do nothing.
						}

						@Override
						public void onComplete(final DownloadRequest downloadRequest) {
							// The listener may be called off the main thread, so the view update
							// is posted. A missing or non-regular output file leaves the
							// background unchanged.
							final File outputFile = downloadRequest.getOutputFile();
							if (outputFile != null && outputFile.exists() && outputFile.isFile()) {
								/* View modifications should be done in main thread */
								mMainHandler.post(new Runnable() {
									@Override
									public void run() {
										mBackgroundIv.setVisibility(View.VISIBLE);
										// Clearing the color keeps a color from an earlier entry
										// from showing around the image.
										mBackgroundIv.setBackgroundColor(Color.TRANSPARENT);
										Glide.with(mContext)
												.load(outputFile)
												.into(mBackgroundIv);
									}
								});
							}
						}

						@Override
						public void onFailed(DownloadRequest downloadRequest) {
							// Do nothing.
						}
					});
			DownloadManager.sharedManger().startAsync(request);
		}
	}

	/**
	 * This method clears the background from camera frame.
	 */
	private void clearEntryBackground() {
		if (Looper.getMainLooper() != Looper.myLooper()) {
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					clearEntryBackground();
				}
			});
		} else {
			if (mBackgroundIv != null) {
				mBackgroundIv.clearAnimation();
				mBackgroundIv.setVisibility(GONE);
			}
		}
	}

	/**
	 * This method shows or hides the favorites button in the bottom bar depending on
	 * whether the entry can be bookmarked and is already bookmarked.
	 */
	private void prepareBottomBar() {
		/*Show/Hide favourites button (heart/star)*/
		boolean isBookmarkAllowed = mEntryJson.isBookmark();
		String id = mEntryJson.getId();
		if (!isBookmarkAllowed) {
			hideFavoritesButton();
		} else {
			try {
				// The database lookup runs on the calling thread; only the visibility change is
				// posted to the main thread.
				boolean bookmarked = DbHelper.getInstance(mContext).isBookmarked(id);
				if (bookmarked) {
					hideFavoritesButton();
				} else {
					mMainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (mFavBtn != null) {
								mFavBtn.setVisibility(View.VISIBLE);
							}
						}
					});
				}
			} catch (NullPointerException e) {
				hideFavoritesButton();
			} catch (Exception e) {
				hideFavoritesButton();
			}

		}
	}

	/**
	 * This method hides the favorites button from bottom bar.
	 */
	private void hideFavoritesButton() {
		if (Looper.getMainLooper() != Looper.myLooper()) {
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					hideFavoritesButton();
				}
			});
		} else {
			if (mFavBtn != null) {
				mFavBtn.setVisibility(GONE);
			}
		}
	}

	/**
	 * This method returns scale animation object for given view. This scale animation
	 * gets used for showing assets on screen.
	 *
	 * @param view View for which the animation needs to be created.
	 * @return Return scale up animation object.
	 */
	private ScaleAnimation generateAssetEntranceAnimation(@NonNull final View view) {
		// The pivot is the centre taken from the layout params, so each asset grows from its
		// middle; a width of 400 gives a pivot x of 200. MATCH_PARENT (-1) or WRAP_CONTENT (-2)
		// give a pivot of 0 or -1 instead.
		int width = view.getLayoutParams().width;
		int height = view.getLayoutParams().height;
		ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.ABSOLUTE,
				width / 2, Animation.ABSOLUTE, height / 2);
		scaleAnimation.setDuration(300);
		// Fill-after keeps the view at scale 1 once the 300 ms animation ends.
		scaleAnimation.setFillAfter(true);
		scaleAnimation.setRepeatCount(0);
		scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				view.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Do nothing.
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// Do nothing.
			}
		});
		return scaleAnimation;
	}

}
