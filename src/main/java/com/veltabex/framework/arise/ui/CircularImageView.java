package com.veltabex.framework.arise.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView placed from a layout that shows its image cropped to a circle: the largest circle
 * centred in the area inside the padding. The layout's scale type still places the image.
 */
public class CircularImageView extends ImageView {

    private final Path mClipPath = new Path();

    /**
     * Constructor - CircularImageView.
     * @param context the context.
     * @param attrs the attributes
     */
    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        mClipPath.reset();
        mClipPath.addCircle(getPaddingLeft() + contentWidth / 2f, getPaddingTop() + contentHeight / 2f,
                Math.min(contentWidth, contentHeight) / 2f, Path.Direction.CW);

        // Everything the ImageView draws outside the circle is cut away.
        int saveCount = canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
