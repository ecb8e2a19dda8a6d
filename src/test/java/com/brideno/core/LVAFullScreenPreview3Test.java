/*
 * Checks what LVAFullScreenPreview3 shows for entries of the test data. It covers the title,
 * running time, details HTML and thumbnails, switching between the about and chapter panes, and
 * hiding playback controls. It also covers rebuilding the view on rotation and resume, and how
 * links in the details pane are opened. Each test starts the main activity at a tab, sub-tab and
 * position, then reads views by id.
 */
package com.brideno.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideno.DaveSammelLearnToPlayTennis.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;

public class LVAFullScreenPreview3Test extends LVAPreviewHarness {

    String details() {
        // Returns the HTML most recently loaded into the details WebView.
        return shadowOf((WebView) view(R.id.detailsPane)).getLastLoadDataWithBaseURL().data;
    }

    View playButton() {
        // Returns the thumbnail layout's second child, where the test expects the play button.
        return ((ViewGroup) view(R.id.thumbnailLayout)).getChildAt(1);
    }

    @Test
    public void previewShowsTheVideo() throws Exception {
        start(0, -1, 0);
        assertEquals("The Serve", text(R.id.fullScreenPreviewVideoTitle));
        // The adapter formula (seconds / 60) + 1 gives 3 for any running time from 120 to 179
        // seconds.
        assertEquals("Running Time: 3 minutes", text(R.id.fullScreenPreviewRunningTime));
        assertTrue(details().contains("Toss, trophy position"));
        // The thumbnail is set asynchronously, so the test polls until a drawable appears.
        waitFor(() -> ((ImageView) view(R.id.thumbnail)).getDrawable() != null);

        start(0, -1, 1);
        assertTrue(details().contains("Keeping the ball in play"));
        // This entry's thumbnail is remote, so the image loader is asked for a URL on the test
        // server.
        assertTrue(ImageLoader.getInstance().getLoadingUriForView((ImageView) view(R.id.thumbnail)).startsWith("http://localhost:8000/thumbnail.png"));

        start(0, 3, 0);
        // Sub-tab 3's first entry has no description, and the preview shows this text in its
        // place.
        assertTrue(details().contains("No description."));
    }

    @Test
    public void chapterListAndTabs() {
        start(0, -1, 2);
        ListView chapterList = view(R.id.chapterList);
        assertEquals(3, chapterList.getAdapter().getCount());
        assertEquals(View.VISIBLE, view(R.id.detailsPane).getVisibility());
        assertEquals(View.GONE, chapterList.getVisibility());
        // The chapters button swaps the panes and takes the highlight colour; the about button
        // swaps them back.
        view(R.id.chaptersButton).performClick();
        assertEquals(View.GONE, view(R.id.detailsPane).getVisibility());
        assertEquals(View.VISIBLE, chapterList.getVisibility());
        assertEquals(Color.parseColor("#1565C0"), ((TextView) view(R.id.chaptersButton)).getCurrentTextColor());
        view(R.id.aboutButton).performClick();
        assertEquals(View.VISIBLE, view(R.id.detailsPane).getVisibility());

        start(0, -1, 0);
        // A plain video gets neither tab button.
        assertEquals(View.GONE, view(R.id.chaptersButton).getVisibility());
        assertEquals(View.GONE, view(R.id.aboutButton).getVisibility());
    }

    @Test
    public void goToAnotherViewHidesPlayback() {
        start(0, -1, 3);
        // These views are INVISIBLE rather than GONE, so the layout keeps its shape without them.
        assertEquals(View.INVISIBLE, view(R.id.fullScreenPreviewRunningTime).getVisibility());
        assertEquals(View.INVISIBLE, playButton().getVisibility());
        assertEquals(View.INVISIBLE, roundButton().getVisibility());
    }

    @Test
    public void rotationAndResumeRebuildTheViewOnce() {
        start(0, -1, 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        View before = preview().getView();
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The configuration change keeps the same activity but gives the preview a new view.
        controller.configurationChange(landscape);
        idle();
        View rotated = preview().getView();
        assertNotSame(before, rotated);
        assertSame(activity, controller.get());

        // A pause and resume rebuilds the view once. A further idle leaves the same view, and the
        // refresh flag is cleared.
        controller.pause().resume();
        idle();
        View resumed = preview().getView();
        assertNotSame(rotated, resumed);
        idle();
        assertSame(resumed, preview().getView());
        assertFalse(LVAFullScreenPreview3.TAB_IN_MIDDLE_OF_REFRESH);
    }

    @Test
    public void detailsLinksOpenOutsideThePane() {
        start(0, -1, 0);
        WebView detailsPane = view(R.id.detailsPane);
        // The client set on the details pane is called directly with a hand-made request for a
        // main-frame GET link.
        shadowOf(detailsPane).getWebViewClient().shouldOverrideUrlLoading(detailsPane,
                new android.webkit.WebResourceRequest() {
                    public Uri getUrl() { return Uri.parse("https://example.com/serve"); }
                    public boolean isForMainFrame() { return true; }
                    public boolean isRedirect() { return false; }
                    public boolean hasGesture() { return true; }
                    public String getMethod() { return "GET"; }
                    public java.util.Map<String, String> getRequestHeaders() { return null; }
                });
        // The link is expected to leave the pane as an activity started with its URL as data.
        assertEquals("https://example.com/serve", nextStartedActivity().getDataString());
    }
}
