/*
 * A full-screen dialog that shows an HTML-formatted message in a bubble that slides in from the
 * bottom. A tap anywhere on the outer layout dismisses it. The static show() builds and displays
 * the dialog in one call.
 */
package com.raldeto.ponds.skinadvisorlive.gui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.raldeto.ponds.skinadvisorlive.R;

public class DialogPopupMessage extends Dialog {

    private final String message;

    public DialogPopupMessage(Context ctx, String message) {
        super(ctx, R.style.FullScreenDialog);
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_popup);
        // This runs after setContentView so the window stretches to fill the screen instead of
        // wrapping the bubble.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        View layPopup = findViewById(R.id.popup_layBubble);
        ((TextView) findViewById(R.id.popup_txMens)).setText(Html.fromHtml(message));

        // The slide_from_bottom animation is applied only to the bubble, not to the full-screen
        // backdrop.
        layPopup.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_from_bottom));

        findViewById(R.id.popup_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }


    /**
     * A convenience method. The message is interpreted as HTML by Html.fromHtml in onCreate.
     */
    public static void show(Context ctx, String message) {
        DialogPopupMessage dialog = new DialogPopupMessage(ctx, message);
        dialog.show();
    }
}
