/*
 * A content provider backed by an in-memory path list. query, insert and openFile all index the
 * same list, so item IDs are 1-based positions in it.
 */
package jalrero.com.hybridapp;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/** The device's images as the host's MediaStore gives them: content://media/external/images/media/<n> is paths[n-1]; an insert adds a file. */
public class MediaStoreImages extends ContentProvider {

    final List<String> paths = new ArrayList<String>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
        // The whole collection ignores projection, selection and sort order, so rows come back in
        // list order, not newest first.
        if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
            for (String path : paths) {
                cursor.addRow(new Object[]{path});
            }
        } else {
            // An ID of 0 or one past the end throws IndexOutOfBoundsException.
            cursor.addRow(new Object[]{paths.get((int) ContentUris.parseId(uri) - 1)});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports JPEG.
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The name uses the size before adding, so the first insert records inserted0.jpg and
        // returns ID 1. No file is made here; opening it in "w" mode creates it.
        paths.add(new File(getContext().getCacheDir(), "inserted" + paths.size() + ".jpg").getPath());
        return ContentUris.withAppendedId(uri, paths.size());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(paths.get((int) ContentUris.parseId(uri) - 1)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
