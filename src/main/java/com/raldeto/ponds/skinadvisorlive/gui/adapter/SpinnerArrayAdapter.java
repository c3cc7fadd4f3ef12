/*
 * Wraps ArrayAdapter so spinner rows can use a text color, and the closed row a text size, chosen
 * at runtime. Each value is applied on top of the row the base adapter builds. A zero in either
 * field keeps the layout's own value.
 */
package com.raldeto.ponds.skinadvisorlive.gui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.raldeto.ponds.skinadvisorlive.MSAApplication;
import com.raldeto.ponds.skinadvisorlive.R;

import java.util.List;

/**
 * {@link ArrayAdapter} para componentes spinner y poder cambiar la propiedades
 * de las vistas como la tipografía de letra, etc.
 *
 */
public class SpinnerArrayAdapter<T> extends ArrayAdapter<T>
{
    /**
     * Zero means "not set", so a resolved color whose int value is 0 is never applied.
     */
    private int textColor = 0;
    private float textSize = 0;

    public SpinnerArrayAdapter(Context ctx, List<T> items)
    {
        super(ctx, R.layout.spinner_item, items);
        setDropDownViewResource(R.layout.spinner_dropdown_item);
    }

    /**
     * Takes a color resource id, not a color value, and resolves it once through the application's
     * resources.
     */
    public void setTextColor(int textColor)
    {
        this.textColor = MSAApplication.getInstance().getResources().getColor(textColor);
    }

    /**
     * Interpreted in sp when applied; 0 leaves the layout size.
     */
    public void setTextSize(float textSize)
    {
        this.textSize = textSize;
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The cast relies on the spinner_item layout being a bare TextView, as ArrayAdapter
        // requires when no text view id is given.
        TextView view = (TextView) super.getView(position, convertView, parent);
        if (textColor != 0)
            view.setTextColor(textColor);
        if (textSize != 0)
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        // Only the color reaches dropdown rows; the text size is not applied here.
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        if (textColor != 0)
            view.setTextColor(textColor);
        return view;
    }
}
