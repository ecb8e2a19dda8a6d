/*
 * Drives the purchase screen from the preview. Taps go through the price, the round button, the
 * thumbnail or the chapter list, and the tests check LVATabUtilities.purchaseScreenAlreadyLoaded
 * and the children of the fragment tagged "purchase", read by index as title, price, buy button
 * and status text. Unless own marks a product, buying fails and the video stays locked; owning
 * "lessons" shows the chapters instead of the details.
 */
package com.brideno.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brideno.DaveSammelLearnToPlayTennis.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LVAPurchaseScreenTest extends LVAPreviewHarness {

    /**
     * Children are read by position, so reordering the purchase layout breaks these tests.
     */
    ViewGroup purchaseScreen() {
        return (ViewGroup) activity.getFragmentManager().findFragmentByTag("purchase").getView();
    }

    void closePurchaseScreen() {
        // The assertion makes sure later taps start from a closed screen, as the tests after it
        // expect.
        activity.onBackPressed();
        idle();
        assertFalse(LVATabUtilities.purchaseScreenAlreadyLoaded());
    }

    @Test
    public void unpurchasedVideoOpensThePurchaseScreenAndStaysLocked() {
        start(0, -1, 0);
        assertEquals("$2.99", text(R.id.fullScreenPreviewPrice));
        assertEquals(R.drawable.round_button_lock, roundButtonIcon());
        view(R.id.fullScreenPreviewPrice).performClick();
        idle();
        assertTrue(LVATabUtilities.purchaseScreenAlreadyLoaded());
        assertEquals("The Serve", ((TextView) purchaseScreen().getChildAt(0)).getText());
        assertEquals("$2.99", ((TextView) purchaseScreen().getChildAt(1)).getText());
        // The status text is read without idling, so the click must set it directly.
        purchaseScreen().getChildAt(2).performClick();
        assertEquals("The purchase was not completed.", ((TextView) purchaseScreen().getChildAt(3)).getText());
        // a second purchase tap goes back to the preview instead of opening another screen
        preview().purchaseButtonClicked();
        idle();
        assertFalse(LVATabUtilities.purchaseScreenAlreadyLoaded());
        assertFalse(LVATabUtilities.isIAPPurchased("serve"));
        assertEquals(R.drawable.round_button_lock, roundButtonIcon());

        // Position 1 shows an empty price, yet its round button and its thumbnail still open the
        // purchase screen.
        start(0, -1, 1);
        assertEquals("", text(R.id.fullScreenPreviewPrice));
        roundButton().performClick();
        idle();
        assertTrue(LVATabUtilities.purchaseScreenAlreadyLoaded());
        closePurchaseScreen();
        // This can only reopen the screen because the back press cleared the loaded flag.
        view(R.id.thumbnailLayout).performClick();
        idle();
        assertTrue(LVATabUtilities.purchaseScreenAlreadyLoaded());
    }

    @Test
    public void chapterTapOfUnpurchasedVideoOpensThePurchaseScreen() {
        start(0, -1, 2);
        ListView chapterList = view(R.id.chapterList);
        // Position 1 and id 1 pick the second chapter, but the screen is titled with the whole
        // video's name.
        chapterList.performItemClick(chapterList.getChildAt(1), 1, 1);
        idle();
        assertTrue(LVATabUtilities.purchaseScreenAlreadyLoaded());
        assertEquals("Complete Lessons", ((TextView) purchaseScreen().getChildAt(0)).getText());
    }

    @Test
    public void purchasedVideoShowsNoPriceAndOpensOnChapters() {
        own("lessons");
        start(0, -1, 2);
        assertEquals(View.GONE, view(R.id.fullScreenPreviewPrice).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.chapterList).getVisibility());
        assertEquals(View.GONE, view(R.id.detailsPane).getVisibility());
    }

    @Test
    public void lockedVHXVideoOpensTheRefusedSignIn() {
        // Tab 0 always shows store videos, but tab 1 sets the static vhxVideo flag and shows the
        // "Locked" label.
        start(1, -1, 0);
        assertTrue(LVAFullScreenPreview3.vhxVideo);
        ViewGroup detailsPaneRL = view(R.id.detailsPaneRL);
        assertEquals("Locked", ((TextView) detailsPaneRL.getChildAt(2)).getText());
        assertNotNull(detailsPaneRL.getChildAt(3));
        // The dialog is read without idling, so the thumbnail click shows it directly.
        view(R.id.thumbnailLayout).performClick();
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup form = (ViewGroup) shadowOf(login).getView();
        ((EditText) form.getChildAt(1)).setText("player@example.com");
        ((EditText) form.getChildAt(2)).setText("secret");
        // Sign-in was never allowed in this test, and resetState turns it off after each test, so
        // the log-in is refused and a toast appears once the looper idles.
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("VHX refused the log-in.", ShadowToast.getTextOfLatestToast());
    }
}
