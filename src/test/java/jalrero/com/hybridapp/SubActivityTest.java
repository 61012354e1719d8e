/*
 * Robolectric tests of how SubActivity hosts its WebView. They cover routing, where a main address
 * finishes the activity, and popup windows added to and removed from webview_frame. They also
 * cover JavaScript confirms, the location permission and geolocation prompts, the mixed-content
 * mode, back steps, a main-page reload after login, and Kakao sign-in and sign-out. The Kakao
 * calls go to the stub Session, which reads its account from system properties.
 */
package jalrero.com.hybridapp;

import static jalrero.com.hybridapp.Pages.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SubActivityTest {

    private static final String EVENT = "https://service.example/mobile/client/event.html";

    /**
     * System properties last for the whole JVM, so clearing them keeps one test's Kakao account
     * out of the next. Without kakao.id the stub Session's open fails.
     */
    @After
    public void forgetKakaoAccount() {
        System.clearProperty("kakao.id");
        System.clearProperty("kakao.nickname");
        System.clearProperty("kakao.profile");
    }

    @Test
    public void subPageLoadsItsUrlAndAMainAddressFinishesIt() {
        SubActivity sub = sub(EVENT);
        assertEquals(EVENT, lastUrl(sub));
        // A non-main service page returns false and leaves the activity running; routing HOME
        // finishes it.
        assertFalse(route(sub, "https://service.example/mobile/client/event2.html"));
        assertFalse(sub.isFinishing());
        route(sub, HOME);
        assertTrue(sub.isFinishing());
    }

    @Test
    public void popupOpensInTheFrameAndTheNextLinkOrItsOwnCloseClosesIt() {
        SubActivity sub = sub(EVENT);
        WebView web = web(sub);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        FrameLayout frame = sub.findViewById(R.id.webview_frame);
        // A create request carrying a WebViewTransport is accepted and adds a second WebView to
        // the frame.
        assertTrue(chrome.onCreateWindow(web, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, web.new WebViewTransport())));
        assertEquals(2, frame.getChildCount());

        // The next link routed in the sub removes the popup, and so does the popup's own close
        // call.
        route(sub, "https://service.example/mobile/client/event2.html");
        assertEquals(1, frame.getChildCount());

        chrome.onCreateWindow(web, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, web.new WebViewTransport()));
        chrome.onCloseWindow((WebView) frame.getChildAt(1));
        assertEquals(1, frame.getChildCount());
    }

    @Test
    public void confirmStaysUntilAButtonAnswersThePage() {
        SubActivity sub = sub(EVENT);
        // The result receiver does nothing; only wasCancelled on the shadow is checked.
        JsResult confirm = new JsResult(result -> { });
        shadowOf(web(sub)).getWebChromeClient().onJsConfirm(web(sub), EVENT, "삭제할까요?", confirm);
        // Back does not dismiss the confirm, so the page gets its answer only from a button; the
        // negative button cancels the JsResult.
        dialog().onBackPressed();
        assertTrue(dialog().isShowing());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(confirm).wasCancelled());
    }

    @Test
    public void checkLocationGoesOnOnceThePermissionIsGranted() {
        SubActivity sub = sub(EVENT);
        // GPS is enabled so that checkLocation reaches the permission request.
        shadowOf((LocationManager) sub.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        page(sub).checkLocation();
        ShadowActivity.PermissionsRequest request = shadowOf(sub).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        // Granting the request makes the page run appMyLocation().
        sub.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("javascript:appMyLocation();", lastUrl(sub));
    }

    @Test
    public void onlyTheServiceGetsTheLocationAndNoPageRunsCleartextScripts() {
        SubActivity sub = sub(EVENT);
        List<String> granted = new ArrayList<>();
        // Records only origins that are allowed, so a denial and a missing callback look the same
        // here.
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> {
            if (allow) {
                granted.add(origin);
            }
        };
        shadowOf(web(sub)).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://other.example/", callback);
        shadowOf(web(sub)).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://service.example/", callback);
        assertEquals(Arrays.asList("https://service.example/"), granted);
        // Both the sub page and the main page use the compatibility mixed-content mode.
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, web(sub).getSettings().getMixedContentMode());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, web(main()).getSettings().getMixedContentMode());
    }

    @Test
    public void goBackStepsBackInHistoryOrFinishes() {
        SubActivity sub = sub(EVENT);
        // Two history entries give the first goBack an earlier page. After that step, the next
        // goBack finishes the activity instead.
        shadowOf(web(sub)).pushEntryToHistory(EVENT);
        shadowOf(web(sub)).pushEntryToHistory("https://service.example/mobile/client/event2.html");
        page(sub).goBack();
        assertEquals(1, shadowOf(web(sub)).getGoBackInvocations());
        assertFalse(sub.isFinishing());

        page(sub).goBack();
        assertTrue(sub.isFinishing());
    }

    @Test
    public void loginPageMakesTheMainPageReloadOnResume() {
        // A controller is kept so that the main activity can be paused and resumed.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        route(main.get(), "https://service.example/mobile/client/login.html");
        SubActivity sub = Robolectric.buildActivity(SubActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        WebView web = web(sub);
        // Finishing the login page makes main reload on its next resume only; the second resume
        // adds no reload.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://service.example/mobile/client/login.html");

        main.pause().resume();
        assertEquals(1, shadowOf(web(main.get())).getReloadInvocations());
        main.pause().resume();
        assertEquals(1, shadowOf(web(main.get())).getReloadInvocations());
    }

    @Test
    public void kakaoSignInTellsThePageWithEscapedValues() {
        System.setProperty("kakao.id", "1234");
        System.setProperty("kakao.nickname", "O'Neil");
        System.setProperty("kakao.profile", "http://img.example/p.jpg");
        SubActivity sub = sub(EVENT);
        page(sub).callKakaoLogin("");
        // The apostrophe in the nickname is escaped as \' inside the JavaScript string literal.
        assertEquals("javascript:regist_login('1234','','kaokao','http://img.example/p.jpg','O\\'Neil');", lastUrl(sub));
    }

    @Test
    public void kakaoSignOutSendsThePageHomeAndASignInWithoutAccountTellsItNothing() {
        SubActivity sub = sub(EVENT);
        page(sub).callKakaoLogout("");
        assertEquals("javascript:gomain();", lastUrl(sub));

        // With no kakao.id set, sign-in tells the page nothing, and the last URL stays gomain().
        page(sub).callKakaoLogin("");
        assertEquals("javascript:gomain();", lastUrl(sub));
    }
}
