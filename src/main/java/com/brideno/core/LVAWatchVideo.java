/*
 * Plays the list of videos it is given in a full-screen VideoView with standard controls. The
 * first video starts at the entry time and later ones from the start. A completion listener
 * advances videoIndex and closes the activity after the last video.
 */
package com.brideno.core;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.File;

/**
 * The player. It plays a comma-separated list of videos (com.brideno.EXTRA_VIDEO_LIST), or one
 * downloaded file (com.brideno.EXTRA_VIDEO_TITLE_LD), from the entry time in seconds
 * (com.brideno.EXTRA_VIDEO_IN_TIME), and goes on to the next video of the list when one ends.
 * A local path plays as a file; a filename streams from the video URL setting.
 */
public class LVAWatchVideo extends Activity {

    String[] videos;
    /**
     * Index into videos of the one playing. Only the completion listener advances it.
     */
    int videoIndex = 0;
    VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoView = new VideoView(this);
        videoView.setMediaController(new MediaController(this));
        setContentView(videoView);

        String videoList = getIntent().getStringExtra("com.brideno.EXTRA_VIDEO_LIST");
        if (videoList == null) {
            // When the list extra is missing, the downloaded-file extra is read instead. If
            // neither is set, the split below has nothing to work on.
            videoList = getIntent().getStringExtra("com.brideno.EXTRA_VIDEO_TITLE_LD");
        }
        // The split does no trimming: "a.mp4,b.mp4" gives two names, but a space after a comma
        // stays part of the next name.
        videos = videoList.split(",");
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                videoIndex++;
                if (videoIndex < videos.length) {
                    // Every video after the first starts at zero seconds.
                    playVideo(0);
                } else {
                    finish();
                }
            }
        });
        // The extra must hold an integer string, or parseInt throws and the activity never starts.
        playVideo(Integer.parseInt(getIntent().getStringExtra("com.brideno.EXTRA_VIDEO_IN_TIME")));
    }

    void playVideo(int entryTime) {
        String video = videos[videoIndex];
        // A name starting with "/" is an absolute local path and plays as a file URI. Any other
        // name is appended to the VideoURL setting and streamed.
        videoView.setVideoURI(video.startsWith("/") ? Uri.fromFile(new File(video))
                : Uri.parse(LVATabUtilities.getPropertyTabAppDefault("VideoURL", null, "") + video));
        // Seconds become milliseconds: an entry time of 90 seeks to 90000.
        videoView.seekTo(entryTime * 1000);
        videoView.start();
    }
}
