/*
 * Is a ToggleButton that mirrors its checked state to a separate TextView, showing one text and
 * the theme accent color when on and another text with the label's original color when off. The
 * button keeps its own internal change listener and keeps any external listener in a field, so the
 * label is updated on every change. Hiding or showing the button also hides or shows the label.
 */
package com.raldeto.ponds.skinadvisorlive.gui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.StringsManager;
import com.raldeto.ponds.skinadvisorlive.utils.Utils;

public class ExternalTextToggleButton extends ToggleButton {

    private TextView textView = null;
    private int colorDefault;
    private int colorAccent;
    private String customTextOn;
    private String customTextOff;
    private OnCheckedChangeListener onCheckedCheckListener;

    public ExternalTextToggleButton(Context context) {
        super(context);
        init();
    }

    public ExternalTextToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ExternalTextToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    /**
     * Registers the internal listener through super, so the override below cannot replace it. On
     * each change the external listener runs first and the label is updated afterwards.
     */
    private void init() {
        colorAccent = Utils.getColorTheme(getContext(), R.attr.colorAccent);
        super.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (onCheckedCheckListener != null) {
                    onCheckedCheckListener.onCheckedChanged(compoundButton, checked);
                }
                updateText(checked);
            }
        });

    }

    public void updateText(boolean checked) {
        if (textView != null) {
            textView.setText(checked ? customTextOn : customTextOff);
            textView.setTextColor(checked ? colorAccent : colorDefault);
        }

    }

    /**
     * Stores the caller's listener instead of installing it, so the internal listener that updates
     * the label stays in place.
     */
    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.onCheckedCheckListener = listener;
    }

    /**
     * Resolves both resource ids through StringsManager, then applies them through the String
     * overload.
     */
    public void setCustomText(int customTextOn, int customTextOff) {
        setCustomText(StringsManager.getAsString(customTextOn), StringsManager.getAsString(customTextOff));
    }

    public void setCustomText(String customTextOn, String customTextOff) {
        this.customTextOff = customTextOff;
        this.customTextOn = customTextOn;
        updateText(isChecked());
    }

    /**
     * Records the label's current text color as the "off" color and then syncs the label at once.
     * On a checked button, a second call on the same label would record the accent color as the
     * default, so call it once per label. Passing null detaches the label.
     */
    public void setTextView(TextView textView) {
        this.textView = textView;
        if (textView != null) {
            this.colorDefault = textView.getCurrentTextColor();
            updateText(isChecked());
        }
    }

    /**
     * Keeps the label's visibility in step with the button's.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (textView != null) {
            textView.setVisibility(visibility);
        }
    }
}
