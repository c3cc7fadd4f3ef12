/*
 * Plays a video full screen from the path in the intent, starting at a given millisecond offset.
 * HTTP paths are routed through the application's proxy cache. Leaving through Back, the close
 * button or the end of the video returns "resume" and "position" to the caller under RC_VIDEO so
 * it can continue from there. The suspended flag, set between onPause and onResume, stops a Back
 * in that window from writing a result.
 */
package com.raldeto.ponds.skinadvisorlive.gui.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.raldeto.ponds.skinadvisorlive.MSAApplication;
import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.gui.activity.common.BaseActivity;
import com.raldeto.ponds.skinadvisorlive.utils.OnOneOffClickListener;

public class FullScreenVideoActivity extends BaseActivity {
    private VideoView videoView;
    private int seekTime;
    private boolean finished = false;
    /**
     * True from onPause until onResume; onBackPressed skips writing a result while it is set.
     */
    private boolean suspended = false; // was paused and may be not interracted yet
    /**
     * Request code used by open(); callers match it in onActivityResult to read resume and
     * position.
     */
    public static final int RC_VIDEO = 50;
    private boolean isVideoPrepared;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video);

        String videoPath = getIntent().getStringExtra("videoPath");
        // The "http" prefix also covers https; if the proxy lookup throws, the original URL is
        // used unchanged.
        if(videoPath.startsWith("http")) {
            try {
                videoPath = MSAApplication.getProxyCache().getProxyUrl(videoPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        int startTime = getIntent().getIntExtra("startTime", 0);

        videoView = (VideoView) findViewById(R.id.video_view);
        videoView.setVideoPath(videoPath);
        // startTime is in milliseconds and is applied before start() so playback begins there.
        videoView.seekTo(startTime);
        videoView.setMediaController(new MediaController(ctx));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                isVideoPrepared = true;
                findViewById(R.id.video_pb).setVisibility(View.GONE);
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Marks completion so onBackPressed reports the full duration instead of a
                // possibly short current position.
                finished = true; // finished video
                onBackPressed();
            }
        });
        videoView.start();


        findViewById(R.id.video_btClose).setOnClickListener(new OnOneOffClickListener() {
            @Override
            public void onOneClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        if(videoView != null && !suspended) {
            Intent intent = new Intent();
            intent.putExtra("resume", videoView.isPlaying());
            int currentPosition = videoView.getCurrentPosition();
            if(finished) {
                // A finished video reports at least its duration, e.g. a position of 59800 with a
                // duration of 60000 returns 60000.
                currentPosition = Math.max(currentPosition, videoView.getDuration());
            }
            intent.putExtra("position", currentPosition);
            setResult(RESULT_OK, intent);
            // Playback stops only after the playing state and position have been read into the
            // result.
            videoView.stopPlayback();
        }
        super.onBackPressed();
    }

    public static void open(Activity ctx, String path, int position) {
        Intent intent = new Intent(ctx, FullScreenVideoActivity.class);
        intent.putExtra("videoPath", path);
        intent.putExtra("startTime", position);
        ctx.startActivityForResult(intent, RC_VIDEO);
    }

    @Override
    protected void onPause() {
        // Pauses playback and sets suspended; onResume clears the flag but does not restart the
        // video.
        if(videoView != null) {
            if(videoView.isPlaying()) {
                videoView.pause();
            }
        }
        suspended = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        suspended = false;
    }
}
