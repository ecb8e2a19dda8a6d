/*
 * Wraps one JSON object of the data file and reads its fields with defaults, building child
 * LVAVideo objects from any "entries" array. It also tracks the entry's downloaded file in
 * external storage. It records the expected file size in shared preferences keyed by the
 * whitespace-free S3 filename, and compares it with the file's length to tell missing, partial and
 * whole downloads apart. Entries that share an S3 file therefore share one file on disk and one
 * recorded size.
 */
package com.brideno.core;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

/**
 * One entry of the data file: a video, a chapter, a "Video With Chapter List" or a sub-tab. The
 * last two hold their own list of entries. "blank" marks a missing text.
 */
public class LVAVideo {

    JSONObject data;
    /**
     * This stays null for an entry whose data has no "entries" array.
     */
    LVAVideo[] entries;

    public LVAVideo(JSONObject data) {
        this.data = data;
        JSONArray list = data.optJSONArray("entries");
        if (list != null) {
            entries = new LVAVideo[list.length()];
            for (int i = 0; i < list.length(); i++) {
                entries[i] = new LVAVideo(list.optJSONObject(i));
            }
        }
    }

    public String getProductId() { return data.optString("ProductId"); }

    public String getDisplayName() { return data.optString("DisplayName"); }

    /**
     * Returned as text, with "0" when the key is absent.
     */
    public String getNumberOfVideosInSubTabs() { return data.optString("NumberOfVideosInSubTabs", "0"); }

    /** Seconds. */
    public int getRunningTime() { return data.optInt("RunningTime"); }

    public String getUnformattedDescription() { return data.optString("Description", "blank"); }

    public String getSubtitle() { return data.optString("Subtitle", "blank"); }

    public String getFilename() { return data.optString("Filename"); }

    public String getS3Filename() { return data.optString("S3Filename"); }

    public String getPreviewVideo() { return data.optString("PreviewVideo", "No Preview Video"); }

    public String getVideoType() { return data.optString("VideoType", "video"); }

    /** Seconds into the file where this entry starts. */
    public String getVideoEntryTime() { return data.optString("VideoEntryTime", "0"); }

    /**
     * With a "Thumbnail" key the image is a bundled drawable. Otherwise callers are left with
     * getThumbnailMedium.
     */
    public boolean thumbnailIsLocal() { return data.has("Thumbnail"); }

    /** The drawable id of the local thumbnail. */
    public int getThumbnail(Context context) {
        // Returns 0 when no drawable has that name.
        return context.getResources().getIdentifier(data.optString("Thumbnail"), "drawable", context.getPackageName());
    }

    public String getThumbnailMedium() { return data.optString("ThumbnailMedium"); }

    String getLocalFilename() {
        // All whitespace is removed, so "The Serve.mp4" becomes "TheServe.mp4". The same name
        // serves as the file name and the preference key.
        return getS3Filename().replaceAll("\\s+", "");
    }

    File getLocalFile(Context context) {
        return new File(context.getExternalFilesDir(null), getLocalFilename());
    }

    static SharedPreferences fileSizes() {
        return LVATabUtilities.context.getSharedPreferences("videoFileSizes", Context.MODE_PRIVATE);
    }

    /** The size of the whole file, recorded when its download starts. */
    public void setFileSize(int fileSize) {
        // commit writes synchronously, so the size is stored before the download's first bytes are
        // checked against it.
        fileSizes().edit().putInt(getLocalFilename(), fileSize).commit();
    }

    /** 0 when the file is missing, 1 while it is partial, 2 when it is whole. */
    public int isDownloaded() {
        File file = getLocalFile(LVATabUtilities.context);
        if (!file.exists()) {
            return 0;
        }
        // Without a recorded size the -1 default never equals a length, so any existing file
        // counts as partial. With 10000 recorded and 5000 bytes on disk the result is 1; with
        // 10000 bytes it is 2.
        return file.length() == fileSizes().getInt(getLocalFilename(), -1) ? 2 : 1;
    }

    public void deleteVideo(Context context) {
        getLocalFile(context).delete();
        // The recorded size is removed along with the file, so a later isDownloaded returns 0 and
        // a new download records its size again.
        fileSizes().edit().remove(getLocalFilename()).commit();
    }
}
