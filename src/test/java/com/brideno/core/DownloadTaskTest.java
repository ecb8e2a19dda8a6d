/*
 * Drives the preview's round button through downloading, cancelling and deleting, against files
 * served by the test harness. The harness holds each reply at half until the gate latch is
 * released, so the in-progress state can be checked. Each test marks products as owned before
 * calling start, so the preview sees them as purchased. It then waits on polled conditions until
 * the background download tasks have finished.
 */
package com.brideno.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brideno.DaveSammelLearnToPlayTennis.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

public class DownloadTaskTest extends LVAPreviewHarness {

    boolean tasksFinished() {
        // Returns true when every task the preview started has finished. With no tasks started it
        // is also true.
        for (DownloadTask task : preview().downloadTasks) {
            if (task.getStatus() != AsyncTask.Status.FINISHED) {
                return false;
            }
        }
        return true;
    }

    String dialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /** Starts a purchased video with its file served, the replies held at half until released. */
    void startServed(String productId, int tab, int position, String filename) throws Exception {
        // Ownership, the served bytes and a fresh gate are set before start, so the preview is
        // built as purchased and its first request is held at half.
        own(productId);
        files.put(filename, new byte[10000]);
        gate = new CountDownLatch(1);
        start(tab, -1, position);
        serveFiles();
    }

    @Test
    public void downloadShowsProgressThenTheDeleteButton() throws Exception {
        startServed("serve", 0, 0, "serve.mp4");
        assertEquals(R.drawable.round_button_download, roundButtonIcon());
        roundButton().performClick();
        ProgressBar progressBar = view(R.id.fullScreenPreviewProgressBar);
        // The reply stops at half of the 10000 bytes, so the bar reads 50.
        waitFor(() -> progressBar.getProgress() == 50);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        // While the bar shows, the title text is made transparent so the two do not overlap.
        assertEquals(Color.TRANSPARENT, ((TextView) view(R.id.fullScreenPreviewVideoTitle)).getCurrentTextColor());
        // During a download the round button shows the delete icon, and a click on it cancels, as
        // the cancel test shows.
        assertEquals(R.drawable.delete_filled, roundButtonIcon());
        // Releasing the gate lets the rest of the file through. The button then turns to close and
        // a toast reports completion.
        gate.countDown();
        waitFor(() -> roundButtonIcon() == R.drawable.round_button_close);
        assertEquals("Download complete!", ShadowToast.getTextOfLatestToast());
        assertEquals(10000, file("serve.mp4").length());

        files.put("lessons.mp4", new byte[300]);
        own("lessons");
        // Entry 2 is a chapter list whose chapters share lessons.mp4. One download makes chapter 2
        // report a whole file.
        start(0, -1, 2);
        serveFiles();
        roundButton().performClick();
        waitFor(() -> roundButtonIcon() == R.drawable.round_button_close);
        assertEquals(2, preview().chapterVideosArray[2].isDownloaded());
    }

    @Test
    public void secondDownloadWaitsForTheFirst() throws Exception {
        startServed("serve", 0, 0, "serve.mp4");
        roundButton().performClick();
        waitFor(() -> requests.get() == 1);
        // A second download started while the first is held is refused with a dialog instead of
        // being queued.
        preview().downloadVideo();
        assertEquals("Another download is currently in progress!", dialogTitle());
        // The pause gives a wrongly started second request time to reach the server, so the count
        // of one proves it waited.
        Thread.sleep(200);
        assertEquals(1, requests.get());
        gate.countDown();
        // After release a second request arrives and all tasks finish.
        waitFor(() -> requests.get() == 2 && tasksFinished());
    }

    @Test
    public void cancelStopsTheDownloadAndRemovesThePartialFile() throws Exception {
        startServed("serve", 0, 0, "serve.mp4");
        roundButton().performClick();
        // Waiting for the first bytes makes the cancel below hit a partial file.
        waitFor(() -> file("serve.mp4").length() > 0);
        roundButton().performClick();
        // The held reply is released so the cancelled task can finish and clean up.
        gate.countDown();
        waitFor(this::tasksFinished);
        assertTrue(preview().downloadTasks.get(0).isCancelled());
        assertFalse(file("serve.mp4").exists());
        assertEquals(R.drawable.round_button_download, roundButtonIcon());
    }

    @Test
    public void deleteAsksFirst() throws Exception {
        own("serve");
        start(0, -1, 0);
        // The file is marked whole and the preview started again, so the round button is built for
        // a downloaded video.
        downloaded(preview().videoToDisplay);
        start(0, -1, 0);
        roundButton().performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you would like to delete this video?", dialogTitle());
        // The positive button keeps the file. Only the negative button below deletes it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(file("serve.mp4").exists());
        roundButton().performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The rebuild after the delete runs on the main looper, so it is drained before the icon
        // is checked.
        idle();
        assertFalse(file("serve.mp4").exists());
        assertEquals(R.drawable.round_button_download, roundButtonIcon());
    }

    @Test
    public void serverErrorAndFullDiskEndTheDownload() throws Exception {
        // Only other.mp4 is served, so the request for serve.mp4 fails. The preview then rebuilds
        // its view with no file left behind.
        startServed("serve", 0, 0, "other.mp4");
        View before = preview().getView();
        roundButton().performClick();
        waitFor(() -> tasksFinished() && preview().getView() != before);
        assertFalse(file("serve.mp4").exists());
        assertEquals(R.drawable.round_button_download, roundButtonIcon());

        files.put("serve.mp4", new byte[10000]);
        gate.countDown();
        // Writes to /dev/full fail with "No space left on device", so the download through this
        // link reports that message in a dialog.
        Files.createSymbolicLink(file("serve.mp4").toPath(), Paths.get("/dev/full"));
        roundButton().performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("No space left on device.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void offlineChapterListOffersNoDownload() {
        own("lessons");
        // With no active network, isConnected is false.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        start(0, -1, 2);
        assertEquals("Please check your internet connection.", dialogTitle());
        assertNull(roundButton());
    }

    @Test
    public void purchasedVHXVideoDownloads() throws Exception {
        startServed("VHXmatch", 1, 0, "VHXmatch.mp4");
        // The product is owned, so the start-up VHX flag stays false and the download proceeds
        // like any other.
        assertFalse(LVAFullScreenPreview3.vhxVideo);
        gate.countDown();
        roundButton().performClick();
        waitFor(() -> roundButtonIcon() == R.drawable.round_button_close);
        assertEquals(10000, file("VHXmatch.mp4").length());
    }
}
