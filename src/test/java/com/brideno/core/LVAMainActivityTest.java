/*
 * Checks that the launch extras choose the video: tab 0 with no sub-tab at position 0 shows "The
 * Serve", and sub-tab 3 at position 1 shows "Footwork".
 */
package com.brideno.core;

import static org.junit.Assert.assertEquals;

import com.brideno.DaveSammelLearnToPlayTennis.R;

import org.junit.Test;

public class LVAMainActivityTest extends LVAPreviewHarness {

    @Test
    public void launcherShowsTheChosenVideo() {
        start(0, -1, 0);
        assertEquals("The Serve", text(R.id.fullScreenPreviewVideoTitle));
        start(0, 3, 1);
        assertEquals("Footwork", text(R.id.fullScreenPreviewVideoTitle));
    }
}
