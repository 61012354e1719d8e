/*
 * Sends one talk post as a multipart/form-data POST built by hand over HttpURLConnection.
 * uploadPicture writes the non-null text fields, then each local image as a file part, then the
 * closing boundary. It maps the reply to a ReturnCode. writeField and writeFile both frame their
 * parts with the per-instance boundary.
 */
package jalrero.com.hybridapp.upload;

import android.util.Log;

import jalrero.com.hybridapp.fcm.RetrofitInstance;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * 토크 글과 사진을 multipart/form-data 한 번의 POST로 서버에 올린다.
 */
public class GeoPictureUploader {

    public static final String TALK_WRITE = "api/talk/write";
    public static final String TALK_MODIFY = "api/talk/modify";
    public static final String TALK_MODIFY2 = "api/talk/modify2";

    // mode 0: 새 글, 1: 글 수정, 2: modifyUpload2
    private static final String[] PATHS = {TALK_WRITE, TALK_MODIFY, TALK_MODIFY2};

    public enum ReturnCode {
        http201,
        httpError,
        noConnection
    }

    private final UserDataVO mUserData;
    /**
     * Fixed when the uploader is made, so every request it sends uses this one separator.
     */
    private final String boundary = "----jalrero" + System.currentTimeMillis();

    public GeoPictureUploader(UserDataVO userData) {
        mUserData = userData;
    }

    /**
     * mode picks the path from PATHS, so it must be 0, 1 or 2; any other value throws
     * ArrayIndexOutOfBoundsException, which the IOException handler does not catch.
     */
    public ReturnCode uploadPicture(List<CustomGallery> images, int mode) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(RetrofitInstance.getBaseUrl() + PATHS[mode]).openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            writeField(out, "GHID", mUserData.ghId);
            writeField(out, "USER_ID", mUserData.memberId);
            writeField(out, "SEQ_ID", mUserData.seqId);
            writeField(out, "CONTENT", mUserData.comment);
            writeField(out, "SCORE", mUserData.score);
            writeField(out, "IMAGE_CNT", mUserData.memberImg);

            int index = 0;
            // Files are numbered only over non-web images: for images [local, web, local] the
            // parts are IMAGE1 and IMAGE2.
            for (CustomGallery image : images) {
                if (!image.isWeb) {
                    writeFile(out, "IMAGE" + (++index), new File(image.sdcardPath));
                }
            }
            out.writeBytes("--" + boundary + "--\r\n");
            out.close();

            // The reply code is read after the body is closed; only 201 Created counts as success,
            // and every other code gives httpError.
            int status = conn.getResponseCode();
            conn.disconnect();
            Log.d("upload", "uploadPicture status " + status);
            return status == HttpURLConnection.HTTP_CREATED ? ReturnCode.http201 : ReturnCode.httpError;
        } catch (IOException e) {
            Log.e("upload", "uploadPicture", e);
            return ReturnCode.noConnection;
        }
    }

    private void writeField(DataOutputStream out, String name, String value) throws IOException {
        if (value == null) {
            return;
        }
        out.writeBytes("--" + boundary + "\r\n");
        // writeBytes keeps only the low byte of each char, so it suits the ASCII headers; the
        // value itself goes out as UTF-8 bytes.
        out.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n");
        out.write(value.getBytes(StandardCharsets.UTF_8));
        out.writeBytes("\r\n");
    }

    private void writeFile(DataOutputStream out, String name, File file) throws IOException {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        out.writeBytes("--" + boundary + "\r\n");
        // The file name may be non-ASCII, so this header is encoded as UTF-8 rather than written
        // through writeBytes.
        out.write(("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + file.getName() + "\"\r\n")
                .getBytes(StandardCharsets.UTF_8));
        // The type is guessed from the file extension, with a generic binary type as the fallback.
        out.writeBytes("Content-Type: " + (type != null ? type : "application/octet-stream") + "\r\n\r\n");
        out.write(Files.readAllBytes(file.toPath()));
        out.writeBytes("\r\n");
    }
}
