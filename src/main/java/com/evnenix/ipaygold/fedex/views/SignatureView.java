/*
 * Keeps an off-screen bitmap the size of the view and draws touch strokes into it, so the
 * signature can be read back as one image. onSizeChanged creates or replaces that bitmap and its
 * canvas, onTouchEvent draws segments from the last touch point into it, and onDraw copies it to
 * the screen. Touches that arrive before the first sizing are not handled, because there is no
 * canvas yet.
 */
package com.evnenix.ipaygold.fedex.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Signature pad: finger strokes are drawn in black on a white bitmap the size of the view.
 */
public class SignatureView extends View {

    private final Paint paint = new Paint();
    private Bitmap bitmap;
    private Canvas bitmapCanvas;
    private float lastX, lastY;

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Three density-independent pixels turned into real pixels, e.g. a density of 2 gives a 6
        // px stroke.
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Bitmap.createBitmap refuses a zero width or height, so a collapsed view keeps whatever
        // bitmap it had.
        if (w <= 0 || h <= 0) {
            return;
        }
        // The background is opaque white, because the bitmap is uploaded as a JPEG.
        Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas newCanvas = new Canvas(newBitmap);
        newCanvas.drawColor(Color.WHITE);
        // What was drawn before the resize is kept.
        if (bitmap != null) {
            newCanvas.drawBitmap(bitmap, 0, 0, null);
        }
        bitmap = newBitmap;
        bitmapCanvas = newCanvas;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the gesture unclaimed, so the view gets no MOVE or UP for it and
        // lastX/lastY are never read stale.
        if (bitmapCanvas == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A tap leaves a dot.
                bitmapCanvas.drawPoint(x, y, paint);
                break;
            case MotionEvent.ACTION_MOVE:
                // A MOVE event can batch several samples; joining each historical point in turn
                // keeps fast strokes smooth instead of straight chords.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    float hx = event.getHistoricalX(i);
                    float hy = event.getHistoricalY(i);
                    bitmapCanvas.drawLine(lastX, lastY, hx, hy, paint);
                    lastX = hx;
                    lastY = hy;
                }
                bitmapCanvas.drawLine(lastX, lastY, x, y, paint);
                break;
            case MotionEvent.ACTION_UP:
                bitmapCanvas.drawLine(lastX, lastY, x, y, paint);
                break;
            // Other actions, such as CANCEL, neither draw nor move the last point, and need no
            // redraw.
            default:
                return true;
        }
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }

    /**
     * Only the pixels are reset; the bitmap keeps its size, so getBitmap still returns an image
     * afterwards.
     */
    public void clear() {
        if (bitmap != null) {
            bitmap.eraseColor(Color.WHITE);
        }
        invalidate();
    }

    /**
     * The drawn signature on a white background; null before the view has a size.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
