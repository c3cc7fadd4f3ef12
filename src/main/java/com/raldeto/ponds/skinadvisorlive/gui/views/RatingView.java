/*
 * Row of five star images showing a float rating as full, half or empty stars. After
 * enableEdition, tapping a star sets a whole-number rating equal to that star's position, while
 * the view is enabled.
 */
package com.raldeto.ponds.skinadvisorlive.gui.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.raldeto.ponds.skinadvisorlive.R;

public class RatingView extends LinearLayout implements View.OnClickListener{

    private float rating = 0;
    private ImageView[] stars;

    public RatingView(Context context) {
        super(context);
        init();
    }

    public RatingView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RatingView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.HORIZONTAL);
        inflate(getContext(), R.layout.view_rating, this);

        // The array order matches stars 1 to 5, so star i lives at index i - 1.
        stars = new ImageView[5];

        stars[0] = (ImageView) findViewById(R.id.rating_icStar1);
        stars[1] = (ImageView) findViewById(R.id.rating_icStar2);
        stars[2] = (ImageView) findViewById(R.id.rating_icStar3);
        stars[3] = (ImageView) findViewById(R.id.rating_icStar4);
        stars[4] = (ImageView) findViewById(R.id.rating_icStar5);
        refreshStars();
    }

    public void setRating(float rating) {
        this.rating = rating;
        refreshStars();
    }

    public float getRating() {
        return rating;
    }

    private void refreshStars() {
        // Example rating 3.5: stars 1 to 3 are filled, star 4 is half (3.5 >= 3.5) and star 5 is
        // empty. At 3.4, star 4 is empty. The rating is not clamped, so values above 5 fill every
        // star and negative values empty every star.
        for(int i=1; i<=5; i++) {
            if(rating >= i) {
                stars[i-1].setImageResource(R.drawable.star_filled);
            } else if(rating >= i - 0.5f) {
                stars[i-1].setImageResource(R.drawable.star_half);
            } else {
                stars[i-1].setImageResource(R.drawable.star_empty);
            }
        }
    }

    /**
     * Each star's tag holds its position 1 to 5, which onClick reads back.
     */
    public void enableEdition() {
        for(int i=1; i<=5; i++) {
            ImageView star = stars[i-1];
            star.setTag(i);
            star.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        if(isEnabled() && v.getTag() != null) {
            // The tag is an Integer unboxed by the cast. Clicks on a disabled view, or on views
            // without a tag, leave the rating unchanged.
            setRating((int)v.getTag());
        }
    }
}
