package com.raldeto.ponds.skinadvisorlive.gui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.Prefs;
import com.raldeto.ponds.skinadvisorlive.data.StringsManager;
import com.raldeto.ponds.skinadvisorlive.data.model.Culture;
import com.raldeto.ponds.skinadvisorlive.utils.Log;

/**
 * EditText with the app's font (attribute customFont, or the default font) and the culture's text
 * direction, like FontTextView; its textId attribute gives the hint.
 */
public class FontEditText extends AppCompatEditText {
    private static final String TAG = "EditText";

    public FontEditText(Context context) {
        super(context);
    }

    public FontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FontEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context ctx, AttributeSet attrs) {
        TypedArray ta = ctx.obtainStyledAttributes(attrs, R.styleable.FontTextView);
        String customFont = ta.getString(0);
        String textId = ta.getString(1);
        ta.recycle();

        try {
            setTypeface(Typeface.createFromAsset(ctx.getAssets(), customFont != null ? customFont : ctx.getString(R.string.font_default)));
        } catch (Exception e) {
            Log.e(TAG, "Unable to load typeface: " + e.getMessage());
        }

        if (textId != null && !isInEditMode()) {
            CharSequence hint = StringsManager.getString(textId);
            if (hint.length() > 0) {
                setHint(hint);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !isInEditMode()) {
            Culture culture = Prefs.getCulture();
            if (culture != null) {
                setTextDirection(culture.isRighttoleft() ? TEXT_DIRECTION_RTL : TEXT_DIRECTION_LTR);
            }
        }
    }
}
