/*
 * Hosts a viewer activity that reads a URL and options from the launching intent, picks a content
 * kind from the URL's last extension, and shows a matching fragment in a container. onCreate
 * stores the intent values and sets the title. onCreateOptionsMenu then inflates the menu and
 * shows or hides the refresh, backward and forward items for that kind. Only after that does it
 * commit the fragment, passing the same KEY_ constants as fragment arguments. The menu items are
 * exposed through getters and the toolbar through setTitle and setSubtitle, and on destroy the
 * files in the PDF cache folder are deleted.
 */
package com.veltabex.framework.arise.webbrowser;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.veltabex.framework.arise.utils.FileManager;
import com.veltabex.framework.arise.utils.SALog;
import com.veltabex.framework.arise.utils.SAUtils;

import java.io.File;

/**
 * Web Browser that handles web pages, images, pdfs, texts and plays videos and audios
 *
 * @see {@link SAWebBrowser} that contains the Web Browser
 * @see {@link SAFragmentGeneralWebBrowser} that opens natively web pages
 * @see {@link SAFragmentMediaPlayer} that opens natively videos and audios
 * @see {@link SAFragmentImageViewer} that opens natively images
 * @see {@link SAFragmentTextViewer} that opens natively texts
 */
public class SAWebBrowser extends AppCompatActivity {
	private static final String TAG = "SA-sdk.WebBrowser";

	/**
	 * Keys shared by the launching intent's extras and the argument bundle given to each fragment.
	 */
	public static final String KEY_URL = "KEY_URL";
	public static final String KEY_CALLBACK = "KEY_CALLBACK";
	public static final String KEY_AUTOPLAY = "KEY_AUTOPLAY";
	public static final String KEY_DELAY = "KEY_DELAY";

	/**
	 * Content kinds returned by getExtension; UNHANDLED routes to the general web view.
	 */
	public enum Extensions {
		PNG, JPEG, JPG, GIF, MP3, MP4, TXT, PDF, UNHANDLED
	}

	private String mUrl;
	private boolean mAutoplay;
	private boolean mCallback;
	/**
	 * Defaults to -1 when extras exist but lack KEY_DELAY, and stays 0 when the intent has no
	 * extras at all; it is forwarded unchanged to every fragment.
	 */
	private int mDelay;

	private Toolbar mToolbar;

	/**
	 * Assigned in onCreateOptionsMenu, so these three fields and their getters are null until the
	 * menu has been created.
	 */
	private MenuItem mRefreshMenuItem;
	private MenuItem mBackwardMenuItem;
	private MenuItem mForwardMenuItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Layout, toolbar, menu and item ids are looked up by name at run time, so those names
		// must exist in the host app's resources; a missing name resolves to id 0.
		setContentView(getResources().getIdentifier("sa_activity_web_browser", "layout", getPackageName()));

		mToolbar = (Toolbar) findViewById(getResources().getIdentifier("sa_activity_web_browser_toolbar", "id", getPackageName()));
		setSupportActionBar(mToolbar);

		try {
			Bundle mainBundle = getIntent().getExtras();
			// Without extras, mUrl stays null, getExtension returns UNHANDLED and the general web
			// view is used, with mAutoplay and mCallback left false.
			if (mainBundle != null) {
				mUrl = mainBundle.getString(KEY_URL, "");
				mAutoplay = mainBundle.getBoolean(KEY_AUTOPLAY, true);
				mCallback = mainBundle.getBoolean(KEY_CALLBACK, false);
				mDelay = mainBundle.getInt(KEY_DELAY, -1);
			}
			try {
				// A file-name parse failure only skips the title, and the outer catch logs any
				// other exception, so the activity still opens either way.
				String fileName = SAUtils.Url.guessFileNameFromUrl(mUrl);
				if (getSupportActionBar() != null)
					getSupportActionBar().setTitle(fileName);
			} catch (IllegalArgumentException iae) {
				iae.printStackTrace();
			}
		} catch (Exception exc) {
			SALog.e(TAG, "An exception occurred while retrieving the opened url", exc);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(getResources().getIdentifier("sa_activity_web_browser", "menu", getPackageName()), menu);
		mRefreshMenuItem = menu.findItem(getResources().getIdentifier("sa_activity_web_browser_menu_item_refresh", "id", getPackageName()));
		mBackwardMenuItem = menu.findItem(getResources().getIdentifier("sa_activity_web_browser_menu_item_backward", "id", getPackageName()));
		mForwardMenuItem = menu.findItem(getResources().getIdentifier("sa_activity_web_browser_menu_item_forward", "id", getPackageName()));

		// Media, images and text show no navigation items, PDF shows backward and forward but no
		// refresh, and every other URL shows all three.
		Extensions ext = getExtension(mUrl);

		switch (ext) {
		case PNG:
		case JPEG:
		case JPG:
		case GIF:
		case MP3:
		case MP4:
		case TXT:
			mRefreshMenuItem.setVisible(false);
			mBackwardMenuItem.setVisible(false);
			mForwardMenuItem.setVisible(false);
			break;
		case PDF:
			mRefreshMenuItem.setVisible(false);
			mBackwardMenuItem.setVisible(true);
			mForwardMenuItem.setVisible(true);
			break;
		default:
			mRefreshMenuItem.setVisible(true);
			mBackwardMenuItem.setVisible(true);
			mForwardMenuItem.setVisible(true);
			break;
		}

		// The fragment is committed here rather than in onCreate, after the item fields are
		// assigned, so a fragment can reach them through the getters; each time the menu is
		// created, the container's fragment is replaced with a new one.
		startCommittingFragment();
		return super.onCreateOptionsMenu(menu);
	}

	private void startCommittingFragment() {
		// Each branch builds an argument bundle, replaces whatever the container holds and
		// commits; only the media player and the general browser receive KEY_AUTOPLAY.
		int containerId = getResources().getIdentifier("sa_activity_web_browser_fragment_container", "id", getPackageName());
		FragmentTransaction transaction = null;
		Bundle bundle = null;

		Extensions ext = getExtension(mUrl);

		switch (ext) {
		case PNG:
		case JPEG:
		case JPG:
		case GIF:
			SAFragmentImageViewer fragmentImage = new SAFragmentImageViewer();
			bundle = new Bundle();
			bundle.putString(KEY_URL, mUrl);
			bundle.putBoolean(KEY_CALLBACK, mCallback);
			bundle.putInt(KEY_DELAY, mDelay);
			fragmentImage.setArguments(bundle);
			transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(containerId, fragmentImage);
			transaction.commit();
			break;
		case MP3:
		case MP4:
			SAFragmentMediaPlayer fragmentMediaPlayer = new SAFragmentMediaPlayer();
			bundle = new Bundle();
			bundle.putString(KEY_URL, mUrl);
			bundle.putBoolean(KEY_AUTOPLAY, mAutoplay);
			bundle.putBoolean(KEY_CALLBACK, mCallback);
			bundle.putInt(KEY_DELAY, mDelay);
			fragmentMediaPlayer.setArguments(bundle);
			transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(containerId, fragmentMediaPlayer);
			transaction.commit();
			break;
		case TXT:
			SAFragmentTextViewer fragmentText = new SAFragmentTextViewer();
			bundle = new Bundle();
			bundle.putString(KEY_URL, mUrl);
			bundle.putBoolean(KEY_CALLBACK, mCallback);
			bundle.putInt(KEY_DELAY, mDelay);
			fragmentText.setArguments(bundle);
			transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(containerId, fragmentText);
			transaction.commit();
			break;
		case PDF:
			SAFragmentPdfReader fragmentPdf = new SAFragmentPdfReader();
			bundle = new Bundle();
			bundle.putString(KEY_URL, mUrl);
			bundle.putBoolean(KEY_CALLBACK, mCallback);
			bundle.putInt(KEY_DELAY, mDelay);
			fragmentPdf.setArguments(bundle);
			transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(containerId, fragmentPdf);
			transaction.commit();
			break;
		default:
			SAFragmentGeneralWebBrowser fragmentWebBrowser = new SAFragmentGeneralWebBrowser();
			bundle = new Bundle();
			bundle.putString(KEY_URL, mUrl);
			bundle.putBoolean(KEY_AUTOPLAY, mAutoplay);
			bundle.putBoolean(KEY_CALLBACK, mCallback);
			bundle.putInt(KEY_DELAY, mDelay);
			fragmentWebBrowser.setArguments(bundle);
			transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(containerId, fragmentWebBrowser);
			transaction.commit();
			break;
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;

		// Only the home button is handled here, by closing the activity; backward, forward,
		// refresh and any other item return the superclass result.
		if (item.getItemId() == android.R.id.home) {
			this.finish();
			ret = true;
		} else if (item.getItemId() == getResources().getIdentifier("sa_activity_web_browser_menu_item_backward", "id", getPackageName())) {
			ret = super.onOptionsItemSelected(item);
		} else if (item.getItemId() == getResources().getIdentifier("sa_activity_web_browser_menu_item_forward", "id", getPackageName())) {
			ret = super.onOptionsItemSelected(item);
		} else if (item.getItemId() == getResources().getIdentifier("sa_activity_web_browser_menu_item_refresh", "id", getPackageName())) {
			ret = super.onOptionsItemSelected(item);
		} else {
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	@Override
	protected void onDestroy() {
		// Clears cached PDF files each time the activity is destroyed, not only when the user
		// leaves it.
		super.onDestroy();
		// delete all the files under the Pdf cache folder
		for (File file : FileManager.sharedManager().getPdfFolder(this).listFiles())
			file.delete();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
	}

	private Extensions getExtension(String url) {
		Extensions result = Extensions.UNHANDLED;

		if (url == null)
			return result;

		int dotIndex = url.lastIndexOf(".");

		if (dotIndex >= 0) {
			String ext = url.substring(dotIndex + 1);

			if (ext == null || ext.isEmpty())
				return result;

			ext = ext.toLowerCase();

			if ("png".equals(ext))
				result = Extensions.PNG;
			else if ("jpeg".equals(ext))
				result = Extensions.JPEG;
			else if ("jpg".equals(ext))
				result = Extensions.JPG;
			else if ("gif".equals(ext))
				result = Extensions.GIF;
			else if ("mp3".equals(ext))
				result = Extensions.MP3;
			else if ("mp4".equals(ext))
				result = Extensions.MP4;
			else if ("txt".equals(ext))
				result = Extensions.TXT;
			else if ("pdf".equals(ext))
				result = Extensions.PDF;
		}
		return result;
	}

	/**
	 * Sets the toolbar title directly and does nothing if called before onCreate has assigned the
	 * toolbar.
	 */
	public void setTitle(String title) {
		if (mToolbar != null)
			mToolbar.setTitle(title);
	}

	public void setSubtitle(String subtitle) {
		if (mToolbar != null)
			mToolbar.setSubtitle(subtitle);
	}

	public MenuItem getRefreshMenuItem() {
		return mRefreshMenuItem;
	}

	public MenuItem getBackwardMenuItem() {
		return mBackwardMenuItem;
	}

	public MenuItem getForwardMenuItem() {
		return mForwardMenuItem;
	}

}
