/*
 * Shows a settings screen with a fading header image, an about section, an optional guide link, a
 * data-usage row and contact rows, all looked up by resource name at runtime. Texts come from
 * LangPrefs and links and contact details from the SettingConfigurations singleton, read when the
 * screen is built and again on each row tap. onRowClick routes row taps to a web page, the guide
 * screen, a clear-data dialog, the phone dialer or an email app. updateDataUsageSection measures
 * the asset and poster directories into mDataUsageSize, which both the subtitle and the dialog's
 * choice of message depend on, and runs again after every dialog dismissal.
 */
package com.veltabex.framework.arise.setting;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltabex.framework.arise.configs.language.LangPrefs;
import com.veltabex.framework.arise.history.database.DbHelper;
import com.veltabex.framework.arise.setting.guide.GuideActivity;
import com.veltabex.framework.arise.utils.FileManager;
import com.veltabex.framework.arise.utils.SAUtils;
import com.veltabex.framework.arise.webbrowser.SAWebBrowser;
import com.nirhart.parallaxscroll.views.ParallaxScrollView;

public class SettingActivity extends AppCompatActivity {

    /**
     * Views and dialog are held as fields because later callbacks (scroll listener, row clicks,
     * dialog dismissal) reach them after onCreate returns.
     */
    private Toolbar mToolbar;
    private TextView mRowClearDataSubtitleTv;
    private AlertDialog mClearDataDialog;

    private ParallaxScrollView mParallaxScrollView;
    private ImageView mFeatureGraphic;
    /**
     * Pixel height the fade is measured against; set once from the screen width in onCreate.
     */
    private int mFeatureGraphicHeight;

    /**
     * Last measured byte total of the asset and poster directories; zero picks the "no data"
     * dialog text.
     */
    private long mDataUsageSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String pkgName = this.getPackageName();
        // Resources are found by name through getIdentifier rather than generated R constants,
        // which returns 0 when a name is missing, so each name here must exist in the host
        // package.
        final int colorPrimary = this.getResources().getColor(
                this.getResources().getIdentifier("colorPrimary", "color", pkgName)
        );
        this.setContentView(this.getResources().getIdentifier("sa_activity_setting", "layout", pkgName));

        mToolbar = (Toolbar) this.findViewById(this.getResources().getIdentifier("sa_activity_setting_toolbar", "id", pkgName));
        this.setSupportActionBar(mToolbar);

        // Height follows a 1024:500 aspect of the screen width; multiplying before dividing keeps
        // integer precision, e.g. a 1080 px wide screen gives 540000 / 1024 = 527 px.
        mFeatureGraphicHeight = this.getResources().getDisplayMetrics().widthPixels * 500 / 1024;

        mFeatureGraphic = (ImageView) this.findViewById(this.getResources().getIdentifier("sa_activity_setting_graphic_feature_iv", "id", pkgName));
        mFeatureGraphic.setImageResource(this.getResources().getIdentifier("sa_setting_graphic_feature", "drawable", this.getPackageName()));

        mParallaxScrollView = (ParallaxScrollView) this.findViewById(this.getResources().getIdentifier("sa_activity_setting_parallax_scrollview", "id", pkgName));
        // Fade the feature graphic out as the page scrolls over it
        mParallaxScrollView.getViewTreeObserver().addOnScrollChangedListener(
                new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        // Both operands are cast to float to avoid integer division; with a height
                        // of 527, scrollY 0 gives alpha 1.0 and scrollY 263 gives about 0.5.
                        final float alpha = 1.0F - (float)mParallaxScrollView.getScrollY() / (float)mFeatureGraphicHeight;
                        mFeatureGraphic.setAlpha(alpha);
                    }
                }
        );

        final ImageView rowSdkIconIv = (ImageView) this.findViewById(this.getResources().getIdentifier("sa_section_activity_setting_about_us_row_sdk_icon_iv", "id", pkgName));
        rowSdkIconIv.setImageResource(this.getResources().getIdentifier("sa_setting_sdk", "drawable", this.getPackageName()));
        final TextView rowSdkTitleTv = (TextView) this.findViewById(this.getResources().getIdentifier("sa_section_activity_setting_about_us_row_sdk_title_tv", "id", pkgName));
        rowSdkTitleTv.setText(LangPrefs.sharedPrefs().sdkName);
        final TextView rowSdkSubtitleTv = (TextView) this.findViewById(this.getResources().getIdentifier("sa_section_activity_setting_about_us_row_sdk_subtitle_tv", "id", pkgName));
        rowSdkSubtitleTv.setText(String.format("%s %s", LangPrefs.sharedPrefs().txtVersion, LangPrefs.sharedPrefs().sdkVersion));

        final ImageView rowHomepageIconIv = (ImageView) this.findViewById(this.getResources().getIdentifier("sa_section_activity_setting_about_us_row_homepage_icon_iv", "id", pkgName));
        rowHomepageIconIv.setColorFilter(colorPrimary, PorterDuff.Mode.MULTIPLY);

        // The guide section is hidden when no guide images are configured; the configuration
        // default is an empty array, so it stays hidden unless images are set before this screen
        // is created.
        if (SettingConfigurations.getConfigurations().getGuideImageResourceIds() == null || SettingConfigurations.getConfigurations().getGuideImageResourceIds().length == 0) {
            final RelativeLayout sectionHowToUseRl = (RelativeLayout) this.findViewById(this.getResources().getIdentifier("sa_activity_setting_section_how_to_use", "id", pkgName));
            sectionHowToUseRl.setVisibility(View.GONE);
        } else {
            final ImageView rowGuideIconIv = (ImageView) this.findViewById(this.getResources().getIdentifier("sa_section_activity_setting_guide_row_guide_icon_iv", "id", pkgName));
            rowGuideIconIv.setColorFilter(colorPrimary, PorterDuff.Mode.MULTIPLY);
        }

        // Kept as a field so updateDataUsageSection can rewrite the subtitle after the clear-data
        // dialog closes.
        mRowClearDataSubtitleTv = (TextView) this.findViewById(this.getResources().getIdentifier("sa_section_activity_setting_data_usage_row_clear_data_subtitle_tv", "id", pkgName));
        final ImageView rowClearDataIconIv = (ImageView) this.findViewById(this.getResources().getIdentifier("sa_section_activity_setting_data_usage_row_clear_data_icon_iv", "id", pkgName));
        rowClearDataIconIv.setColorFilter(colorPrimary, PorterDuff.Mode.MULTIPLY);

        // Must run after mRowClearDataSubtitleTv is assigned above, because it writes the measured
        // size into that view.
        this.updateDataUsageSection();

        final ImageView rowPhoneIconIv = (ImageView) this.findViewById(this.getResources().getIdentifier("sa_section_activity_setting_contact_us_row_phone_icon_iv", "id", pkgName));
        rowPhoneIconIv.setColorFilter(colorPrimary, PorterDuff.Mode.MULTIPLY);
        final TextView rowPhoneSubtitleTv = (TextView) this.findViewById(this.getResources().getIdentifier("sa_section_activity_setting_contact_us_row_phone_subtitle_tv", "id", pkgName));
        rowPhoneSubtitleTv.setText(SettingConfigurations.getConfigurations().getContactUsPhoneDisplayedText());

        final ImageView rowMailIconIv = (ImageView) this.findViewById(this.getResources().getIdentifier("sa_section_activity_setting_contact_us_row_mail_icon_iv", "id", pkgName));
        rowMailIconIv.setColorFilter(colorPrimary, PorterDuff.Mode.MULTIPLY);
        final TextView rowMailSubtitleTv = (TextView) this.findViewById(this.getResources().getIdentifier("sa_section_activity_setting_contact_us_row_mail_subtitle_tv", "id", pkgName));
        rowMailSubtitleTv.setText(SettingConfigurations.getConfigurations().getContactUsEmail());
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The toolbar's home button closes the screen; the item is still passed to the superclass
        // afterwards.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Matches the tapped view's id against row ids looked up by name; a view matching none of them
     * does nothing.
     */
    public void onRowClick(final View view) {
        final int viewId = view.getId();
        final String pkgName = this.getPackageName();
        if (viewId == this.getResources().getIdentifier("sa_section_activity_setting_about_us_row_homepage_ll", "id", pkgName)) {
            final Intent intent = new Intent(SettingActivity.this, SAWebBrowser.class);
            final Bundle extras = new Bundle();
            extras.putString("KEY_URL", SettingConfigurations.getConfigurations().getAboutUsHomepageUrl());
            intent.putExtras(extras);
            this.startActivity(intent);
        } else if (viewId == this.getResources().getIdentifier("sa_section_activity_setting_guide_row_guide_ll", "id", pkgName)) {
            final Intent intent = new Intent(SettingActivity.this, GuideActivity.class);
            this.startActivity(intent);
        } else if (viewId == this.getResources().getIdentifier("sa_section_activity_setting_data_usage_row_clear_data_ll", "id", pkgName)) {
            // Skips the tap while a dialog is already showing, so repeated taps do not stack
            // dialogs.
            if (mClearDataDialog == null || !mClearDataDialog.isShowing()) {
                // Both branches build the same dialog and differ only in the message; even with a
                // measured size of zero, Yes still clears history and bookmarks along with both
                // directories.
                if (mDataUsageSize == 0L) {
                    mClearDataDialog = new AlertDialog.Builder(this, this.getResources().getIdentifier("SnapARiseSdkTheme_AlertDialog", "style", pkgName)).setMessage(
                            LangPrefs.sharedPrefs().settingsAlertNoDataMsg)
                            .setPositiveButton(LangPrefs.sharedPrefs().txtYes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    FileManager.sharedManager().deleteFile(FileManager.sharedManager().getAssetDirectory(SettingActivity.this));
                                    FileManager.sharedManager().deleteFile(FileManager.sharedManager().getPosterDirectory(SettingActivity.this));
                                    DbHelper.getInstance(SettingActivity.this).clearHistory();
                                    DbHelper.getInstance(SettingActivity.this).clearBookmark();
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(LangPrefs.sharedPrefs().txtNo, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create();
                } else {
                    // The confirm text is a format template that receives the readable size, so it
                    // has to hold exactly one string placeholder.
                    mClearDataDialog = new AlertDialog.Builder(this, this.getResources().getIdentifier("SnapARiseSdkTheme_AlertDialog", "style", pkgName)).setMessage(
                            String.format(LangPrefs.sharedPrefs().settingsAlertClearDataConfirmMsg, SAUtils.byteToString(mDataUsageSize)))
                            .setPositiveButton(LangPrefs.sharedPrefs().txtYes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    FileManager.sharedManager().deleteFile(FileManager.sharedManager().getAssetDirectory(SettingActivity.this));
                                    FileManager.sharedManager().deleteFile(FileManager.sharedManager().getPosterDirectory(SettingActivity.this));
                                    DbHelper.getInstance(SettingActivity.this).clearHistory();
                                    DbHelper.getInstance(SettingActivity.this).clearBookmark();
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(LangPrefs.sharedPrefs().txtNo, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create();
                }
                // Dismissal follows Yes, No or a cancel alike, so the size is measured again and
                // the subtitle refreshed in every case.
                mClearDataDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        SettingActivity.this.updateDataUsageSection();
                    }
                });
                mClearDataDialog.show();
            }
        } else if (viewId == this.getResources().getIdentifier("sa_section_activity_setting_contact_us_row_phone_ll", "id", pkgName)) {
            // ACTION_VIEW with a tel: URI opens the dialer with the number filled in rather than
            // placing the call.
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + SettingConfigurations.getConfigurations().getContactUsPhone()));
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
            this.startActivity(intent);
        } else if (viewId == this.getResources().getIdentifier("sa_section_activity_setting_contact_us_row_mail_ll", "id", pkgName)) {
            final Intent sendingMailIntent = new Intent(Intent.ACTION_SEND);
            sendingMailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{SettingConfigurations.getConfigurations().getContactUsEmail()});
            sendingMailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
            // The message/rfc822 type narrows the chooser to apps that handle email; the subject
            // is left empty for the user to fill in.
            sendingMailIntent.setType("message/rfc822");
            this.startActivity(sendingMailIntent);
        }
    }

    private void updateDataUsageSection() {
        // Sums the sizes of the two directories the clear-data action deletes, so the figure shown
        // matches what Yes removes.
        mDataUsageSize = SAUtils.directorySize(FileManager.sharedManager().getAssetDirectory(this)) + SAUtils.directorySize(FileManager.sharedManager().getPosterDirectory(this));
        mRowClearDataSubtitleTv.setText(SAUtils.byteToString(mDataUsageSize));
    }
}
