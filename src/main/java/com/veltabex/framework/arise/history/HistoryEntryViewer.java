/*
 * Full-screen viewer that rebuilds one recognition result from JSON passed in the starting intent,
 * shows its poster and hands the result to an EntryLayout. onCreate parses the extra, and
 * validateEntryJson gates the rest: a missing or unparsable entry, or one without an id, gets an
 * error dialog whose dismissal closes the activity. For a valid entry, showPoster uses the poster
 * already in the poster directory or downloads it through DownloadManager. Closing the entry
 * layout also finishes the activity.
 */
package com.veltabex.framework.arise.history;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.badlogic.gdx.backends.android.AndroidFragmentApplication;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veltabex.framework.arise.camera.EntryLayout;
import com.veltabex.framework.arise.camera.LayoutBase;
import com.veltabex.framework.arise.download.DownloadListener;
import com.veltabex.framework.arise.download.DownloadManager;
import com.veltabex.framework.arise.download.DownloadRequest;
import com.veltabex.framework.arise.imagerecognition.ImageRecognitionResponse;
import com.veltabex.framework.arise.utils.FileManager;
import com.veltabex.framework.arise.utils.SALog;

import java.io.File;
import java.io.IOException;

public class HistoryEntryViewer extends AppCompatActivity implements AndroidFragmentApplication.Callbacks, LayoutBase.OnCloseListener {

	//region CONSTANTS - STATIC

	private final static String TAG = "SA-sdk.HistoryEntryViewer";

	//endregion

	//region MEMBERS

	private ImageView mPosterIv;
	private EntryLayout mEntryLayout;
	private AlertDialog mErrorDialog;

	/**
	 * Parsed entry; null when the extra is absent or parsing failed, which validateEntryJson
	 * treats as invalid.
	 */
	private ImageRecognitionResponse.Result mEntryJson;

	//endregion

	//region HIERARCHY

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before any content view is set, so these run ahead of
		// super.onCreate and setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);

		this.setContentView(this.getResources().getIdentifier("sa_activity_history_entry_viewer", "layout", this.getPackageName()));

		mPosterIv = (ImageView)this.findViewById(this.getResources().getIdentifier("sa_activity_history_entry_viewer_poster_iv", "id", this.getPackageName()));
		mEntryLayout = (EntryLayout)this.findViewById(this.getResources().getIdentifier("sa_activity_history_entry_viewer_layout_entry", "id", this.getPackageName()));

		try
		{
			// getExtras() is null when the intent carries no extras; the NullPointerException that
			// follows is caught below like a parse failure.
			String entryJsonStr = this.getIntent().getExtras().getString("KEY_ENTRY_JSON");

			ObjectMapper mapper = new ObjectMapper();
			mEntryJson = mapper.readValue(entryJsonStr, ImageRecognitionResponse.Result.class);
		}
		catch (JsonParseException jpe)
		{
			SALog.e(TAG, "JsonParseException occurred while loading entry json contents", jpe);
			mEntryJson = null;
		}
		catch (JsonMappingException jme)
		{
			SALog.e(TAG, "JsonMappingException occurred while loading entry json contents", jme);
			mEntryJson = null;
		}
		catch (IOException ioe)
		{
			SALog.e(TAG, "IOException occurred while loading entry json contents", ioe);
			mEntryJson = null;
		}
		catch (NullPointerException npe)
		{
			SALog.e(TAG, "NullPointerException occurred while loading entry json contents", npe);
			mEntryJson = null;
		}
		catch (Exception e)
		{
			// Catch-all, so any other failure also leaves the entry null instead of escaping
			// onCreate.
			SALog.e(TAG, "Exception occurred while loading entry json contents", e);
			mEntryJson = null;
		}

		// An invalid entry gets only the error dialog; the poster and entry layout are set up only
		// for a valid one.
		if (this.validateEntryJson())
		{
			String posterUrl = mEntryJson.getPosterUrl();
			this.showPoster(posterUrl);

			// The layout is looked up by name and may be null; the poster is still shown in that
			// case.
			if (mEntryLayout != null)
			{
				this.mEntryLayout.setEntryJson(mEntryJson);
				this.mEntryLayout.setOnCloseListener(this);
				this.mEntryLayout.show();
			}
		}
	}

	/**
	 * Returns whether mEntryJson exists with a non-empty id, showing the error dialog as a side
	 * effect when it does not.
	 */
	private boolean validateEntryJson()
	{
		boolean entryValid;
		
		// Make sure that we have a valid entry json
		if (mEntryJson == null || mEntryJson.getId() == null || mEntryJson.getId().isEmpty())
		{
			// Check if we're not already on screen
			boolean isAlreadyShowing = mErrorDialog != null && mErrorDialog.isShowing();
			entryValid = false;

			// Prevents stacking a second dialog if validation runs while one is still on screen.
			if (!isAlreadyShowing)
			{
				// Build alert dialog
				int themeResourceId = this.getResources().getIdentifier("SnapARiseSdkTheme_AlertDialog", "style", this.getPackageName());

				AlertDialog.Builder builder = new AlertDialog.Builder(this, themeResourceId);
				builder.setTitle(this.getResources().getIdentifier("txt_dialog_error_title", "string", this.getPackageName()));
				builder.setMessage(this.getResources().getIdentifier("txt_dialog_error_msg", "string", this.getPackageName()));
				builder.setPositiveButton(this.getResources().getIdentifier("txt_btn_back", "string", this.getPackageName()), null);

				mErrorDialog = builder.create();
				// Any dismissal, including the button with its null click listener, finishes the
				// viewer.
				mErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						HistoryEntryViewer.this.finish();
					}
				});

				mErrorDialog.show();
			}
		}
		else
		{
			entryValid = true;
		}

		return entryValid;
	}

	/**
	 * Required by AndroidFragmentApplication.Callbacks; nothing to do here.
	 */
	@Override
	public void exit()
	{
	}

	//endregion

	//region CALLBACKS

	@Override
	public void onClose(LayoutBase layout)
	{
		// Closing the entry layout closes the whole viewer.
		this.finish();
	}

	//endregion

	//region HELPERS

	private void showPoster(final String posterUrl)
	{
		// A null or empty URL leaves the poster view untouched.
		if (posterUrl != null && posterUrl.isEmpty() == false)
		{
			// The request is built even when no download follows, because its output file is where
			// a cached poster is looked for.
			DownloadRequest request = new DownloadRequest(posterUrl, FileManager.sharedManager().getPosterDirectory(this), new DownloadListener() {

				@Override
				public void onStart(DownloadRequest request)
				{

				}

				@Override
				public void onProgress(DownloadRequest request, long current, long total)
				{

				}

				@Override
				public void onComplete(DownloadRequest request)
				{
					// A missing or non-regular output file is skipped; decoding and the view
					// update are posted with runOnUiThread, as views must be touched on the UI
					// thread.
					if (mPosterIv != null)
					{
						final File outputFile = request.getOutputFile();

						if (outputFile != null && outputFile.exists() && outputFile.isFile())
						{
							HistoryEntryViewer.this.runOnUiThread(new Runnable() {

								@Override
								public void run()
								{
									Bitmap posterBmp = BitmapFactory.decodeFile(outputFile.getAbsolutePath());
									mPosterIv.setVisibility(View.VISIBLE);
									mPosterIv.setImageBitmap(posterBmp);
								}
							});
						}
					}
				}

				// Failures, like start and progress, are ignored, leaving the poster view as it
				// was.
				@Override
				public void onFailed(DownloadRequest request)
				{
					
				}
			});

			final File outputFile = request.getOutputFile();

			// Use the cached poster if present, otherwise download it
			if (outputFile != null && outputFile.exists() && outputFile.isFile())
			{
				// onCreate already runs on the UI thread, so runOnUiThread runs this at once.
				this.runOnUiThread(new Runnable() {

					@Override
					public void run()
					{
						if (mPosterIv != null)
						{
							Bitmap posterBmp = BitmapFactory.decodeFile(outputFile.getAbsolutePath());
							mPosterIv.setVisibility(View.VISIBLE);
							mPosterIv.setImageBitmap(posterBmp);
						}
					}
				});
			}
			else
			{
				// No cached file: download asynchronously and let onComplete show the result.
				DownloadManager.sharedManger().startAsync(request);
			}
		}
	}

	//endregion
}
