/*
 * Starts MainActivity under Robolectric with an intent chosen from system properties, then reports
 * what the first screen did. It prints the loaded address, the user agent, any latest dialog and
 * any started activity. Finally it draws the window into target/first-screen.png.
 */
package jalrero.com.hybridapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app in its host, Robolectric, as the launcher does (left out of the test run; see README):
 * mvn -q test -Dtest=Launcher [-Dlink=domitoriapp://...] [-Dtitle=.. -Dmessage=.. -Dpush.link=.. -Dtrkcode=..]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // A link property wins over the push properties: it becomes a VIEW intent, and the title,
        // message and push extras are never set.
        if (System.getProperty("link") != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("link")));
        } else if (System.getProperty("message") != null) {
            intent.putExtra("title", System.getProperty("title"));
            intent.putExtra("message", System.getProperty("message"));
            intent.putExtra("link", System.getProperty("push.link"));
            // trkcode defaults to 0; a non-numeric value makes parseLong throw before the activity
            // starts.
            intent.putExtra("trkcode", Long.parseLong(System.getProperty("trkcode", "0")));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs work posted to the main thread, so page loads, dialogs and started activities are
        // in place before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        WebView webView = activity.findViewById(R.id.webView);
        System.out.println("address loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("user agent: " + webView.getSettings().getUserAgentString());
        // Null when no dialog has been shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        }
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            System.out.println("activity started: " + started.getComponent().getClassName() + " url=" + started.getStringExtra("url"));
        }

        View root = activity.getWindow().getDecorView();
        // Draws the decor view at its laid-out size into an ARGB bitmap.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The target directory must exist, or opening the file throws.
        try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("first screen: target/first-screen.png");
    }
}
