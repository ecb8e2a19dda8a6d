/*
 * Downloads one video URL in the background to a file in the app's external files directory, while
 * driving a progress bar on the full-screen preview screen. doInBackground streams the response in
 * 4096-byte chunks under a partial wake lock, stores the content length on the target video, and
 * publishes percent progress. onProgressUpdate changes the shared progress bar only when the URL
 * being downloaded matches the one the preview is showing. onPostExecute reads the returned
 * string: null means success and anything else is an error message. In both cases it detaches and
 * reattaches the current tab fragment.
 */
package com.brideno.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brideno.DaveSammelLearnToPlayTennis.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class DownloadTask extends AsyncTask<String, Integer, String> {

    /**
     * Preview whose videoToDisplay and chapterVideosArray choose the target file and receive its
     * size, and whose displayed URL gates progress updates.
     */
    LVAFullScreenPreview3 fullScreenPreview3;
    /**
     * Set from urls[0] in doInBackground before any progress is published, so onProgressUpdate can
     * compare against it.
     */
    public String urlBeingDownloaded;
    /**
     * Highest percent logged so far; because it only rises, each new percentage is logged once.
     */
    private int progress = 0;

    /**
     * The context argument is not stored; system services and views come from LVATabUtilities
     * instead.
     */
    public DownloadTask(Context context, LVAFullScreenPreview3 fullScreenPreview3) {
        this.fullScreenPreview3 = fullScreenPreview3;
    }

    @Override
    protected String doInBackground(String... urls) {
        InputStream inputStream = null;
        HttpURLConnection connection = null;
        PowerManager powerManager = (PowerManager) LVATabUtilities.context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                getClass().getName());
        OutputStream outputStream = null;
        // The partial wake lock keeps the CPU running during the transfer; the finally block
        // releases it on every return path.
        wakeLock.acquire();

        try {
            Log.d("BRIDENO", "LVAGridViewTab doInBackground(" + urls[0] + ")");
            URL videoUrl = new URL(urls[0]);
            urlBeingDownloaded = urls[0];
            connection = (HttpURLConnection) videoUrl
                    .openConnection();
            connection.connect();
            // Any non-200 status becomes the result string, which onPostExecute treats as an
            // error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ("Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage());
            }

            // The content length is -1 when the server does not send it, and that value is still
            // stored as the file size.
            int fileLength = connection.getContentLength();
            inputStream = connection.getInputStream();

            // For this title, the first chapter video is the target. Whitespace is stripped from
            // the S3 filename to form the local name, so "my clip.mp4" is saved as "myclip.mp4".
            if (fullScreenPreview3.videoToDisplay.getFilename().equals("Video With Chapter List")) {
                fullScreenPreview3.chapterVideosArray[0].setFileSize(fileLength);
                outputStream = new FileOutputStream(LVATabUtilities.context.getExternalFilesDir(null)
                        + "/" + fullScreenPreview3.chapterVideosArray[0].getS3Filename().replaceAll("\\s+",""));
                Log.e("BRIDENO", "Saving to filename - " + fullScreenPreview3.chapterVideosArray[0].getS3Filename().replaceAll("\\s+", ""));

            } else {
                fullScreenPreview3.videoToDisplay.setFileSize(fileLength);
                outputStream = new FileOutputStream(LVATabUtilities.context.getExternalFilesDir(null)
                        + "/" + fullScreenPreview3.videoToDisplay.getS3Filename().replaceAll("\\s+",""));
                Log.e("BRIDENO", "Saving to filename - " + fullScreenPreview3.videoToDisplay.getS3Filename().replaceAll("\\s+", ""));

            }

            byte[] data = new byte[4096];
            long total = 0;
            int count;
            while ((count = inputStream.read(data)) != -1) {
                // stop when the task is cancelled
                if (isCancelled()) {
                    // After cancellation AsyncTask calls onCancelled, not onPostExecute, so no
                    // toast or fragment refresh follows.
                    return null;
                }
                total += count;
                // publishing the progress....
                if (fileLength > 0) { // only if total length is known
                    // The product is computed in long to avoid int overflow. For example,
                    // 2,048,000 of 4,096,000 bytes gives 2,048,000*100/4,096,000 = 50.
                    publishProgress((int) (total * 100 / fileLength));
                }
                outputStream.write(data, 0, count);

            }
        } catch (Exception e) {
            // The exception's toString becomes the result; an IOException whose message contains
            // "No space" later triggers the dialog.
            return e.toString();
        } finally {
            // The output is closed before the input, and close failures are ignored so the
            // connection and wake lock are still released.
            try {
                if (outputStream != null)
                    outputStream.close();
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException ignored) {
            }

            if (connection != null)
                connection.disconnect();

            wakeLock.release();
        }

        return null;
    }

    /**
     * A transparent text colour hides the text while keeping its layout space.
     */
    public void hideVideoTitleAndRunningTime() {

        TextView textView = (TextView) LVATabUtilities.mainActivity.findViewById(R.id.fullScreenPreviewRunningTime);
        textView.setTextColor(Color.TRANSPARENT);
        textView = (TextView) LVATabUtilities.mainActivity.findViewById(R.id.fullScreenPreviewVideoTitle);
        textView.setTextColor(Color.TRANSPARENT);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.e("BRIDENO", "LVAFullScreenPreview3 DownloadTask PreExecute");
        // Shows the progress bar reset to zero on the UI thread before the background work starts.
        ProgressBar progressBar = (ProgressBar)LVATabUtilities.mainActivity.findViewById(R.id.fullScreenPreviewProgressBar);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);

        hideVideoTitleAndRunningTime();
        fullScreenPreview3.changeRoundButtonToCancelButton();
    }

    @Override
    protected void onProgressUpdate(Integer... progressValues) {
        super.onProgressUpdate(progressValues);

       if (progressValues[0] > this.progress) {
            Log.e ("BRIDENO", "Progress - " + progressValues[0]);
            this.progress = progressValues[0];
        }

        //update progress bar for video being displayed
        String urlDesiredVideo = fullScreenPreview3.getUrlOfVideoBeingDisplayed();

        // The preview may now show a different video, and the bar is shared, so only the matching
        // download updates it.
        if (urlBeingDownloaded.equals(urlDesiredVideo)) {
            try {
                if (!isCancelled()) {
                    ProgressBar progressBar = (ProgressBar)LVATabUtilities.mainActivity.findViewById(R.id.fullScreenPreviewProgressBar);
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(progressValues[0]);

                    hideVideoTitleAndRunningTime();
                    fullScreenPreview3.changeRoundButtonToCancelButton();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    @Override
    protected void onPostExecute(String result) {


        try {
            if (result != null) {
                Log.d("BRIDENO", "LVAGridViewTab4 Download error: " + result);

                // Only out-of-space errors get a dialog; other errors are just logged.
                if (result.contains("No space")) {
                    new AlertDialog.Builder(LVATabUtilities.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle("Download error")
                            .setMessage("No space left on device.")
                            .setPositiveButton("OK",new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                }}).show();
                }

            } else {
                Toast.makeText(LVATabUtilities.context, "Download complete!", Toast.LENGTH_LONG).show();
            }
                // Runs after both success and error so the displayed tab is rebuilt.
                LVATabUtilities.detachAndAttachFragment(LVATabUtilities.tabBeingDisplayed);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
