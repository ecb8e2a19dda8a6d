/*
 * Turns the activity's display metrics into a two-element array, width first, so callers can size
 * views from the screen in pixels.
 */
package com.brideno.core;

import android.app.Activity;
import android.util.DisplayMetrics;

public class LVAButtonGroup {

    /**
     * Returns {width, height} of the screen in pixels.
     */
    public static int[] getScreenSize(Activity activity) {
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        // The pixel counts follow the current orientation, so width and height swap when the
        // screen turns.
        return new int[]{displayMetrics.widthPixels, displayMetrics.heightPixels};
    }
}
