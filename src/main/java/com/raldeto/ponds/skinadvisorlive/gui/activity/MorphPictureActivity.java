package com.raldeto.ponds.skinadvisorlive.gui.activity;

import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.widget.SeekBar;

import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.gui.activity.common.BaseActivity;
import com.raldeto.ponds.skinadvisorlive.gui.views.MorphStaticView;
import com.raldeto.ponds.skinadvisorlive.utils.OnOneOffClickListener;

/**
 * Before/after of the skin analysis: the original picture ("imageOriginal") lies over the treated
 * one ("imageTreated"), both a path or base64 ("image*Format"), and the slider fades from one to
 * the other. In "modalMode" the screen comes up from the bottom and leaves the same way.
 */
public class MorphPictureActivity extends BaseActivity {
    private MorphStaticView morphView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_morph_picture);
        supportPostponeEnterTransition();

        final View container = findViewById(R.id.morph_layContainer);
        morphView = (MorphStaticView) findViewById(R.id.morph_view);
        ViewCompat.setTransitionName(morphView, "MorphView");

        boolean base64 = "base64".equals(getIntent().getStringExtra("imageOriginalFormat"));
        morphView.loadImages(getIntent().getStringExtra("imageOriginal"), getIntent().getStringExtra("imageTreated"), base64,
                new MorphStaticView.StatusListener() {
                    @Override
                    public void onReady() {
                        container.post(new Runnable() {
                            @Override
                            public void run() {
                                morphView.configureContainer(container);
                                supportStartPostponedEnterTransition();
                            }
                        });
                    }

                    @Override
                    public void onError() {
                        supportStartPostponedEnterTransition();
                    }
                });

        SeekBar seek = (SeekBar) findViewById(R.id.morph_seek);
        seek.setMax(100);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                morphView.getImTop().setAlpha(1f - progress / 100f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        findViewById(R.id.morph_btClose).setOnClickListener(new OnOneOffClickListener() {
            @Override
            public void onOneClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (getIntent().getBooleanExtra("modalMode", false)) {
            finish();
        } else {
            supportFinishAfterTransition();
        }
    }

    @Override
    public void finish() {
        super.finish();
        if (getIntent().getBooleanExtra("modalMode", false)) {
            overridePendingTransition(R.anim.activity_no_change, R.anim.activity_out_to_botom);
        }
    }
}
