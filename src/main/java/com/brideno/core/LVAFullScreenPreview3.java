/*
 * Builds and runs a full-screen preview screen for one LVAVideo: a thumbnail with a play button,
 * the title and running time, and a pane that shows either an HTML description or a chapter list.
 * Its round buttons start a purchase, download or delete. videoToDisplay and the tab indexes must
 * be assigned before onCreateView, which reads them at once and passes them to
 * setUpFullScreenPreview. The static flags TAB_REFRESHED and TAB_IN_MIDDLE_OF_REFRESH are shared
 * by every instance and let onPause and onResume rebuild the fragment once on return. DownloadTask
 * instances are kept in downloadTasks so that cancelVideoDownload can find and cancel them by URL
 * after changeRoundButtonToCancelButton turns the round button into a cancel control.
 */
package com.brideno.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideno.DaveSammelLearnToPlayTennis.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

/**
 * Fragment whose whole view is rebuilt through LVATabUtilities.rebuildFragment rather than patched
 * in place, so view state lives only until the next rebuild.
 */
public class LVAFullScreenPreview3 extends LVAFragment {

    /**
     * Static, so shared by all instances. onPause clears it unless a rebuild is under way, and a
     * false value makes the next onResume rebuild the view.
     */
    public static Boolean TAB_REFRESHED = true;
    /**
     * Set true just before rebuildFragment runs. If that rebuild pauses and resumes this fragment,
     * onPause leaves TAB_REFRESHED alone and onResume only resets this flag to false instead of
     * rebuilding again.
     */
    public static Boolean TAB_IN_MIDDLE_OF_REFRESH = false;
    /**
     * When true, the details pane gets a "Locked" label and lock symbol instead of the
     * description, chapter list and buy, download or delete buttons.
     */
    public static Boolean vhxVideo = false;

    /**
     * Dereferenced without a null check in onCreateView and in nearly every method, so it must be
     * assigned before the fragment is shown.
     */
    public LVAVideo videoToDisplay;

    /**
     * A value of -1 means no sub-tab. setUpFullScreenPreview then passes videoPosition as the
     * second argument of getTabData instead of the third.
     */
    public int tabNumber = -1;
    public int subTabNumber = -1;
    public int subSubTabNumber = -1;
    public int videoPosition = -1;

    /**
     * titleBackgroundHEX is the accent colour for the About/Chapters text, the price and the round
     * buttons. The description colours are only forwarded to the VHX login.
     */
    public int titleBackgroundHEX;
    public int titleFontHEX;
    public int descriptionBackgroundHEX;
    public int descriptionFontHEX;
    public int runningTimeBackgroundHEX;
    public int runningTimeFontHEX;

    /**
     * Holds "About" or "Chapters". updateAboutAndChaptersButton treats any value other than
     * "About" as the chapter list.
     */
    String chaptersOrDescriptionBeingDisplayed = "About";

    /**
     * When true, chapter taps read the download status of the first entry, and playVideoFromFile
     * plays the first entry's file for every chapter.
     */
    Boolean singleFullVideo = false;

    /**
     * Stays null unless the video's filename is "Video With Chapter List". Every access to index 0
     * happens only on that path.
     */
    LVAVideo[] chapterVideosArray = null; //relevant when there is a list of videos on this screen

    /**
     * Tasks are appended and never removed here. downloadVideo therefore checks each one's status,
     * not the list size, to detect a running download.
     */
    ArrayList<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();


    /**
     * Opens on the chapter list when the product is already purchased, otherwise on the About
     * description, and then builds the whole view.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("BRIDENO", "LVAFullScreenPreview3 onCreateView");
        if(LVATabUtilities.isIAPPurchased(videoToDisplay.getProductId())){
            chaptersOrDescriptionBeingDisplayed = "Chapters";
        }else{
            chaptersOrDescriptionBeingDisplayed = "About";
        }
        return setUpFullScreenPreview(inflater, container);
    }

    /**
     * Marks the view as stale so the next onResume rebuilds it, unless the pause comes from a
     * rebuild already in progress.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(!TAB_IN_MIDDLE_OF_REFRESH) {
            TAB_REFRESHED = false;
        }
    }

    /**
     * Releases the portrait lock that onResume sets. It calls getActivity() and assumes the
     * fragment is still attached.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }

    /**
     * Rebuilds the view when it was paused normally, and locks the screen to sensor portrait on
     * every resume.
     */
    @Override
    public void onResume(){
        Log.e("BRIDENO", "LVAFullScreenPreview onResume");
        super.onResume();

        try{
            // Trace: after a normal pause TAB_REFRESHED is false and the flag is false, so both
            // become true and the fragment is rebuilt. On the following resume TAB_REFRESHED is
            // still true, so only the in-progress flag is reset to false.
            if (!TAB_REFRESHED && !TAB_IN_MIDDLE_OF_REFRESH ) {
                Log.d("BRIDENO", "Redrawing view");
                Log.d("BRIDENO", "TAB_REFRESHED = TRUE");
                Log.d("BRIDENO", "TAB_IN_MIDDLE_OF_REFRESH = TRUE");
                TAB_REFRESHED = true;
                TAB_IN_MIDDLE_OF_REFRESH = true;
                LVATabUtilities.rebuildFragment(this);
            } else{
                Log.d("BRIDENO", "TAB_IN_MIDDLE_OF_REFRESH = FALSE");
                TAB_IN_MIDDLE_OF_REFRESH = false;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        // Runs after the try/catch, so the portrait lock is applied even when the rebuild threw.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

    }


    /**
     * Rebuilds the view so that sizes derived from the screen dimensions are recomputed for the
     * new configuration. Failures are only printed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("BRIDENO", "Full Screen Preview 2 Config Changed!");
        try {
            LVATabUtilities.rebuildFragment(this);
        }catch(Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Inflates the layout and fills it in order: thumbnail, title, running time, tab buttons, then
     * the details pane with its buttons (or the locked view when vhxVideo is set), and finally the
     * play button. The result is returned unattached, since inflate is called with attachToRoot
     * false.
     */
    public ViewGroup setUpFullScreenPreview(LayoutInflater inflater, ViewGroup container){
        /* GRAB THE SCREEN DIMENSIONS */
        int [] screenSize = LVAButtonGroup.getScreenSize(LVATabUtilities.mainActivity);
        int screenWidth = screenSize[0];
        int screenHeight = screenSize[1];

        // The longer screen side drives the sizes below, so margins and button widths match in
        // portrait and landscape.
        int maxScreenHeightWidth = Math.max(screenHeight,screenWidth);
        int minScreenHeightWidth = Math.min(screenHeight,screenWidth);

        // Inflate the layout for this fragment
        /* GRAB THE ROOT VIEW TO POPULATE */
        final ViewGroup fullScreenPreview = (ViewGroup) inflater.inflate(R.layout.fragment_full_screen_preview3, container, false);

        /* DISPLAY THE THUMBNAIL */
        Log.d("BRIDENO","Setting thumbnail ID to "+videoToDisplay.getThumbnail(LVATabUtilities.context));
        ImageView thumbnail = (ImageView)  fullScreenPreview.findViewById(R.id.thumbnail);
        String imageURI;
        if(videoToDisplay.thumbnailIsLocal()){
            imageURI = "drawable://"+videoToDisplay.getThumbnail(LVATabUtilities.mainActivity);
        }else{
            imageURI = videoToDisplay.getThumbnailMedium();
        }

        ImageLoader.getInstance().displayImage(imageURI, thumbnail, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            }
        });

        /* LOGIC TO DETERMINE WHETHER OR NOT THE IMAGE IS PORTRAIT */
        int widthOfThumb = Integer.parseInt(imageURI.replaceAll("[^\\d]", ""));
        // CENTER_INSIDE scales the image down so it fits whole inside the view, keeping its aspect
        // ratio.
        if(LVATabUtilities.imageIsPortrait(widthOfThumb)){
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }


        /* DISPLAY THE VIDEO TITLE */
        TextView videoTitle = (TextView) fullScreenPreview.findViewById(R.id.fullScreenPreviewVideoTitle);
        videoTitle.setText(videoToDisplay.getDisplayName());
        videoTitle.setTextColor(Color.rgb(85, 85, 85));
        videoTitle.setTypeface(LVATabUtilities.latoRegular);

        /* DISPLAY THE RUNNING TIME */
        TextView runningTime = (TextView) fullScreenPreview.findViewById(R.id.fullScreenPreviewRunningTime);
        // Only entries with zero or one video in sub-tabs get a running time. The value is divided
        // by 60, floored, and one is added, so 125 gives 3 minutes and 120 also gives 3.
        if(videoToDisplay.getNumberOfVideosInSubTabs().equals("0") || videoToDisplay.getNumberOfVideosInSubTabs().equals("1")){
            runningTime.setText("Running Time: " + ((videoToDisplay.getRunningTime()/60)+1) +" minutes");
        }else{
            runningTime.setTextColor(Color.TRANSPARENT);
        }
        runningTime.setTextColor(Color.rgb(153, 153, 153));
        runningTime.setTypeface(LVATabUtilities.latoRegular);

        /* SET LISTENERS FOR THE ABOUT AND CHAPTERS BUTTON */
        TextView aboutButton = (TextView) fullScreenPreview.findViewById(R.id.aboutButton);
        // Both tab labels start in the accent colour. updateAboutAndChaptersButton at the end of
        // this method greys out the inactive one.
        aboutButton.setBackgroundColor(Color.TRANSPARENT);
        aboutButton.setTextColor(titleBackgroundHEX);
        aboutButton.setTypeface(LVATabUtilities.latoRegular);
        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the mode string changes here. The shared update method then swaps
                // visibility between the description pane and the chapter list.
                chaptersOrDescriptionBeingDisplayed = "About";
                updateAboutAndChaptersButton(fullScreenPreview);
            }
        });

        TextView chaptersButton = (TextView) fullScreenPreview.findViewById(R.id.chaptersButton);
        chaptersButton.setBackgroundColor(Color.TRANSPARENT);
        chaptersButton.setTextColor(titleBackgroundHEX);
        chaptersButton.setTypeface(LVATabUtilities.latoRegular);
        chaptersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chaptersOrDescriptionBeingDisplayed = "Chapters";
                updateAboutAndChaptersButton(fullScreenPreview);
            }
        });

        /* GRAB POINTERS TO DETAILS PANE VIEWS */
        RelativeLayout detailsPaneRL = (RelativeLayout)fullScreenPreview.findViewById(R.id.detailsPaneRL);

        // The margin is 4% of the longer side. For example, at 1920 px the margin is 76. The round
        // button is the smaller of 114 and 40 dp, which is 114 at density 3.0 and 80 at density
        // 2.0.
        int detailsPaneMargin = (int) (0.04*maxScreenHeightWidth);
        final int roundButtonWidth = Math.min((int) (1.5*detailsPaneMargin), (int) (40*LVATabUtilities.getScreenDensity()));
        int videoDetailsHeight = (int) (0.5 * detailsPaneMargin) + LVATabUtilities.getTabBarHeight();
        // Stays null on the vhxVideo path, where no WebView is configured.
        WebView detailsWebView = null;

        if (!vhxVideo) {
            /* CONFIGURE THE PROGRAM DETAILS pane */

            detailsWebView = (WebView) fullScreenPreview.findViewById(R.id.detailsPane);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)detailsWebView.getLayoutParams();
            // The bottom margin equals the tab bar height, so the end of the pane isn't covered by
            // the tab bar.
            params.setMargins(0,0,0,LVATabUtilities.getTabBarHeight());
            detailsWebView.setPadding(0, 0, 0, 0);

            LVADetailsViewWebClient webViewClient = new LVADetailsViewWebClient();
            webViewClient.setActivity(LVATabUtilities.mainActivity);
            detailsWebView.setWebViewClient(webViewClient);
            String description;

            // "blank" is the marker for no text. The code falls back to the subtitle, and if that
            // is also "blank" it shows a centred "No description." placeholder.
            if (!videoToDisplay.getUnformattedDescription().equals("blank")) {
                description = videoToDisplay.getUnformattedDescription();
            } else {
                description = videoToDisplay.getSubtitle();
            }

            //If no description
            if (!description.equals("blank")) {
                description = "<style>@font-face {\n" +
                        "            font-family: \"LatoRegular\";\n" +
                        "            src: url('file:///android_res/raw/latoregular.ttf');\n" +
                        "        }\n" +
                        "        </style><div style='font-family: \"LatoRegular\"; background: transparent; background-color: transparent; color: #555555; margin: 0px; padding: 7px; font-size: 12px;  ' >" + description + "</div>";
            } else {
                description = "<style>@font-face {\n" +
                        "            font-family: \"LatoRegular\";\n" +
                        "            src: url('file:///android_res/raw/latoregular.ttf');\n" +
                        "        }\n" +
                        "        </style><div style='font-family: \"LatoRegular\"; background: transparent; background-color: transparent; color: #555555; margin: 0px; padding: 7px; padding-top: 30px; font-size: 12px; text-align: center;  ' >" + "No description." + "</div>";
            }
            Log.d("BRIDENO", "Showing description - " + description);
            Spannable spannableDetailsText = new SpannableString(description);
            Linkify.addLinks(spannableDetailsText, Linkify.WEB_URLS); //makes links clickable

            // With the drawable resource folder as base URL, relative image paths inside the
            // description resolve to app drawables.
            detailsWebView.loadDataWithBaseURL("file:///android_res/drawable/", spannableDetailsText.toString(), "text/html", "UTF-8", null);
            detailsWebView.setBackgroundColor(Color.parseColor("#F5F5F5"));
            detailsWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            detailsWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            detailsWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            detailsWebView.setVerticalScrollBarEnabled(false);

            // "Video With Chapter List" is the filename marker for entries whose details pane can
            // switch to a list of chapter videos.
            if (videoToDisplay.getFilename().equals("Video With Chapter List")) {
                // With no sub-tab the lookup is (tab, videoPosition, -1), otherwise (tab, subTab,
                // videoPosition).
                if (subTabNumber == -1) {
                    chapterVideosArray = LVATabUtilities.getTabData(tabNumber, videoPosition, -1); //Grab all of the videos in the list (that they should be able to see)
                } else {
                    chapterVideosArray = LVATabUtilities.getTabData(tabNumber, subTabNumber, videoPosition); //Grab all of the videos in the list (that they should be able to see)
                }

                singleFullVideo = LVATabUtilities.singleFullVideo(chapterVideosArray);

                ListView chapterList = (ListView) fullScreenPreview.findViewById(R.id.chapterList);
                chapterList.setAdapter(new LVAChaptersListArrayAdapter(LVATabUtilities.mainActivity, chapterVideosArray, screenWidth, screenHeight, titleBackgroundHEX, false));
                // The extra bottom padding of tab bar height plus 20 px lets the last rows scroll
                // clear of the tab bar.
                chapterList.setPadding(0, 0, 0, LVATabUtilities.getTabBarHeight()+20);
                chapterList.setDivider(getResources().getDrawable(R.drawable.list_divide));
                chapterList.setDividerHeight(2);
                // Unpurchased users go to the purchase flow. Purchased users play the tapped
                // chapter, and videoStatus is computed only for the log line.
                chapterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        if (!LVATabUtilities.isIAPPurchased(videoToDisplay.getProductId())) {
                            purchaseButtonClicked();
                        } else {
                            int videoStatus;
                            if (singleFullVideo) {
                                videoStatus = chapterVideosArray[0].isDownloaded();
                            } else {
                                videoStatus = chapterVideosArray[position].isDownloaded();
                            }
                            Log.d("BRIDENO", "videoStatus - " + videoStatus);
                            LVATabUtilities.playVideo(chapterVideosArray[position]);
                        }
                    }
                });
            }

            /* DISPLAY BUTTONS */
            RelativeLayout titleRunningTimeAndButtonsRL = (RelativeLayout) fullScreenPreview.findViewById(R.id.titleRunningTimeAndButtonsRL);

            final TextView price = (TextView) fullScreenPreview.findViewById(R.id.fullScreenPreviewPrice);

            /* OPTION 1 - [SHOW] CLOSE BUTTON AND PLAY BUTTON */
            if(LVATabUtilities.isIAPPurchased(videoToDisplay.getProductId())){
                price.setVisibility(View.GONE);
                ImageButton roundButton = null;

                if(videoToDisplay.getFilename().equals("Video With Chapter List")) {
                    Log.e("BRIDENO", "isDownloaded - " + chapterVideosArray[0].isDownloaded());
                    Log.e("BRIDENO","VIDEO_DOWNLOADED - 2");
                    if (chapterVideosArray[0].isDownloaded() == 2) { //should show button that lets user delete this
                        // Precedence is (x & 0xffffff) | 0xBB000000: the RGB part is kept and the
                        // alpha is replaced with 0xBB, so 0xFF1E88E5 becomes 0xBB1E88E5.
                        roundButton = LVATabUtilities.createRoundButton("close", roundButtonWidth,titleBackgroundHEX& 0xffffff | 0xBB000000,titleFontHEX);
                        roundButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.e("BRIDENO","Delete video!");

                                //Prompt user to confirm that they really want to delete.
                                AlertDialog.Builder areYouSureDialog = new AlertDialog.Builder(LVATabUtilities.mainActivity,
                                        AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                                // "Yes" sits in the negative slot and "Cancel" in the positive
                                // one. Only "Yes" deletes.
                                areYouSureDialog.setTitle("Are you sure you would like to delete this video?")
                                        .setNegativeButton("Yes", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // After the first chapter's file is deleted, the tab
                                                // is detached and reattached so the screen is
                                                // rebuilt with a download button.
                                                chapterVideosArray[0].deleteVideo(LVATabUtilities.context);
                                                Log.e("BrideNo","Deleting video - "+chapterVideosArray[0].getFilename());
                                                LVATabUtilities.detachAndAttachFragment(tabNumber);
                                            }
                                        })
                                        .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // User cancelled the dialog - do nothing
                                            }
                                        })
                                        .show();
                            }
                        });
                    } else {
                        // In this chapter-list branch, being offline shows the dialog straight
                        // away while the view is built, and roundButton stays null.
                        if(LVATabUtilities.isConnected()) {
                            roundButton = LVATabUtilities.createRoundButton("download", roundButtonWidth, titleBackgroundHEX& 0xffffff | 0xBB000000, titleFontHEX);
                            roundButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Log.e("BRIDENO", "Download video!");
                                    downloadVideo();
                                }
                            });
                        }else{
                            AlertDialog.Builder areYouSureDialog = new AlertDialog.Builder(LVATabUtilities.mainActivity,
                                    AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                            areYouSureDialog.setTitle("Please check your internet connection.")
                                    .setMessage("An internet connection is required to purchase videos.")
                                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Nothing to do - the dialog just closes
                                        }
                                    })
                                    .show();
                        }

                    }
                }else{
                    Log.e("BRIDENO", "isDownloaded - " + videoToDisplay.isDownloaded());
                    Log.e("BRIDENO","VIDEO_DOWNLOADED - 2");
                    if (videoToDisplay.isDownloaded() == 2) { //should show button that lets user delete this
                        roundButton = LVATabUtilities.createRoundButton("close", roundButtonWidth,titleBackgroundHEX& 0xffffff | 0xBB000000,titleFontHEX);
                        roundButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.e("BRIDENO","Delete video!");

                                //Prompt user to confirm that they really want to delete.
                                AlertDialog.Builder areYouSureDialog = new AlertDialog.Builder(LVATabUtilities.mainActivity,
                                        AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

                                areYouSureDialog.setTitle("Are you sure you would like to delete this video?")
                                        .setNegativeButton("Yes", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                videoToDisplay.deleteVideo(LVATabUtilities.context);
                                                Log.e("BrideNo","Deleting video - "+videoToDisplay.getFilename());
                                                LVATabUtilities.detachAndAttachFragment(tabNumber);
                                            }
                                        })
                                        .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // User cancelled the dialog - do nothing
                                            }
                                        })
                                        .show();
                            }
                        });
                    } else { //should show button that lets user download this
                        roundButton = LVATabUtilities.createRoundButton("download", roundButtonWidth,titleBackgroundHEX& 0xffffff | 0xBB000000,titleFontHEX);
                        roundButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.e("BRIDENO","Download video!");
                                downloadVideo();
                            }
                        });
                    }
                }
                // No button is created when offline and the video is not downloaded
                if (roundButton != null) {
                    // The tag lets changeRoundButtonToCancelButton and the goToAnotherView check
                    // below find this button through findViewWithTag. The button is then centred
                    // vertically with a 20 dp right margin.
                    roundButton.setTag("RoundButton");
                    ((RelativeLayout.LayoutParams)roundButton.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    ((RelativeLayout.LayoutParams)roundButton.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
                    ((RelativeLayout.LayoutParams)roundButton.getLayoutParams()).setMargins(0, 0, (int)(20*LVATabUtilities.getScreenDensity()), 0);

                    titleRunningTimeAndButtonsRL.addView(roundButton);
                }

            }else{
            /* OPTION 2 - [BUY] BUY/GET BUTTON AND PLAY BUTTON (if free) */
                if(LVATabUtilities.getIAP(videoToDisplay.getProductId()) == null){
                    price.setText("");
                    price.setPadding(0, 0, 0, 0);
                }else {
                    price.setText(LVATabUtilities.getIAP(videoToDisplay.getProductId()).getPrice());
                    price.setTextColor(titleBackgroundHEX);
                }

                View.OnClickListener purchaseVideoCL = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        purchaseButtonClicked();
                    }
                };

                price.setOnClickListener(purchaseVideoCL);

                // The lock button and the price label share purchaseVideoCL, so tapping either one
                // starts purchaseButtonClicked.
                final ImageButton roundButton = LVATabUtilities.createRoundButton("lock", roundButtonWidth,titleBackgroundHEX& 0xffffff | 0xBB000000,titleFontHEX);
                roundButton.setTag("RoundButton");

                ((RelativeLayout.LayoutParams)roundButton.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                ((RelativeLayout.LayoutParams)roundButton.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                ((RelativeLayout.LayoutParams)roundButton.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
                ((RelativeLayout.LayoutParams)roundButton.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.fullScreenPreviewPrice);
                titleRunningTimeAndButtonsRL.addView(roundButton);
                roundButton.setOnClickListener(purchaseVideoCL);


            }
        }else{
            // The label reuses this fragment's id as its view id so the lock symbol can be placed
            // ABOVE it.
            TextView lockedText = new TextView(LVATabUtilities.context);
            lockedText.setId(getId());
            lockedText.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            ((RelativeLayout.LayoutParams)lockedText.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
            lockedText.setText("Locked");

            // The lock symbol is two thirds of the round button width, so 114 px becomes 76.
            ImageButton lockSymbol = LVATabUtilities.createRoundButton("purchase", (int)(roundButtonWidth/1.5), Color.parseColor("#BBBBBB"), Color.WHITE);
            lockSymbol.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            ((RelativeLayout.LayoutParams)lockSymbol.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL, lockedText.getId());
            ((RelativeLayout.LayoutParams)lockSymbol.getLayoutParams()).addRule(RelativeLayout.ABOVE, lockedText.getId());
            detailsPaneRL.addView(lockedText);
            detailsPaneRL.addView(lockSymbol);
        }

        Log.d("VIDAPP","LVAFullScreenPreview3 - Preview video is available.");
        // The play button is 1.5 times the round button width, so 114 px becomes 171.
        ImageButton playButton = LVATabUtilities.createRoundButton("play", (int)(roundButtonWidth*1.5),titleBackgroundHEX& 0xffffff | 0xBB000000,titleFontHEX);

        View.OnClickListener thumbnailOCL;

        // Listener precedence: a purchased product plays the full video (the first chapter for
        // chapter lists). Otherwise a preview plays from "0" if there is one. Failing both, the
        // purchase flow opens.
        if(LVATabUtilities.isIAPPurchased(videoToDisplay.getProductId())){
            thumbnailOCL = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("BRIDENO", "playButton Clicked!");
                    if(videoToDisplay.getFilename().equals("Video With Chapter List")){
                        LVATabUtilities.playVideo(chapterVideosArray[0]);
                    }else {
                        LVATabUtilities.playVideo(videoToDisplay);
                    }
                }
            };

        }else if(!videoToDisplay.getPreviewVideo().equals("No Preview Video")){

            thumbnailOCL = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("BRIDENO", "playButton Clicked!");
                    LVATabUtilities.playVideo(videoToDisplay.getPreviewVideo(), "0");
                }
            };

        }else{

            thumbnailOCL = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    purchaseButtonClicked();
                }
            };

        }

        // The same listener is set on the thumbnail layout, so a tap anywhere on the thumbnail
        // acts like the play button.
        playButton.setOnClickListener(thumbnailOCL);

        ((RelativeLayout.LayoutParams)playButton.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ((RelativeLayout.LayoutParams)playButton.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ((RelativeLayout.LayoutParams)playButton.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);

        ((RelativeLayout)fullScreenPreview.findViewById(R.id.thumbnailLayout) ).addView(playButton);
        ((RelativeLayout)fullScreenPreview.findViewById(R.id.thumbnailLayout)).setOnClickListener(thumbnailOCL);

        // Applies the initial About/Chapters mode chosen in onCreateView.
        updateAboutAndChaptersButton(fullScreenPreview);

        // INVISIBLE keeps the layout space. When no view carries the "RoundButton" tag (on the
        // vhxVideo path, for example), findViewWithTag returns null and the resulting exception is
        // caught and printed.
        if((videoToDisplay.getVideoType().equals("goToAnotherView")) && (!videoToDisplay.getFilename().equals("Video With Chapter List"))){
            runningTime.setVisibility(View.INVISIBLE);
            playButton.setVisibility(View.INVISIBLE);
            try {
                fullScreenPreview.findViewWithTag("RoundButton").setVisibility(View.INVISIBLE);
            }catch(Exception e){e.printStackTrace();}
        }


        return fullScreenPreview;

    }

    /**
     * For chapter-list entries, highlights the active label in the accent colour, greys the other,
     * and shows only the matching pane. For other entries both labels are removed.
     */
    public void updateAboutAndChaptersButton(ViewGroup viewGroup){
        TextView chaptersButton = (TextView) viewGroup.findViewById(R.id.chaptersButton);
        TextView aboutButton = (TextView) viewGroup.findViewById(R.id.aboutButton);
        WebView detailsPane = (WebView) viewGroup.findViewById(R.id.detailsPane);
        ListView chapterList = (ListView) viewGroup.findViewById(R.id.chapterList);

        if(videoToDisplay.getFilename().equals("Video With Chapter List")) {

            if (chaptersOrDescriptionBeingDisplayed.equals("About")) {
                chaptersButton.setTextColor(Color.rgb(153, 153, 153));
                aboutButton.setTextColor(titleBackgroundHEX);
                detailsPane.setVisibility(View.VISIBLE);
                chapterList.setVisibility(View.GONE);
            } else {
                chaptersButton.setTextColor(titleBackgroundHEX);
                aboutButton.setTextColor(Color.rgb(153, 153, 153));
                detailsPane.setVisibility(View.GONE);
                chapterList.setVisibility(View.VISIBLE);
            }
        }else{
            chaptersButton.setVisibility(View.GONE);
            aboutButton.setVisibility(View.GONE);
        }
    }

    /**
     * If a purchase screen is already loaded it calls onBackPressed instead of opening another.
     * Product ids starting with "VHX" go to the VHX login, and all others go to purchaseVideo with
     * the HighlightHEX colour, which defaults to "#1E1E1E".
     */
    public void purchaseButtonClicked(){
        Log.d("BRIDENO", "purchaseButton Clicked!");
        Log.d("BRIDENO", "Product ID " + videoToDisplay.getProductId());

        if(LVATabUtilities.purchaseScreenAlreadyLoaded()){
            LVATabUtilities.mainActivity.onBackPressed();
        }else {
            if (videoToDisplay.getProductId().startsWith("VHX")) {
                LVATabUtilities.showVHXLogin(titleBackgroundHEX, titleFontHEX, descriptionBackgroundHEX, descriptionFontHEX);
            } else {
                LVATabUtilities.purchaseVideo(videoToDisplay.getProductId(), videoToDisplay, Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("HighlightHEX", LVATabUtilities.currentViewProperties, "#1E1E1E")), -1, -1, Color.BLACK);
            }
        }
    }

    /**
     * Builds a comma-separated playlist from the chosen chapter to the end. Entries not marked
     * downloaded (status other than 2) are added by filename, and downloaded ones by their local
     * path. contains is a substring test, so a name already present anywhere, even inside a longer
     * name, is skipped. For index 1 of [a, b, c], with c downloaded, the playlist is
     * "b,<filesDir>/c".
     */
    public void streamVideo(int indexOfVideoToPlay){
        if(LVATabUtilities.isConnected()) {

            Log.d("BRIDENO", "LVAGridChaptersTab streamVideo()");
            String videosToPlay = chapterVideosArray[indexOfVideoToPlay].getFilename();
            for (int i = indexOfVideoToPlay + 1; i < chapterVideosArray.length; i++) {
                if (chapterVideosArray[i].isDownloaded()!=2) {
                    if (!videosToPlay.contains(chapterVideosArray[i].getFilename())) {
                        videosToPlay = videosToPlay + "," + chapterVideosArray[i].getFilename();
                    }
                } else {
                    // The local path is the external files directory plus the S3 filename with all
                    // whitespace removed, so "Lesson 1.mp4" becomes "Lesson1.mp4".
                    String videoFilename = getActivity().getExternalFilesDir(null) + "/" + chapterVideosArray[i].getS3Filename().replaceAll("\\s+", "");
                    Log.d("BRIDENO", "Debug Add External - " + getActivity().getExternalFilesDir(null));
                    Log.d("BRIDENO", "Debug Add S3 Filename - " + chapterVideosArray[i].getS3Filename().replaceAll("\\s+", ""));
                    if (!videosToPlay.contains(videoFilename)) {
                        videosToPlay = videosToPlay + "," + videoFilename;
                    }
                }
            }
            // Playback starts at the entry time of the chapter that was chosen, not at the start
            // of the playlist.
            LVATabUtilities.playVideo(videosToPlay,chapterVideosArray[indexOfVideoToPlay].getVideoEntryTime());

        }else{
            Log.d("BRIDENO","Not connected to the internet");

            AlertDialog.Builder areYouSureDialog = new AlertDialog.Builder(getActivity(),
                    AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

            areYouSureDialog.setTitle("Please make sure you are connected to the internet.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Nothing to do - the dialog just closes
                        }
                    })
                    .show();
        }
    }

    /**
     * Starts LVATabUtilities.WatchVideoClass with the local file path, the entry time and the
     * package name. With singleFullVideo set, every chapter shares the first entry's file, and
     * only the entry time of the chosen chapter differs, so playback seeks within one file.
     */
    public void playVideoFromFile(int indexOfVideoToPlay){
        Intent intent;
        intent = new Intent(getActivity(), LVATabUtilities.WatchVideoClass);
        if(singleFullVideo) {
            intent.putExtra("com.brideno.EXTRA_VIDEO_TITLE_LD", getActivity().getExternalFilesDir(null) + "/" + chapterVideosArray[0].getS3Filename().replaceAll("\\s+", ""));
        }else{
            intent.putExtra("com.brideno.EXTRA_VIDEO_TITLE_LD", getActivity().getExternalFilesDir(null) + "/" + chapterVideosArray[indexOfVideoToPlay].getS3Filename().replaceAll("\\s+", ""));
        }
        intent.putExtra("com.brideno.EXTRA_VIDEO_IN_TIME", chapterVideosArray[indexOfVideoToPlay].getVideoEntryTime());
        intent.putExtra("com.brideno.EXTRA_PACKAGE",getActivity().getPackageName());
        startActivity(intent);
    }

    /**
     * A running task only triggers the notice. The new task is still created and started below.
     * AsyncTask.execute queues tasks on its default serial executor, so that task waits for the
     * running one, as the message says.
     */
    public void downloadVideo() {
        Boolean downloadInProgress = false;

        for (int i = 0; i < downloadTasks.size(); i++) {
            if (downloadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING) {
                downloadInProgress = true;
            }
        }

        if (downloadInProgress) {
            AlertDialog.Builder areYouSureDialog = new AlertDialog.Builder(LVATabUtilities.mainActivity,
                    AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

            areYouSureDialog.setTitle("Another download is currently in progress!")
                    .setMessage("This download will start once your other downloads are complete.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Nothing to do - the dialog just closes
                        }
                    })
                    .show();
        }

        Log.e("BRIDENO", "Downloading - " + videoToDisplay.getDisplayName());
        Log.e("BRIDENO", "Downloading - " + videoToDisplay.getFilename());
        // The task gets this fragment, and the list keeps the task so cancelVideoDownload can
        // match it by urlBeingDownloaded.
        DownloadTask downloadTask = new DownloadTask(LVATabUtilities.mainActivity, this);

        downloadTasks.add(downloadTask);

        // Filenames starting with "VHX" are handed to downloadVHXVideo. Chapter lists download
        // their first chapter, and everything else downloads videoToDisplay itself.
        if (videoToDisplay.getFilename().startsWith("VHX")) {
            LVATabUtilities.downloadVHXVideo(videoToDisplay.getFilename(), downloadTask);
        } else if (videoToDisplay.getFilename().equals("Video With Chapter List")) {
            Log.e("BRIDENO", "downloadVideo - " + chapterVideosArray[0].getFilename());
            downloadTask.execute(LVATabUtilities.getDownloadFilename(chapterVideosArray[0]));
        } else {
            Log.e("BRIDENO", "downloadVideo - " + videoToDisplay.getFilename());
            downloadTask.execute(LVATabUtilities.getDownloadFilename(videoToDisplay));
        }
    }

    /**
     * Must choose the same video as downloadVideo, because cancelVideoDownload compares this URL
     * with each task's urlBeingDownloaded.
     */
    public String getUrlOfVideoBeingDisplayed() {
        if (videoToDisplay.getFilename().equals("Video With Chapter List")) {
            return LVATabUtilities.getDownloadFilename(chapterVideosArray[0]);
        } else {
            return LVATabUtilities.getDownloadFilename(videoToDisplay);
        }
    }

    public void cancelVideoDownload() {
        Log.e("BRIDENO", "CANCEL VIDEO DOWNLOADED");

        for (int i = 0; i < downloadTasks.size(); i++) {
            // TextUtils.equals treats two nulls as equal. cancel(true) asks each matching task to
            // stop and may interrupt its thread.
            if (TextUtils.equals(downloadTasks.get(i).urlBeingDownloaded, getUrlOfVideoBeingDisplayed())) {
                downloadTasks.get(i).cancel(true);
            }
        }

        // Deletes whatever was stored for the video, then rebuilds the tab currently on screen
        // (tabBeingDisplayed rather than tabNumber).
        if(videoToDisplay.getFilename().equals("Video With Chapter List")) {
            chapterVideosArray[0].deleteVideo(LVATabUtilities.context);
        }else{
            videoToDisplay.deleteVideo(LVATabUtilities.context);
        }

        LVATabUtilities.detachAndAttachFragment(LVATabUtilities.tabBeingDisplayed);
    }

    /**
     * Looks the button up in the activity's whole view hierarchy, so it needs this layout to be
     * attached and to contain a view tagged "RoundButton". Padding is a quarter of the width on
     * each side, so a 114 px button gets 28 px padding and a 58 px icon area.
     */
    public void changeRoundButtonToCancelButton() {
        ViewGroup titleRunningTimeAndButtonsRL = (ViewGroup) LVATabUtilities.mainActivity.findViewById(R.id.titleRunningTimeAndButtonsRL);
        ImageButton roundButton = (ImageButton) titleRunningTimeAndButtonsRL.findViewWithTag("RoundButton");
        roundButton.setImageResource(R.drawable.delete_filled);
        int specialPadding = roundButton.getLayoutParams().width / 4;
        roundButton.setPadding(specialPadding, specialPadding, specialPadding, specialPadding);
        roundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelVideoDownload();
            }
        });
    }
}
