/*
 * Hosts the app's main WebView and bridges it to native Android features: deep links, push
 * payloads, file and camera pickers, runtime permissions, a native photo strip and uploads. Launch
 * intents are read in onCreate before setLayout loads HOME_URL, so a deep link can change the
 * start page. WebViewClientClass sorts each navigation into an external intent, a custom app
 * scheme, an in-place load or a SubActivity. Page JavaScript calls WebViewJavaScriptInterface to
 * show the 15-slot photo strip, fill it and start uploads. The strip and the uploader share the
 * application's selectImgList, which onPageStarted clears on every navigation.
 */
package jalrero.com.hybridapp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.awesomedialog.blennersilva.awesomedialoglibrary.AwesomeInfoDialog;
import com.awesomedialog.blennersilva.awesomedialoglibrary.interfaces.Closure;

import jalrero.com.hybridapp.dataservice.PushAPIService;
import jalrero.com.hybridapp.dataservice.ResponseModel;
import jalrero.com.hybridapp.fcm.RetrofitInstance;
import jalrero.com.hybridapp.upload.CustomGallery;
import jalrero.com.hybridapp.upload.GeoPictureUploader;
import jalrero.com.hybridapp.upload.UserDataVO;
import jalrero.com.hybridapp.utils.DeviceUtil;
import jalrero.com.hybridapp.utils.ImageInternalFetcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class MainActivity extends Activity {

    /**
     * Mutable start page; checkIntent may replace it with a deep link before setLayout loads it.
     */
    private static String HOME_URL = "https://service.example/mobile/client/main.html";
    private static String TALK_URL = "https://service.example/mobile/client/talk.html?GHID=";
    /**
     * Path fragment; onPageFinished keeps the photo strip visible only on pages whose URL contains
     * it.
     */
    private static String FILE_UPLOAD = "/mobile/client/talk_write.html";

    /**
     * Set after the first finished page load, so the intro image is hidden only once.
     */
    private boolean loadCompleteFlag = false;

    /**
     * Prefix for a market details link; a package name is appended to open its store listing.
     */
    public static final String GOOGLE_PLAY_STORE_PREFIX = "market://details?id=";

    /**
     * Markers used to split "intent:" URLs: the target URI sits between the start marker and
     * "#Intent;", and the fallback package text runs from "#Intent;" to ";end;".
     */
    public static final String INTENT_PROTOCOL_END = ";end;";
    public static final String INTENT_PROTOCOL_INTENT = "#Intent;";
    public static final String INTENT_PROTOCOL_START = "intent:";
    public static final String INTENT_PROTOCOL_SETTING = "jalrero://setting";
    public static final String INTENT_PROTOCOL_SHARE = "domitorishare://";
    public static final String INTENT_PROTOCOL_LINK = "domitorilink://";

    /**
     * Static and set in onCreate; onDestroy nulls it, so any callback that runs after destruction
     * and reads it will fail.
     */
    private static MainApplication appContext;

    private ImageView introImg;
    private WebView mWebView;
    private boolean canGoBack = false;
    private RelativeLayout progressBar;
    private WebView mBanneWebView;
    private UserDataVO mUserData = new UserDataVO();
    private LayoutInflater mInflater;
    private View mHscrollView = null;
    private LinearLayout photoContainer;
    /**
     * Pixel width of one photo slot, a quarter of the screen minus 4; set in onCreate before any
     * slot is built.
     */
    public int photoWidth;
    /**
     * Vertical offset of the photo strip, replaced by photoArea from page JavaScript and scaled by
     * getDensityPixel in the setEmbeddedTitleBar fallback.
     */
    public int photoY = 398;
    /**
     * Slot height before density scaling; at an extra-extra-high density it becomes 62 * 3 = 186
     * px.
     */
    public int photoHeight = 62;
    /**
     * True while the photo strip is embedded in the WebView; onPageStarted uses it to take the
     * strip down once.
     */
    boolean isShowPhotoView = false;
    private static final String TYPE_IMAGE = "image/*";
    /**
     * Request codes: CAMERA_REQUEST for the direct camera capture, and 200 (literal) for the
     * multi-pick gallery; FILECHOOSER_RESULTCODE serves the WebView file inputs.
     */
    private static final int CAMERA_REQUEST = 1888;
    public static final int PERMISSION_REQUEST_STORAGE = 100;
    public static final int PERMISSION_REQUEST_LOCATION = 101;

    /**
     * Colon-separated seqIds of server images deleted from the strip, such as "12:34:";
     * startUpload strips the trailing colon before sending.
     */
    private String removeSeqId = "";

    private Context mContext;

    private String mCurrentPhotoPath;
    private RelativeLayout dimmedView;
    private RelativeLayout previewWrap;
    private ImageView preview;

    public String keyhash = "";

    /**
     * "file:" path of the temp file handed to the camera; getResultUri falls back to it when the
     * chooser result carries no data.
     */
    private String mCameraPhotoPath;
    /**
     * Pending WebView file-input callbacks: uploadMessage for the single-Uri path,
     * mFilePathCallback for onShowFileChooser; each is completed once and then nulled.
     */
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> mFilePathCallback;
    private static int FILECHOOSER_RESULTCODE = 1;

    /**
     * Push state: isPushLink is true only when the push link starts with "http", and trkcode is
     * reported by sendTrkCode when the user opens that link.
     */
    boolean isPushLink = false;
    String pushLink = "";
    private long trkcode;

    LocationManager locationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // checkIntent must run before setLayout, because setLayout loads HOME_URL, which
        // checkIntent may replace with a main-site deep link.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        appContext = (MainApplication) getApplicationContext();
        mContext = this;

        checkIntent();
        setLayout();

        // The cookie sync singleton is created here; onResume, onPause and onPageFinished call
        // getInstance and rely on it existing.
        CookieSyncManager.createInstance(this);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // For a 1080 px wide screen this gives 1080 / 4 - 4 = 266 px per slot, so four slots and
        // their right margins fit across.
        photoWidth = (size.x / 4) - 4;

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Only a VIEW intent is treated as a deep link; any other intent carrying extras is treated as
     * a push payload.
     */
    private void checkIntent() {
        Intent intent = getIntent();
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                String deepLink = makeUrl(intent.getDataString());

                Log.d("KOH", "onCreate deeplink " + deepLink);

                // makeUrl returns null when the custom scheme had nothing after it, so nothing is
                // opened in that case.
                if (deepLink == null || deepLink.length() <= 0) return;

                // A main-site link becomes the start page of this WebView; any other link opens in
                // SubActivity and the home page still loads here.
                if (MainApplication.isMainUrl(deepLink, appContext)) {
                    HOME_URL = deepLink;
                } else {
                    openSubActivity(deepLink);
                }
            }
        } else if (intent != null && intent.getExtras() != null) {
            processPushIntent(intent);
        }
    }

    /**
     * PUSH 처리
     */
    public void processPushIntent(Intent intent) {
        // Reads the link, title, message and trkcode extras; title and message are URL-decoded as
        // UTF-8, and if decoding fails they keep their raw values.
        Log.i("intent.getExtras", "" + intent.getExtras().toString());

        pushLink = intent.getExtras().getString("link");

        String title = intent.getExtras().getString("title");
        String message = intent.getExtras().getString("message");
        trkcode = intent.getExtras().getLong("trkcode");

        if (title != null) {
            try {
                title = URLDecoder.decode(intent.getExtras().getString("title"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        if (message != null) {
            try {
                message = URLDecoder.decode(intent.getExtras().getString("message"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // Only links starting with "http" are opened when the dialog is confirmed; other link
        // values are ignored.
        if (!TextUtils.isEmpty(pushLink) && pushLink.startsWith("http")) {
            isPushLink = true;
        } else {
            isPushLink = false;
        }

        // The dialog is shown only for a non-empty message on an activity that is not finishing,
        // so a push without a message shows nothing and opens no link.
        if (!TextUtils.isEmpty(message) && !isFinishing()) {
            new AwesomeInfoDialog(MainActivity.this)
                    .setTitle(title)
                    .setMessage(message)
                    .setColoredCircle(R.color.colorAccent)
                    .setDialogBodyBackgroundColor(R.color.dark_gray)
                    .setDialogIconAndColor(R.drawable.ic_dialog_info, R.color.white)
                    .setCancelable(true)
                    .setPositiveButtonText("확인")
                    .setPositiveButtonbackgroundColor(R.color.gray)
                    .setPositiveButtonTextColor(R.color.black)
                    .setNegativeButtonText("취소")
                    .setNegativeButtonbackgroundColor(R.color.gray)
                    .setNegativeButtonTextColor(R.color.black)
                    .setPositiveButtonClick(new Closure() {
                        // Confirming opens the link in SubActivity and then reports the tracking
                        // code.
                        @Override
                        public void exec() {
                            if (isPushLink) {
                                openSubActivity(pushLink);
                                sendTrkCode();
                            }
                        }
                    })
                    .setNegativeButtonClick(new Closure() {
                        @Override
                        public void exec() {
                        }
                    }).show();
        }
    }

    /**
     * Reports the push tracking code once; trkcode is zeroed on success and on failure alike, so a
     * later call skips the request.
     */
    protected void sendTrkCode() {
        if (trkcode > 0) {
            PushAPIService pushAPIService =
                    RetrofitInstance.getRetrofitInstance().create(PushAPIService.class);
            pushAPIService.trklnk(trkcode).enqueue(new Callback<ResponseModel>() {
                @Override
                public void onResponse(Call<ResponseModel> call, Response<ResponseModel> response) {
                    trkcode = 0;
                }

                @Override
                public void onFailure(Call<ResponseModel> call, Throwable t) {
                    trkcode = 0;
                }
            });
        }
    }

    /**
     * Runs when the activity is already alive: a main-site deep link loads straight into the
     * existing WebView instead of replacing HOME_URL, and other links go to SubActivity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Log.d("KOH", "Main onNewIntent");

        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();

            if (uri != null) {
                String deepLink = makeUrl(uri.toString());

                Log.d("KOH", "onNewIntent deeplink " + deepLink);

                if (MainApplication.isMainUrl(deepLink, appContext)) {
                    mWebView.loadUrl(deepLink);
                } else {
                    openSubActivity(deepLink);
                }
            }

        } else if (intent != null && intent.getExtras() != null) {
            processPushIntent(intent);
        }

        super.onNewIntent(intent);
    }

    /**
     * Binds the views, configures the WebView (JavaScript, DOM storage, no HTTP cache,
     * geolocation), installs the chrome and navigation clients, appends a device marker to the
     * user agent, exposes the "androidApp" bridge and loads HOME_URL.
     */
    private void setLayout() {
        introImg = findViewById(R.id.introImg);
        mWebView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar1);
        mInflater = getLayoutInflater();
        mHscrollView = mInflater.inflate(R.layout.hscrollview, null);
        photoContainer = mHscrollView.findViewById(R.id.selected_photos_container);

        dimmedView = findViewById(R.id.dimmedView);
        previewWrap = findViewById(R.id.previewWrap);
        preview = findViewById(R.id.preview);

        // Tapping the dim overlay closes the full-size photo preview.
        dimmedView.setOnClickListener(dimmedClickListener);

        loadCompleteFlag = false;
        WebSettings webSettings = mWebView.getSettings();

        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);

        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setGeolocationEnabled(true);
        File appCacheDir = getCacheDir();
        // The app-cache path must name an existing directory, so it is created first if missing.
        if (!appCacheDir.exists()) {
            appCacheDir.mkdirs();
        }
        webSettings.setAppCachePath(appCacheDir.getPath());
        webSettings.setAppCacheEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        final Activity activity = this;
        mWebView.setWebChromeClient(new WebChromeClient() {

            // Grants geolocation only to origins that MainApplication.isServiceOrigin accepts; the
            // last argument false means the answer is not remembered, so the page is asked again
            // next time.
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback callback) {

                Log.i("KOH", "onGeolocationPermissionsShowPrompt()" + origin);
                callback.invoke(origin, MainApplication.isServiceOrigin(origin, activity), false);
            }

            // Replaces the WebView alert with a dialog that cannot be dismissed; result.confirm
            // must be called or the page's script stays blocked, which is why the dialog has only
            // an OK button.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                new AwesomeInfoDialog(view.getContext())
                        .setMessage(message)
                        .setColoredCircle(R.color.colorAccent)
                        .setDialogBodyBackgroundColor(R.color.dark_gray)
                        .setDialogIconAndColor(R.drawable.ic_dialog_info, R.color.white)
                        .setCancelable(false)
                        .setPositiveButtonText(getString(R.string.alert_confirm))
                        .setPositiveButtonbackgroundColor(R.color.gray)
                        .setPositiveButtonTextColor(R.color.black)
                        .setPositiveButtonClick(new Closure() {
                            @Override
                            public void exec() {
                                result.confirm();
                            }
                        })
                        .show();

                return true;
            }

            // Returns true so the WebView waits for this dialog; OK maps to confirm and Cancel to
            // cancel, and the dialog cannot be dismissed without one of them.
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                new AwesomeInfoDialog(view.getContext())
                        .setMessage(message)
                        .setColoredCircle(R.color.colorAccent)
                        .setDialogBodyBackgroundColor(R.color.dark_gray)
                        .setDialogIconAndColor(R.drawable.ic_dialog_info, R.color.white)
                        .setCancelable(false)
                        .setPositiveButtonText(getString(R.string.alert_confirm))
                        .setPositiveButtonbackgroundColor(R.color.gray)
                        .setPositiveButtonTextColor(R.color.black)
                        .setNegativeButtonText(getString(R.string.alert_cancel))
                        .setNegativeButtonbackgroundColor(R.color.gray)
                        .setNegativeButtonTextColor(R.color.black)
                        .setPositiveButtonClick(new Closure() {
                            @Override
                            public void exec() {
                                result.confirm();
                            }
                        })
                        .setNegativeButtonClick(new Closure() {
                            @Override
                            public void exec() {
                                result.cancel();
                            }
                        })
                        .show();
                return true;
            }

            // WebView progress runs 0 to 100 and Activity.setProgress uses 0 to 10000, hence the
            // factor of 100.
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                activity.setProgress(newProgress * 100);
            }

            // These three overloads carry no @Override; each stores the single-Uri callback, shows
            // the progress bar and opens a picker for any type, and the pre-Lollipop branch of
            // onActivityResult completes the callback and hides the bar.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                Toast.makeText(getApplicationContext(), "open file", Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.VISIBLE);
                uploadMessage = uploadMsg;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(Intent.createChooser(intent, "파일을 선택해 주세요."), FILECHOOSER_RESULTCODE);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                Toast.makeText(getApplicationContext(), "open file", Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.VISIBLE);
                uploadMessage = uploadMsg;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(Intent.createChooser(intent, "파일을 선택해 주세요."), FILECHOOSER_RESULTCODE);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                Toast.makeText(getApplicationContext(), "open file", Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.VISIBLE);
                uploadMessage = uploadMsg;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(Intent.createChooser(intent, "파일을 선택해 주세요."), FILECHOOSER_RESULTCODE);
            }

            //for Android 5.0+
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                Log.d("SubActivity", "5.0+");
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }
                mFilePathCallback = filePathCallback;
                imageChooser();
                return true;
            }

            // Builds one chooser combining image picking with a camera capture; the camera option
            // is added only when a camera app exists and the temp file could be created, since
            // otherwise there is nowhere for the photo to go.
            private void imageChooser() {
                // Determine Uri of camera image to save.
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                        takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                    } catch (IOException ex) {
                        // Error occurred while creating the File
                        Log.e(getClass().getName(), "Unable to create Image File", ex);
                    }
                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        // Stored with a "file:" prefix so getResultUri can parse it straight into
                        // a Uri when the camera returns no data.
                        mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    }
                    else{
                        takePictureIntent = null;
                    }
                }

                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType(TYPE_IMAGE);
                Intent[] intentArray;
                if (takePictureIntent != null) {
                    intentArray = new Intent[]{takePictureIntent};
                } else {
                    intentArray = new Intent[0];
                }

                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);

            }

            // Names the file "JPEG_" plus a second-resolution timestamp and an underscore;
            // createTempFile adds a random part, so two captures in the same second do not
            // collide.
            private File createImageFile() throws IOException {
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                String imageFileName = "JPEG_" + timeStamp + "_";
                File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                return File.createTempFile(imageFileName, ".jpg", storageDir);
            }
        });

        mWebView.loadUrl(HOME_URL);
        // The WebViewClient is set right after loadUrl on the same thread, so it is in place
        // before the first navigation callbacks arrive.
        mWebView.setWebViewClient(new WebViewClientClass());
        DeviceUtil.context = this;

        String useragent = mWebView.getSettings().getUserAgentString();
        // Appends "; jalrero/3.2 ^uuid:" and the device id to the stock user agent, letting the
        // web pages tell requests from this app apart.
        mWebView.getSettings().setUserAgentString(useragent + "; jalrero/3.2 ^uuid:" + DeviceUtil.getDeviceId());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging is on only when the installed build carries the debuggable flag.
            mWebView.setWebContentsDebuggingEnabled(0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        }

        // Page JavaScript reaches WebViewJavaScriptInterface as window.androidApp.
        mWebView.addJavascriptInterface(new WebViewJavaScriptInterface(), "androidApp");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            // Third-party cookies are enabled explicitly for this WebView, since it must be done
            // per WebView from Lollipop on.
            cookieManager.setAcceptThirdPartyCookies(mWebView, true);
        }
    }

    /**
     * Every non-main URL opens here; the URL travels in the "url" extra.
     */
    private void openSubActivity(String deepLink) {
        Intent intent = new Intent(this, SubActivity.class);
        Log.d("KOH", "openSubActivity" + deepLink);
        intent.putExtra("url", deepLink);
        startActivity(intent);
    }

    /**
     * Bottom Button
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the Back key is handled here; every other key goes to the default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        WebBackForwardList backForwardList = mWebView.copyBackForwardList();

        // Back steps through web history only while the current page is not a main URL; on a main
        // page, or with no history, it asks whether to quit.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()
                && backForwardList.getSize() > 1) {
            if (!MainApplication.isMainUrl(mWebView.getUrl(), appContext)) {
                mWebView.goBack();
                return true;
            }
        }

        new AwesomeInfoDialog(this)
                .setMessage(getString(R.string.quite_confirm_description))
                .setColoredCircle(R.color.colorAccent)
                .setDialogBodyBackgroundColor(R.color.dark_gray)
                .setDialogIconAndColor(R.drawable.ic_dialog_info, R.color.white)
                .setCancelable(true)
                .setPositiveButtonText(getString(R.string.quite_confirm_yes))
                .setPositiveButtonbackgroundColor(R.color.gray)
                .setPositiveButtonTextColor(R.color.black)
                .setNegativeButtonText(getString(R.string.quite_confirm_no))
                .setNegativeButtonbackgroundColor(R.color.gray)
                .setNegativeButtonTextColor(R.color.black)
                .setPositiveButtonClick(new Closure() {
                    @Override
                    public void exec() {
                        finish();
                    }
                })
                .setNegativeButtonClick(new Closure() {
                    @Override
                    public void exec() {
                    }
                }).show();

        return true;
    }

    /**
     * Webview client
     */
    private class WebViewClientClass extends WebViewClient {

        /**
         * Each navigation empties the shared selected-image list and, if the photo strip was
         * embedded, detaches it and hides it, so selections never carry over between pages.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.d("KOH", "onPageStarted " + url);

            appContext.selectImgList = new ArrayList<CustomGallery>();
            if (isShowPhotoView) {
                isShowPhotoView = false;
                setEmbeddedTitleBar(mWebView, null);
                mHscrollView.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Every branch that does not return earlier falls through to return true, so the WebView
         * itself never loads the URL; main-site pages are reloaded by hand with view.loadUrl.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // The last three characters pick out "mp4" and "mp3" links for the media player
            // branches below.
            String extension = url.substring(url.length() - 3, url.length());
            Log.d("KOH", "shouldOverrideUrlLoading " + url);

            if (url.startsWith(INTENT_PROTOCOL_START)) {
                final int customUrlStartIndex = INTENT_PROTOCOL_START.length();
                final int customUrlEndIndex = url.indexOf(INTENT_PROTOCOL_INTENT);
                Log.i("customUrlEndIndex", String.valueOf(customUrlEndIndex));
                if (customUrlEndIndex < 0) {
                    return false;
                } else {
                    final String customUrl = url.substring(customUrlStartIndex, customUrlEndIndex);
                    Log.i("customUrl", customUrl);
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(customUrl)));
                    } catch (ActivityNotFoundException e) {
                        // When no app handles the URI, the text from after "#Intent;" up to
                        // ";end;", or to the end of the URL, is appended to the market prefix.
                        final int packageStartIndex = customUrlEndIndex + INTENT_PROTOCOL_INTENT.length();
                        final int packageEndIndex = url.indexOf(INTENT_PROTOCOL_END);

                        final String packageName = url.substring(packageStartIndex, packageEndIndex < 0 ? url.length() : packageEndIndex);
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(GOOGLE_PLAY_STORE_PREFIX + packageName)));
                    }

                    return true;
                }
            } else if (url.startsWith(INTENT_PROTOCOL_SHARE)) {
                String temp_url = url.substring(INTENT_PROTOCOL_SHARE.length(), url.length());
                Log.i("jalreroShare", temp_url);

                try {

                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, temp_url);
                    startActivity(Intent.createChooser(sendIntent, "링크를 공유할 앱을 선택하여 주세요"));
                    return true;

                } catch (ActivityNotFoundException e) {
                    return false;
                }
            } else if (url.startsWith(INTENT_PROTOCOL_LINK)) {
                String temp_url = url.substring(INTENT_PROTOCOL_LINK.length(), url.length());
                Log.i("jalreroShare", temp_url);

                try {
                    Intent outIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(temp_url));
                    startActivity(outIntent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    return false;
                }
            } else if (url.startsWith(INTENT_PROTOCOL_SETTING)) {
                showSettingsActivity();
                return true;
            } else if (url.startsWith("jalrero://userupdate")) {
                Uri uri = Uri.parse(url);

                String userId = uri.getQueryParameter("userid");

                if (userId != null) {
                    updateUserId(userId);
                    return true;
                }

            } else if (extension.equals("mp4")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), "video/mp4");
                startActivity(intent);
            } else if (extension.equals("mp3")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), "audio/mp3");
                startActivity(intent);
            } else if (url.startsWith("tel:")) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } else if (url.startsWith("mailto:")) {
                String email = url.replace("mailto:", "");

                Intent mIntent = new Intent(Intent.ACTION_SEND);
                mIntent.setType("plain/text");
                String[] address = {email};
                mIntent.putExtra(android.content.Intent.EXTRA_EMAIL, address);
                mIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "제목");
                mIntent.putExtra(android.content.Intent.EXTRA_TEXT, "내용");
                startActivity(Intent.createChooser(mIntent, "이메일 전송"));
            } else if (url.startsWith("kakaolink:")) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } else if (url.startsWith("sms:")) {

                String temp_url = url.substring(4);
                Log.d("KOH", "temp_url " + temp_url);
                String[] tempStr = temp_url.split("body=");

                if (tempStr.length > 0) {

                    String body = "";

                    // links without a body part have no second element
                    if (tempStr.length > 1) {
                        try {
                            body = URLDecoder.decode(tempStr[1], "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    // Newer platforms get a "smsto:" SENDTO intent; older ones get the original
                    // URL with the MMS/SMS type set.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        try {
                            String address = tempStr[0];
                            String smsStr = "smsto:" + address;
                            Uri uri = Uri.parse(smsStr);
                            Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                            it.putExtra("sms_body", body);
                            startActivity(it);
                        } catch (Exception e) {
                        }
                    } else {
                        Uri uri = Uri.parse(url);
                        Intent mIntent = new Intent(Intent.ACTION_VIEW, uri);
                        mIntent.putExtra("sms_body", body);
                        mIntent.setType("vnd.android-dir/mms-sms");
                        startActivity(mIntent);
                    }
                }
            } else if (url.startsWith("http://www.facebook.com")) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } else if (url.startsWith("http://twitter.com")) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } else {
                // Main-site links load in this WebView; anything else first runs a script that
                // closes the page's side menu and then opens in SubActivity.
                if (MainApplication.isMainUrl(url, appContext)) {
                    view.loadUrl(url);
                } else {
                    view.loadUrl("javascript:$('#side .close').trigger('click');");
                    openSubActivity(url);
                }
            }

            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Hides the intro image two seconds after the first page finishes, keeps the photo
            // strip only on upload pages, and flushes cookies to storage.
            canGoBack = mWebView.canGoBack();
            Log.d("KOH", "onPageFinished " + url);

            if (!loadCompleteFlag) {
                // 2 sec
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        introImg.setVisibility(View.INVISIBLE);
                    }
                }, 2000);

                loadCompleteFlag = true;
            }

            if (!url.contains(FILE_UPLOAD)) {
                mHscrollView.setVisibility(View.INVISIBLE);
            }

            CookieSyncManager.getInstance().sync();
        }
    }

    /**
     * Posts the device id and user id to the push service; both callbacks are empty, so the result
     * is not used.
     */
    private void updateUserId(String userId) {
        PushAPIService pushAPIService = RetrofitInstance.getRetrofitInstance().create(PushAPIService.class);
        Call<ResponseModel> call = pushAPIService.updateUser(DeviceUtil.getDeviceId(), userId);

        call.enqueue(new Callback<ResponseModel>() {
            @Override
            public void onResponse(Call<ResponseModel> call, Response<ResponseModel> response) {
            }

            @Override
            public void onFailure(Call<ResponseModel> call, Throwable t) {
            }
        });
    }

    @Override
    protected void onResume() {
        // A login change elsewhere sets changeLogin; the reload picks up the new session once and
        // the flag is cleared so later resumes do not reload again.
        System.gc();
        super.onResume();

        if (appContext.changeLogin) {
            mWebView.reload();
            appContext.changeLogin = false;
        }

        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onDestroy() {
        // Clears the static and context references so they do not outlive this activity.
        appContext = null;
        mContext = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        CookieSyncManager.getInstance().stopSync();
    }

    /**
     * Three result paths: 200 is the gallery picker, which may ask for a camera capture instead;
     * CAMERA_REQUEST adds the captured bitmap to the strip; FILECHOOSER_RESULTCODE answers the
     * WebView file input. Any other result, including a successful camera capture, answers pending
     * file-input callbacks with null.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 200) {
            if (resultCode == RESULT_OK) {
                // The picker's "camera" extra decides: "open" starts a plain camera capture, and
                // anything else means images were chosen, so the strip is redrawn.
                String camera_yn = data.getStringExtra("camera");

                if ("open".equals(camera_yn)) {
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(cameraIntent, CAMERA_REQUEST);
                } else {
                    showMedia();
                }
                return;
            }
        }

        // The bitmap from the "data" extra is placed in the next free slot, at most 15 images.
        if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {
            int last;
            Bitmap photo = (Bitmap) data.getExtras().get("data");
            if (appContext.selectImgList.size() < 15) {

                // Both branches give size + 1; with 3 images selected last is 4, so the photo goes
                // into child index 3 and its count is 4.
                if (appContext.selectImgList.size() > 0) {
                    last = appContext.selectImgList.size() + 1;
                } else {
                    last = 1;
                }

                Log.d("KOH", "last " + last + ", appContext.selectImgList.size() " + appContext.selectImgList.size());

                ((ImageView) photoContainer.getChildAt(last - 1)).setImageBitmap(photo);
                ((ImageView) photoContainer.getChildAt(last - 1)).setTag("gallery");
                Uri imgUri = data.getData();
                // When the camera gives no content Uri, the bitmap is inserted into MediaStore to
                // get one, so a file path can be looked up for the upload.
                if (imgUri == null) {
                    imgUri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), photo, null, null));
                }

                mCurrentPhotoPath = getRealPathFromURI(imgUri);
                CustomGallery item = new CustomGallery();
                item.sdcardPath = mCurrentPhotoPath;
                item.count = last;
                item.isSeleted = true;

                appContext.selectImgList.add(item);
                galleryAddPic();
            }
        }
        if (requestCode == FILECHOOSER_RESULTCODE && resultCode == RESULT_OK) {
            // From Lollipop on, the array callback receives the result; on older versions the
            // single-Uri callback receives it and the progress bar shown by openFileChooser is
            // hidden.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mFilePathCallback == null) {
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                }

                Uri[] result = new Uri[]{getResultUri(data)};

                mFilePathCallback.onReceiveValue(result);
                mFilePathCallback = null;
            } else {
                if (uploadMessage == null) {
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                }

                Uri myUri = getResultUri(data);
                Log.d(getClass().getName(), "openFileChooser : " + myUri);
                uploadMessage.onReceiveValue(myUri);
                uploadMessage = null;
                progressBar.setVisibility(View.GONE);
            }
        } else {
            if (mFilePathCallback != null) mFilePathCallback.onReceiveValue(null);
            if (uploadMessage != null) {
                uploadMessage.onReceiveValue(null);
                progressBar.setVisibility(View.GONE);
            }
            mFilePathCallback = null;
            uploadMessage = null;

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void showSettingsActivity() {
        Intent intent = new Intent(this, SettingActivity.class);
        startActivity(intent);
    }

    /**
     * Prefers the URI in the result; before Lollipop it is turned into a "file:" path through
     * MediaStore. With no data it falls back to the camera temp path, and it is null when neither
     * exists.
     */
    private Uri getResultUri(Intent data) {
        Uri result = null;
        if (data != null && !TextUtils.isEmpty(data.getDataString())) {
            String filePath = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                filePath = data.getDataString();
            } else {
                filePath = "file:" + getRealPathFromURI(data.getData());
            }
            result = Uri.parse(filePath);
        } else if (mCameraPhotoPath != null) {
            result = Uri.parse(mCameraPhotoPath);
        }
        return result;
    }

    /**
     * Queries the DATA column of the image provider for the Uri and returns the first row, giving
     * a filesystem path; managedQuery ties the cursor to this activity's lifecycle.
     */
    private String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    // 사용자 디바이스의 density dpi별로 픽셀 치수 가져오기
    private int getDensityPixel(int px) {
        int density = getResources().getDisplayMetrics().densityDpi;

        // Converts a baseline-density value to pixels: high x1.5, xhigh x2, xxhigh x3, 560 dpi
        // x3.5, xxxhigh x4; medium, low and densities not listed return the input unchanged. For
        // example 4 becomes 12 at xxhigh.
        switch (density) {
            case DisplayMetrics.DENSITY_HIGH:
                px = (int) (px * 1.5);
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                px *= 3;
                break;
            case DisplayMetrics.DENSITY_560:
                px = (int) (px * 3.5);
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                px *= 4;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                px *= 2;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                break;
            case DisplayMetrics.DENSITY_LOW:
                break;
        }

        return px;
    }


    /**
     * Tries the WebView method setEmbeddedTitleBar by reflection; if that throws, the view is
     * added as the WebView's first child at y = getDensityPixel(photoY) with absolute layout
     * parameters.
     */
    public void setEmbeddedTitleBar(WebView webview, View titleBar) {
        try {
            Method method = WebView.class.getMethod("setEmbeddedTitleBar", View.class);
            method.invoke(webview, titleBar);
        } catch (Exception e) {
            try {
                webview.addView(titleBar, 0, new AbsoluteLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, getDensityPixel(photoY)));
            } catch (Exception x) {
                e.printStackTrace();
            }
        }
    }

    /**
     * mode 0 posts a new talk, mode 1 updates an entry by seqId, mode 2 updates by user and ghId;
     * nothing happens when no images are selected.
     */
    private void startUpload(final int mode) {
        Log.d("upload", "startUpload");
        if (appContext.selectImgList.size() > 0) {
            Log.d("upload", "startUpload 2");
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    progressBar.setVisibility(View.VISIBLE);
                }
            });

            new Thread() {
                public void run() {

                    // Drops the single trailing colon left by setRemoveSeqId, so "12:34:" becomes
                    // "12:34".
                    if (removeSeqId.contains(":")) {
                        removeSeqId = removeSeqId.substring(0, removeSeqId.length() - 1);
                    }
                    // The upload runs on this worker thread; only the HTTP 201 result triggers the
                    // follow-up page action, and the progress bar is hidden either way.
                    final GeoPictureUploader.ReturnCode rc = new GeoPictureUploader(mUserData).uploadPicture(appContext.selectImgList, mode);

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (rc.equals(GeoPictureUploader.ReturnCode.http201)) {

                                if (mode == 0) {
                                    Log.d("upload", "done");
                                    mWebView.loadUrl(TALK_URL + mUserData.ghId);
                                } else if (mode == 1 || mode == 2) {
                                    Log.d("upload", "modify done");
                                    // Hands the deleted seqIds to the page's script so it can
                                    // remove those images after an edit.
                                    mWebView.loadUrl("javascript:modi_ListSeqID='" + removeSeqId + "'; remove_gallery_modi();");
                                }
                            }

                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }.start();
        }
    }

    /**
     * Appends the id followed by a colon; deleting ids 12 and 34 in turn gives "12:34:".
     */
    private void setRemoveSeqId(String seqID) {
        removeSeqId += seqID + ":";
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    View.OnClickListener dimmedClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Log.d("KOH", "dimmedClickListener");
            previewWrap.setVisibility(View.GONE);
            dimmedView.setVisibility(View.GONE);
        }
    };

    /**
     * Index of the slot whose preview is open; set by the slot click listener and read by
     * deleteImage.
     */
    private int currentImageIndex;

    /**
     * Resets all 15 slots, records the seqId if the image came from the server, removes it,
     * renumbers the rest from 1 and redraws; removing the second of [a, b, c] leaves [a, c] with
     * counts 1 and 2.
     */
    public void deleteImage(View v) {
        Log.d("KOH", "currentImageIndex " + currentImageIndex);
        Log.d("KOH", "appContext.selectImgList " + appContext.selectImgList.size());

        for (int i = 0; i < 15; i++) {
            ((ImageView) photoContainer.getChildAt(i)).setImageResource(R.drawable.photo);
            ((ImageView) photoContainer.getChildAt(i)).setTag("");
        }

        if (appContext.selectImgList.get(currentImageIndex).isWeb) {
            setRemoveSeqId(appContext.selectImgList.get(currentImageIndex).seqId);
        }

        appContext.selectImgList.remove(currentImageIndex);
        for (int i = 0; i < appContext.selectImgList.size(); i++) {
            appContext.selectImgList.get(i).count = i + 1;
        }
        showMedia();

        previewWrap.setVisibility(View.GONE);
        dimmedView.setVisibility(View.GONE);
    }

    private void galleryAddPic() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(mCurrentPhotoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

    /**
     * Builds the 15 slots on the first call and only resets them to the placeholder on later
     * calls, so click listeners are attached once per slot.
     */
    private void addPhotoImage() {
        int child = photoContainer.getChildCount();
        if (child > 0) {
            for (int i = 0; i < 15; i++) {
                ((ImageView) photoContainer.getChildAt(i)).setImageResource(R.drawable.photo);
                ((ImageView) photoContainer.getChildAt(i)).setTag("");
            }
        } else {
            for (int i = 0; i < 15; i++) {

                final LinearLayout.LayoutParams photoLP = new LinearLayout.LayoutParams(
                        photoWidth, getDensityPixel(photoHeight), 1);
                photoLP.setMargins(0, 0, getDensityPixel(4), 0);

                final ImageView iv = new ImageView(getBaseContext());

                iv.setLayoutParams(photoLP);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iv.setImageResource(R.drawable.photo);
                iv.setTag("");
                photoContainer.addView(iv);
                final int index = i;
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty tag marks a free slot: tapping it opens the gallery, after the
                        // storage permission check on Marshmallow and later; a tagged slot opens
                        // the preview and remembers its index for deleteImage.
                        if (!"".equals(v.getTag())) {
                            previewWrap.setVisibility(View.VISIBLE);
                            dimmedView.setVisibility(View.VISIBLE);

                            currentImageIndex = index;
                            Log.d("KOH", "onClick " + appContext.selectImgList.get(index).sdcardPath);


                            ImageInternalFetcher imageFetcher = new ImageInternalFetcher(mContext, 1000);
                            String sdcardPath = appContext.selectImgList.get(index).sdcardPath;
                            if (appContext.selectImgList.get(index).isWeb) {
                                new DownloadImageTask(preview).execute(sdcardPath);
                            } else {
                                if (!sdcardPath.contains("content://")) {
                                    imageFetcher.loadImage(Uri.fromFile(new File(sdcardPath)), preview);
                                } else {
                                    imageFetcher.loadImage(sdcardPath, preview);
                                }
                            }
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                checkPermission(WRITE_EXTERNAL_STORAGE);
                            } else {
                                openGalleryActivity();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Fills the first slots in list order; the "web" or "gallery" tag marks the slot as taken for
     * the click listener, and server images are fetched over HTTP while local ones go through
     * ImageInternalFetcher.
     */
    private void showMedia() {
        Log.d("KOH", "appContext.selectImgList " + appContext.selectImgList.size());
        ImageInternalFetcher imageFetcher = new ImageInternalFetcher(this, 500);
        for (int i = 0; i < appContext.selectImgList.size(); i++) {
            String sdcardPath = appContext.selectImgList.get(i).sdcardPath;
            ImageView imageView = ((ImageView) photoContainer.getChildAt(i));
            if (appContext.selectImgList.get(i).isWeb) {
                imageView.setTag("web");
                new DownloadImageTask(imageView).execute(appContext.selectImgList.get(i).sdcardPath);
            } else {
                imageView.setTag("gallery");
                if (!sdcardPath.contains("content://")) {
                    imageFetcher.loadImage(Uri.fromFile(new File(sdcardPath)), imageView);
                } else {
                    imageFetcher.loadImage(sdcardPath, imageView);
                }
            }
        }
    }

    /**
     * Opens the multi-pick gallery with request code 200, whose result onActivityResult handles
     * first.
     */
    private void openGalleryActivity() {
        Intent intent = new Intent("jalrero.ACTION_MULTIPLE_PICK");
        startActivityForResult(intent, 200);
    }

    /**
     * Downloads and decodes one image off the UI thread, then sets it on the given view; on any
     * failure the bitmap is null and the view's image is cleared.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            try (InputStream in = new URL(urldisplay).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }

    /**
     * Methods callable from page JavaScript as androidApp.*; the WebView calls them off the UI
     * thread, which is why view and dialog work is posted with runOnUiThread.
     */
    final class WebViewJavaScriptInterface {
        @JavascriptInterface
        public void openGallery() {
            Log.i("KOH", "Call openGallery");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkPermission(WRITE_EXTERNAL_STORAGE);
                    }
                });
            } else {
                openGalleryActivity();
            }
        }

        /**
         * Stores the talk fields in mUserData and starts a new-post upload of the selected images.
         */
        @JavascriptInterface
        public void talkUpload(String GHID, String USER_ID, String CONTENT, String SCORE, String IMAGE_CNT) {
            Log.i("KOH", "Call talkUpload " + GHID + ", " + USER_ID + ", " + CONTENT + ", " + SCORE + ", " + IMAGE_CNT);
            mUserData.ghId = GHID;
            mUserData.memberId = USER_ID;
            mUserData.comment = CONTENT;
            mUserData.score = SCORE;
            mUserData.memberImg = IMAGE_CNT;
            startUpload(0);
        }

        @JavascriptInterface
        public void modifyUpload(String GHID, String SEQ_ID, String CONTENT, String SCORE, String IMAGE_CNT) {
            Log.i("KOH", "Call modifyUpload " + GHID + ", " + SEQ_ID + ", " + CONTENT + ", " + SCORE + ", " + IMAGE_CNT);
            mUserData.ghId = GHID;
            mUserData.seqId = SEQ_ID;
            mUserData.comment = CONTENT;
            mUserData.score = SCORE;
            mUserData.memberImg = IMAGE_CNT;
            startUpload(1);
        }

        /**
         * Only the user and ghId are set before the mode 2 upload; the other mUserData fields keep
         * whatever earlier calls left there.
         */
        @JavascriptInterface
        public void modifyUpload2(String USER_ID, String GHID) {
            Log.i("KOH", "Call modifyUpload2 " + USER_ID + ", " + GHID);
            mUserData.memberId = USER_ID;
            mUserData.ghId = GHID;
            startUpload(2);
        }

        /**
         * Only top is used: it becomes photoY, and a non-numeric value makes parseInt throw. The
         * strip is then embedded, shown and its slots built or reset.
         */
        @JavascriptInterface
        public void photoArea(String width, String height, String top) {
            Log.i("KOH", "Call photoArea " + width + ", " + height + ", " + top);
            isShowPhotoView = true;
            photoY = Integer.parseInt(top);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    setEmbeddedTitleBar(mWebView, mHscrollView);
                    mHscrollView.setVisibility(View.VISIBLE);
                    addPhotoImage();
                }
            });
        }

        /**
         * Both strings are '|'-separated and matched by position, so ids needs at least as many
         * entries as str; the split pattern uses a character class because a bare | is regex
         * alternation.
         */
        @JavascriptInterface
        public void sendWebImage(final String str, final String ids) {
            Log.i("KOH", "Call sendWebImage " + str + ", " + ids);
            removeSeqId = "";
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String[] imgArr = str.split("[|]");
                    String[] idArr = ids.split("[|]");
                    for (int i = 0; i < imgArr.length; i++) {
                        CustomGallery item = new CustomGallery();
                        if (imgArr[i].contains("http://") || imgArr[i].contains("https://")) {
                            item.sdcardPath = imgArr[i];
                        } else {
                            // Relative image paths are made absolute against the service host so
                            // DownloadImageTask can open them.
                            item.sdcardPath = "http://service.example" + imgArr[i];
                        }
                        item.seqId = idArr[i];
                        item.isWeb = true;
                        appContext.selectImgList.add(item);
                    }
                    showMedia();
                }
            });

        }

        @JavascriptInterface
        public void reload() {
            Log.i("KOH", "Call refreshMain");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWebView.reload();
                }
            });
        }

        @JavascriptInterface
        public void goStore() {
            Log.i("KOH", "Call goStore");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(GOOGLE_PLAY_STORE_PREFIX + getPackageName()));
            startActivity(intent);
        }

        /**
         * On Marshmallow and later the location permission is checked first; the GPS check then
         * follows directly or from onRequestPermissionsResult.
         */
        @JavascriptInterface
        public void checkLocation() {
            Log.i("KOH", "Call getLocationStatus");
            runOnUiThread(new Runnable() {
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        checkPermission(ACCESS_FINE_LOCATION);
                    } else {
                        checkLocationEnabled();
                    }
                }
            });
        }
    }

    /**
     * Storage opens the gallery only when both read and write are granted, otherwise both are
     * requested; location either checks GPS or requests the permission, and the answer arrives in
     * onRequestPermissionsResult.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkPermission(String permission) {

        if (WRITE_EXTERNAL_STORAGE.equals(permission)) {
            if ((checkSelfPermission(WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) && (checkSelfPermission
                    (READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                openGalleryActivity();
            } else {

                if (shouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE)) {
                    Toast.makeText(this, "Read/Write external storage", Toast.LENGTH_SHORT).show();
                }

                requestPermissions(new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_STORAGE);
            }
        } else if (ACCESS_FINE_LOCATION.equals(permission)) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {

                if (shouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION)) {
                    Toast.makeText(this, "Access Location", Toast.LENGTH_SHORT).show();
                }

                requestPermissions(new String[]{ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_LOCATION);
            } else {
                checkLocationEnabled();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // The storage request asked for read then write, so both of the first two results must be
        // granted before the gallery opens.
        if (requestCode == PERMISSION_REQUEST_STORAGE) {
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                openGalleryActivity();
            } else {
                Log.d("KOH", "Permission always deny");
            }
        } else if (requestCode == PERMISSION_REQUEST_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            checkLocationEnabled();
        }
    }

    /**
     * With GPS off, offers a jump to the location settings screen; with GPS on, calls the page's
     * appMyLocation script.
     */
    private void checkLocationEnabled() {
        Log.d("KOH", "checkLocationEnabled : " + locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));

        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Log.d("KOH", "!isProviderEnabled : ");

            new AwesomeInfoDialog(MainActivity.this)
                    .setTitle("GPS 설정")
                    .setMessage("이 서비스를 이용하시려면 GPS설정이 필요합니다.")
                    .setColoredCircle(R.color.colorAccent)
                    .setDialogBodyBackgroundColor(R.color.dark_gray)
                    .setDialogIconAndColor(R.drawable.ic_dialog_info, R.color.white)
                    .setCancelable(true)
                    .setPositiveButtonText("이동")
                    .setPositiveButtonbackgroundColor(R.color.gray)
                    .setPositiveButtonTextColor(R.color.black)
                    .setNegativeButtonText("취소")
                    .setNegativeButtonbackgroundColor(R.color.gray)
                    .setNegativeButtonTextColor(R.color.black)
                    .setPositiveButtonClick(new Closure() {
                        @Override
                        public void exec() {
                            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
                        }
                    })
                    .setNegativeButtonClick(new Closure() {
                        @Override
                        public void exec() {
                        }
                    })
                    .show();
        } else {
            mWebView.loadUrl("javascript:appMyLocation();");
        }
    }

    private String makeUrl(String url) {
        String result = url;
        if (url.contains("domitoriapp://")) {
            result = url.replace("domitoriapp://", "");

            if (result != null && result.length() > 0) {
                if (result.contains("http//")) {
                    result = result.replace("http//", "http://");
                } else if (result.contains("https//")) {
                    result = result.replace("https//", "https://");
                }
            } else {
                result = null;
            }
        }

        return result;
    }
}
