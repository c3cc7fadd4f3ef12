/*
 * Is a text view that loads its typeface from an asset path and its text from a string key
 * resolved through StringsManager, both read from the FontTextView styleable attributes. It also
 * sets its text direction from the stored culture. Only the constructors that take attributes do
 * this; the one-argument constructor leaves the view as the superclass creates it. A helper sets
 * HTML text with a rounded colored background span.
 */
package com.raldeto.ponds.skinadvisorlive.gui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.ColorRes;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;

import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.Prefs;
import com.raldeto.ponds.skinadvisorlive.data.StringsManager;
import com.raldeto.ponds.skinadvisorlive.data.model.Culture;
import com.raldeto.ponds.skinadvisorlive.utils.Log;
import com.raldeto.ponds.skinadvisorlive.utils.RoundedBackgroundSpan;
import com.raldeto.ponds.skinadvisorlive.utils.Utils;

public class FontTextView extends AppCompatTextView {
    private static final String TAG = "TextView";

    public FontTextView(Context context) {
        super(context);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
        setTextId(context, attrs);
        initLocale();
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
        setTextId(context, attrs);
        initLocale();
    }

    /**
     * setTextDirection exists only from API 17, hence the version check. The stored culture picks
     * RTL or LTR; without a culture, the direction is inherited from the parent.
     */
    private void initLocale() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Culture culture = Prefs.getCulture();
            if (culture != null) {
                setTextDirection(culture.isRighttoleft() ? TEXT_DIRECTION_RTL : TEXT_DIRECTION_LTR);
            } else {
                setTextDirection(TEXT_DIRECTION_INHERIT);
            }
        }
    }

    /**
     * Attribute index 0 holds the font asset path. When it is absent, the font named by the
     * default font string resource is used.
     */
    private void setCustomFont(Context ctx, AttributeSet attrs) {
        TypedArray ta = ctx.obtainStyledAttributes(attrs, R.styleable.FontTextView);
        String customFont = ta.getString(0);
        ta.recycle();
        if (customFont != null) {
            setCustomFont(ctx, customFont);
        } else {
            setCustomFont(ctx, ctx.getString(R.string.font_default));
        }
    }

    private void setTextId(Context ctx, AttributeSet attrs) {
        TypedArray ta = ctx.obtainStyledAttributes(attrs, R.styleable.FontTextView);
        String textId = ta.getString(1);
        ta.recycle();
        if (textId != null) {
            setTextId(textId);
        }
    }

    /**
     * In the layout editor a non-empty text is replaced with "<key>" so the key can be seen. At
     * runtime the text is replaced only when the lookup returns non-empty text, so an unknown key
     * keeps the text from the layout.
     */
    public void setTextId(String textId) {
        if (isInEditMode()) {
            if (getText().length() > 0) {
                setText("<" + textId + ">");
            }
        } else {
            CharSequence string = StringsManager.getString(textId);
            if (string.length() > 0) {
                setText(string);
            }
        }
    }

    public void setTextId(@StringRes int textIdStringRes) {
        if (isInEditMode()) {
            if (getText().length() > 0) {
                setText("<" + getContext().getString(textIdStringRes) + ">");
            }
        } else {
            CharSequence string = StringsManager.getString(textIdStringRes);
            if (string.length() > 0) {
                setText(string);
            }
        }
    }

    /**
     * Returns false and keeps the current typeface when the asset cannot be loaded; the error is
     * only logged.
     */
    public boolean setCustomFont(Context ctx, String asset) {
        Typeface tf;
        try {
            tf = Typeface.createFromAsset(ctx.getAssets(), asset);
        } catch (Exception e) {
            Log.e(TAG, "Unable to load typeface: " + e.getMessage());
            return false;
        }
        setTypeface(tf);
        return true;
    }


    /**
     * Adds a space before parsing, then applies the span to all but the last character, so the
     * background stops before that space. For example, "Hi" becomes "Hi " with length 3, and the
     * span covers 0 to 2. The trailing whitespace is trimmed before the text is set.
     */
    public void setTextWithBackground(String html, @ColorRes int bgResColor) {
        html += " ";
        Spanned spanned = Html.fromHtml(html);
        Spannable spannable = new SpannableString(spanned);
        int padding = 4;
        RoundedBackgroundSpan backgroundSpan = new RoundedBackgroundSpan(ContextCompat.getColor(getContext(), bgResColor), padding, padding);
        spannable.setSpan(backgroundSpan, 0, spanned.length() - 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // Sets a 4 dp shadow radius in a transparent color, so no shadow is visible.
        setShadowLayer(Utils.convertDpToPixel(4F), 0, 0,  Color.TRANSPARENT);
        setText(Utils.trimTrailingWhitespace(spannable), BufferType.SPANNABLE);
    }


}
