/*
 * Lets the user pick device images from a grid and appends them to the application's shared
 * selection list. The grid's first cell is the camera, so grid position p shows mImagePaths[p-1].
 * Tapping a photo toggles it in mPickedPaths, and the cell labels show the order of those picks.
 * The OK button copies the picks into selectImgList before finishing with RESULT_OK.
 */
package jalrero.com.hybridapp.upload;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import jalrero.com.hybridapp.MainApplication;
import jalrero.com.hybridapp.R;
import jalrero.com.hybridapp.utils.ImageInternalFetcher;

import java.util.ArrayList;

/**
 * jalrero.ACTION_MULTIPLE_PICK: 기기의 사진을 골라 MainApplication.selectImgList 에 더한다.
 * 첫 칸은 카메라: 고르면 camera=open 으로 돌아간다.
 */
public class GalleryActivity extends Activity {

    private MainApplication appContext;
    private final ArrayList<String> mImagePaths = new ArrayList<String>();
    /**
     * Paths are kept in tap order, and each appears at most once because a second tap removes it.
     */
    private final ArrayList<String> mPickedPaths = new ArrayList<String>();
    private GalleryAdapter mAdapter;
    private ImageInternalFetcher mFetcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        appContext = (MainApplication) getApplicationContext();
        // Thumbnails are decoded down to at most 200 pixels on their longest side.
        mFetcher = new ImageInternalFetcher(this, 200);

        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                mImagePaths.add(cursor.getString(0));
            }
            cursor.close();
        }

        mAdapter = new GalleryAdapter();
        GridView grid = findViewById(R.id.gridGallery);
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    setResult(RESULT_OK, new Intent().putExtra("camera", "open"));
                    finish();
                    return;
                }
                String path = mImagePaths.get(position - 1);
                // remove returns true when the path was already picked, which makes this tap an
                // unpick. Otherwise the path is added only while picks stay below the free room:
                // with maxImg 15 and 12 images already in selectImgList, 3 more are allowed.
                if (!mPickedPaths.remove(path)) {
                    if (mPickedPaths.size() < appContext.maxImg - appContext.selectImgList.size()) {
                        mPickedPaths.add(path);
                    } else {
                        Toast.makeText(GalleryActivity.this, "더 이상 선택할 수 없습니다.", Toast.LENGTH_SHORT).show();
                    }
                }
                // Redraws every cell so the numbers of later picks shift down after an unpick.
                mAdapter.notifyDataSetChanged();
            }
        });

        findViewById(R.id.btnGalleryOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (String path : mPickedPaths) {
                    CustomGallery item = new CustomGallery();
                    item.sdcardPath = path;
                    item.isSeleted = true;
                    appContext.selectImgList.add(item);
                    // count is set after adding, so it is the item's 1-based place in the whole
                    // list: with 2 items already there, two new picks get counts 3 and 4.
                    item.count = appContext.selectImgList.size();
                }
                // An intent without the camera extra separates this outcome from the camera cell's
                // camera=open.
                setResult(RESULT_OK, new Intent());
                finish();
            }
        });
    }

    private class GalleryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mImagePaths.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return position == 0 ? null : mImagePaths.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on each call, so the count label's visibility never carries
            // over from another position.
            View item = getLayoutInflater().inflate(R.layout.gallery_item, parent, false);
            ImageView thumb = item.findViewById(R.id.imgThumb);
            TextView count = item.findViewById(R.id.txtCount);

            if (position == 0) {
                count.setText(R.string.gallery_camera);
                return item;
            }
            String path = mImagePaths.get(position - 1);
            mFetcher.loadImage(path, thumb);
            // indexOf gives the pick order, which is shown 1-based; unpicked cells hide the label.
            int picked = mPickedPaths.indexOf(path);
            if (picked >= 0) {
                count.setText(String.valueOf(picked + 1));
            } else {
                count.setVisibility(View.GONE);
            }
            return item;
        }
    }
}
