/*
 * Checks which LVAWatchVideo intent each play path produces, and how the player steps through its
 * list. Each played() call takes one started intent, and when nothing was started it fails on a
 * null intent. Writing a video's file switches its entry from a file name to a local path. The
 * last test builds the player directly from a hand-made intent.
 */
package com.brideno.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.VideoView;

import com.brideno.DaveSammelLearnToPlayTennis.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class LVAWatchVideoTest extends LVAPreviewHarness {

    /** The next player started: its list of videos and its entry time. */
    String played() {
        // getNextStartedActivity removes the intent from Robolectric's queue, so each call sees a
        // different start.
        Intent intent = nextStartedActivity();
        assertEquals(LVAWatchVideo.class.getName(), intent.getComponent().getClassName());
        String videos = intent.getStringExtra("com.brideno.EXTRA_VIDEO_LIST");
        // The list extra wins, with the single-title extra as a fallback, giving for example
        // "serve.mp4 @0".
        return (videos != null ? videos : intent.getStringExtra("com.brideno.EXTRA_VIDEO_TITLE_LD"))
                + " @" + intent.getStringExtra("com.brideno.EXTRA_VIDEO_IN_TIME");
    }

    @Test
    public void playButtonPlaysAPurchasedVideo() throws Exception {
        own("serve");
        start(0, -1, 0);
        ((android.view.ViewGroup) view(R.id.thumbnailLayout)).getChildAt(1).performClick();
        assertEquals("serve.mp4 @0", played());
        // Once the file is written, the same kind of tap names its local path instead of the bare
        // name.
        downloaded(preview().videoToDisplay);
        view(R.id.thumbnailLayout).performClick();
        assertEquals(file("serve.mp4").getPath() + " @0", played());

        own("lessons");
        start(0, -1, 2);
        view(R.id.thumbnailLayout).performClick();
        assertEquals("lessons.mp4 @0", played());
    }

    @Test
    public void unpurchasedVideoPlaysItsPreview() {
        start(0, -1, 0);
        view(R.id.thumbnailLayout).performClick();
        assertEquals("serve_preview.mp4 @0", played());
    }

    @Test
    public void chapterTapPlaysThatChapter() throws Exception {
        own("lessons");
        start(0, -1, 2);
        ListView chapterList = view(R.id.chapterList);
        // Positions 1 and 2 enter at 180 and 480. Writing chapterVideosArray[0] turns position 2's
        // entry into the local lessons.mp4, so both chapters point to that one file.
        chapterList.performItemClick(null, 1, 1);
        assertEquals("lessons.mp4 @180", played());
        downloaded(preview().chapterVideosArray[0]);
        chapterList.performItemClick(null, 2, 2);
        assertEquals(file("lessons.mp4").getPath() + " @480", played());
    }

    @Test
    public void streamVideoPlaysTheChaptersFromTheIndexOn() throws Exception {
        own("footwork");
        start(0, 3, 1);
        // Index 0 lists every chapter from the first on. After only index 1 is written, only that
        // entry becomes a path.
        preview().streamVideo(0);
        assertEquals("split.mp4,recovery.mp4 @0", played());
        downloaded(preview().chapterVideosArray[1]);
        preview().streamVideo(0);
        assertEquals("split.mp4," + file("recovery.mp4").getPath() + " @0", played());

        // With no active network, the next stream call shows this dialog instead of starting the
        // player.
        shadowOf((ConnectivityManager) activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        preview().streamVideo(0);
        assertEquals("Please make sure you are connected to the internet.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void playVideoFromFilePlaysTheDownloadedFileFromTheChapter() {
        start(0, -1, 2);
        // Neither own nor downloaded runs first, yet the expected intent names the local path at
        // 480.
        preview().playVideoFromFile(2);
        assertEquals(file("lessons.mp4").getPath() + " @480", played());
    }

    @Test
    public void playerPlaysTheListFromTheEntryTime() {
        start(0, -1, 0);
        Intent intent = new Intent(activity, LVAWatchVideo.class)
                .putExtra("com.brideno.EXTRA_VIDEO_LIST", "split.mp4,/data/recovery.mp4")
                .putExtra("com.brideno.EXTRA_VIDEO_IN_TIME", "30");
        // "30" is read as seconds and becomes a position of 30000 ms. A bare name is played from
        // the default server URL, and an absolute path becomes a file URI.
        LVAWatchVideo player = Robolectric.buildActivity(LVAWatchVideo.class, intent).setup().get();
        VideoView videoView = player.videoView;
        assertEquals("http://localhost:8000/split.mp4", shadowOf(videoView).getVideoURIString());
        assertEquals(30000, videoView.getCurrentPosition());
        // Each completion moves to the next entry, and after the last entry the player finishes.
        shadowOf(videoView).getOnCompletionListener().onCompletion(null);
        assertEquals("file:///data/recovery.mp4", shadowOf(videoView).getVideoURIString());
        shadowOf(videoView).getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
    }
}
