/*
 * Holds the static state that the main activity, the preview, the purchase screen and the player
 * share, plus helpers that read it. LVAMainActivity must set context and mainActivity and call
 * loadData before any other helper runs, since most of them dereference these fields. Properties
 * resolve tab first, then app, then a default. The data file becomes a tree of LVAVideo entries
 * indexed by tab. Other helpers rebuild tab fragments, put the purchase screen on the back stack,
 * query StoreBilling and VHXService, and start the player through intent extras.
 */
package com.brideno.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brideno.DaveSammelLearnToPlayTennis.R;
import com.brideno.stubs.StoreBilling;
import com.brideno.stubs.VHXService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Scanner;

/**
 * The app's shared state and helpers. The start fills context, mainActivity and the data, and
 * shows each tab's fragment under the tag "tab" + its number.
 */
public class LVATabUtilities {

    /**
     * The application context, used for resources, preferences, toasts and connectivity where no
     * activity is needed.
     */
    public static Context context;
    /**
     * Its fragment manager holds the tab fragments and the purchase screen, and views and dialogs
     * made here are built on it.
     */
    public static Activity mainActivity;
    public static int tabBeingDisplayed = 0;
    public static Typeface latoRegular;
    public static JSONObject currentViewProperties;
    /**
     * Non-final, so playVideo starts whichever activity class this holds at the time of the call.
     */
    public static Class<?> WatchVideoClass = LVAWatchVideo.class;

    /**
     * Both of these stay null until loadData runs.
     */
    static JSONObject appProperties;
    static LVAVideo[] tabs;

    /** Reads the data file: the app's properties and its tabs, each with its properties and entries. */
    public static void loadData(Resources resources) throws JSONException {
        // The "\A" delimiter makes the whole stream a single token, so next() returns the entire
        // file. For an empty file next() throws NoSuchElementException.
        JSONObject data = new JSONObject(new Scanner(resources.openRawResource(R.raw.videos), "UTF-8").useDelimiter("\\A").next());
        appProperties = data.getJSONObject("properties");
        JSONArray tabList = data.getJSONArray("tabs");
        tabs = new LVAVideo[tabList.length()];
        for (int i = 0; i < tabs.length; i++) {
            // Each tab is itself an LVAVideo, and its constructor builds the nested entries
            // recursively.
            tabs[i] = new LVAVideo(tabList.getJSONObject(i));
        }
    }

    /**
     * The entries of the list at that place: with b == -1, the list of the tab's entry a; else the
     * list of entry b of the tab's sub-tab a.
     */
    public static LVAVideo[] getTabData(int tab, int a, int b) {
        // For example getTabData(0, 3, -1) returns tabs[0].entries[3].entries. The result is null
        // when that entry has no "entries" array.
        LVAVideo entry = tabs[tab].entries[a];
        return (b == -1 ? entry : entry.entries[b]).entries;
    }

    /** True when every chapter is a part of one file. */
    public static boolean singleFullVideo(LVAVideo[] chapters) {
        for (LVAVideo chapter : chapters) {
            // Every chapter is compared with the first. An empty array never enters the loop and
            // returns true without touching index 0.
            if (!chapter.getS3Filename().equals(chapters[0].getS3Filename())) {
                return false;
            }
        }
        return true;
    }

    /** The tab's value of the property, else the app's, else the default. */
    public static String getPropertyTabAppDefault(String key, JSONObject viewProperties, String defaultValue) {
        // A key present on the tab wins even when its value is empty. A null viewProperties skips
        // the tab level, as the VideoURL lookups below do.
        if (viewProperties != null && viewProperties.has(key)) {
            return viewProperties.optString(key);
        }
        // The default is used only when the app's properties also lack the key.
        return appProperties.optString(key, defaultValue);
    }

    public static float getScreenDensity() {
        return context.getResources().getDisplayMetrics().density;
    }

    /** No tab bar is drawn below the preview. */
    public static int getTabBarHeight() {
        return 0;
    }

    /** Landscape thumbnails are at least 480 pixels wide. */
    public static boolean imageIsPortrait(int width) {
        // A width of 320 counts as portrait, while 480 or more counts as landscape.
        return width < 480;
    }

    /**
     * A round button of that width in the background colour, showing the icon of that type (play,
     * download, close, lock or purchase) in the foreground colour, at the bottom right of a
     * RelativeLayout until its caller moves it.
     */
    public static ImageButton createRoundButton(String type, int width, int backgroundColour, int foregroundColour) {
        ImageButton roundButton = new ImageButton(mainActivity);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(backgroundColour);
        roundButton.setBackground(circle);
        // The icon is found by name as "round_button_" + type. getIdentifier returns 0 when no
        // drawable has that name.
        roundButton.setImageResource(context.getResources().getIdentifier("round_button_" + type, "drawable", context.getPackageName()));
        roundButton.setColorFilter(foregroundColour);
        roundButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // A fifth of the width on each side leaves three fifths for the icon: a 100-pixel button
        // pads 20 and draws the icon in 60.
        roundButton.setPadding(width / 5, width / 5, width / 5, width / 5);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, width);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        roundButton.setLayoutParams(params);
        return roundButton;
    }

    /** Rebuilds the fragment shown for the tab. */
    public static void detachAndAttachFragment(int tab) {
        // The tag matches the one LVAMainActivity gives a tab's fragment when it adds it.
        rebuildFragment(mainActivity.getFragmentManager().findFragmentByTag("tab" + tab));
    }

    /**
     * Detaches the fragment, then attaches it in a transaction run after the detach, so that its
     * view is built again: a detach and an attach run together would leave the view as it was.
     */
    public static void rebuildFragment(final Fragment fragment) {
        // The manager is taken before the detach so the posted attach can still reach it.
        final FragmentManager fragmentManager = fragment.getFragmentManager();
        fragmentManager.beginTransaction().detach(fragment).commit();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                fragmentManager.beginTransaction().attach(fragment).commit();
            }
        });
    }

    /**
     * Ownership is whatever StoreBilling reports. LVAMainActivity uses this to decide the VHX
     * flag.
     */
    public static boolean isIAPPurchased(String productId) {
        return StoreBilling.isOwned(productId);
    }

    public static StoreBilling.Product getIAP(String productId) {
        return StoreBilling.getProduct(productId);
    }

    /** Opens the purchase screen for the video over the one shown; back closes it. */
    public static void purchaseVideo(String productId, LVAVideo video, int highlightColour, int tabNumber, int videoPosition, int textColour) {
        LVAPurchaseScreen purchaseScreen = new LVAPurchaseScreen();
        purchaseScreen.productId = productId;
        purchaseScreen.video = video;
        purchaseScreen.highlightColour = highlightColour;
        purchaseScreen.textColour = textColour;
        // replace removes the preview from the content container, and addToBackStack lets
        // LVAMainActivity.onBackPressed pop back to it. The "purchase" tag is what
        // purchaseScreenAlreadyLoaded looks for.
        mainActivity.getFragmentManager().beginTransaction().replace(android.R.id.content, purchaseScreen, "purchase")
                .addToBackStack(null).commit();
    }

    public static boolean purchaseScreenAlreadyLoaded() {
        Fragment purchaseScreen = mainActivity.getFragmentManager().findFragmentByTag("purchase");
        // A popped screen may still be found by tag, so isAdded is what tells whether it is
        // actually showing.
        return purchaseScreen != null && purchaseScreen.isAdded();
    }

    /** The VHX sign-in: email, password and a log-in button, answered by the VHX service. */
    public static void showVHXLogin(int titleBackgroundHEX, int titleFontHEX, int descriptionBackgroundHEX, int descriptionFontHEX) {
        LinearLayout form = new LinearLayout(mainActivity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setBackgroundColor(descriptionBackgroundHEX);
        TextView title = new TextView(mainActivity);
        title.setText("Log in to VHX");
        title.setBackgroundColor(titleBackgroundHEX);
        title.setTextColor(titleFontHEX);
        title.setPadding(30, 30, 30, 30);
        final EditText email = new EditText(mainActivity);
        email.setHint("Email");
        email.setTextColor(descriptionFontHEX);
        final EditText password = new EditText(mainActivity);
        password.setHint("Password");
        // The password variation masks the typed text.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setTextColor(descriptionFontHEX);
        form.addView(title);
        form.addView(email);
        form.addView(password);
        new AlertDialog.Builder(mainActivity).setView(form)
                .setPositiveButton("Log In", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Sign-in runs inside the click handler, and the toast reports its boolean
                        // result. The dialog closes on the button press either way.
                        boolean signedIn = VHXService.signIn(email.getText().toString(), password.getText().toString());
                        Toast.makeText(context, signedIn ? "Logged in." : "VHX refused the log-in.", Toast.LENGTH_LONG).show();
                    }
                })
                .show();
    }

    public static boolean isConnected() {
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // getActiveNetworkInfo returns null with no active network, which counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Starts the player on a comma-separated list: a local path plays as a file, a filename
     * streams from the video URL setting. The first video starts at the entry time (seconds).
     */
    public static void playVideo(String videos, String entryTime) {
        Intent intent = new Intent(mainActivity, WatchVideoClass);
        // These extra names must match the ones LVAWatchVideo reads. The entry time travels as a
        // string and the player parses it as an integer number of seconds.
        intent.putExtra("com.brideno.EXTRA_VIDEO_LIST", videos);
        intent.putExtra("com.brideno.EXTRA_VIDEO_IN_TIME", entryTime);
        intent.putExtra("com.brideno.EXTRA_PACKAGE", context.getPackageName());
        mainActivity.startActivity(intent);
    }

    /** Plays the entry from its entry time, from its file once it is downloaded. */
    public static void playVideo(LVAVideo video) {
        // Only a whole download (state 2) plays from disk. A missing or partial file streams by
        // filename instead.
        playVideo(video.isDownloaded() == 2 ? video.getLocalFile(context).getPath() : video.getFilename(), video.getVideoEntryTime());
    }

    /** The URL of the video's file on the server the data file names. */
    public static String getDownloadFilename(LVAVideo video) {
        // VideoURL is read from the app's properties only, with empty as the fallback, and the S3
        // filename is appended with no separator added.
        return getPropertyTabAppDefault("VideoURL", null, "") + video.getS3Filename();
    }

    public static void downloadVHXVideo(String filename, DownloadTask downloadTask) {
        // The URL comes from VHXService given the base URL and the filename. The task is started
        // here, so each DownloadTask instance can be passed in only once.
        downloadTask.execute(VHXService.getDownloadUrl(getPropertyTabAppDefault("VideoURL", null, ""), filename));
    }
}
