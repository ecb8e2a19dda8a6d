package com.brideno.core;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brideno.stubs.StoreBilling;
import com.brideno.stubs.VHXService;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as its launcher does, on the video the extras choose, and resets the state that
 * outlives one test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LVAPreviewHarness {

    ActivityController<LVAMainActivity> controller;
    LVAMainActivity activity;
    int tab;
    List<String> owned = new ArrayList<>();

    LVAMainActivity start(int tab, int subTab, int position) {
        this.tab = tab;
        Intent intent = new Intent().putExtra("tab", tab).putExtra("subTab", subTab).putExtra("position", position);
        controller = Robolectric.buildActivity(LVAMainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Marks a product owned in the billing stand-in, for this test only. */
    void own(String productId) {
        owned.add(productId);
        StoreBilling.setOwnedForTest(productId, true);
    }

    @After
    public void resetState() {
        for (String productId : owned) {
            StoreBilling.setOwnedForTest(productId, false);
        }
        VHXService.allowSignInForTest(false);
        LVAFullScreenPreview3.TAB_REFRESHED = true;
        LVAFullScreenPreview3.TAB_IN_MIDDLE_OF_REFRESH = false;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    LVAFullScreenPreview3 preview() {
        return (LVAFullScreenPreview3) activity.getFragmentManager().findFragmentByTag("tab" + tab);
    }

    <T extends View> T view(int id) {
        return preview().getView().findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    View roundButton() {
        return preview().getView().findViewWithTag("RoundButton");
    }

    Intent nextStartedActivity() {
        return shadowOf(activity).getNextStartedActivity();
    }
}
