/*
 * Drives the library end to end under Robolectric against the server named by the example.server
 * property. It points GlobalConfig at that server, makes the device look connected, then starts
 * AubeAgent and reports events. It then loads a theme view into a FrameLayout, loads one image,
 * and fetches the events file back. Every asynchronous step is followed by waitFor, which runs the
 * main looper until a callback has filled one of the fields (or the image's drawable) or the time
 * runs out. Because of this the steps run strictly in order, and a step that fails only prints its
 * outcome rather than failing the test.
 */
package com.dravidor.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravidor.player.module.DLLayout;
import com.dravidor.rvi.AubeAgent;
import com.dravidor.rvi.CommonDataLoader;
import com.dravidor.rvi.OnAubePreparedListener;
import com.dravidor.rvi.OnVideoPlayerListener;
import com.dravidor.rvi.net.AubeError;
import com.dravidor.rvi.net.ResponseListener;
import com.dravidor.rvi.net.StringRequest;
import com.dravidor.rvi.util.GlobalConfig;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The app's part, run under Robolectric against the API server's stand-in (see README):
 * mvn -B -q -Pexample test -Dexample.server=http://127.0.0.1:8089 -Dexample.theme=demo
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppExample {

    /**
     * Set by onPrepared and read by the wait condition and the branch after it; both run on the
     * test thread, because callbacks arrive only while waitFor idles the main looper.
     */
    private OnVideoPlayerListener player;
    private Exception loadError;
    /**
     * Stays null until the events request answers; onErrorResponse also fills it, so the final
     * wait ends on failure as well as on success.
     */
    private String events;

    @Test
    public void run() throws Exception {
        String server = System.getProperty("example.server", "http://127.0.0.1:8089");
        String theme = System.getProperty("example.theme", "demo");
        Context context = RuntimeEnvironment.getApplication();
        // A static field, so it holds for the rest of the process; it is set before any AubeAgent
        // call.
        GlobalConfig.serverUrl = server + "/openapi2/router/rest2";

        // The device is on Wi-Fi.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Arguments in order: detailed state CONNECTED, type TYPE_WIFI, subtype 0, available true,
        // state CONNECTED.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        AubeAgent.init(context, "example-app", "example-key");
        // The condition is never true, so this always waits the full 1000 ms while the looper
        // runs; it is a fixed pause, not a check.
        waitFor(1000, () -> false); // init's upload of earlier events goes first
        AubeAgent.report(context, "play", "episode-1");
        AubeAgent.report(context, "seek", "120");
        AubeAgent.report(context, "pause", "180");
        AubeAgent.report(context);

        FrameLayout container = new FrameLayout(context);
        // The listener is only called back while the main looper runs, so player and loadError can
        // change only inside waitFor.
        AubeAgent.load(context, container, theme, new OnAubePreparedListener() {
            public void onPrepared(OnVideoPlayerListener listener) {
                player = listener;
            }

            public void onError(Exception e) {
                loadError = e;
            }
        });
        // Returns as soon as either callback has fired, or after 10 s with both still null, which
        // takes the else branch.
        waitFor(10000, () -> player != null || loadError != null);
        if (player != null) {
            player.onProgressChanged(42000);
            // Precondition: load has put a DLLayout as the container's first child; any other view
            // makes this cast throw ClassCastException.
            DLLayout layout = (DLLayout) container.getChildAt(0);
            System.out.println("theme view: " + layout.getClass().getName() + " shows \""
                    + text(layout, "aube_title") + "\" / \"" + text(layout, "aube_status") + "\"");
        } else {
            System.out.println("theme load failed: " + loadError);
        }

        ImageView image = new ImageView(context);
        // The outcome is seen only through the view's drawable, which the wait below polls.
        CommonDataLoader.getInstance(context).startImageLoader(image, server + "/files/image.png", 0, 0);
        waitFor(10000, () -> image.getDrawable() != null);
        // The instanceof test also covers a null drawable left by a timed-out wait.
        if (image.getDrawable() instanceof BitmapDrawable) {
            BitmapDrawable bitmap = (BitmapDrawable) image.getDrawable();
            System.out.println("image: " + bitmap.getBitmap().getWidth() + "x" + bitmap.getBitmap().getHeight());
        } else {
            System.out.println("image: not loaded");
        }

        CommonDataLoader.getInstance(context).startHttpLoader(new StringRequest(server + "/files/events.jsonl",
                new ResponseListener<String>() {
                    public void onStart() {
                    }

                    public void onResponse(String response) {
                        events = response;
                    }

                    public void onErrorResponse(AubeError error) {
                        events = "none (" + error.getMessage() + ")";
                    }
                }));
        // Ends on either callback, because onErrorResponse also sets events; it prints null only
        // if neither arrives within 10 s.
        waitFor(10000, () -> events != null);
        System.out.println("events the server kept:\n" + events);
    }

    /**
     * Looks the id up by name in the com.dravidor.interact package's resources; the layout must
     * hold a TextView with that id, otherwise the cast or getText fails.
     */
    private static String text(DLLayout layout, String name) {
        int id = layout.getResources().getIdentifier(name, "id", "com.dravidor.interact");
        return ((TextView) layout.findViewById(id)).getText().toString();
    }

    /** Runs the main looper, as the app's would run, until done holds or ms pass. */
    private static void waitFor(long ms, BooleanSupplier done) throws InterruptedException {
        // The condition is tested before each pass, so a condition that is already true returns
        // without idling the looper even once.
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // idle runs every task already posted to the main looper, which is where delivered
            // responses and listener callbacks execute.
            shadowOf(Looper.getMainLooper()).idle();
            // The pause gives the background threads time to finish their work before the next
            // idle.
            Thread.sleep(20);
        }
    }
}
