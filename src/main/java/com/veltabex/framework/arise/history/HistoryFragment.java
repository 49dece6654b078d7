/*
 * Shows a list of saved recognition entries, either recent ones or favorites read from DbHelper,
 * and lets the user open, multi-select and delete them. The tab type is fixed at creation and
 * picks both the query in reloadData and the removal call used when deleting. onResume reloads the
 * list, which rebuilds the adapter, clears the selection and hides the delete button. Each row's
 * toggle adds or removes its entry id in the shared selection set and shows or hides that button.
 * Entries whose content carries a past end date open a delete-or-keep dialog instead of the viewer
 * activity. Layouts, ids, styles, colors and drawables are all looked up by name in the attached
 * context's package.
 */
package com.veltabex.framework.arise.history;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veltabex.framework.arise.configs.SAConfigs;
import com.veltabex.framework.arise.configs.language.LangPrefs;
import com.veltabex.framework.arise.history.database.AddHistoryTask;
import com.veltabex.framework.arise.history.database.DbHelper;
import com.veltabex.framework.arise.imagerecognition.ImageRecognitionResponse;
import com.veltabex.framework.arise.nonnative.HistoryEntryActivity;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the view references, the loaded rows and the selected ids for one tab; the inner adapter
 * reads and writes this state directly rather than through callbacks.
 */
public class HistoryFragment extends Fragment {

    public static final String TAG = "SA-sdk.FragHistory";
    /**
     * Extra key under which the raw arContent JSON string of a tapped entry is handed to the
     * viewer activity.
     */
    public static final String KEY_ENTRY_JSON = "KEY_ENTRY_JSON";

    /**
     * Rows from the last reloadData, one map per entry read by the keys "id", "title", "viewtime",
     * "posterURL" and "arContent"; null or empty makes the footer report that nothing was found.
     */
    private List<Map<String, String>> items;
    private Context mContext;
    private FloatingActionButton mDeleteBtn;
    private ListAdapter mAdapter;
    private ListView mListView;

    private TextView mFooterTv;
    private AlertDialog mDeletePromptDialog;
    /**
     * Ids of the rows ticked for deletion. A set, so ticking the same id twice cannot store it
     * twice, and its insertion order is the order in which removals run. Each reload clears it.
     */
    private LinkedHashSet<String> mSelectedItems;
    /**
     * Set only in newInstance and never changed afterwards; reloadData and both delete paths
     * switch on it.
     */
    private HistoryTabType mType;
    /**
     * Bound to the main looper so the delete button animations are always started on the UI
     * thread.
     */
    private Handler mMainHandler;
    /**
     * Kept so that a further tap on an expired row while its dialog is still showing does not open
     * a second one.
     */
    private AlertDialog mExpiredDialog;

    /**
     * Builds a fragment for one tab; a null type, or any value other than the two handled cases,
     * throws IllegalArgumentException. The type is written straight to the field rather than into
     * an arguments bundle.
     */
    public static HistoryFragment newInstance(HistoryTabType type) throws IllegalArgumentException {
        if (type == null) {
            throw new IllegalArgumentException("Invalid tab type");
        }
        switch (type) {
            case RECENTS:
                HistoryFragment recentHistoryFragment = new HistoryFragment();
                recentHistoryFragment.mType = HistoryTabType.RECENTS;
                return recentHistoryFragment;
            case FAVORITES:
                HistoryFragment favoriteHistoryFragment = new HistoryFragment();
                favoriteHistoryFragment.mType = HistoryTabType.FAVORITES;
                return favoriteHistoryFragment;
            default:
                throw new IllegalArgumentException("Invalid tab type");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for resource lookups by name; onCreateView and the delete button handler return
        // early while it is null.
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);

        mMainHandler = new Handler(Looper.getMainLooper());
        // Created here, before any view exists, because reloadData and the row handlers read and
        // clear it.
        mSelectedItems = new LinkedHashSet<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Without an attached context the resource names below cannot be resolved, so no view is
        // created.
        if (this.mContext == null) {
            return null;
        }

        // Each resource is resolved by name in the context's package; getIdentifier returns 0 when
        // no resource of that name and type exists there.
        final int xml = getResources()
                                 .getIdentifier("sa_fragment_history", "layout",
                                         this.mContext.getPackageName());
        final int lvId = getResources()
                                 .getIdentifier("sa_fragment_history_lv", "id",
                                         this.mContext.getPackageName());
        final int tvId = getResources()
                                 .getIdentifier("sa_fragment_history_footer_tv", "id",
                                         this.mContext.getPackageName());
        final int btnId = getResources()
                                  .getIdentifier("sa_fragment_history_delete_btn", "id",
                                          this.mContext.getPackageName());

        View v = inflater.inflate(xml, container, false);
        mListView = (ListView) v.findViewById(lvId);
        mFooterTv = (TextView) v.findViewById(tvId);
        mDeleteBtn = (FloatingActionButton) v.findViewById(btnId);

        // Tapping the floating button asks for confirmation before deleting every selected entry.
        mDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mContext == null) {
                    return;
                }
                final int deleteDialogStyle = getResources()
                                                      .getIdentifier("SnapARiseSdkTheme_AlertDialog",
                                                              "style", mContext.getPackageName());
                mDeletePromptDialog = new AlertDialog.Builder(mContext, deleteDialogStyle)
                                              .setMessage(LangPrefs.sharedPrefs()
                                                                  .historyAlertClearSelectedEntriesMsg)
                                              .setPositiveButton(LangPrefs.sharedPrefs().txtYes,
                                                      new DialogInterface.OnClickListener() {
                                                          @Override
                                                          public void onClick(
                                                                  DialogInterface dialogInterface,
                                                                  int i) {
                                                              // Removes each selected id from the store that
                                                              // matches the tab: history for RECENTS, bookmarks
                                                              // for FAVORITES.
                                                              for (String selectedItem : mSelectedItems) {
                                                                  switch (mType) {
                                                                      case RECENTS:
                                                                          DbHelper.getInstance(
                                                                                          getActivity())
                                                                                  .removeFromHistory(
                                                                                          selectedItem);
                                                                          break;
                                                                      case FAVORITES:
                                                                          DbHelper.getInstance(
                                                                                          getActivity())
                                                                                  .removeFromBookmark(
                                                                                          selectedItem);
                                                                          break;
                                                                      default:
                                                                          break;
                                                                  }
                                                              }
                                                              // The reload runs after the loop, so the set is not
                                                              // cleared while it is being iterated; it shows the
                                                              // shorter list, empties the selection and slides the
                                                              // button away.
                                                              reloadData();
                                                              dialogInterface.dismiss();
                                                          }
                                                      })
                                              .setNegativeButton(LangPrefs.sharedPrefs().txtNo,
                                                      new DialogInterface.OnClickListener() {
                                                          @Override
                                                          public void onClick(
                                                                  DialogInterface dialogInterface,
                                                                  int i) {
                                                              // Cancelling leaves the selection and the button as
                                                              // they were.
                                                              dialogInterface.dismiss();
                                                          }
                                                      })
                                              .create();
                mDeletePromptDialog.show();
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on every resume picks up database changes made while the fragment was not in
        // front.
        reloadData();
    }

    /**
     * Reads the rows for the tab, binds a fresh adapter, clears the selection and hides the delete
     * button, then sets the footer text. A new adapter is created on every call rather than
     * updated in place.
     */
    private void reloadData() {
        // With no case matching, items keeps whatever the previous load left in it.
        switch (mType) {
            case RECENTS:
                items = DbHelper.getInstance(mContext).getHistory();
                break;
            case FAVORITES:
                items = DbHelper.getInstance(mContext).getBookmarks();
                break;
        }
        mAdapter = new ListAdapter(getActivity(), items);
        mListView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        // Selected ids belonged to the rows just replaced, so they are dropped with them.
        mSelectedItems.clear();

        hideDeleteButton();

        // Footer by row count: null or 0 rows give the no-items text, exactly 1 gives the
        // single-item text, and any larger count, say 7, is passed as the format argument of the
        // many-items template.
        String footerTxt = "";
        if (items == null || items.size() == 0) {
            footerTxt = LangPrefs.sharedPrefs().historyNoItemFound;
        } else if (items.size() == 1) {
            footerTxt = LangPrefs.sharedPrefs().historyShowOneItem;
        } else {
            footerTxt = String.format(LangPrefs.sharedPrefs().historyShowManyItems, items.size());
        }

        mFooterTv.setText(footerTxt);
    }

    /**
     * Starts the slide-up only when the button is GONE. During a slide-down the button is still
     * VISIBLE, so a call made then does nothing, and the end handler of the hide animation calls
     * this again.
     */
    private void showDeleteButton() {
        if (mDeleteBtn != null && mDeleteBtn.getVisibility() == View.GONE) {
            // Posting to the main handler keeps the visibility changes and the animation start on
            // the UI thread.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    final int animId = getResources().getIdentifier(
                            "sa_slide_up_floating_action_btn", "anim",
                            mContext.getPackageName());
                    Animation slideUp = AnimationUtils.loadAnimation(mContext,
                                                                     animId);
                    slideUp.setAnimationListener(
                          new Animation.AnimationListener() {
                              @Override
                              public void onAnimationStart(Animation animation) {
                                  // Made visible when the slide-up starts so the motion is seen,
                                  // but clickable only once it has finished.
                                  mDeleteBtn.setVisibility(View.VISIBLE);
                              }

                              @Override
                              public void onAnimationEnd(Animation animation) {
                                  mDeleteBtn.setClickable(true);
                              }

                              @Override
                              public void onAnimationRepeat(
                                    Animation animation) {
                                  // nothing to do
                              }
                          });
                    mDeleteBtn.startAnimation(slideUp);
                }
            });
        }
    }

    /**
     * Counterpart of showDeleteButton: acts only when the button is VISIBLE and posts the
     * slide-down to the main thread.
     */
    private void hideDeleteButton() {
        if (mDeleteBtn != null && mDeleteBtn.getVisibility() == View.VISIBLE) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    final int animId = getResources().getIdentifier(
                            "sa_slide_down_floating_action_btn", "anim",
                            mContext.getPackageName());
                    Animation slideDown = AnimationUtils.loadAnimation(
                            mContext, animId);
                    slideDown.setAnimationListener(
                          new Animation.AnimationListener() {
                              @Override
                              public void onAnimationStart(
                                    Animation animation) {
                                  // Disabled as soon as the slide-down starts so a tap during the
                                  // motion cannot open the delete prompt.
                                  mDeleteBtn.setClickable(false);
                              }

                              @Override
                              public void onAnimationEnd(Animation animation) {
                                  mDeleteBtn.setVisibility(View.GONE);
                                  // An item selected while the button slid away shows it again.
                                  if (!mSelectedItems.isEmpty()) {
                                      showDeleteButton();
                                  }
                              }

                              @Override
                              public void onAnimationRepeat(
                                    Animation animation) {
                                  // nothing to do
                              }
                          });
                    mDeleteBtn.startAnimation(slideDown);
                }
            });
        }
    }

    /**
     * Binds each row map to a row view. Row views are recycled, so every piece of state set here
     * (expired icon, click listeners, selection icon) is set again on each bind.
     */
    private class ListAdapter extends BaseAdapter {

        private List<Map<String, String>> mAdapterItems;
        private Context mAdapterContext;

        public ListAdapter(Context itemContext,
                List<Map<String, String>> data) {
            this.mAdapterContext = itemContext;
            this.mAdapterItems = data;
        }

        @Override
        public int getCount() {
            // Zero when the adapter was given null rows; otherwise the size of the loaded list.
            return mAdapterItems == null ? 0 : items.size();
        }

        @Override
        public Map<String, String> getItem(int pos) {
            return mAdapterItems == null ? null : items.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            // The position doubles as the id, so ids only hold until the next reload.
            return pos;
        }

        @Override
        public View getView(final int pos, View view, ViewGroup parent) {

            View v = view;
            // A row view is inflated only when the list passes none to recycle; a passed view is
            // reused and rebound below.
            if (v == null) {
                final int xml = getResources().getIdentifier(
                        "sa_row_history_entry", "layout",
                        mAdapterContext.getPackageName());

                v = LayoutInflater.from(parent.getContext())
                            .inflate(xml, null);
            }

            // An empty list or a null row map leaves the passed view as it was.
            if (mAdapterItems != null && !mAdapterItems.isEmpty()) {
                if (mAdapterItems.get(pos) != null) {
                    final RelativeLayout entryCardRl = (RelativeLayout) v.findViewById(
                            mContext.getResources()
                                    .getIdentifier(
                                            "sa_row_history_entry_container_rl",
                                            "id", mContext.getPackageName()));

                    final HistoryThumbnailImageView entryThumbnailIv = (HistoryThumbnailImageView) v.findViewById(
                            mContext.getResources()
                                    .getIdentifier(
                                            "sa_row_history_entry_thumbnail",
                                            "id", mContext.getPackageName()));

                    final TextView entryTitleTv = (TextView) v.findViewById(mContext.getResources()
                                                                                    .getIdentifier(
                                                                                            "sa_row_history_entry_title",
                                                                                            "id",
                                                                                            mContext
                                                                                                    .getPackageName()));

                    final TextView entryViewtimeTv = (TextView) v.findViewById(mContext.getResources()
                                                                                       .getIdentifier(
                                                                                               "sa_row_history_entry_viewtime",
                                                                                               "id",
                                                                                               mContext
                                                                                                       .getPackageName()));

                    final ImageView entryExpiredIv = (ImageView) v.findViewById(mContext.getResources()
                                                                                        .getIdentifier(
                                                                                                "sa_row_history_entry_expired_iv",
                                                                                                "id",
                                                                                                mContext
                                                                                                        .getPackageName()));

                    final RelativeLayout rightSection = (RelativeLayout) v.findViewById(mContext.getResources()
                                                                                                 .getIdentifier(
                                                                                                         "sa_row_history_entry_section_right",
                                                                                                         "id",
                                                                                                         mContext.getPackageName()));
                    final ImageView selectionIv = (ImageView) v.findViewById(mContext.getResources()
                                                                                     .getIdentifier(
                                                                                             "sa_row_history_entry_select_btn",
                                                                                             "id",
                                                                                             mContext
                                                                                                     .getPackageName()));

                    // Tints the selection icon with the app's colorPrimary, multiplied over the
                    // drawable's own pixels.
                    selectionIv.setColorFilter(getResources().getColor(
                            mContext.getResources().getIdentifier("colorPrimary",
                                    "color", mContext.getPackageName())),
                            PorterDuff.Mode.MULTIPLY);

                    final String arContent = mAdapterItems.get(pos)
                                                   .get("arContent");
                    // The "id" value is the key both for the selection set and for removal from
                    // the database.
                    final String isnapId = mAdapterItems.get(pos)
                                                   .get("id");
                    // A recycled row shows the selection of the entry it is bound to now.
                    selectionIv.setImageResource(mContext.getResources().getIdentifier(
                            mSelectedItems.contains(isnapId) ? "sa_history_ic_delete_selected"
                                    : "sa_history_ic_delete_unselected",
                            "drawable", mContext.getPackageName()));
                    final String title = mAdapterItems.get(pos)
                                                 .get("title");
                    final String viewtime = mAdapterItems.get(pos)
                                                    .get("viewtime");
                    final String posterUrl = mAdapterItems.get(pos)
                                                     .get("posterURL");

                    // Expired rows get the warning icon and a dialog on tap instead of opening the
                    // viewer.
                    if (isExpired(arContent)) {
                        entryExpiredIv.setVisibility(View.VISIBLE);
                        entryCardRl.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Ignores the tap while the dialog from an earlier tap is still
                                // showing.
                                if (mExpiredDialog == null || !mExpiredDialog.isShowing()) {
                                    final int deleteExpiredDialogStyle = getResources()
                                                                                 .getIdentifier(
                                                                                         "SnapARiseSdkTheme_AlertDialog",
                                                                                         "style",
                                                                                         mAdapterContext
                                                                                                 .getPackageName());
                                    mExpiredDialog = new AlertDialog.Builder(mContext,
                                            deleteExpiredDialogStyle)
                                                             .setTitle(LangPrefs.sharedPrefs()
                                                                               .historyAlertItemExpiredTitle)
                                                             .setMessage(LangPrefs.sharedPrefs()
                                                                                 .historyAlertItemExpiredMsg)
                                                             .setPositiveButton(LangPrefs.sharedPrefs()
                                                                                        .txtDelete,
                                                                     new DialogInterface .OnClickListener() {
                                                                         @Override
                                                                         public void onClick(
                                                                                 DialogInterface dialogInterface,
                                                                                 int i) {
                                                                             // Removes only this row's entry from the tab's
                                                                             // store; the dismiss that follows triggers the
                                                                             // reload.
                                                                             switch (mType) {
                                                                                 case RECENTS:
                                                                                     DbHelper.getInstance(
                                                                                                     getActivity())
                                                                                             .removeFromHistory(
                                                                                                     isnapId);
                                                                                     break;
                                                                                 case FAVORITES:
                                                                                     DbHelper.getInstance(
                                                                                                     getActivity())
                                                                                             .removeFromBookmark(
                                                                                                     isnapId);
                                                                                     break;
                                                                             }
                                                                             dialogInterface
                                                                                     .dismiss();
                                                                         }
                                                                     })
                                                             .setNegativeButton(LangPrefs
                                                                                        .sharedPrefs()
                                                                                        .txtNo,
                                                                     new DialogInterface
                                                                             .OnClickListener() {
                                                                         @Override
                                                                         public void onClick(
                                                                                 DialogInterface dialogInterface,
                                                                                 int i) {
                                                                             dialogInterface.dismiss();
                                                                         }
                                                                     })
                                                             .create();
                                    // Both buttons dismiss the dialog, so the list reloads after
                                    // either choice, and that reload also clears any selection.
                                    mExpiredDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            reloadData();
                                        }
                                    });
                                    mExpiredDialog.show();
                                }
                            }
                        });
                    } else {
                        // Hidden explicitly because a recycled row may have shown the icon for an
                        // expired entry.
                        entryExpiredIv.setVisibility(View.GONE);
                        entryCardRl.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // The stored JSON is parsed into a Result only to queue it to
                                // AddHistoryTask. A parse failure is printed and the task is
                                // skipped, but the viewer still opens with the raw string.
                                ImageRecognitionResponse.Result entryJson = null;
                                try {
                                    final ObjectMapper objectMapper = new ObjectMapper();
                                    entryJson = objectMapper.readValue(arContent,
                                            ImageRecognitionResponse.Result.class);
                                    new AddHistoryTask(getActivity()).execute(entryJson);
                                } catch (JsonParseException jpe) {
                                    jpe.printStackTrace();
                                } catch (JsonMappingException jme) {
                                    jme.printStackTrace();
                                } catch (IOException ioe) {
                                    ioe.printStackTrace();
                                }

                                final Intent intent;
                                // Chooses between the two viewer activities by whether SAConfigs
                                // reports native library support.
                                if (SAConfigs.getConfigs()
                                            .isNativeLibrarySupported()) {
                                    intent = new Intent(getActivity(),
                                            HistoryEntryViewer.class);
                                } else {
                                    intent = new Intent(getActivity(),
                                            HistoryEntryActivity.class);
                                }
                                Bundle extras = new Bundle();
                                extras.putString(KEY_ENTRY_JSON, arContent);
                                intent.putExtras(extras);
                                startActivity(intent);
                            }
                        });
                    }

                    // Toggles this row's id in the selection and swaps the icon. The delete button
                    // is shown when at least one id is selected and hidden when the last one is
                    // cleared.
                    rightSection.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // The section is not clickable while the toggle runs and is enabled
                            // again at its end.
                            rightSection.setClickable(false);

                            if (mSelectedItems.contains(isnapId)) {
                                mSelectedItems.remove(isnapId);
                                selectionIv.setImageResource(
                                        mContext.getResources()
                                                .getIdentifier(
                                                        "sa_history_ic_delete_unselected",
                                                        "drawable",
                                                        mContext.getPackageName()));
                            } else {
                                mSelectedItems.add(isnapId);
                                selectionIv.setImageResource(
                                        mContext.getResources()
                                                .getIdentifier(
                                                        "sa_history_ic_delete_selected",
                                                        "drawable",
                                                        mContext.getPackageName()));
                            }
                            // Re-applies the colorPrimary tint after the drawable swap, matching
                            // the tint set when the row was bound.
                            selectionIv.setColorFilter(mContext.getResources().getColor(
                                    mContext.getResources().getIdentifier("colorPrimary",
                                            "color", mContext.getPackageName())),
                                    PorterDuff.Mode.MULTIPLY);

                            if (mSelectedItems.size() > 0) {
                                showDeleteButton();
                            } else {
                                hideDeleteButton();
                            }
                            rightSection.setClickable(true);
                        }
                    });

                    entryTitleTv.setText(title);
                    // "kk" is the 1-24 hour field, so a viewing at half past midnight shows as
                    // 24:30.
                    SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy kk:mm");
                    // viewtime must be epoch milliseconds as decimal text, because Long.parseLong
                    // throws NumberFormatException on null or non-numeric input.
                    entryViewtimeTv.setText(formatter.format(new Timestamp(Long.parseLong(viewtime))));
                    // A thumbnail is requested only when the row has a non-empty poster URL.
                    if (posterUrl != null && !posterUrl.isEmpty()) {
                        new HistoryThumbnailLoader(getActivity()).displayImage(
                                posterUrl, entryThumbnailIv);
                    }
                }
            }
            return v;
        }

        /**
         * An entry counts as expired only when its JSON has a non-empty "endDate" in yyyy-MM-dd
         * form and the current time is past it. Malformed JSON, a missing key or an unparseable
         * date all count as not expired.
         */
        private boolean isExpired(String arContentJson) {
            boolean isExpired = false;
            try {
                JSONObject json = new JSONObject(arContentJson);
                String endDateString = json.optString("endDate", "");
                if (endDateString != null && !endDateString.isEmpty()) {
                    try {
                        DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                        // The parsed date is local midnight at the start of that day, so an entry
                        // with end date D already counts as expired one minute into D, not only
                        // after D ends.
                        Date endDate = format.parse(endDateString);
                        Date todayDate = new Date();
                        isExpired = todayDate.after(endDate);
                    } catch (ParseException pe) {
                        // nothing to do
                    }
                }
            } catch (JSONException je) {
                // nothing to do
            }

            return isExpired;
        }
    }
}
