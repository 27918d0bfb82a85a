/*
 * Provides the scanner overlay. It fills itself grey while drawing is disabled, and it computes a
 * centred framing square whose corner brackets drawViewFinderBorder paints in a color that changes
 * once a scan completes. onSizeChanged rebuilds mFramingRect from the view size and the screen
 * orientation. setEnableDraw and setScanCompleted only set flags and invalidate. onDraw paints
 * just the grey fill, and the brackets appear only when a caller passes a canvas to
 * drawViewFinderBorder.
 */
package com.evnenix.ipaygold.fedex.views;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.evnenix.ipaygold.fedex.R;

import me.dm7.barcodescanner.core.DisplayUtils;

public class QrFrameView extends View{

	private boolean keepAspectRatio = true;	
	

	private static final int PORTRAIT_MAX_FRAME_WIDTH = 687;
	private static final int PORTRAIT_MAX_FRAME_HEIGHT = 523;
	private static final int LANDSCAPE_MAX_FRAME_WIDTH = 1200;
	private static final int LANDSCAPE_MAX_FRAME_HEIGHT = 675;
	
	private static final int MIN_FRAME_WIDTH = 240;
    private static final int MIN_FRAME_HEIGHT = 240;

    /**
     * Fractions of the view size used before clamping. In portrait the 3/11 height ratio is far
     * below the 7/11 width ratio, so with keepAspectRatio the height usually sets the side of the
     * square.
     */
    private static final float LANDSCAPE_WIDTH_RATIO = 5f/8f;
    private static final float LANDSCAPE_HEIGHT_RATIO = 5f/8f;
    private static final float PORTRAIT_WIDTH_RATIO = 7f/11f;
    private static final float PORTRAIT_HEIGHT_RATIO = 3f/11f;
	
    private Rect mFramingRect;
    private boolean isScanComplete = false;
	
	private boolean enableDraw = false;
	
	
	public QrFrameView(Context context) {
		super(context);
	}
	
	public QrFrameView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public QrFrameView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	
	public void setScanCompleted(boolean isCompleted){
		this.isScanComplete = isCompleted;
		// Only the frame area is redrawn. mFramingRect is null until the first onSizeChanged, and
		// until then there is no frame to redraw.
		if (mFramingRect != null)
			invalidate(mFramingRect);
	}
	
	
	public void setEnableDraw(boolean enable){
		this.enableDraw  = enable;
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		
		// While drawing is disabled the whole view is filled grey and hides what lies beneath it.
		// Once drawing is enabled, nothing more is painted here.
		if(!enableDraw)
			canvas.drawColor(getResources().getColor(R.color.theme_grey));
	}
	
	private int getFrameColor(){
		return isScanComplete ? getResources().getColor(R.color.theme_blue) : getResources().getColor(R.color.viewfinder_border);
	}
	
	/**
	 * Needs mFramingRect from a prior updateFramingRect, otherwise the first drawLine throws
	 * NullPointerException.
	 */
	public void drawViewFinderBorder(Canvas canvas) {
        Paint paint = new Paint();
        Resources resources = getResources();
        paint.setColor(getFrameColor());
        paint.setStyle(Paint.Style.STROKE);
        float borderWidth = resources.getDimension(R.dimen.viewfinder_border_width);
        paint.setStrokeWidth(borderWidth);
        // Each corner is two strokes cornerLen long along the edges. The horizontal stroke starts
        // half a border width outside the corner and the vertical one half a width inside, so the
        // thick strokes overlap into a square corner with no notch.
        float cornerLen = resources.getDimension(R.dimen.viewfinder_border_length);
        //Top left corner
        canvas.drawLine(mFramingRect.left, mFramingRect.top+borderWidth/2f, mFramingRect.left, mFramingRect.top+cornerLen, paint);
        canvas.drawLine(mFramingRect.left-borderWidth/2f, mFramingRect.top, mFramingRect.left+cornerLen, mFramingRect.top, paint);
        //Bottom left corner
        canvas.drawLine(mFramingRect.left-borderWidth/2f, mFramingRect.bottom, mFramingRect.left+cornerLen, mFramingRect.bottom, paint);
        canvas.drawLine(mFramingRect.left, mFramingRect.bottom-borderWidth/2f, mFramingRect.left, mFramingRect.bottom-cornerLen, paint);
        //Top right corner
        canvas.drawLine(mFramingRect.right, mFramingRect.top+borderWidth/2f, mFramingRect.right, mFramingRect.top+cornerLen, paint);
        canvas.drawLine(mFramingRect.right+borderWidth/2f, mFramingRect.top, mFramingRect.right-cornerLen, mFramingRect.top, paint);
        //bottom right corner
        canvas.drawLine(mFramingRect.right+borderWidth/2f, mFramingRect.bottom, mFramingRect.right-cornerLen, mFramingRect.bottom, paint);
        canvas.drawLine(mFramingRect.right, mFramingRect.bottom-borderWidth/2f, mFramingRect.right, mFramingRect.bottom-cornerLen, paint);
	}
	
	@Override
	protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld){
		updateFramingRect();		
	}
	
	public synchronized void updateFramingRect() {
        Point viewResolution = new Point(getWidth(), getHeight());
        if (viewResolution != null) {
            int width = 0;
            int height = 0;

            // Any orientation value other than portrait uses the landscape ratios.
            if(DisplayUtils.getScreenOrientation(getContext()) != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
                width = findDesiredDimensionInRange(LANDSCAPE_WIDTH_RATIO, viewResolution.x, MIN_FRAME_WIDTH, this.getWidth());
                height = findDesiredDimensionInRange(LANDSCAPE_HEIGHT_RATIO, viewResolution.y, MIN_FRAME_HEIGHT, this.getHeight());
            } else {
                width = findDesiredDimensionInRange(PORTRAIT_WIDTH_RATIO, viewResolution.x, MIN_FRAME_WIDTH, this.getWidth());
                height = findDesiredDimensionInRange(PORTRAIT_HEIGHT_RATIO, viewResolution.y, MIN_FRAME_HEIGHT, this.getHeight());
            }

            // Example, portrait view of 1080 x 1920: width = (int)(7/11*1080) = 687 and height =
            // (int)(3/11*1920) = 523, both within range. The wider side is then cut to 523, giving
            // a 523 x 523 square.
            if (keepAspectRatio) {
                if (width < height) {
                    height = width;
                } else if (height < width) {
                    width = height;
                }
            }

            // Centres the frame, with integer division dropping half pixels. In the example, left
            // = (1080-523)/2 = 278 and top = (1920-523)/2 = 698.
            int leftOffset = (viewResolution.x - width) / 2;
            int topOffset = (viewResolution.y - height) / 2;
            mFramingRect = new Rect(leftOffset, topOffset, leftOffset + width, topOffset + height);
        }
    }

    /**
     * Scales and truncates, then clamps into [hardMin, hardMax]. hardMin is tested first, so on a
     * view smaller than 240 px the result is 240, larger than the view.
     */
    private static int findDesiredDimensionInRange(float ratio, int resolution, int hardMin, int hardMax) {
        int dim = (int) (ratio * resolution);
        if (dim < hardMin) {
            return hardMin;
        }
        if (dim > hardMax) {
            return hardMax;
        }
        return dim;
    }
	
}
