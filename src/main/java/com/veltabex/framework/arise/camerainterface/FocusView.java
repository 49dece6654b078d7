package com.veltabex.framework.arise.camerainterface;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.veltabex.framework.arise.utils.SAUtils;

/**
 * Use this class to show a focus box.
 *
 */
public class FocusView extends View {

    /**
     * Constructor - FocusView.
     *
     * @param context the context
     */
    public FocusView(final Context context) {
        super(context);
        mContext = context;
        // Must run before preparePaintObject, which reads mConfigs. Default configs keep update()
        // away from the still-null mPaint.
        setConfigs(null);
        setClickable(false);
        setBackgroundColor(Color.TRANSPARENT);
        preparePaintObject();
    }

    /**
     * Constructor - FocusView.
     * @param context the context.
     * @param attrs the attributes
     */
    public FocusView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setConfigs(null);
        setClickable(false);
        setBackgroundColor(Color.TRANSPARENT);
        preparePaintObject();
    }

    /**
     * Constructor - FocusView.
     * @param context the context.
     * @param attrs the attributes
     * @param defStyleAttr the style attribute.
     */
    public FocusView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        setConfigs(null);
        setClickable(false);
        setBackgroundColor(Color.TRANSPARENT);
        preparePaintObject();
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;
        update();
    }

    /**
     * Set the configurations of the Focus box.
     * @param configs the configurations to apply, un-set to use the default.
     */
    public void setConfigs(final Configs configs) {
        if (configs == null) {
            mConfigs = new Configs();
        } else {
            mConfigs = configs;
        }
        // Sizes are 0 until onSizeChanged. The box is recomputed and redrawn; setConfigs may come
        // from any thread.
        update();
        postInvalidate();
    }


    /*****************************************************************************
     * Block: Helper Methods
     *****************************************************************************/

    /**
     * Prepares the paint object that draws the focus box lines.
     */
    private void preparePaintObject() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(mConfigs.getStrokeColor());
        // drawLine strokes with the set stroke width whatever the style.
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(SAUtils.dp2Px(mContext, mConfigs.getStrokeWidth()));
    }

    /**
     * Updates the internal view dimensions.
     */
    private void update() {
        synchronized (this) {
        	 // Custom mode uses the configured margins in dp, applied equally on both sides of
        	 // each axis.
        	 if(!mConfigs.useDefaults()) {
        		 mPaint.setColor(mConfigs.getStrokeColor());
        		 mLeft = SAUtils.dp2Px(mContext, mConfigs.getHorizontalMargin());
                 mRight = mWidth - mLeft;
                 mTop = SAUtils.dp2Px(mContext, mConfigs.getVerticalMargin());
                 mBottom = mHeight - mTop;
                 // Arm length is a third of the box's shorter side, capped at 50dp. For example,
                 // at density 1 a 240x400 px box gives min(80, 50) = 50.
                 mLength = (int) Math.min(Math.min(mRight - mLeft, mBottom - mTop) / 3f, SAUtils.dp2Px(mContext, 50));
        	 }else {
        		 // The constructors get here before mPaint exists; it then starts in this color.
        		 if (mPaint != null) mPaint.setColor(mConfigs.getStrokeColor());
        		 // Default inset is 12.5% of the size, but a fixed 60dp whenever that 12.5% is
        		 // under 50dp. For example, 1080 px wide at density 3 gives 135 < 150, so the
        		 // inset is 180 px.
        		 if (mWidth * 0.125f < SAUtils.dp2Px(mContext, 50)) {
                     mLeft = SAUtils.dp2Px(mContext, 60);
                 } else {
                     mLeft = (int) (mWidth * 0.125f);
                 }
                 mRight = mWidth - mLeft;
                 if (mHeight * 0.125f < SAUtils.dp2Px(mContext, 50)) {
                     mTop = SAUtils.dp2Px(mContext, 60);
                 } else {
                     mTop = (int) (mHeight * 0.125f);
                 }
                 mBottom = mHeight - mTop;

                 mLength = (int) Math.min(Math.min(mRight - mLeft, mBottom - mTop) / 3f, SAUtils.dp2Px(mContext, 50));
        	 }        
        }
    }

    /*****************************************************************************
     * Block: Override methods
     *****************************************************************************/

    @Override
    protected void onDraw(final Canvas canvas) {
        // Each arm starts half a stroke past the corner so the two arms overlap into a square
        // corner. The stroke is in pixels, as the paint's.
        int strokeWidth = SAUtils.dp2Px(mContext, mConfigs.getStrokeWidth());

        //top left
        canvas.drawLine(mLeft, mTop - strokeWidth / 2, mLeft, mTop + mLength, mPaint); //vertical
        canvas.drawLine(mLeft - strokeWidth / 2, mTop, mLeft + mLength, mTop, mPaint); //horizontal

        //top right
        canvas.drawLine(mRight, mTop - strokeWidth / 2, mRight, mTop + mLength, mPaint); //vertical
        canvas.drawLine(mRight + strokeWidth / 2, mTop, mRight - mLength, mTop, mPaint); //horizontal

        //bottom left
        canvas.drawLine(mLeft, mBottom + strokeWidth / 2, mLeft, mBottom - mLength, mPaint); //vertical
        canvas.drawLine(mLeft - strokeWidth / 2, mBottom, mLeft + mLength, mBottom, mPaint); //horizontal

        //bottom right
        canvas.drawLine(mRight, mBottom + strokeWidth / 2, mRight, mBottom - mLength, mPaint); //vertical
        canvas.drawLine(mRight + strokeWidth / 2, mBottom, mRight - mLength, mBottom, mPaint); //horizontal

        super.onDraw(canvas);
    }

    /*****************************************************************************
     * Block: Members
     *****************************************************************************/

    private Context mContext;
    private Configs mConfigs;

    private Paint mPaint;
    private int mLength;

    protected int mHeight;
    protected int mWidth;

    private int mLeft;
    private int mRight;
    private int mTop ;
    private int mBottom;

    /**
     * Block: Subclasses
     */

    public static class Configs {

        protected static final int DEFAULT_STROKE_COLOR = Color.WHITE;
        protected static final int DEFAULT_STROKE_WIDTH = 2;
     
        protected boolean mUseDefaults;
        protected int mStrokeColor;
        protected int mHorizontalMargin;
        protected int mVerticalMargin;

        /**
         * The -1 margins are never read, because default mode computes its own inset.
         */
        public Configs() {
            mUseDefaults = true;
            mStrokeColor = DEFAULT_STROKE_COLOR;
            mHorizontalMargin = -1;
            mVerticalMargin = -1;
           
        }
        
        /**
         * Margins are in dp. The stroke color is applied at the next update().
         */
        public Configs(int strokeColor,int horizontalMargin,int verticalMargin) {
            mUseDefaults = false;
            mStrokeColor = strokeColor;
            mHorizontalMargin = horizontalMargin ;
            mVerticalMargin = verticalMargin;
           
        }

        public boolean useDefaults() {
            return mUseDefaults;
        }

        public int getStrokeColor() {
            return mStrokeColor;
        }

        /**
         * Always 2, whichever constructor was used.
         */
        public int getStrokeWidth() {
            return DEFAULT_STROKE_WIDTH;
        }
        
        public int getHorizontalMargin() {
            return mHorizontalMargin;
        }

        public int getVerticalMargin() {
            return mVerticalMargin;
        }
    }
}
