/*
 * Displays one guide page. The image resource id passed in the arguments bundle is read when the
 * view is built and shown in an ImageView from a layout found by name, and an id of 0 hides the
 * image.
 */
package com.veltabex.framework.arise.setting.guide;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * This Fragment is for displaying a guide page, created by {@link GuideAdapter}.
 */
public class GuideImageFragment extends Fragment {
    /**
     * Argument key shared with GuideAdapter, which writes the id under it.
     */
    public static final String GUIDE_IMAGE_FRAGMENT_KEY_RESOURCE_ID = "guide_image_fragment_key_resource_id";
    private int mResId;
    private Context mContext;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the name-based resource lookups in onCreateView, which runs after attachment.
        mContext = context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getActivity() != null && getArguments() != null) {
            // Falls back to 0 when the key is absent, and the branch below treats 0 as no image.
            mResId = getArguments().getInt(GUIDE_IMAGE_FRAGMENT_KEY_RESOURCE_ID, 0);
        }
        View view = inflater.inflate(mContext.getResources().getIdentifier("sa_fragment_guide", "layout", mContext.getPackageName()), container, false);
        ImageView imageView = (ImageView) view.findViewById(mContext.getResources().getIdentifier("sa_fragment_guide_image_view", "id", mContext.getPackageName()));
        // If the layout lacks the named image view, the inflated view is returned as it is.
        if (imageView != null && mResId != 0) {
            imageView.setImageResource(mResId);
            imageView.setVisibility(View.VISIBLE);
        } else if (imageView != null) {
            imageView.setVisibility(View.GONE);
        }
        return view;
    }
}
