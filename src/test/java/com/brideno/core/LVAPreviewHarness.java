/*
 * Base class for the Robolectric tests. start launches LVAMainActivity with tab, subTab and
 * position extras and idles the main looper, and the view helpers then find the preview fragment
 * by the tag "tab" plus the stored tab. own, serveFiles and the gate change static or server state
 * that resetState undoes after every test. resetState opens the gate before it stops the server.
 * serveFiles runs a local HTTP server whose handler threads read the files map and count requests,
 * and waitFor lets a test poll for their effects while main-looper callbacks keep running.
 */
package com.brideno.core;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brideno.stubs.StoreBilling;
import com.brideno.stubs.VHXService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as its launcher does, on the video the extras choose, and resets the state that
 * outlives one test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LVAPreviewHarness {

    ActivityController<LVAMainActivity> controller;
    LVAMainActivity activity;
    /**
     * Set by the last start call so preview() finds the fragment tagged "tab" plus this number; a
     * second start in the same test overwrites it.
     */
    int tab;
    /**
     * Product ids marked through own, so resetState unmarks exactly these and nothing else.
     */
    List<String> owned = new ArrayList<>();
    HttpServer server;
    /**
     * Keyed by the request path without its leading slash, so "serve.mp4" answers a request for
     * "/serve.mp4"; read from the server's handler threads.
     */
    Map<String, byte[]> files = new HashMap<>();
    /**
     * Counts every request, 404s included.
     */
    AtomicInteger requests = new AtomicInteger();
    /** Each reply sends half of its file, then waits for this gate before the rest. */
    CountDownLatch gate = new CountDownLatch(0);

    LVAMainActivity start(int tab, int subTab, int position) {
        this.tab = tab;
        Intent intent = new Intent().putExtra("tab", tab).putExtra("subTab", subTab).putExtra("position", position);
        // setup drives the activity through create, start and resume, and the idle that follows
        // runs posted work so the fragment is attached before any lookup.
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

    /**
     * Serves the files from 127.0.0.1 (404 for others) and points the data file's video URL at
     * them.
     */
    void serveFiles() throws Exception {
        // The recursive call at the end, and any later call, reuse the running server and only set
        // the URL; the trailing slash lets file names be appended directly.
        if (server != null) {
            LVATabUtilities.appProperties.put("VideoURL", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
            return;
        }
        // Port 0 lets the system pick a free port, which is read back through getAddress; binding
        // to loopback keeps the server local.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A pooled executor lets other requests be answered while one reply is blocked on the
        // gate.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] body = files.get(exchange.getRequestURI().getPath().substring(1));
            if (body == null) {
                // A length of -1 sends no body at all.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // The full length is declared first, so a client waits for the second half. For a
                // 3-byte body, 1 byte goes out before the gate and 2 after it.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body, 0, body.length / 2);
                out.flush();
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; the second half is still written.
                    Thread.currentThread().interrupt();
                }
                out.write(body, body.length / 2, body.length - body.length / 2);
            }
            exchange.close();
        });
        server.start();
        // Runs the branch above now that the port is known.
        serveFiles();
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms give the ten seconds. Idling in each round runs callbacks that
        // background work posts to the main looper, which would otherwise never run.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    @After
    public void resetState() {
        // Opens the gate first so handler threads stuck mid-reply can finish before stop(0).
        gate.countDown();
        if (server != null) {
            server.stop(0);
        }
        for (String productId : owned) {
            StoreBilling.setOwnedForTest(productId, false);
        }
        VHXService.allowSignInForTest(false);
        // These static flags outlive the test, so they are put back to these values for the next
        // one.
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

    ImageButton roundButton() {
        return preview().getView().findViewWithTag("RoundButton");
    }

    /** The drawable id of the icon the round button shows, 0 when there is no round button. */
    int roundButtonIcon() {
        // getCreatedFromResId gives the resource id the drawable was loaded from, so tests can
        // compare it with R.drawable ids.
        return roundButton() == null ? 0 : shadowOf(roundButton().getDrawable()).getCreatedFromResId();
    }

    /** A file in the app's external files dir, where downloads go. */
    File file(String name) {
        return new File(activity.getExternalFilesDir(null), name);
    }

    /** Writes the video's whole file, as a finished download leaves it. */
    void downloaded(LVAVideo video) throws Exception {
        // The declared size and the written length agree at 3 bytes.
        video.setFileSize(3);
        Files.write(video.getLocalFile(activity).toPath(), new byte[3]);
    }

    Intent nextStartedActivity() {
        return shadowOf(activity).getNextStartedActivity();
    }
}
