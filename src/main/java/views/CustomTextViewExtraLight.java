/*
 * A TextView that always shows the Roboto Light asset font. It applies the font from every
 * constructor and again whenever setTypeface(Typeface, int) is called. The font comes from
 * TypefaceCache, so all instances share one Typeface object.
 */
package views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextViewExtraLight extends TextView {

    public CustomTextViewExtraLight(Context context) {
        super(context);
        applyFont();
    }

    public CustomTextViewExtraLight(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    public CustomTextViewExtraLight(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont();
    }

    /**
     * Apply Roboto Light font on the tv
     */
    public void applyFont() {
        Typeface robotoRegular = TypefaceCache.loadTypeface(getContext(), "fonts/Roboto_Light.ttf");
        // Calls the one-argument setTypeface, which this class does not override, so the call does
        // not loop back into the override below.
        super.setTypeface(robotoRegular);
    }

    @Override
    public void setTypeface(Typeface typeface, int style) {
        // Both branches load the same asset, so the style argument does not change which font is
        // shown.
        if (style == Typeface.BOLD) {
            Typeface robotoBold = TypefaceCache.loadTypeface(getContext(), "fonts/Roboto_Light.ttf");
            super.setTypeface(robotoBold);
        } else {
            Typeface robotoRegular = TypefaceCache.loadTypeface(getContext(), "fonts/Roboto_Light.ttf");
            super.setTypeface(robotoRegular);
        }
    }
}
