// Stand-in for overscroll-decor's view adapter: tells the bounce effect whether its view is scrolled to either end.
package me.everything.android.ui.overscroll.adapters;

import android.view.View;

public interface IOverScrollDecoratorAdapter {

    View getView();

    boolean isInAbsoluteStart();

    boolean isInAbsoluteEnd();
}
