/*
 * Extends a font-aware edit text so that its compound drawables act as buttons.
 * setCompoundDrawables records each side's drawable, and onTouchEvent hit-tests a down press
 * against bottom, top, left and right in that order, dims the hit drawable and stores it in
 * drawableAction. A later up reports the click to the drawable listener and to the clear helper,
 * which empties the text for positions added through addClearListenerDrawable. A cancel or a move
 * off the view drops the pending press, and a delayed runnable restores full alpha after a click.
 * It also offers helpers to flash a text colour, toggle input and read the trimmed text.
 */
package com.evnenix.ipaygold.fedex.views;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.evnenix.ipaygold.fedex.R;
import com.evnenix.ipaygold.fedex.utils.CustomFontHelper;
import com.evnenix.ipaygold.fedex.utils.Utilities;

import java.util.ArrayList;
import java.util.List;

public class DrawableEditText extends FontEditText {

    /**
     * Which drawable holds the current press; NONE leaves the gesture to the normal text handling.
     */
    private enum DRAWABLE_ACTION {
        LEFT_DOWN,
        RIGHT_DOWN,
        BOTTOM_DOWN,
        TOP_DOWN,
        NONE
    }

    private Drawable drawableLeft,drawableRight,drawableTop,drawableBottom;
    private DRAWABLE_ACTION drawableAction = DRAWABLE_ACTION.NONE;
    private OnDrawableClickListener drawableListener;
    private OnEditTextTouchListener touchListener;
    private OnClearClickedListener clearListener;

    /**
     * Used with clickRunnable to restore every drawable to full alpha 200 ms after a click; the
     * same runnable instance is posted for every click.
     */
    Handler clickHandler = new Handler();

    Runnable clickRunnable = new Runnable() {
        @Override
        public void run() {
            clearDrawableAlphas();
        }
    };


    public DrawableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    public DrawableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top,
            Drawable right, Drawable bottom) {
            // A null argument clears that side, so a hidden drawable is no longer hit-tested.
            drawableLeft = left;
            drawableRight = right;
            drawableTop = top;
            drawableBottom = bottom;

        super.setCompoundDrawables(left, top, right, bottom);
    }

    /**
     * Position of the last down press, relative to this view.
     */
    int actionX,actionY;

    @Override
    public boolean onTouchEvent(MotionEvent event){
        // Tap margin around the left drawable in dp, turned into pixels with the screen density;
        // the right side uses the same number as raw pixels.
        final int DRAWABLE_BASE_TAP_AREA_SENSITIVITY = 13;
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN: {

                actionX = (int)event.getX();
                actionY = (int)event.getY();
                // Top and bottom drawables are drawn centred across the text area, so the touch is
                // moved into their own bounds: x from the centre, y from the top or bottom padding.
                final int centreX = actionX - (getWidth() + getCompoundPaddingLeft() - getCompoundPaddingRight()) / 2;

                // The y offset lines the drawable's bounds up with the band just above the bottom
                // padding: the test passes for actionY from getHeight() - paddingBottom - height
                // up to getHeight() - paddingBottom.
                if (drawableBottom != null && drawableBottom.getBounds().contains(centreX + drawableBottom.getBounds().width() / 2,
                        actionY - getHeight() + getPaddingBottom() + drawableBottom.getBounds().height())) {
                    drawableAction = DRAWABLE_ACTION.BOTTOM_DOWN;
                    onDrawableDown(drawableBottom);
                    // Top and bottom hits still pass the event to the superclass, unlike left and
                    // right hits, which consume it.
                    return super.onTouchEvent(event);
                }

                if (drawableTop != null && drawableTop.getBounds().contains(centreX + drawableTop.getBounds().width() / 2,
                        actionY - getPaddingTop())) {
                    drawableAction = DRAWABLE_ACTION.TOP_DOWN;
                    onDrawableDown(drawableTop);
                    return super.onTouchEvent(event);
                }

                if(drawableLeft != null) {
                    final Rect bounds = drawableLeft.getBounds();
                    // Adding 0.5 before the int cast rounds, e.g. density 2.0 gives 13 * 2 + 0.5 =
                    // 26.5, so 26 px.
                    final int scaleFactor = (int) (DRAWABLE_BASE_TAP_AREA_SENSITIVITY * Utilities.getScreenDensity(getContext()) + 0.5);
                    int x = actionX;
                    int y = actionY;

                    if(!bounds.contains(actionX, actionY)) {
                        /** Extends the area for tapping. */
                        x = actionX - scaleFactor;
                        // A miss is shifted up and left by scaleFactor, and an axis that would
                        // reach zero or below keeps its raw value; e.g. a touch at (30, 50) with
                        // scaleFactor 26 becomes (4, 24), then (4, 4) below.
                        y = actionY - scaleFactor;

                        if(x <= 0)
                            x = actionX;
                        if(y <= 0)
                            y = actionY;

                        /** Creates square from the smallest value */
                        if(x < y) {
                            y = x;
                        }
                    }

                    // A left hit returns true, so the superclass never sees this press.
                    if (bounds.contains(x,y)) {
                        drawableAction = DRAWABLE_ACTION.LEFT_DOWN;
                        onDrawableDown(drawableLeft);
                        return true;
                    }
                }

                if(drawableRight != null) {
                    final Rect bounds = drawableRight.getBounds();
                    final int scaleFactor = DRAWABLE_BASE_TAP_AREA_SENSITIVITY;
                    int x, y;

                    x = actionX + scaleFactor;
                    y = actionY - scaleFactor;

                    // x becomes the distance from the view's right edge less the margin, e.g.
                    // width 400 and touch at (380, 40) give x = 400 - 393 = 7 and y = 27; a touch
                    // within 13 px of the edge gets the margin added back.
                    x = getWidth() - x;
                    if(x <= 0)
                        x += scaleFactor;
                    if(y <= 0)
                        y = actionY;


                    if (bounds.contains(x, y)) {
                        drawableAction = DRAWABLE_ACTION.RIGHT_DOWN;
                        onDrawableDown(drawableRight);
                        return true;                    
                    }
                    // Reached only when a right drawable exists and no drawable was hit, so the
                    // touch listener hears only about such misses.
                    if(touchListener != null)
                        touchListener.onTouch(this, event);
                }
            }
            // A miss leaves drawableAction as it was and passes the event on.
            return super.onTouchEvent(event);

            // With no pending press a cancel falls through the move and up cases, whose NONE
            // checks send it on to the superclass.
            case MotionEvent.ACTION_CANCEL:
                if(drawableAction != DRAWABLE_ACTION.NONE) {
                    drawableAction = DRAWABLE_ACTION.NONE;
                    clearDrawableAlphas();
                    return true;
                }

            case MotionEvent.ACTION_MOVE:
                if (drawableAction != DRAWABLE_ACTION.NONE) {
                    // The view's frame in parent coordinates; adding getLeft and getTop to the
                    // event position puts it in the same frame, so this tests whether the finger
                    // left the view.
                    Rect rect = new Rect(getLeft(), getTop(), getRight(), getBottom());
                    if(!rect.contains(getLeft()+(int)event.getX(), getTop()+(int)event.getY())) {
                        drawableAction = DRAWABLE_ACTION.NONE;
                        clearDrawableAlphas();
                    }
                    return true;
                }
            case MotionEvent.ACTION_UP:
                if(drawableAction != DRAWABLE_ACTION.NONE) {

                    // The click goes to the drawable pressed on down, wherever inside the view the
                    // finger is released.
                    switch (drawableAction) {
                        case LEFT_DOWN:
                            onDrawableClicked(drawableLeft,OnDrawableClickListener.DrawablePosition.LEFT);
                            break;

                        case RIGHT_DOWN:
                            onDrawableClicked(drawableRight,OnDrawableClickListener.DrawablePosition.RIGHT);
                            break;
                        case BOTTOM_DOWN:
                            onDrawableClicked(drawableBottom,OnDrawableClickListener.DrawablePosition.BOTTOM);
                            break;
                        case TOP_DOWN:
                            onDrawableClicked(drawableTop,OnDrawableClickListener.DrawablePosition.TOP);
                            break;

                    }
                    drawableAction = DRAWABLE_ACTION.NONE;
                    return true;
                }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void finalize() throws Throwable {
        drawableRight = null;        
        drawableBottom= null;
        drawableLeft= null;        
        drawableTop = null;
        super.finalize();
    }

    private void onDrawableDown(Drawable clicked) {
        // Half alpha (127 of 255) marks the pressed drawable until clearDrawableAlphas runs.
        clicked.setAlpha(127);
    }

    private void onDrawableClicked(Drawable clicked,OnDrawableClickListener.DrawablePosition pos) {
        // The general listener is told first, then the clear helper may empty the text.
        if(drawableListener!=null)
            drawableListener.onDrawableClicked(this, pos);
        if(clearListener!=null)
            clearListener.onDrawableClicked(pos);
        /** Restores the drawable alphas after a short delay. */
        clickHandler.postDelayed(clickRunnable, 200);
    }

    /**
     * Takes a colour resource id, not a colour value; the colour shows for one second, then the
     * colour captured before the change is set back.
     */
    public void notifyTextChange(int color) {

        final int currentColor = getCurrentTextColor();
        setTextColor(getResources().getColor(color));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setTextColor(currentColor);
            }
        }, 1000);
    }

    public void setInputEnabled(boolean enable) {

        // setFocusable(false) also clears focusable-in-touch-mode, so the enabled branch has to
        // set it again, which also makes the view focusable.
        if(enable) {
            setFocusableInTouchMode(true);
            setCustomTextStyle(CustomFontHelper.TEXT_STYLE.normal);
            setTextColor(getResources().getColor(R.color.global_text_color));
        }
        else{
            setFocusable(false);
            setCustomTextStyle(CustomFontHelper.TEXT_STYLE.bold);
            setTextColor(getResources().getColor(R.color.global_edittext_input_disabled));
        }
    }

    public void clearDrawableAlphas(){
        if(drawableLeft!=null)
            drawableLeft.setAlpha(255);
        if(drawableRight!=null)
            drawableRight.setAlpha(255);
        if(drawableBottom!=null)
            drawableBottom.setAlpha(255);
        if(drawableTop!=null)
            drawableTop.setAlpha(255);
    }

    public String getTrimmedText(){
        return getText().toString().trim();
    }

    /**
     * Whitespace-only text counts as empty because the trimmed text is checked.
     */
    public boolean isEmpty(){
        return getTrimmedText().isEmpty();
    }

    public interface OnDrawableClickListener {

        public enum DrawablePosition { TOP, BOTTOM, LEFT, RIGHT }
        public void onDrawableClicked(DrawableEditText caller,DrawablePosition pos);

    }

    public interface OnEditTextTouchListener {

        public void onTouch(View caller, MotionEvent event);

    }

    /**
     * Holds the positions whose click empties the text; addPosition skips duplicates, so each
     * position is stored once.
     */
    private class OnClearClickedListener {

        List<OnDrawableClickListener.DrawablePosition> positions = new ArrayList<OnDrawableClickListener.DrawablePosition>();

        public void onDrawableClicked(OnDrawableClickListener.DrawablePosition pos) {
            if(positions.contains(pos)){
                DrawableEditText.this.setText("");
            }
        }

        public void addPosition(OnDrawableClickListener.DrawablePosition pos){
            if(!positions.contains(pos)){
                positions.add(pos);
            }
        }
    }

    public void setOnDrawableClickListener(OnDrawableClickListener listener) {
        drawableListener = listener;
    }

    public void setOnEditTextTouchListener(OnEditTextTouchListener listener){
        touchListener = listener;
    }

    public void addClearListenerDrawable(OnDrawableClickListener.DrawablePosition pos){
        // The helper is created on first use, and later calls add further positions to it.
        if(clearListener==null)
            clearListener = new OnClearClickedListener();
        clearListener.addPosition(pos);
    }

}
