/*
 * Drives MainActivity under Robolectric through the Pages helpers and checks its visible
 * behaviour. The checks cover the start page and user agent, deep links, link routing, the back
 * key, page dialogs, the location and file-chooser bridges, the settings screen and the store
 * link. Most tests call the WebView's client callbacks directly and then read what the shadows
 * recorded, such as the last loaded URL or the next started activity.
 */
package jalrero.com.hybridapp;

import static jalrero.com.hybridapp.Pages.*;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.widget.TextView;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import jalrero.com.hybridapp.utils.DeviceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchLoadsHomeWithUserAgentAndHidesIntroTwoSecondsAfterFirstPage() {
        MainActivity main = main();
        WebView web = web(main);
        assertEquals(HOME, lastUrl(main));
        // The app tag and DeviceUtil's installation ID are appended at the end of the user agent.
        assertTrue(web.getSettings().getUserAgentString().endsWith("; jalrero/3.2 ^uuid:" + DeviceUtil.getDeviceId()));

        View intro = main.findViewById(R.id.introImg);
        shadowOf(web).getWebViewClient().onPageFinished(web, HOME);
        // The intro is still shown 1999 ms after the first page finishes and hides at 2000 ms,
        // which pins the delay exactly.
        ShadowLooper.idleMainLooper(1999, MILLISECONDS);
        assertEquals(View.VISIBLE, intro.getVisibility());
        ShadowLooper.idleMainLooper(1, MILLISECONDS);
        assertEquals(View.INVISIBLE, intro.getVisibility());
    }

    @Test
    public void deepLinkOpensOtherAddressInSubAndMainAddressInPlace() {
        MainActivity main = main(new Intent(Intent.ACTION_VIEW, Uri.parse("domitoriapp://http//other.example/event.html")));
        Intent sub = shadowOf(main).getNextStartedActivity();
        assertEquals(SubActivity.class.getName(), sub.getComponent().getClassName());
        assertEquals("http://other.example/event.html", sub.getStringExtra("url"));

        // A main address sent to the already running activity loads in the same WebView with its
        // query kept, and nothing is started.
        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("domitoriapp://https//service.example/mobile/client/main.html?tab=2")));
        assertEquals(HOME + "?tab=2", lastUrl(main));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void mainPageLinksStayMainOthersOpenSubSettingAndSmsOpenTheirActivities() {
        MainActivity main = main();
        // true means the activity took the link over and loaded it itself instead of letting the
        // WebView follow it.
        assertTrue(route(main, HOME + "?page=2"));
        assertEquals(HOME + "?page=2", lastUrl(main));
        assertNull(shadowOf(main).getNextStartedActivity());

        // A service page that is not a main page goes to SubActivity, with the address in its url
        // extra.
        route(main, "https://service.example/mobile/client/event.html");
        assertEquals("https://service.example/mobile/client/event.html",
                shadowOf(main).getNextStartedActivity().getStringExtra("url"));

        route(main, "jalrero://setting");
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // sms links become SENDTO intents on smsto. When there is a body, the ? stays in the data
        // and the percent-decoded body goes into sms_body.
        route(main, "sms:01012345678?body=%EC%95%88%EB%85%95");
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:01012345678?", sms.getDataString());
        assertEquals("안녕", sms.getStringExtra("sms_body"));

        // Without a body the data has no ? and sms_body is an empty string rather than missing.
        route(main, "sms:01012345678");
        sms = shadowOf(main).getNextStartedActivity();
        assertEquals("smsto:01012345678", sms.getDataString());
        assertEquals("", sms.getStringExtra("sms_body"));
    }

    @Test
    public void backStepsBackOffTheMainPageAndOnItAsksBeforeQuitting() {
        MainActivity main = main();
        // With this history, the first back press steps the WebView back without a dialog, and the
        // next press brings up the quit dialog.
        web(main).loadUrl("https://service.example/mobile/client/event.html");
        shadowOf(web(main)).pushEntryToHistory(HOME);
        shadowOf(web(main)).pushEntryToHistory("https://service.example/mobile/client/event.html");
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertNull(dialog());
        pressBack(main);
        assertEquals(1, shadowOf(web(main)).getGoBackInvocations());
        assertNull(dialog());

        pressBack(main);
        assertTrue(dialog().isShowing());
        assertFalse(main.isFinishing());
        // The negative button leaves the activity running; only the positive one finishes it.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());

        pressBack(main);
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    private static void pressBack(MainActivity main) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void pageAlertAndConfirmAnswerThroughAppDialogs() {
        MainActivity main = main();
        WebView web = web(main);
        boolean[] confirmed = new boolean[1];
        // The JsResult reports through the lambda, so confirmed records whether the page's alert
        // was confirmed.
        JsResult alert = new JsResult(result -> confirmed[0] = result.getResult());
        shadowOf(web).getWebChromeClient().onJsAlert(web, HOME, "저장되었습니다", alert);
        assertEquals("저장되었습니다", shadowOf(dialog()).getMessage());
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(confirmed[0]);

        JsResult confirm = new JsResult(result -> { });
        shadowOf(web).getWebChromeClient().onJsConfirm(web, HOME, "삭제할까요?", confirm);
        // Back doesn't dismiss the confirm dialog; it stays until a button is pressed, and the
        // negative one cancels the page's confirm.
        dialog().onBackPressed();
        assertTrue(dialog().isShowing());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(confirm).wasCancelled());
    }

    @Test
    public void checkLocationAsksPermissionThenOffersSettingsOrTellsThePage() {
        MainActivity main = main();
        MainActivity.WebViewJavaScriptInterface page = page(main);
        page.checkLocation();
        // Without the permission the first call only requests fine location. Started activities
        // are then cleared so that later reads see only the one the dialog starts.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(main).clearNextStartedActivities();

        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager location = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // With the permission granted but GPS off, a GPS dialog offers the location settings
        // screen, which is started for a result.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        page.checkLocation();
        assertEquals("GPS 설정", shadowOf(dialog()).getTitle());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivityForResult().intent.getAction());

        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        page.checkLocation();
        // With GPS on, the app calls the page's appMyLocation function through a javascript: URL.
        assertEquals("javascript:appMyLocation();", lastUrl(main));
    }

    @Test
    public void fileChooserHandsThePickToThePage() {
        MainActivity main = main();
        WebView web = web(main);
        Uri[][] picked = new Uri[1][];
        // The chooser is opened with null parameters. The pick comes back through onActivityResult
        // with request code 1 and reaches the page's callback as a one-element array.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> picked[0] = uris, null);
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        Uri image = Uri.parse("content://media/external/images/media/7");
        main.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(image));
        assertArrayEquals(new Uri[]{image}, picked[0]);
    }

    @Test
    public void settingLinkOpensSettingsWithTheVersionName() {
        MainActivity main = main();
        route(main, "jalrero://setting");
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("설정", setting.getTitle().toString());
        // The version shown in settings carries the same 3.2 as the user agent tag.
        assertTrue(((TextView) setting.findViewById(R.id.versionName)).getText().toString().contains("3.2"));
    }

    @Test
    public void goStoreOpensThisPackagesStorePageAndReloadReloads() {
        MainActivity main = main();
        MainActivity.WebViewJavaScriptInterface page = page(main);
        page.goStore();
        // The store link names this app's package, and reload causes exactly one WebView reload.
        assertEquals("market://details?id=jalrero.com.hybridapp", shadowOf(main).getNextStartedActivity().getDataString());
        page.reload();
        assertEquals(1, shadowOf(web(main)).getReloadInvocations());
    }
}
