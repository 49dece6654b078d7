/*
 * A round button that draws a busy animation: six 50-degree arcs on an outer ring turning one way
 * and four 70-degree arcs on an inner ring turning the other. Each onDraw advances a shared angle
 * by 5 degrees while animating, draws, then posts a Runnable that invalidates the view 30 ms
 * later, so drawing drives its own loop. Colors come from the app's colorPrimary and
 * colorPrimaryDark resources looked up by name, and stroke sizes are scaled by screen density. Two
 * methods place the view in a RelativeLayout parent, either at a default top-left spot or from a
 * JSON rect given in a 320 x 568 base screen.
 */
package com.veltabex.framework.arise.camerainterface;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import org.json.JSONObject;

/**
 * Animated scanning indicator drawn as rotating arcs on an outer and an inner ring.
 */
public class ScanningIndicator extends ImageButton {
     
	private Paint mOuterPaint;
	private Paint mInnerPaint;
	/**
	 * handler and runnable are replaced on every initPaintObject call, and onDraw posts this
	 * runnable through this handler.
	 */
	private Handler handler;
	private Runnable runnable;
	/**
	 * While false, onDraw still redraws and reposts but keeps curOuterAngle fixed, so the arcs
	 * freeze in place.
	 */
	private boolean animationFlag;
    /**
     * Size of the base screen in which setConfigsJson reads its rect and margins.
     */
    private final int CMS_BASE_SCREEN_WIDTH = 320;
    private final int CMS_BASE_SCREEN_HEIGHT = 568;
    private RectF outerRectF;
    private RectF innerRectF;
    private Context mContext;
    /**
     * Stroke width and ring gap in dp; each is multiplied by mDensity wherever it becomes pixels.
     */
    private float strokeWidth  = 6;
	private float strokeSpacing  = 2;
	/**
	 * These values are kept only when the context is null; otherwise the constructors replace them
	 * with the app's color resources.
	 */
	private int mColorPrimary = Color.argb(255, 59, 89, 152);
	private int mColorPrimaryDark = Color.argb(255, 34, 67, 137);
	/**
	 * Stays 1 with a null context, so dp values are then used directly as pixels.
	 */
	private float mDensity = 1;
	/**
     * @param context
     */
    public ScanningIndicator(Context context) {
    	
        super(context);
        mContext = context;
        if (mContext != null) {
        	mDensity = mContext.getResources().getDisplayMetrics().density;
    		mColorPrimary = mContext.getResources().getColor(getResources().getIdentifier("colorPrimary", "color", 
            		mContext.getPackageName()));
    		mColorPrimaryDark = mContext.getResources().getColor(getResources().getIdentifier("colorPrimaryDark", "color", 
            		mContext.getPackageName()));
        }
        // Runs after the colors and density are set, because the paints take their values at
        // creation.
        initPaintObject();
    }
    
    public ScanningIndicator(Context context, AttributeSet attrs){
    	super(context,attrs);
        mContext = context;
        if (mContext != null) {
        	mDensity = mContext.getResources().getDisplayMetrics().density;
    		mColorPrimary = mContext.getResources().getColor(getResources().getIdentifier("colorPrimary", "color", 
            		mContext.getPackageName()));
    		mColorPrimaryDark = mContext.getResources().getColor(getResources().getIdentifier("colorPrimaryDark", "color", 
            		mContext.getPackageName()));
        }
        initPaintObject();
    }
    
    public ScanningIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        mContext = context;
        if (mContext != null) {
        	mDensity = mContext.getResources().getDisplayMetrics().density;
    		mColorPrimary = mContext.getResources().getColor(getResources().getIdentifier("colorPrimary", "color", 
            		mContext.getPackageName()));
    		mColorPrimaryDark = mContext.getResources().getColor(getResources().getIdentifier("colorPrimaryDark", "color", 
            		mContext.getPackageName()));
        }
        initPaintObject();
	}
    
    /**
     * This also restarts animation and replaces the handler. The rings are built again at the next
     * draw with the new inset.
     */
    public void setStrokeWidth(float w) {
    	strokeWidth = w;
    	// Clearing both rings makes onDraw rebuild them with the new inset at the next draw.
    	outerRectF = innerRectF = null;
    	initPaintObject();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	super.onSizeChanged(w, h, oldw, oldh);
    	// The rings are built again at the next draw for the new size.
    	outerRectF = innerRectF = null;
    }
    
    private void initPaintObject() {
    	mOuterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	mOuterPaint.setStyle(Paint.Style.STROKE);
        // Both paints use the same pixel stroke width; with STROKE style the stroke is centred on
        // the arc path, half on each side.
        mOuterPaint.setStrokeWidth(strokeWidth * mDensity);
        mOuterPaint.setColor(mColorPrimary);
        
        mInnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	mInnerPaint.setStyle(Paint.Style.STROKE);
        mInnerPaint.setStrokeWidth(strokeWidth * mDensity);
        mInnerPaint.setColor(mColorPrimaryDark);
        
        animationFlag = true;
        // new Handler() binds to the calling thread's looper, so this runs on a thread that has
        // one, normally the UI thread.
        handler = new Handler();
        runnable 	= new Runnable() { 
        	@Override
        	public void run() {
        		// Only invalidates; the next onDraw steps the angle and posts this again.
        		ScanningIndicator.this.invalidate();
        	}
        };
    }
    
    /**
     * Shared by both rings: outer arcs start at plus this angle and inner arcs at minus it, so the
     * rings spin in opposite directions.
     */
    private float curOuterAngle = 0;
    private final float DELTA_ANGLE = 5;
   
    @Override
	protected void onDraw(Canvas canvas) {
    	if (animationFlag) {
    		// Example: 355 steps to 360, which is not over 360 and stays; the next step gives 365,
    		// which wraps to 5.
    		curOuterAngle+=DELTA_ANGLE;
			if ( curOuterAngle > 360) {
				curOuterAngle -= 360;
			}   	
    	}

    	// Both rings are sized at the first draw after a size or stroke change.
    	// The outer ring is inset by one stroke width so its stroke stays inside the view.
    	if (outerRectF == null) {
    		// Example: strokeWidth 6 at density 2 gives a 12 px inset, so in a 100 x 100 view the
    		// outer rect spans 12 to 88.
    		outerRectF = new RectF(strokeWidth * mDensity, 
    				strokeWidth * mDensity, 
        			getWidth() - strokeWidth * mDensity, 
        			getHeight() - strokeWidth * mDensity);
    	}
    	if (innerRectF == null) {
    		// Inset by two strokes plus the gap, 6 + 2 + 6 = 14 dp: the outer stroke's inner edge
    		// lies at 9 dp and the inner stroke's outer edge at 11 dp, leaving 2 dp between them.
    		innerRectF = new RectF((strokeWidth  + strokeSpacing + strokeWidth ) * mDensity, 
    				(strokeWidth  + strokeSpacing + strokeWidth ) * mDensity, 
        			getWidth() - (strokeWidth  + strokeSpacing + strokeWidth ) * mDensity, 
        			getHeight() - (strokeWidth  + strokeSpacing + strokeWidth ) * mDensity);
    	}
    	
    	 
    	//draw 6 arc on outer rect
    	canvas.drawArc(outerRectF, curOuterAngle + 0, 50, false, mOuterPaint);
    	// Starts are 60 degrees apart and each arc is 50 wide, leaving 10-degree gaps.
    	canvas.drawArc(outerRectF, curOuterAngle + 60, 50, false, mOuterPaint);
    	canvas.drawArc(outerRectF, curOuterAngle + 120, 50, false, mOuterPaint);
    	canvas.drawArc(outerRectF, curOuterAngle + 180, 50, false, mOuterPaint);
    	canvas.drawArc(outerRectF, curOuterAngle + 240, 50, false, mOuterPaint);
    	canvas.drawArc(outerRectF, curOuterAngle + 300, 50, false, mOuterPaint);
       
    	
    	
    	//draw 4 arc on inner rect
    	canvas.drawArc(innerRectF, 55 - curOuterAngle, 70, false, mInnerPaint);
    	// Starts are 90 degrees apart and each arc is 70 wide, leaving 20-degree gaps.
    	canvas.drawArc(innerRectF, 145 - curOuterAngle, 70, false, mInnerPaint);
    	canvas.drawArc(innerRectF, 235 - curOuterAngle, 70, false, mInnerPaint);
    	canvas.drawArc(innerRectF, 325 - curOuterAngle, 70, false, mInnerPaint);

    	// Every draw schedules another invalidate about 30 ms later, whether or not animationFlag
    	// is set.
    	handler.postDelayed(runnable, 30);
		super.onDraw(canvas);
	}
    
    public void startAnimating() {
    	animationFlag = true;
    }
    
    /**
     * Only clears the flag; the redraw loop keeps running and the arcs stay where they are.
     */
    public void stopAnimating() {
    	animationFlag = false;
    }
    
    
    public void setUseDefaults() {
    	// Sized and placed from CameraLayout's default button size and margin, as dp scaled by
    	// density, aligned to the parent's top-left.
    	final android.widget.RelativeLayout.LayoutParams lp = new android.widget.RelativeLayout.LayoutParams((int)(CameraLayout.DEFAULT_BUTTON_SIZE * mDensity), (int)(CameraLayout.DEFAULT_BUTTON_SIZE * mDensity));
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        lp.setMargins((int)(CameraLayout.DEFAULT_BUTTON_MARGIN * mDensity), (int)(CameraLayout.DEFAULT_BUTTON_MARGIN * mDensity),0, 0);
        this.setLayoutParams(lp);
    }
    
    /**
     * Positions the indicator from a rect given in CMS base screen units (320 x 568),
     * anchoring it to the nearer parent edge on each axis.
     */
    public void setConfigsJson(final JSONObject configsJson) {
        // A null config hides the view; the visibility change is posted to the view's message
        // queue.
        if (configsJson == null) {
            post(new Runnable() {
                @Override
                public void run() {
                    setVisibility(View.GONE);
                }
            });

        } else {
            if (configsJson.optBoolean("enable", false)) {
                // The rect is read only when the config is enabled, and optInt gives 0 for any
                // missing key.
                JSONObject rectJson = configsJson.optJSONObject("rect");

                final int left = rectJson.optInt("left");
                final int top = rectJson.optInt("top");
                final int width = rectJson.optInt("width");
                final int height = rectJson.optInt("height");

                final DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
                final float density = metrics.density;

                final android.widget.RelativeLayout.LayoutParams lp = new android.widget.RelativeLayout.LayoutParams((int) (width * density), (int) (height * density));
                int leftMargin = 0;
                int rightMargin = 0;
                int topMargin = 0;
                int bottomMargin = 0;

                // Compares the rect's horizontal centre with the base centre 160. Example: left 20
                // and width 60 give 50 < 160, so it aligns left with a 20 dp margin. Left 240 and
                // width 60 give 270 > 160, so it aligns right with a margin of 320 - 240 - 60 = 20
                // dp. A centre of exactly 160 centres the view with no margins.
                if (left + (width / 2f) < (CMS_BASE_SCREEN_WIDTH / 2f)) {
                    leftMargin = left;
                    rightMargin = 0;
                    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                } else if (left + (width / 2f) > (CMS_BASE_SCREEN_WIDTH / 2f)) {
                    leftMargin = 0;
                    rightMargin = CMS_BASE_SCREEN_WIDTH - left - width;
                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                } else {
                    leftMargin = 0;
                    rightMargin = 0;
                    lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                }

                // Same rule vertically around 284: top 500 and height 40 give 520 > 284, so it
                // aligns to the bottom with a margin of 568 - 500 - 40 = 28 dp.
                if (top + (height / 2f) < (CMS_BASE_SCREEN_HEIGHT / 2f)) {
                    topMargin = top;
                    bottomMargin = 0;
                    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                } else if (top + (height / 2f) > (CMS_BASE_SCREEN_HEIGHT / 2f)) {
                    topMargin = 0;
                    bottomMargin = CMS_BASE_SCREEN_HEIGHT - top - height;
                    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                } else {
                    topMargin = 0;
                    bottomMargin = 0;
                    lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                }

                // Margins in base units are scaled only by density, like dp, not by the ratio of
                // the real screen to 320 x 568.
                lp.setMargins((int) (leftMargin * density), (int) (topMargin * density), (int) (rightMargin * density), (int) (bottomMargin * density));

                // Posted like the hiding, so that it shows a view hidden by an earlier config.
                setLayoutParams(lp);
                post(new Runnable() {
                    @Override
                    public void run() {
                        setVisibility(View.VISIBLE);
                    }
                });

            } else {
                // A config whose enable is absent or false also hides the view.
                post(new Runnable() {
                    @Override
                    public void run() {
                        setVisibility(View.GONE);
                    }
                });
            }
        }
    }
}
