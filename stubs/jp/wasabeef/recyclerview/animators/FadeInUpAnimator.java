// Small replacement for recyclerview-animators' FadeInUpAnimator (the served 1.1.0 predates support library 28's ItemAnimator): added items fade in rising from below.
package jp.wasabeef.recyclerview.animators;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class FadeInUpAnimator extends DefaultItemAnimator {

    @Override
    public boolean animateAdd(final RecyclerView.ViewHolder holder) {
        final View view = holder.itemView;
        view.setAlpha(0f);
        view.setTranslationY(view.getHeight() * 0.25f);
        dispatchAddStarting(holder);
        view.animate().alpha(1f).translationY(0f).setDuration(getAddDuration()).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.animate().setListener(null);
                view.setAlpha(1f);
                view.setTranslationY(0f);
                dispatchAddFinished(holder);
            }
        }).start();
        return false;
    }
}
