package com.evnenix.ipaygold.fedex.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.evnenix.ipaygold.fedex.utils.CustomFontHelper;

/**
 * Base edit text of the app's custom views; its text style can be switched between normal and
 * bold.
 */
public class FontEditText extends EditText {

    public FontEditText(Context context, AttributeSet attrs) {
        // Goes to EditText(Context, AttributeSet) so the platform editTextStyle defaults apply.
        super(context, attrs);
    }

    public FontEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCustomTextStyle(CustomFontHelper.TEXT_STYLE style) {
        switch (style) {
            case normal:
                setTypeface(Typeface.DEFAULT);
                break;
            case bold:
                setTypeface(Typeface.DEFAULT_BOLD);
                break;
        }
    }
}
