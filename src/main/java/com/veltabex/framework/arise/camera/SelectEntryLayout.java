/*
 * Shows a list of recognition results for the user to choose from, with a footer text that depends
 * on how many there are. Results arrive through setEntryJsons, which copies them into mEntryJsons
 * and wraps that list in a new ListAdapter. A tap on a row passes the matching Result to the
 * registered OnItemClickListener. show, hide and setEntryJsons re-post themselves through
 * mMainHandler when called off the main looper, so their view changes run on the UI thread.
 * setEntryJsons uses mEntriesLv and mFooterTv, which are only set once inflateViews has run with a
 * non-null context.
 */
package com.veltabex.framework.arise.camera;

import android.content.Context;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veltabex.framework.arise.configs.language.LangPrefs;
import com.veltabex.framework.arise.history.HistoryThumbnailLoader;
import com.veltabex.framework.arise.imagerecognition.ImageRecognitionResponse;
import com.veltabex.framework.arise.ui.CircularImageView;

import java.util.ArrayList;
import java.util.List;

public class SelectEntryLayout extends LayoutBase {

	private ListAdapter mListAdapter;
	private ListView mEntriesLv;
	private TextView mFooterTv;
	private OnItemClickListener mOnItemClickListener;
	/**
	 * Our own copy of the last list given to setEntryJsons, and the same object the current
	 * adapter reads, so clearing it also empties the rows. It is null until the first
	 * setEntryJsons.
	 */
	private List<ImageRecognitionResponse.Result> mEntryJsons;

	public SelectEntryLayout(Context context) {
		super(context);
	}

	public SelectEntryLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SelectEntryLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		mOnItemClickListener = onItemClickListener;
	}

	@Override
	protected void inflateViews(Context context) {

		if (context != null) {

			// retrieve ids dynamically
			String pkgName = context.getPackageName();
			// Layout and view ids are looked up by name in the app's package at runtime;
			// getIdentifier returns 0 for a name it cannot find.
			int layoutId = getResources().getIdentifier("sa_nonnative_select_entry_layout",
					"layout", pkgName);
			int cameraIvId = getResources().getIdentifier(
					"sa_nonnative_select_entry_layout_camera_iv", "id", pkgName);
			int footerTvId = getResources().getIdentifier(
					"sa_nonnative_select_entry_layout_footer_tv", "id", pkgName);
			int listViewId = getResources().getIdentifier(
					"sa_nonnative_select_entry_layout_entries_lv", "id", pkgName);

			// inflate the view
			inflate(context, layoutId, this);

			mCameraIv = (ImageView) findViewById(cameraIvId);
			mFooterTv = (TextView) findViewById(footerTvId);
			mEntriesLv = (ListView) findViewById(listViewId);

			// The click position indexes mEntryJsons directly; this works because the adapter
			// shows that same list in order and no header rows are added here.
			mEntriesLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (mOnItemClickListener != null) {
						mOnItemClickListener.onItemClick(mEntryJsons.get(position));
					}
				}
			});
		}
	}

	@Override
	public void show() {
		if (Looper.getMainLooper() != Looper.myLooper()) {
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					show();
				}
			});
		} else {

			int animId = getResources().getIdentifier("sa_fade_in", "anim", mContext.getPackageName());

			Animation animation = AnimationUtils.loadAnimation(mContext, animId);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});

			// The view is set to GONE before the fade starts, and the listener makes it VISIBLE in
			// onAnimationStart, so it appears only when the fade-in begins.
			setClickable(true);
			setVisibility(View.GONE);
			startAnimation(animation);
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
			// Stops a fade-in that may still be running before the view is hidden.
			clearAnimation();
			setVisibility(View.GONE);
		}
	}

	@Override
	public void close() {

		// When called off the main thread, hide posts its work first, so the onClose post below
		// runs after it because the handler keeps posting order.
		hide();
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mOnCloseListener != null) {
					mOnCloseListener.onClose(SelectEntryLayout.this);
				}
			}
		});
	}

	@Override
	public void clearContents() {
		// Empties the list the adapter shares, so shouldDisplay() returns false afterwards, and
		// tells the adapter.
		synchronized (this) {
			if (mEntryJsons != null) {
				mEntryJsons.clear();
				mListAdapter.notifyDataSetChanged();
			}
		}
	}

	public void setEntryJsons(@NonNull final List<ImageRecognitionResponse.Result> entryJsons) {
		if (Looper.getMainLooper() != Looper.myLooper()) {
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					setEntryJsons(entryJsons);
				}
			});
		} else {

			// Empties the list the old adapter still holds before both are replaced.
			if (mEntryJsons != null) {
				mEntryJsons.clear();
			}

			// ArrayList's constructor copies the list, so later changes to the caller's list do
			// not reach the rows.
			mEntryJsons = new ArrayList<>(entryJsons);
			mListAdapter = new ListAdapter(mEntryJsons);
			mEntriesLv.setAdapter(mListAdapter);
			mListAdapter.notifyDataSetChanged();

			final String footerString;
			// For example, 0 entries gives the no-item text, 1 gives the one-item text, and 3
			// passes 3 as the argument to String.format on the many-items text.
			if (mEntryJsons.size() == 0) {
				footerString = LangPrefs.sharedPrefs().historyNoItemFound;
			} else if (mEntryJsons.size() == 1) {
				footerString = LangPrefs.sharedPrefs().historyShowOneItem;
			} else {
				footerString = String.format(LangPrefs.sharedPrefs().historyShowManyItems, mEntryJsons.size());
			}
			mFooterTv.setText(footerString);
		}
	}

	/**
	 * Returns false before any entries are set, after an empty list is set, and after
	 * clearContents.
	 */
	public boolean shouldDisplay() {
		return mEntryJsons != null && !mEntryJsons.isEmpty();
	}

	/**
	 * Keeps the reference it is given without copying it, so a clear on the outer list shows up
	 * here once notifyDataSetChanged is called.
	 */
	protected class ListAdapter extends BaseAdapter {

		private List<ImageRecognitionResponse.Result> mAdapterEntryJsons;

		protected ListAdapter(List<ImageRecognitionResponse.Result> entryJsons) {
			mAdapterEntryJsons = entryJsons;
		}

		@Override
		public int getCount() {
			return mAdapterEntryJsons == null ? 0 : mAdapterEntryJsons.size();
		}

		@Override
		public ImageRecognitionResponse.Result getItem(int i) {
			return mAdapterEntryJsons == null ? null : mAdapterEntryJsons.get(i);
		}

		@Override
		public long getItemId(int i) {
			// The row position is the id, which is what the outer click handler relies on.
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {

			// retrieve ids dynamically
			String pkgName = mContext.getPackageName();
			int layoutId = getResources().getIdentifier("sa_row_select_entry",
					"layout", pkgName);
			int titleTvId = getResources().getIdentifier("sa_row_select_entry_title_tv",
					"id", pkgName);
			int clientTvId = getResources().getIdentifier("sa_row_select_entry_client_tv",
					"id", pkgName);
			int entryIvId = getResources().getIdentifier("sa_row_select_entry_iv",
					"id", pkgName);

			View v = view;
			if (v == null) {
				// A new row is inflated only when the ListView has no recycled view to reuse.
				v = LayoutInflater.from(mContext).inflate(layoutId, null);
			}

			ImageRecognitionResponse.Result entry = mAdapterEntryJsons.get(i);
			if (entry != null) {

				String entryTitle = entry.getName();
				String entryClient = entry.getClientName();
				String entryPosterUrl = entry.getPosterUrl();

				TextView entryTitleTv = (TextView) v.findViewById(titleTvId);
				TextView entryClientTv = (TextView) v.findViewById(clientTvId);
				CircularImageView entryIv = (CircularImageView) v.findViewById(entryIvId);

				// A reused row is emptied of what the entry does not have.
				if (entryTitle != null && !entryTitle.isEmpty()) {
					entryTitleTv.setText(entryTitle);
				} else {
					entryTitleTv.setText("");
				}
				if (entryClient != null && !entryClient.isEmpty()) {
					entryClientTv.setText(entryClient);
				} else {
					entryClientTv.setText("");
				}
				// A new HistoryThumbnailLoader is made for each row that has a poster URL. Without
				// a URL, the tag and drawable are cleared so a reused row shows no old poster.
				if (entryPosterUrl != null && !entryPosterUrl.isEmpty()) {
					HistoryThumbnailLoader historyThumbnailLoader = new HistoryThumbnailLoader(mContext);
					historyThumbnailLoader.displayImage(entryPosterUrl, entryIv);
				} else {
					entryIv.setTag(null);
					entryIv.setImageDrawable(null);
				}
			}

			return v;
		}
	}

	/**
	 * Given the Result for the tapped row, taken from the list that the current adapter shows.
	 */
	public interface OnItemClickListener {

		void onItemClick(ImageRecognitionResponse.Result jsonResponse);
	}
}
