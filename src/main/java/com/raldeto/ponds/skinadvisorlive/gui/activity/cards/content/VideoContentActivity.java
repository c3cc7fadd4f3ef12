/*
 * Plays a content card's video inline over the detail screen's cover area, in place of the GIF
 * layout, and reports how far it was watched to analytics. Setup inflates the player and wires a
 * play button. Binding rewrites the URL, routes it through a proxy cache and installs prepare and
 * completion listeners. Play state lives in two flags, isPlayCalled and isVideoPrepared, that
 * stopVideo resets together. Watch progress collects in maxSecondsViewed from inline playback and
 * the full-screen player, and is sent when the user leaves with back.
 */
package com.raldeto.ponds.skinadvisorlive.gui.activity.cards.content;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.text.Html;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.raldeto.ponds.skinadvisorlive.MSAApplication;
import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.AnalyticsManager;
import com.raldeto.ponds.skinadvisorlive.data.model.contentcards.ContentCardVideo;
import com.raldeto.ponds.skinadvisorlive.gui.activity.FullScreenVideoActivity;

/**
 * Activity to show the video content
 */
public class VideoContentActivity extends BaseContentDetailActivity {

    private String videoPath;
    private VideoView videoView;
    /**
     * Millisecond position saved when the user pauses, used to resume from the same point.
     */
    private int seekVideo = 0;
    private boolean isVideoPrepared = false;
    private boolean isPlayCalled = false;
    private ContentCardVideo videoCard;
    /**
     * Furthest whole second reached so far. It is reported on back press and zeroed after
     * completion so that a finished video is not reported twice.
     */
    private int maxSecondsViewed = 0;

    @Override
    public int getSubLayoutResId() {
        return R.layout.activity_content_gif_video;
    }

    @Override
    public void afterCreate() {
        super.afterCreate();
        // configure must run before bind, because bind uses the videoView that configure assigns.
        configure();
        bind();
    }

    private void configure() {
        ViewGroup layCover = (ViewGroup) findViewById(R.id.contdet_layCover);
        ViewGroup layVideo = (ViewGroup) getLayoutInflater().inflate(R.layout.activity_content_video_sublayout, layCover, false);
        videoView = (VideoView) layVideo.findViewById(R.id.cvid_videoViewDef);

        //play button
        View btPlay = layVideo.findViewById(R.id.cvid_btPlay);
        // A single tap while playing opens full screen at the current millisecond position; any
        // other single tap goes to onPlayPressed.
        final GestureDetector gestureDetector = new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (videoView.isPlaying()) {
                    FullScreenVideoActivity.open(ctx, videoCard.getVideo(), videoView.getCurrentPosition());
                } else {
                    onPlayPressed();
                }
                return super.onSingleTapConfirmed(e);
            }
        });
        btPlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        layCover.addView(layVideo);

        //remove unnecessary GIF layout
        View layGif = findViewById(R.id.cgif_layGif);
        ((ViewGroup) layGif.getParent()).removeView(layGif);
    }

    private void bind() {
        videoCard = contentCard.getVideo();
        TextView txText = (TextView) findViewById(R.id.cgif_txText);
        txText.setText(Html.fromHtml(videoCard.getText()));

        videoPath = videoCard.getVideo();
        videoPath = videoPath.replace("http:", "https:");
        videoPath = videoPath.replace("media.example/", "media-accelerate.example/");
        videoPath = videoPath.replace("media-regional.example/media/", "media-accelerate.example/");
        // If the proxy lookup throws, videoPath keeps the rewritten direct URL.
        if (videoPath.startsWith("http")) {
            try {
                videoPath = MSAApplication.getProxyCache().getProxyUrl(videoPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        videoView.setVideoPath(videoPath);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                isVideoPrepared = true;
                //hide progress ring
                findViewById(R.id.cvid_pbLoading).setVisibility(View.GONE);
                // If play has not been requested yet, playback is held paused once preparation
                // finishes.
                if (!isPlayCalled) {
                    videoView.pause();
                }

            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Reports the full duration in whole seconds, for example 95800 ms becomes 95.
                AnalyticsManager.registerEventContentCardMedia(videoCard.getVideo(), videoView.getDuration() / 1000);
                maxSecondsViewed = 0;
                stopVideo();
                findViewById(R.id.cvid_videoViewLayout).setVisibility(View.GONE);
            }
        });

    }

    private void onPlayPressed() {
        try {
            // A tap before preparation shows the layout and spinner and calls start. A repeat tap
            // while still preparing matches neither branch and does nothing.
            if (!isPlayCalled && !isVideoPrepared) {
                //call play before video prepared - wait for prepared event
                isPlayCalled = true;
                findViewById(R.id.cvid_videoViewLayout).setVisibility(View.VISIBLE);
                findViewById(R.id.cvid_pbLoading).setVisibility(View.VISIBLE);
                videoView.start();
            } else if (isVideoPrepared) {
                // Once prepared, taps toggle: playing saves the position and pauses; paused with
                // the layout visible seeks to the saved position and resumes.
                if (videoView.isPlaying()) {
                    seekVideo = videoView.getCurrentPosition();
                    videoView.pause();
                } else {
                    if (findViewById(R.id.cvid_videoViewLayout).getVisibility() == View.VISIBLE) {
                        videoView.seekTo(seekVideo);
                        videoView.start();
                    } else {
                        // A hidden layout means playback was reset, so playback starts with
                        // seekVideo at zero.
                        findViewById(R.id.cvid_videoViewLayout).setVisibility(View.VISIBLE);
                        videoView.start();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onPause() {
        stopVideo();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Full-screen returns its position in milliseconds, for example 45300 becomes 45
            // seconds, and only raises the maximum. Playback stops whatever the result code.
            int position = data.getIntExtra("position", 0);
            int seconds = position / 1000;
            if (seconds > maxSecondsViewed) {
                maxSecondsViewed = seconds;
            }
        }
        stopVideo();
    }

    private void stopVideo() {
        // Progress is captured before stopPlayback, since afterwards the position can no longer be
        // read.
        if (videoView.isPlaying()) {
            int position = videoView.getCurrentPosition() / 1000;
            if (position > maxSecondsViewed) {
                maxSecondsViewed = position;
            }
        }
        isPlayCalled = false;
        isVideoPrepared = false;
        findViewById(R.id.cvid_videoViewLayout).setVisibility(View.GONE);
        seekVideo = 0;
        videoView.stopPlayback();
        // Setting the path again loads the video afresh. Its prepare callback then finds
        // isPlayCalled false and keeps it paused for the next tap.
        videoView.setVideoPath(videoPath);
    }

    @Override
    public void onBackPressed() {
        // Stopping first folds the current position into maxSecondsViewed before it is reported;
        // zero seconds sends no event.
        stopVideo();
        if (maxSecondsViewed > 0 && videoCard != null) {
            AnalyticsManager.registerEventContentCardMedia(videoCard.getVideo(),
                    maxSecondsViewed);
        }
        super.onBackPressed();
    }
}
