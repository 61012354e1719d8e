/*
 * Shared helpers for the Robolectric tests. They build MainActivity and SubActivity and reach
 * their WebView, JavaScript interface and dialogs. They also grant storage permissions, make small
 * images and wait for background work. server() starts one ServiceServer and points service.url at
 * it.
 */
package jalrero.com.hybridapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import service.ServiceServer;

/** Test helpers: the app's activities as the program joins them, and the stand-in server on loopback. */
final class Pages {

    static final String HOME = "https://service.example/mobile/client/main.html";

    private static ServiceServer server;

    /**
     * Started once per JVM. service.url must be set before the first
     * RetrofitInstance.getRetrofitInstance call, because that client keeps the base URL it was
     * built with, while GeoPictureUploader reads the URL on every upload.
     */
    static ServiceServer server() throws Exception {
        if (server == null) {
            server = new ServiceServer(0, Files.createTempDirectory("uploads").toFile());
            server.start();
            System.setProperty("service.url", server.url());
        }
        return server;
    }

    static MainActivity main(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static MainActivity main() {
        // The same intent a launcher tap sends.
        return main(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Opens url in a SubActivity the way the main page does: its link starts the activity. */
    static SubActivity sub(String url) {
        MainActivity main = main();
        route(main, url);
        // Works only for a URL the main page routes to an activity; otherwise there is no started
        // intent to build from.
        return Robolectric.buildActivity(SubActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    static WebView web(Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    /** The app's androidApp interface, as the page calls it. */
    static MainActivity.WebViewJavaScriptInterface page(MainActivity main) {
        return (MainActivity.WebViewJavaScriptInterface) shadowOf(web(main)).getJavascriptInterface("androidApp");
    }

    static SubActivity.WebViewJavaScriptInterface page(SubActivity sub) {
        return (SubActivity.WebViewJavaScriptInterface) shadowOf(web(sub)).getJavascriptInterface("androidApp");
    }

    static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    }

    static boolean route(Activity activity, String url) {
        WebView web = web(activity);
        // Returns the client's verdict, which is true when the app handles the URL itself.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    static String lastUrl(Activity activity) {
        return shadowOf(web(activity)).getLastLoadedUrl();
    }

    static AlertDialog dialog() {
        // Null when no dialog has been shown yet.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps a button of the latest dialog and lets its click run. */
    static void click(int button) {
        dialog().getButton(button).performClick();
        // AlertDialog delivers button clicks through a message on the main looper, so idling runs
        // the listener.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static File image(String name) throws Exception {
        File file = File.createTempFile(name, ".jpg");
        // An 8×8 all-black JPEG, which is enough for the decoders and uploads.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** Runs the main looper until done() holds, as background work (network, uploads) finishes. */
    static void await(Callable<Boolean> done) throws Exception {
        // Polls up to 100 times 50 ms apart, about five seconds, and idles the main looper each
        // time so posted results land; a final check then throws if the condition still fails.
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!done.call()) {
            throw new AssertionError("timed out");
        }
    }
}
