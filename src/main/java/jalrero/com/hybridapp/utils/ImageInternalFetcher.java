/*
 * Loads image thumbnails off the main thread. Each loadImage call starts one AsyncTask on the
 * shared thread pool. The task opens the source and decodes it scaled down by a power of two. It
 * then sets the result on the ImageView back on the main thread.
 */
package jalrero.com.hybridapp.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 파일 경로나 content:// 주소의 이미지를 size 픽셀 이하로 줄여 백그라운드에서 읽어 ImageView에 넣는다.
 */
public class ImageInternalFetcher {

    private final Context mContext;
    private final int mSize;

    public ImageInternalFetcher(Context context, int size) {
        mContext = context;
        mSize = size;
    }

    public void loadImage(Uri uri, ImageView imageView) {
        // Only the URI's path is passed on, so it is opened as a file path.
        loadImage(uri.getPath(), imageView);
    }

    public void loadImage(String path, ImageView imageView) {
        new LoadImageTask(imageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
    }

    private InputStream open(String path) throws IOException {
        if (path.startsWith("content://")) {
            return mContext.getContentResolver().openInputStream(Uri.parse(path));
        }
        return new FileInputStream(path);
    }

    private class LoadImageTask extends AsyncTask<String, Void, Bitmap> {
        private final ImageView imageView;

        LoadImageTask(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... paths) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // The first pass reads only the dimensions. That uses up the stream, so the second
                // decode opens the source again.
                try (InputStream in = open(paths[0])) {
                    BitmapFactory.decodeStream(in, null, options);
                }
                options.inSampleSize = 1;
                // Doubles the sample size until the longest side fits: 4000×3000 with size 200
                // gives 4000, 2000, 1000, 500, 250, 125, so inSampleSize ends at 32.
                while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > mSize) {
                    options.inSampleSize *= 2;
                }
                options.inJustDecodeBounds = false;
                try (InputStream in = open(paths[0])) {
                    return BitmapFactory.decodeStream(in, null, options);
                }
            } catch (IOException e) {
                Log.e("ImageInternalFetcher", "loadImage " + paths[0], e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // On a failed load the view keeps its current image.
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
