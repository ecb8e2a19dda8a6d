/*
 * Starts the app: it fills LVATabUtilities' shared state, loads the data file and the Lato font,
 * works out which entry the intent asks for, and adds an LVAFullScreenPreview3 set up with that
 * entry, its position and the six display colours. The order matters: context and mainActivity are
 * set before anything reads them, the data is loaded before a tab is indexed, and the colours are
 * read only after currentViewProperties is chosen. Back pops the purchase screen from the fragment
 * back stack before it leaves the activity.
 */
package com.brideno.core;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;

import com.brideno.DaveSammelLearnToPlayTennis.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The start: it sets LVATabUtilities going and shows the preview of the video that the intent's
 * extras choose (tab, subTab, position; subTab -1 means none), by default the first video of the
 * first tab.
 */
public class LVAMainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The preview's fields are set here, not restored, so no saved fragment is brought back.
        super.onCreate(null);
        // The application context outlives this activity. Helpers use it for resources,
        // preferences, toasts and connectivity.
        LVATabUtilities.context = getApplicationContext();
        LVATabUtilities.mainActivity = this;
        // The image loader is a process-wide singleton, so it is configured only on the first
        // start and reused after that.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }
        // Typeface.createFromFile needs a path, so the raw font is copied into the cache directory
        // first. REPLACE_EXISTING lets a later start overwrite the copy.
        File font = new File(getCacheDir(), "latoregular.ttf");
        try (InputStream in = getResources().openRawResource(R.raw.latoregular)) {
            // The data file is read inside the same try, so a bad data file also ends start-up as
            // an IllegalStateException.
            LVATabUtilities.loadData(getResources());
            Files.copy(in, font.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        LVATabUtilities.latoRegular = Typeface.createFromFile(font);

        int tab = getIntent().getIntExtra("tab", 0);
        int subTab = getIntent().getIntExtra("subTab", -1);
        int position = getIntent().getIntExtra("position", 0);
        LVATabUtilities.tabBeingDisplayed = tab;
        // When the tab has no "properties" object this is null, and colour() then reads the app's
        // value or the default.
        LVATabUtilities.currentViewProperties = LVATabUtilities.tabs[tab].data.optJSONObject("properties");

        LVAFullScreenPreview3 preview = new LVAFullScreenPreview3();
        // Without a sub-tab the position indexes the tab's own entries. With one, getTabData(tab,
        // subTab, -1) gives the list of the tab's entry subTab, and the position indexes that
        // list.
        preview.videoToDisplay = subTab == -1 ? LVATabUtilities.tabs[tab].entries[position]
                : LVATabUtilities.getTabData(tab, subTab, -1)[position];
        preview.tabNumber = tab;
        preview.subTabNumber = subTab;
        preview.videoPosition = position;
        preview.titleBackgroundHEX = colour("TitleBackgroundHEX");
        preview.titleFontHEX = colour("TitleFontHEX");
        preview.descriptionBackgroundHEX = colour("DescriptionBackgroundHEX");
        preview.descriptionFontHEX = colour("DescriptionFontHEX");
        preview.runningTimeBackgroundHEX = colour("RunningTimeBackgroundHEX");
        preview.runningTimeFontHEX = colour("RunningTimeFontHEX");
        String productId = preview.videoToDisplay.getProductId();
        // A static flag the preview reads: true only for a product id starting with "VHX" that the
        // store does not report as owned.
        LVAFullScreenPreview3.vhxVideo = productId.startsWith("VHX") && !LVATabUtilities.isIAPPurchased(productId);

        // The tag "tab" + number is how LVATabUtilities.detachAndAttachFragment finds this
        // fragment later. It is not put on the back stack, so back never removes it.
        getFragmentManager().beginTransaction().add(android.R.id.content, preview, "tab" + tab).commit();
    }

    /** Back closes the purchase screen before it leaves the app. */
    @Override
    public void onBackPressed() {
        // popBackStackImmediate returns false when nothing is stacked. Only then does back reach
        // the default and leave.
        if (!getFragmentManager().popBackStackImmediate()) {
            super.onBackPressed();
        }
    }

    int colour(String key) {
        // The value is looked up in the current tab, then the app, then falls back to a mid grey.
        // Color.parseColor throws IllegalArgumentException on text it cannot parse.
        return Color.parseColor(LVATabUtilities.getPropertyTabAppDefault(key, LVATabUtilities.currentViewProperties, "#555555"));
    }
}
