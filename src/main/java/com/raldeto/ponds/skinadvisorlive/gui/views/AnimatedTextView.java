/*
 * Animates a TextView counting up from 0 to a target integer, shown with locale digit grouping and
 * an optional suffix. The static helper wraps the TextView in an instance whose setText(int) the
 * ObjectAnimator calls by the property name "Text". It then posts a write of the exact target for
 * just after the animation's duration.
 */
package com.raldeto.ponds.skinadvisorlive.gui.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.raldeto.ponds.skinadvisorlive.utils.Log;

import java.text.NumberFormat;

public class AnimatedTextView {

    private final TextView textView;
    private int value = 0;
    private String sfx;

    public AnimatedTextView(TextView textView) {
        this.textView = textView;
    }

    public int getText() {
        return this.value;
    }

    /**
     * Setter for the animator's "Text" property. The value is formatted with the default locale's
     * NumberFormat; for example, 12345 with the suffix "%" becomes "12,345%" in an English locale.
     */
    public void setText(int text) {
        value = text;
        this.textView.setText(String.format("%s%s", NumberFormat.getInstance().format(text), sfx));
    }

    public void setSfx(String sfx) {
        this.sfx = sfx;
    }


    public static ObjectAnimator animateTextView(TextView textView, int maxValue, int duration) {
        return animateTextView(textView, maxValue, duration, "");
    }

    public static ObjectAnimator animateTextView(TextView textView, int maxValue, int duration, String sfx) {
        final AnimatedTextView animatedTextView = new AnimatedTextView(textView);
        animatedTextView.setSfx(sfx);
        // Starts at 0 and eases toward maxValue through DecelerateInterpolator, so the numbers
        // slow down as they near the end.
        ObjectAnimator textAnimator = ObjectAnimator.ofInt(animatedTextView, "Text", 0, maxValue);
        textAnimator.setDuration(duration);
        textAnimator.setInterpolator(new DecelerateInterpolator());
        textAnimator.start();
        textAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                Log.w("Animator", "End");
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                Log.w("Animator", "Canceled");
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        // Runs 1 ms after the duration and writes the final formatted value straight to the
        // TextView, so the label ends exactly on maxValue.
        textView.postDelayed(new Runnable() {
            @Override
            public void run() {
                textView.setText(String.format("%s%s", NumberFormat.getInstance().format(maxValue), sfx));
            }
        }, duration + 1);

        return textAnimator;
    }


}
