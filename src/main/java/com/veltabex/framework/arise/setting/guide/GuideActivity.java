/*
 * Shows a full-screen, title-less pager of guide images, one page per resource id taken from the
 * SDK's setting configurations. The activity builds a GuideAdapter, hands it that id array and
 * attaches it to the pager. A gradient overlay appears only when there is more than one page.
 */
package com.veltabex.framework.arise.setting.guide;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.veltabex.framework.arise.setting.SettingConfigurations;

/**
 * This Activity is for implementing the guide using image resources.
 */
public class GuideActivity extends FragmentActivity {

    private static final String TAG = "SA-sdk." + GuideActivity.class.getSimpleName();
    private ViewPager mViewPager;
    private GuideAdapter mAdapter;
    private View mGradientFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView adds content, so this order
        // cannot change.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Layout and view ids are resolved by name in the host app's package at run time, and a
        // missing name yields 0.
        setContentView(getResources().getIdentifier("sa_activity_guide", "layout", getPackageName()));
        mViewPager = (ViewPager) findViewById(getResources().getIdentifier("sa_activity_guide_view_pager", "id", getPackageName()));
        mGradientFilter = findViewById(getResources().getIdentifier("sa_activity_guide_gradient_filter", "id", getPackageName()));
        mAdapter = new GuideAdapter(getSupportFragmentManager());
        mAdapter.setResourceIds(SettingConfigurations.getConfigurations().getGuideImageResourceIds());
        mViewPager.setAdapter(mAdapter);
        // For example, one image gives a single page with the gradient hidden, and two or more
        // images show it.
        if (SettingConfigurations.getConfigurations().getGuideImageResourceIds().length > 1) {
            mGradientFilter.setVisibility(View.VISIBLE);
        } else {
            mGradientFilter.setVisibility(View.GONE);
        }
    }
}
