/*
 * Runs as a single test that builds the chosen screen through the harness and dumps it. The text
 * walk and the bitmap both read the decor view after start has idled, so layout has already run.
 */
package com.brideno.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command: starts the app in Robolectric on the video that -Dtab, -DsubTab and
 * -Dposition choose, prints the texts of the visible views and saves a screenshot to
 * target/screen.png. Its name matches no test pattern, so only -Dtest=LVAShowScreen runs it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LVAShowScreen extends LVAPreviewHarness {

    @Test
    public void show() throws Exception {
        start(Integer.getInteger("tab", 0), Integer.getInteger("subTab", -1), Integer.getInteger("position", 0));
        View screen = activity.getWindow().getDecorView();
        printTexts(screen);
        // Uses the decor view's laid-out size; a zero width or height makes createBitmap throw.
        // Native graphics mode is what makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and opening it throws if the target
        // folder is missing.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    void printTexts(View view) {
        // isShown is false when the view or any ancestor is not visible, so hidden subtrees are
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Text: " + ((TextView) view).getText());
        }
        if (view instanceof WebView && Shadows.shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null) {
            String html = Shadows.shadowOf((WebView) view).getLastLoadDataWithBaseURL().data;
            // (?s) lets the dot match line breaks, so a multi-line style block is dropped. Then
            // every remaining tag goes, so "<p>Hi</p>" prints as "Hi".
            System.out.println("Details pane: " + html.replaceAll("(?s)<style>.*</style>|<[^>]+>", ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
