/*
 * Feeds the guide pager by mapping each position to one image resource id. A new
 * GuideImageFragment receives that id through its arguments bundle.
 */
package com.veltabex.framework.arise.setting.guide;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class GuideAdapter extends FragmentPagerAdapter {
    private int[] mResourceIds;

    public GuideAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Keeps the caller's array itself. Set it before the adapter is attached, as GuideActivity
     * does, because the page count comes from it.
     */
    public void setResourceIds(int[] resourceIds) {
        mResourceIds = resourceIds;
    }

    @Override
    public Fragment getItem(int position) {
        // Null is returned only for a null or empty array, and then getCount is 0, so the pager
        // does not ask for items.
        Fragment fragment = null;
        if (mResourceIds != null && mResourceIds.length != 0) {
            fragment = new GuideImageFragment();
            Bundle bundle = new Bundle();
            bundle.putInt(GuideImageFragment.GUIDE_IMAGE_FRAGMENT_KEY_RESOURCE_ID, mResourceIds[position]);
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return mResourceIds == null ? 0 : mResourceIds.length;
    }
}
