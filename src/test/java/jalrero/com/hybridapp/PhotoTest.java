/*
 * Robolectric tests of the photo strip that MainActivity and SubActivity share. Tapping a slot
 * asks for storage permission if it is missing, then opens the app's multi-pick gallery. The picks
 * land both in the application's selectImgList and in the tagged child views of the strip
 * container. The gallery helper drives a real GalleryActivity from the host's pending request and
 * feeds its result back, so each test runs the whole request/result round trip. Uploads go to the
 * ServiceServer from server(), and its recorded uploads are checked field by field.
 */
package jalrero.com.hybridapp;

import static jalrero.com.hybridapp.Pages.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jalrero.com.hybridapp.upload.CustomGallery;
import jalrero.com.hybridapp.upload.GalleryActivity;
import jalrero.com.hybridapp.upload.GeoPictureUploader;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import service.ServiceServer;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

    /**
     * Two device images made fresh for each test. The fake media store lists them in this order,
     * so gallery grid position 1 is first and position 2 is second; position 0 is the camera
     * entry.
     */
    private File first;
    private File second;

    @Before
    public void deviceImages() throws Exception {
        first = image("first");
        second = image("second");
        // The provider is registered under MediaStore.AUTHORITY, so the app's media-store queries
        // reach MediaStoreImages. That includes the camera result URI whose media id 2 resolves to
        // the second path.
        MediaStoreImages media = Robolectric.setupContentProvider(MediaStoreImages.class, MediaStore.AUTHORITY);
        media.paths.add(first.getPath());
        media.paths.add(second.getPath());
    }

    /**
     * Picks live on the application object. Each CustomGallery holds a file path or web URL and a
     * 1-based count giving its place in the strip.
     */
    private static List<CustomGallery> picked(Activity activity) {
        return ((MainApplication) activity.getApplication()).selectImgList;
    }

    /**
     * A slot's tag is "gallery" for a device photo, "web" for a page photo and "" when empty.
     */
    private static LinearLayout strip(Activity activity) {
        return activity.findViewById(R.id.selected_photos_container);
    }

    /** The gallery the host opened: taps the grid positions (0 is the camera), then done; none: back. */
    private static void gallery(Activity host, int... positions) {
        // Throws if the host started nothing for a result, so callers must have opened the gallery
        // first.
        Intent request = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals("jalrero.ACTION_MULTIPLE_PICK", request.getAction());
        // A copy of the request starts a real GalleryActivity, so its grid, buttons and result
        // come from the app's own code.
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, new Intent(request)).setup().get();
        for (int position : positions) {
            ((GridView) gallery.findViewById(R.id.gridGallery)).performItemClick(null, position, position);
        }
        // No taps cancels through back. A first tap on the camera entry (0) skips Done and returns
        // whatever result the gallery already set. Any other taps are confirmed with the OK
        // button.
        if (positions.length == 0) {
            gallery.onBackPressed();
        } else if (positions[0] != 0) {
            gallery.findViewById(R.id.btnGalleryOk).performClick();
        }
        // Hands the gallery's result code and intent to the host as if the gallery had finished,
        // which runs the host's result handling.
        shadowOf(host).receiveResult(request, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
    }

    private MainActivity mainWithStrip() {
        MainActivity main = main();
        // The page opens its photo area, which gives a strip of 15 empty slots.
        page(main).photoArea("320", "62", "398");
        return main;
    }

    @Test
    public void emptySlotAsksStorageThenGalleryPicksFillTheStripInOrderAndBackChangesNothing() throws Exception {
        MainActivity main = mainWithStrip();
        assertEquals(15, strip(main).getChildCount());
        // Without a storage grant, tapping an empty slot only requests the STORAGE permissions.
        strip(main).getChildAt(0).performClick();
        assertArrayEquals(STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        // Clears anything started before the grant, so gallery() reads the request made after the
        // permission result.
        shadowOf(main).clearNextStartedActivities();
        main.onRequestPermissionsResult(MainActivity.PERMISSION_REQUEST_STORAGE, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // Taps second, then first. List order follows tap order rather than grid order, and count
        // numbers the picks 1 and 2.
        gallery(main, 2, 1);
        assertEquals(second.getPath(), picked(main).get(0).sdcardPath);
        assertEquals(first.getPath(), picked(main).get(1).sdcardPath);
        assertEquals(2, picked(main).get(1).count);
        assertEquals("gallery", strip(main).getChildAt(1).getTag());
        assertEquals("", strip(main).getChildAt(2).getTag());
        // The thumbnail is checked through await, so its bitmap may be set after the result is
        // handled.
        await(() -> ((BitmapDrawable) ((ImageView) strip(main).getChildAt(0)).getDrawable()).getBitmap().getWidth() == 8);

        // With storage already granted, the empty slot opens the gallery directly. Backing out
        // keeps both picks and leaves slot 2 empty.
        grantStorage();
        strip(main).getChildAt(2).performClick();
        gallery(main);
        assertEquals(2, picked(main).size());
        assertEquals("", strip(main).getChildAt(2).getTag());
    }

    @Test
    public void cameraEntryStartsTheCameraAndItsShotFillsTheNextSlot() {
        grantStorage();
        MainActivity main = mainWithStrip();
        strip(main).getChildAt(0).performClick();
        gallery(main, 1);
        strip(main).getChildAt(1).performClick();
        gallery(main, 0);

        // The camera tap makes the host start ACTION_IMAGE_CAPTURE. The returned URI names media
        // id 2, so the second image's path becomes the second pick.
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent()
                .setData(Uri.parse("content://media/external/images/media/2"))
                .putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        assertEquals(second.getPath(), picked(main).get(1).sdcardPath);
        assertEquals(2, picked(main).get(1).count);
        assertEquals("gallery", strip(main).getChildAt(1).getTag());

        strip(main).getChildAt(2).performClick();
        gallery(main, 0);
        camera = shadowOf(main).getNextStartedActivityForResult().intent;
        // A shot that carries only the "data" thumbnail and no URI is still kept: the third pick
        // names a non-empty file the app wrote.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent()
                .putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        assertTrue(new File(picked(main).get(2).sdcardPath).length() > 0);
    }

    @Test
    public void subCameraShotWithoutAnAddressIsSavedToTheDevice() {
        grantStorage();
        SubActivity sub = sub("https://service.example/mobile/client/talk_write.html");
        // Empty URL and id strings build the strip with no web photo.
        page(sub).sendWebImage("", "");
        strip(sub).getChildAt(0).performClick();
        gallery(sub, 0);
        Intent camera = shadowOf(sub).getNextStartedActivityForResult().intent;
        shadowOf(sub).receiveResult(camera, Activity.RESULT_OK, new Intent()
                .putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        assertTrue(new File(picked(sub).get(0).sdcardPath).length() > 0);
        assertEquals("gallery", strip(sub).getChildAt(0).getTag());
    }

    @Test
    public void subStripTakesWebAndPickedPhotosAndDeleteAskedFirstRenumbersTheRest() throws Exception {
        grantStorage();
        SubActivity sub = sub("https://service.example/mobile/client/talk_write.html");
        SubActivity.WebViewJavaScriptInterface page = page(sub);
        // A page photo comes in as a URL plus id. It is flagged isWeb and its slot is tagged
        // "web".
        page.sendWebImage(server().url() + "img/11.jpg", "11");
        assertTrue(picked(sub).get(0).isWeb);
        assertEquals("web", strip(sub).getChildAt(0).getTag());

        strip(sub).getChildAt(1).performClick();
        gallery(sub, 1);
        assertEquals("gallery", strip(sub).getChildAt(1).getTag());

        // Delete asks first. The negative answer keeps both entries and the positive one removes
        // the web photo.
        strip(sub).getChildAt(0).findViewById(R.id.btnDelete).performClick();
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, picked(sub).size());
        strip(sub).getChildAt(0).findViewById(R.id.btnDelete).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, picked(sub).size());
        // The remaining device photo moves to index 0 and its count goes from 2 to 1. The freed
        // slot hides its delete button.
        assertEquals(first.getPath(), picked(sub).get(0).sdcardPath);
        assertEquals(1, picked(sub).get(0).count);
        assertEquals("gallery", strip(sub).getChildAt(0).getTag());
        assertEquals(View.GONE, strip(sub).getChildAt(1).findViewById(R.id.btnDelete).getVisibility());
    }

    @Test
    public void talkUploadSendsFieldsAndPickedPhotosThenLoadsTheTalkPage() throws Exception {
        ServiceServer server = server();
        grantStorage();
        MainActivity main = mainWithStrip();
        strip(main).getChildAt(0).performClick();
        gallery(main, 1, 2);

        page(main).talkUpload("G7", "hong", "맛있어요", "5", "2");
        // The redirect is awaited before the exact URL and the hidden progress bar are checked.
        await(() -> lastUrl(main).endsWith("GHID=G7"));
        assertEquals("https://service.example/mobile/client/talk.html?GHID=G7", lastUrl(main));
        assertEquals(View.GONE, main.findViewById(R.id.progressBar1).getVisibility());

        // The newest recorded upload went to TALK_WRITE. Its files keep pick order, so file 1
        // holds the second image's bytes.
        ServiceServer.Upload upload = server.uploads.get(server.uploads.size() - 1);
        assertEquals("/" + GeoPictureUploader.TALK_WRITE, upload.path);
        assertEquals("맛있어요", upload.fields.get("CONTENT"));
        assertEquals("hong", upload.fields.get("USER_ID"));
        assertEquals(2, upload.files.size());
        assertArrayEquals(Files.readAllBytes(second.toPath()), Files.readAllBytes(upload.files.get(1).toPath()));
    }

    @Test
    public void modifyUploadAfterDeletingAWebPhotoTellsThePageItsSeqId() throws Exception {
        ServiceServer server = server();
        grantStorage();
        MainActivity main = mainWithStrip();
        // URLs and ids are each split by '|'. The second URL is a path without a host.
        page(main).sendWebImage(server.url() + "img/31.jpg|/img/32.jpg", "31|32");
        strip(main).getChildAt(2).performClick();
        gallery(main, 1);

        strip(main).getChildAt(0).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.previewWrap).getVisibility());
        main.deleteImage(null);
        assertEquals(View.GONE, main.findViewById(R.id.previewWrap).getVisibility());
        assertEquals("http://service.example/img/32.jpg", picked(main).get(0).sdcardPath);

        // Only the gallery pick is sent as a file. Afterwards the page gets the deleted web
        // photo's id in modi_ListSeqID.
        page(main).modifyUpload("G8", "S8", "수정", "4", "1");
        await(() -> lastUrl(main).contains("remove_gallery_modi"));
        assertEquals("javascript:modi_ListSeqID='31'; remove_gallery_modi();", lastUrl(main));
        ServiceServer.Upload upload = server.uploads.get(server.uploads.size() - 1);
        assertEquals("S8", upload.fields.get("SEQ_ID"));
        assertEquals(1, upload.files.size());

        // The second round reports only '45', so ids deleted before the previous upload are not
        // sent again.
        web(main).loadUrl(server.url() + "talk/45");
        page(main).sendWebImage("/img/45.jpg", "45");
        strip(main).getChildAt(2).performClick();
        main.deleteImage(null);
        page(main).modifyUpload("G8", "S9", "수정", "4", "1");
        await(() -> lastUrl(main).contains("remove_gallery_modi"));
        assertEquals("javascript:modi_ListSeqID='45'; remove_gallery_modi();", lastUrl(main));
    }

    @Test
    public void refusedUploadLoadsNothingNew() throws Exception {
        server();
        grantStorage();
        MainActivity main = mainWithStrip();
        strip(main).getChildAt(0).performClick();
        gallery(main, 1);

        // With a null group id the progress bar shows and is later hidden, but no talk page loads
        // and the WebView stays on HOME.
        page(main).talkUpload(null, "hong", "내용", "5", "1");
        assertEquals(View.VISIBLE, main.findViewById(R.id.progressBar1).getVisibility());
        await(() -> main.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
        assertEquals(HOME, lastUrl(main));
    }

    @Test
    public void subMaxCountSizesStripAndGalleryAndPreviewTurnsByExifUntilHideUploadUI() throws Exception {
        // EXIF orientation 6 means the image must be turned 90 degrees clockwise, which the
        // preview shows as a rotation of 90.
        ExifInterface exif = new ExifInterface(first.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        grantStorage();
        SubActivity sub = sub("https://service.example/mobile/client/myhouse2.html");
        SubActivity.WebViewJavaScriptInterface page = page(sub);
        // A limit of 1 gives one slot once sendWebImage builds the strip, and the gallery keeps
        // only one of the two taps.
        page.setMaxCount("1");
        page.sendWebImage("", "");
        assertEquals(1, strip(sub).getChildCount());

        strip(sub).getChildAt(0).performClick();
        gallery(sub, 1, 2);
        assertEquals(1, picked(sub).size());
        strip(sub).getChildAt(0).performClick();
        View preview = sub.findViewById(R.id.previewWrap);
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertEquals(90f, ((ViewGroup) preview).getChildAt(0).getRotation(), 0);

        // INVISIBLE rather than GONE, so the preview and the strip's parent keep their layout
        // space.
        page.hideUploadUI();
        assertEquals(View.INVISIBLE, preview.getVisibility());
        assertEquals(View.INVISIBLE, ((View) strip(sub).getParent()).getVisibility());

        // Raising the limit and sending the page images again rebuilds the strip with two slots.
        page.setMaxCount("2");
        page.sendWebImage("", "");
        assertEquals(2, strip(sub).getChildCount());
    }
}
