package jalrero.com.hybridapp;

import static jalrero.com.hybridapp.Pages.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import jalrero.com.hybridapp.utils.DeviceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import service.ServiceServer;

@RunWith(RobolectricTestRunner.class)
public class PushServerTest {

    /**
     * The title is always the same percent-encoded text. trkcode is put as a long, which is why
     * the server's trkcodes are matched against Long values such as 71L.
     */
    private static Intent push(String message, long trkcode) {
        return new Intent(Intent.ACTION_MAIN)
                .putExtra("title", "%EC%95%8C%EB%A6%BC")
                .putExtra("message", message)
                .putExtra("link", "http://other.example/push.html")
                .putExtra("trkcode", trkcode);
    }

    @Test
    public void openedPushShowsDecodedDialogAndItsConfirmOpensTheLinkAndReportsTheTrackingCode() throws Exception {
        ServiceServer server = server();
        MainActivity main = main(push("%EC%83%88+%EC%86%8C%EC%8B%9D", 71));
        assertEquals("알림", shadowOf(dialog()).getTitle());
        assertEquals("새 소식", shadowOf(dialog()).getMessage());

        click(DialogInterface.BUTTON_POSITIVE);
        // The link travels to the started activity in its "url" extra.
        assertEquals("http://other.example/push.html", shadowOf(main).getNextStartedActivity().getStringExtra("url"));
        await(() -> server.trkcodes.contains(71L));
    }

    @Test
    public void cancelledPushSendsNothingAndAPushWithoutMessageShowsNoDialog() throws Exception {
        ServiceServer server = server();
        MainActivity main = main(push("hello", 72));
        click(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(main).getNextStartedActivity());

        main.onNewIntent(push(null, 73));
        assertFalse(dialog().isShowing());
        // A missing report cannot be awaited, so the test waits a fixed time before checking that
        // 72 never arrived.
        Thread.sleep(300);
        assertFalse(server.trkcodes.contains(72L));
    }

    @Test
    public void userUpdateFromMainAndSubPagesReachesTheServerWithThisInstallsDeviceId() throws Exception {
        ServiceServer server = server();
        MainActivity main = main();
        assertTrue(route(main, "jalrero://userupdate?userid=hong"));
        await(() -> "hong".equals(server.users.get(DeviceUtil.getDeviceId())));

        SubActivity sub = sub("https://service.example/mobile/client/mypage.html");
        assertTrue(route(sub, "jalrero://userupdate?userid=kim"));
        await(() -> "kim".equals(server.users.get(DeviceUtil.getDeviceId())));
    }
}
