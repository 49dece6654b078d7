package com.veltabex.framework.arise.history;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The poster thumbnail of a history row, placed from the row layout, which gives its size and
 * scale type. {@link HistoryThumbnailLoader} fills it.
 */
public class HistoryThumbnailImageView extends ImageView {

    /**
     * Constructor - HistoryThumbnailImageView.
     * @param context the context.
     * @param attrs the attributes
     */
    public HistoryThumbnailImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
