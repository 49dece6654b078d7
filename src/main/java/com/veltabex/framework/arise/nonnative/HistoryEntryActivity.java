/*
 * Shows one saved history entry full screen. onCreate reads the entry JSON string from the
 * launching intent's "KEY_ENTRY_JSON" extra, has Jackson turn it into an
 * ImageRecognitionResponse.Result, and validates it. A valid entry gets its poster shown and is
 * handed to the EntryLayout, which is then shown and finishes the activity when closed. An invalid
 * entry gets an error dialog, and dismissing that dialog also finishes the activity.
 */
package com.veltabex.framework.arise.nonnative;

import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veltabex.framework.arise.camera.LayoutBase;
import com.veltabex.framework.arise.download.DownloadListener;
import com.veltabex.framework.arise.download.DownloadManager;
import com.veltabex.framework.arise.download.DownloadRequest;
import com.veltabex.framework.arise.imagerecognition.ImageRecognitionResponse;
import com.veltabex.framework.arise.utils.FileManager;
import com.veltabex.framework.arise.utils.SALog;

import java.io.File;
import java.io.IOException;

public class HistoryEntryActivity extends AppCompatActivity {
	private static final String TAG = "SA-sdk.HistoryEntry";


	private ImageView mPosterIv;

	private EntryLayout mEntryLayout;


	private AlertDialog mErrorDialog;

	private ImageRecognitionResponse.Result mEntryJson;

	@SuppressWarnings("WrongConstant")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title feature and fullscreen flag are set before super.onCreate and setContentView,
		// because requestWindowFeature must run before any content is added to the window.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		// Layout, view ids, style and strings are all looked up by resource name in the app's own
		// package rather than through the generated R class.
		int layoutResId = getResources()
				.getIdentifier("sa_activity_history_entry_nonnative", "layout", getPackageName());
		setContentView(layoutResId);
		mPosterIv = (ImageView) findViewById(getResources()
				.getIdentifier("sa_activity_history_entry_nonnative_poster_iv", "id",
						getPackageName()));
		mEntryLayout = (EntryLayout) findViewById(getResources()
				.getIdentifier("sa_activity_history_entry_nonnative_entry_layout",
						"id", getPackageName()));
		// Every failure path, including getExtras() returning null for an intent without extras,
		// leaves mEntryJson null so that the validation below rejects it.
		try {
			/*Retrieve the history item data from intent*/
			String jsonString = getIntent().getExtras()
					.getString("KEY_ENTRY_JSON");
			ObjectMapper objectMapper = new ObjectMapper();
			mEntryJson = objectMapper
					.readValue(jsonString, ImageRecognitionResponse.Result.class);
		} catch (JsonParseException jpe) {
			SALog.e(TAG,
					"JsonParseException occurred while loading entry json contents", jpe);
			mEntryJson = null;
		} catch (JsonMappingException jme) {
			SALog.e(TAG, "JsonMappingException occurred while loading entry json contents", jme);
			mEntryJson = null;
		} catch (IOException ioe) {
			SALog.e(TAG, "IOException occurred while loading entry json contents", ioe);
			mEntryJson = null;
		} catch (NullPointerException e) {
			SALog.e(TAG, "NullPointerException occurred while loading entry json contents", e);
			mEntryJson = null;
		} catch (Exception e) {
			SALog.e(TAG, "Exception occurred while loading entry json contents", e);
			mEntryJson = null;
		}
		/*Check entry contents, show alert dialog if entry is invalid*/
		if (validateEntryJson()) {
			// A failed validation has already put up the error dialog, so nothing more is done
			// here.
			showPoster(mEntryJson.getPosterUrl());
			if (mEntryLayout != null) {
				mEntryLayout.setEntryJson(mEntryJson);
				// EntryLayout.close hides the layout and then posts this callback to the main
				// handler, so finish() runs after the hide.
				mEntryLayout.setOnCloseListener(new LayoutBase.OnCloseListener() {
					@Override
					public void onClose(LayoutBase layoutBase) {
						finish();
					}
				});
				mEntryLayout.show();
			}
		}
	}


	/**
	 * This method is to validate the entry contents. If entry is not valid, this method
	 * will show an alert dialog in the screen.
	 */
	private boolean validateEntryJson() {
		// The entry is valid only when it parsed and carries an id; an id of "" counts as invalid,
		// the same as a null id.
		boolean is_valid = mEntryJson != null && (mEntryJson.getId() != null &&
				!mEntryJson.getId().isEmpty());
		if (!is_valid) {
			// An error dialog that is already showing is reused instead of being stacked with a
			// second one.
			if (mErrorDialog == null || !mErrorDialog.isShowing()) {
				int styleResId = getResources()
						.getIdentifier("SnapARiseSdkTheme_AlertDialog", "style", getPackageName());
				// The back button has a null click listener; the AlertDialog still dismisses on
				// click, which reaches the dismiss listener below and finishes the activity.
				mErrorDialog = new AlertDialog.Builder(this, styleResId)
						.setTitle(getResources().getIdentifier("txt_dialog_error_title", "string",
								getPackageName()))
						.setMessage(getResources().getIdentifier("txt_dialog_error_msg", "string",
								getPackageName()))
						.setPositiveButton(getResources()
								.getIdentifier("txt_btn_back", "string", getPackageName()),
								null)
						.create();
				mErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						finish();
					}
				});
				mErrorDialog.show();
			}
		}
		return is_valid;
	}

	/**
	 * Shows the poster image for the given URL and does nothing for a null or empty URL.
	 */
	private void showPoster(String posterUrl) {
		if (posterUrl != null && !posterUrl.isEmpty()) {
			/* Show the poster from the local file, downloading it first if needed */
			DownloadRequest request = new DownloadRequest(posterUrl, FileManager.sharedManager()
					.getPosterDirectory(this), new DownloadListener() {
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
					// View changes from this callback are posted with runOnUiThread rather than
					// touching mPosterIv directly, so the callback thread does not matter.
					final File outputFile = downloadRequest.getOutputFile();
					if (outputFile != null && outputFile.exists() && outputFile.isFile()) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (mPosterIv != null) {
									mPosterIv.setVisibility(View.VISIBLE);
									// BitmapFactory.decodeFile returns null for a file it cannot
									// decode, and that leaves the image view empty though visible.
									mPosterIv.setImageBitmap(BitmapFactory.decodeFile(outputFile.getAbsolutePath()));
								}
							}
						});
					}
				}

				@Override
				public void onFailed(DownloadRequest downloadRequest) {
					// Do nothing.
				}
			});
			// When the request's output file already exists on disk, the poster is shown from it
			// at once and no download is started; otherwise the onComplete callback above shows it
			// once the download finishes.
			final File outputFile = request.getOutputFile();
			if (outputFile != null && outputFile.exists() && outputFile.isFile()) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mPosterIv != null) {
							mPosterIv.setVisibility(View.VISIBLE);
							mPosterIv.setImageBitmap(BitmapFactory.decodeFile(outputFile.getAbsolutePath()));
						}
					}
				});
			} else {
				DownloadManager.sharedManger().startAsync(request);
			}
		}
	}

}
