/*
 * Static view helpers with no state of their own. They scroll a child into sight and then run a
 * callback, build fade animations, change clipping and width up the parent chain, style edit-field
 * errors, show a password only while a button is held, and pick the layout direction. The scroll
 * helpers run the callback at once when nothing moves; otherwise they run it after a fixed delay
 * posted to the scrolled view.
 */
package com.raldeto.ponds.skinadvisorlive.gui;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldeto.ponds.skinadvisorlive.MSAApplication;
import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.Prefs;
import com.raldeto.ponds.skinadvisorlive.data.StringsManager;
import com.raldeto.ponds.skinadvisorlive.data.model.Culture;
import com.raldeto.ponds.skinadvisorlive.gui.dialogs.DialogPopupMessage;
import com.raldeto.ponds.skinadvisorlive.gui.views.NestedScrollViewOverScrollDecorAdapter;
import com.raldeto.ponds.skinadvisorlive.utils.SkinImpactIndexCalculator;

import java.util.Date;

import me.everything.android.ui.overscroll.VerticalOverScrollBounceEffectDecorator;
import me.everything.android.ui.overscroll.adapters.RecyclerViewOverScrollDecorAdapter;

public class UiUtils {

    /**
     * Only tabs already present get the R.layout.tab_item view; tabs added later keep the default
     * look.
     */
    public static void setupTabs(LayoutInflater inflater, TabLayout tabLayout) {

        for (int i = 0, len = tabLayout.getTabCount(); i < len; i++) {

            // attachToRoot is false because setCustomView places the view inside the tab.
            View view = inflater.inflate(R.layout.tab_item, tabLayout, false);

            tabLayout.getTabAt(i).setCustomView(view);

        }
    }

    public static void focusViewInScroll(final NestedScrollView scrollView, final View itemView) {
        focusViewInScroll(scrollView, itemView, new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Removes only the exact lowercase tags <br>, <br/>, <p> and </p>, so "a<br>b" becomes "ab"
     * while <br /> or <P> stay. A null input gives an empty Spanned.
     */
    public static Spanned fromHtmlNoBreakpoints(String str) {
        if (str != null) {
            str = str.replaceAll("<br>", "");
            str = str.replaceAll("<br/>", "");
            str = str.replaceAll("<p>", "");
            str = str.replaceAll("</p>", "");

            return Html.fromHtml(str);
        } else {
            return Html.fromHtml("");
        }
    }

    /**
     * getTop and getBottom are relative to the item's parent, so the comparison with scrollY holds
     * when that parent is the scroll content starting at y 0.
     */
    public static void focusViewInScroll(final NestedScrollView scrollView, final View itemView, final Runnable run) {
        int top = itemView.getTop();
        // The item starts above the window, so its top is aligned with the window top; the
        // callback waits 500 ms, the same length as the animation.
        if (scrollView.getScrollY() > top) {
            ObjectAnimator.ofInt(scrollView, "scrollY", top).setDuration(500).start();
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    run.run();
                }
            }, 500);
        } else if (scrollView.getScrollY() + scrollView.getHeight() < itemView.getBottom()) {
            // Aligns the item's bottom with the window bottom: with height 800, scrollY 0 and
            // bottom 1000, 0 + 800 < 1000 holds and the target scrollY is 200.
            ObjectAnimator.ofInt(scrollView, "scrollY", itemView.getBottom() - scrollView.getHeight()).setDuration(500).start();
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    run.run();
                }
            }, 500);

        } else {
            // Already fully visible, so the callback runs at once on the calling thread.
            run.run();
        }
    }

    /**
     * A RecyclerView child's top is relative to the RecyclerView, so a negative top means the
     * child is cut off above, and smoothScrollBy(0, top) scrolls up by exactly that much.
     */
    public static void focusViewInScroll(final RecyclerView scrollView, final View itemView, final Runnable run) {
        int top = itemView.getTop();
        if (top < 0) {
            scrollView.smoothScrollBy(0, top);
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    run.run();
                }
            }, 500);
        } else if (scrollView.getHeight() < itemView.getBottom()) {
            // Scrolls by the overflow, so height 600 and bottom 750 scroll by 150; the 500 ms wait
            // is fixed, not tied to when the scroll ends.
            scrollView.smoothScrollBy(0, itemView.getBottom() - scrollView.getHeight());
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    run.run();
                }
            }, 500);

        } else {
            run.run();
        }
    }

    /**
     * Always scrolls: to bottom - height + offset over 700 ms when the bottom is hidden, otherwise
     * to top + offset over 500 ms. Both wait 800 ms, past either animation.
     */
    public static void focusViewInScrollWithOffset(final NestedScrollView scrollView, final View itemView, final int offset, final Runnable run) {
        int top = itemView.getTop();
        if (scrollView.getScrollY() + scrollView.getHeight() < itemView.getBottom()) {
            ObjectAnimator.ofInt(scrollView, "scrollY", itemView.getBottom() - scrollView.getHeight() + offset).setDuration(700).start();
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    run.run();
                }
            }, 800);
        } else {
            ObjectAnimator.ofInt(scrollView, "scrollY", top + offset).setDuration(500).start();
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    run.run();
                }
            }, 800);
        }
    }

    // the decorator attaches itself to the view
    public static void addOverscrollBounceEffect(NestedScrollView scrollView) {
        new VerticalOverScrollBounceEffectDecorator(new NestedScrollViewOverScrollDecorAdapter(scrollView));
    }

    public static void addOverscrollBounceEffect(RecyclerView recyclerView) {
        new VerticalOverScrollBounceEffectDecorator(new RecyclerViewOverScrollDecorAdapter(recyclerView));
    }

    /**
     * Changes each ViewGroup ancestor of v, stopping before the first one whose id equals maxId or
     * at a parent that isn't a ViewGroup. If no id matches, the whole chain up to the root
     * changes. Passing false lets v draw outside its ancestors' bounds.
     */
    public static void setAllParentsClip(View v, boolean clipping, int maxId) {
        while (v.getParent() != null && (v.getParent() instanceof ViewGroup) && ((ViewGroup) v.getParent()).getId() != maxId) {
            ViewGroup viewGroup = (ViewGroup) v.getParent();
            viewGroup.setClipChildren(clipping);
            viewGroup.setClipToPadding(clipping);
            v = (View) viewGroup;
        }
    }

    /**
     * Stays hidden for 200 ms, then fades in over 300 ms. fillBefore holds alpha 0 during the
     * delay, and fillAfter keeps the view opaque at the end.
     */
    public static Animation getAlphaAnimationIn() {
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setFillBefore(true);
        alphaAnimation.setStartOffset(200);
        alphaAnimation.setDuration(300);
        return alphaAnimation;
    }

    /**
     * fillAfter leaves the view drawn at alpha 0 while its visibility stays unchanged.
     */
    public static Animation getAlphaAnimationOut() {
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setDuration(300);
        return alphaAnimation;
    }

    /**
     * The top of the visible display frame is where the space taken by system decorations such as
     * the status bar ends.
     */
    public static int getStatusHeight(Activity ctx) {
        Rect rectangle= new Rect();
        Window window= ctx.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        return rectangle.top;
    }

    /**
     * Sets the width of every ancestor of v, but not v itself, to WRAP_CONTENT, then requests
     * layout on the highest View reached.
     */
    public static void forceWrapContent(View v) {
        View current = v;
        while (true) {
            ViewParent parent = current.getParent();
            if (parent != null) {
                try {
                    // The topmost parent may not be a View, so the cast fails and the loop ends
                    // with current on the last real View.
                    current = (View) parent;
                } catch (ClassCastException e) {
                    break;
                }
                ViewGroup.LayoutParams layoutParams = current.getLayoutParams();
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                break;
            }

            if (current.getParent() == null)
                break;
        }
        current.requestLayout();
    }

    /**
     * Shows the absolute change only when both index values exist and differ, so old 40 and new 35
     * gives the decreased message with 5; a null old value skips the calculation.
     */
    public static void popupSIIChange(Context ctx, Integer oldSII, Date date) {
        if (oldSII != null) {
            Integer newSII = SkinImpactIndexCalculator.calculateSkinImpactIndex(date);

            if (newSII != null) {
                String mens = null;
                if (oldSII > newSII)
                    mens = StringsManager.getAsString(R.string.mens_sii_decreased, (oldSII - newSII));
                else if (newSII > oldSII)
                    mens = StringsManager.getAsString(R.string.mens_sii_increased, (newSII - oldSII));

                if (mens != null)
                    DialogPopupMessage.show(ctx, mens);
            }
        }
    }

    public static Drawable getDrawable(Context ctx, int id) {
        Drawable ret;
        // API 21 and later resolve theme attributes through the context's theme; older versions
        // use the overload without one.
        if (Build.VERSION.SDK_INT >= 21) {
            ret = ctx.getResources().getDrawable(id, ctx.getTheme());
        } else {
            ret = ctx.getResources().getDrawable(id);
        }
        return ret;
    }

    public static void showFieldError(boolean error, View edField, View txError, int style) {
        showFieldError(error, edField, txError, null, false, style);
    }

    public static void showFieldError(boolean error, View edField, View txError, TextView txAsterix, boolean asterixOnError) {
        showFieldError(error, edField, txError, txAsterix, asterixOnError, R.style.CustomEditText);
    }

    /**
     * Only R.style.CustomEditText2 picks the grey backgrounds. The asterisk is always recoloured,
     * but its visibility changes only when asterixOnError is true, and INVISIBLE keeps its space.
     */
    public static void showFieldError(boolean error, View edField, View txError, TextView txAsterix, boolean asterixOnError, int style) {
        int asterixColor;
        if (error) {
            asterixColor = ContextCompat.getColor(edField.getContext(), R.color.red_text);

            txError.setVisibility(View.VISIBLE);
            edField.setBackgroundResource(style == R.style.CustomEditText2 ? R.drawable.bg_edit_text_grey_error : R.drawable.bg_edit_text_error);
        } else {
            asterixColor = ContextCompat.getColor(edField.getContext(), R.color.manatee);

            txError.setVisibility(View.GONE);
            edField.setBackgroundResource(style == R.style.CustomEditText2 ? R.drawable.bg_edit_text_grey : R.drawable.bg_edit_text);
        }

        if (txAsterix != null) {
            if (asterixOnError)
                txAsterix.setVisibility(error ? View.VISIBLE : View.INVISIBLE);

            txAsterix.setTextColor(asterixColor);
        }
    }

    public static void enablePeekPassword(final EditText edPass, final ImageView btEye) {
        btEye.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent me) {
                switch (me.getAction()) {
                    //Show Password
                    case MotionEvent.ACTION_DOWN:
                        edPass.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                        btEye.setImageResource(R.drawable.ic_eye2);
                        break;
                    //Hide Password
                    case MotionEvent.ACTION_CANCEL:
                    // CANCEL is treated like UP, so the password is hidden again if the gesture is
                    // interrupted.
                    case MotionEvent.ACTION_UP:
                        edPass.setInputType(InputType.TYPE_CLASS_TEXT
                                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        btEye.setImageResource(R.drawable.ic_eye);
                        break;
                }
                // Returning true, also for ACTION_DOWN, keeps the later UP and CANCEL events
                // coming to this listener.
                return true;
            }
        });
    }

    public static void removeTreeObserver(ViewTreeObserver obs, ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener) {
        // The removeOnGlobalLayoutListener name exists from API 16; older platforms have only
        // removeGlobalOnLayoutListener.
        if (Build.VERSION.SDK_INT >= 16) {
            obs.removeOnGlobalLayoutListener(globalLayoutListener);
        } else {
            obs.removeGlobalOnLayoutListener(globalLayoutListener);
        }
    }

    public static boolean isRTL() {
        // A stored culture decides the direction. Without one, the device configuration is read,
        // which works only from API 17, so older devices report false.
        Culture culture = Prefs.getCulture();
        if (culture != null) {
            return culture.isRighttoleft();
        } else {
            Configuration config = MSAApplication.getInstance().getResources().getConfiguration();
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                    && config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        }
    }

    /**
     * Set View to Lock state
     * @param v
     */
    public static void setLocked(ImageView v) {
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 makes the image greyscale.
        matrix.setSaturation(0);

        ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
        v.setColorFilter(cf);
    }

    /**
     * Set view to Unlocked state
     * @param v
     */
    public static void setUnlocked(ImageView v) {
        // Clears any color filter on the view, including one not set by setLocked.
        v.setColorFilter(null);
    }
}
