/*
 * Hosts a secondary WebView screen that loads the page named in the "url" intent extra and links
 * that page to native features. Page script calls the androidApp interface to pick photos, upload
 * reviews, check location or log in through the Kakao SDK. The activity answers by loading
 * javascript: URLs back into the same WebView. Selected photos live in appContext.selectImgList,
 * which the application object shares. That list is replaced with an empty one on every page
 * start, drawn into an overlay strip of thumbnail cells, and handed to GeoPictureUploader on
 * upload. WebViewClientClass filters navigation: it sends custom schemes, media, phone, mail and
 * SMS links to other apps, and it closes the activity when the main URL comes up.
 */
package jalrero.com.hybridapp;

import android.Manifest;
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
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.awesomedialog.blennersilva.awesomedialoglibrary.AwesomeInfoDialog;
import com.awesomedialog.blennersilva.awesomedialoglibrary.interfaces.Closure;
import com.kakao.auth.AuthType;
import com.kakao.auth.ISessionCallback;
import com.kakao.auth.Session;
import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.UserManagement;
import com.kakao.usermgmt.callback.LogoutResponseCallback;
import com.kakao.usermgmt.callback.MeV2ResponseCallback;
import com.kakao.usermgmt.response.MeV2Response;
import com.kakao.util.exception.KakaoException;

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

public class SubActivity extends Activity {

	/**
	 * Request code for the plain camera capture that onActivityResult starts when the multi-pick
	 * screen returns "open". Its result arrives as a thumbnail Bitmap in the "data" extra.
	 */
	private static final int CAMERA_REQUEST = 1888;

	/**
	 * Request codes that checkPermission passes to requestPermissions and that
	 * onRequestPermissionsResult matches. They must differ so that storage and location answers
	 * are routed apart.
	 */
	public static final int PERMISSION_REQUEST_STORAGE = 100;
	public static final int PERMISSION_REQUEST_LOCATION = 101;

	//Intent Protocol도메인
	public static final String	GOOGLE_PLAY_STORE_PREFIX = "market://details?id=";
	/**
	 * Parts of an intent: URL. shouldOverrideUrlLoading views the text between
	 * INTENT_PROTOCOL_START and INTENT_PROTOCOL_INTENT as a URI. If no app handles it, the text
	 * after INTENT_PROTOCOL_INTENT, up to INTENT_PROTOCOL_END or the end of the URL, is appended
	 * to the store prefix.
	 */
	public static final String	INTENT_PROTOCOL_START = "intent:";
	public static final String	INTENT_PROTOCOL_INTENT = "#Intent;";
	public static final String	INTENT_PROTOCOL_END = ";end;";
	/**
	 * Prefixes the page uses to request native actions. For LINK and SHARE the prefix is stripped
	 * and the rest is opened or shared. For INTENT_LOGIN the userid query parameter is read.
	 */
	public static final String	INTENT_PROTOCOL_LINK = "domitorilink://";
	public static final String	INTENT_PROTOCOL_SHARE = "domitorishare://";
	public static final String	INTENT_PROTOCOL_PUSH = "domitoripush://";
	public static final String	INTENT_LOGIN = "jalrero://userupdate";

	/**
	 * Main WebView, found in setLayout. Every native-to-page call goes through loadUrl on this
	 * view with a javascript: URL, so it must run on the UI thread.
	 */
	private WebView mWebView;

	/**
	 * Application object, held statically so inner classes and the upload thread can reach the
	 * shared image list, maxImg and the URL checks. It is set in onCreate and cleared in
	 * onDestroy.
	 */
	private static MainApplication appContext;

	private Context mContext;
	/**
	 * Child WebView created for window.open requests in onCreateWindow. It sits above mWebView
	 * inside mContainer. It is removed by onCloseWindow, or when a later ordinary URL passes
	 * through shouldOverrideUrlLoading.
	 */
	private WebView mWebViewPop;
	private FrameLayout mContainer;
	private UserDataVO mUserData = new UserDataVO();

	private LayoutInflater mInflater;
	private LinearLayout photoContainer;
	private RelativeLayout progressBar;
	/**
	 * The two overlays are inflated once in setLayout and attached inside the WebView by
	 * setEmbeddedTitleBar when sendWebImage runs. mHscrollView is the horizontal strip whose child
	 * container is photoContainer, and mPreview is the large preview area.
	 */
	private View mHscrollView = null;
	private View mPreview = null;
	/**
	 * First photo cell that addPhotoImage creates. sendWebImage clicks it automatically so its
	 * image shows in the preview.
	 */
	private View firstItem = null;
	private LinearLayout previewWrap;
	private ImageView preview;

	/**
	 * Index into selectImgList of the image being deleted, read from the delete button's tag.
	 */
	private int currentImageIndex;
	/**
	 * Optional "url" extra from the launching intent. It must be read before setLayout, because
	 * setLayout loads it.
	 */
	String mReceivedUrl;

	/**
	 * Session callback currently registered with the Kakao SDK. Each login replaces it, and
	 * onDestroy removes it.
	 */
	private SessionCallback mKakaoCallback;
	private String kakaoProfileUrl;
	private String kakaoUserId;
	private String kakaoUserName;

	LocationManager locationManager;

	private String referrerUrl = "";

	private final static String TYPE_IMAGE = "image/*";

	/**
	 * Overlay geometry in dp, converted to pixels by getDensityPixel. photoY and previewY are
	 * vertical offsets inside the WebView, and photoHeight and previewHeight are heights. The page
	 * can override photoY, previewY and previewHeight through photoArea. photoWidth is already in
	 * pixels and is set in onCreate.
	 */
	public int photoY = 358;
	public int previewY = 99;
	public int photoHeight = 62;
	public int previewHeight = 240;
	public int photoWidth;

	/**
	 * Page loaded after a new review upload succeeds. mUserData.ghId is appended to it.
	 */
	private static String TALK_URL = "https://app.example/mobile/client/talk.html?GHID=";

	/**
	 * Path fragment that marks the upload page. On any other page, onPageFinished hides both photo
	 * overlays.
	 */
	private static String FILE_UPLOAD = "/mobile/client/talk_write.html";

	//이미지 업로드를 위한 변수
	private ValueCallback<Uri> uploadMessage;
	/**
	 * Request code shared by every file chooser started from the WebView. onActivityResult routes
	 * results with this code to uploadMessage or mFilePathCallback.
	 */
	private static int FILECHOOSER_RESULTCODE = 1;
	/**
	 * Pending callback from onShowFileChooser on Android 5.0 and later. Only one is kept, and it
	 * is cleared once it has been answered.
	 */
	private ValueCallback<Uri []> mFilePathCallback;
	/**
	 * The "file:" URI string of the temp file handed to the camera as EXTRA_OUTPUT. getResultUri
	 * falls back to it when the chooser result carries no data string, as happens with a camera
	 * capture.
	 */
	private String mCameraPhotoPath;
    /**
     * Set once sendWebImage has shown the overlays, so the next onPageStarted hides them and
     * clears the flag.
     */
    boolean isShowPhotoView = false;
	/**
	 * File path of the last camera photo. galleryAddPic reads it to broadcast a media scan.
	 */
	private String mCurrentPhotoPath;
	/**
	 * Colon-terminated seqIds of web images deleted since sendWebImage last reset it. For example,
	 * deleting ids 12 and then 15 gives "12:15:". startUpload trims this to "12:15" before passing
	 * it to the page after a modify upload.
	 */
	private String removeSeqId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sub);

		// Without the extra, mReceivedUrl stays null.
		if(getIntent().hasExtra("url")) {
			Log.d( "DEV", "Sub onCreate url " + getIntent().getStringExtra( "url" ) );
			mReceivedUrl = getIntent().getStringExtra("url");
		}

		setLayout();
		// The CookieSyncManager instance must exist before onResume, onPause and onPageFinished
		// call getInstance on it.
		CookieSyncManager.createInstance( this );

		appContext = (MainApplication) getApplicationContext();
		mContext = this;
		Display  display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// Each thumbnail cell is a quarter of the screen width less 4 px. For example, a 1080 px
		// wide display gives 1080 / 4 - 4 = 266 px.
		photoWidth = size.x / 4 - 4;
		locationManager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
	}

	/**
	 * 카카오톡 로그인
	 */
	private void doKakaoLogin() {
		// The old callback is removed before the new one is added, so repeated logins do not stack
		// callbacks that would each call kakaoRequestMe. A successful open reaches
		// SessionCallback.onSessionOpened, which requests the profile.
		Session.getCurrentSession().removeCallback( mKakaoCallback );
		mKakaoCallback = new SessionCallback();
		Session.getCurrentSession().addCallback( mKakaoCallback );
		Session.getCurrentSession().checkAndImplicitOpen();
		Session.getCurrentSession().open( AuthType.KAKAO_TALK_EXCLUDE_NATIVE_LOGIN, SubActivity.this );
	}

	// 자바스크립트 문자열 리터럴에 넣을 값 이스케이프
	private static String escapeJs(String value) {
		// Backslashes are replaced first, so the backslashes added later for quotes and line
		// breaks are not doubled again. For example, it's becomes it\'s inside the single-quoted
		// literal built in kakaoRequestMe. Null comes back as null, and string concatenation then
		// writes it as the text null.
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	protected void kakaoRequestMe() {
		// Only the id, profile image path and nickname are used from the response, although email
		// is also requested.
		ArrayList<String> keys = new ArrayList<>();
		keys.add("properties.nickname");
		keys.add("properties.profile_image");
		keys.add("kakao_account.email");

		UserManagement.getInstance().me(keys, new MeV2ResponseCallback() {

			@Override
			public void onFailure(ErrorResult errorResult) {
				String message = "failed to get user info. msg=" + errorResult;
			}

			@Override
			public void onSessionClosed(ErrorResult errorResult) {
				Log.d( "Kakao", "오류로 카카오로그인 실패" );
			}

			@Override
			public void onSuccess(MeV2Response response) {

				// The values are stored in fields on the callback thread, then the page call is
				// posted to the UI thread because WebView methods must run there.
				kakaoProfileUrl = response.getProfileImagePath();
				kakaoUserId = String.valueOf( response.getId() );
				kakaoUserName = response.getNickname();

				Log.d( "Kakao", "kakaoProfileUrl " + kakaoProfileUrl );
				Log.d( "Kakao", "kakaoUserId " + kakaoUserId );
				Log.d( "Kakao", "kakaoUserName " + kakaoUserName );

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Calls the page's regist_login with the id, an empty second argument, the
						// fixed type text, the image URL and the nickname, each escaped for a
						// single-quoted JavaScript literal.
						mWebView.loadUrl( "javascript:regist_login('" + escapeJs(kakaoUserId) + "','','kaokao','" + escapeJs(kakaoProfileUrl) + "','" + escapeJs(kakaoUserName) + "');" );
					}
				});
			}
		});
	}

	/**
	 * 로그아웃
	 */
	private void doKakaoLogout() {
		// After logout the cached profile fields are emptied and the page is told to return to its
		// main screen through gomain().
		UserManagement.getInstance().requestLogout(new LogoutResponseCallback() {
			@Override
			public void onCompleteLogout() {
				Log.d( "Kakao", "logout" );

				kakaoProfileUrl = "";
				kakaoUserId = "";
				kakaoUserName = "";

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mWebView.loadUrl( "javascript:gomain();" );
					}
				});
			}
		});
	}

	/**
	 * Finds the views, inflates the overlays, configures the WebView, installs the chrome and view
	 * clients, adds the JavaScript bridge, and starts loading mReceivedUrl.
	 */
	private void setLayout() {
		mWebView = findViewById(R.id.webView);
		mContainer = findViewById(R.id.webview_frame);
		progressBar = findViewById(R.id.progressBar1);

		mInflater = getLayoutInflater();
		// Both overlays are inflated with no parent. setEmbeddedTitleBar attaches them to the
		// WebView later.
		mHscrollView = mInflater.inflate(R.layout.hscrollview, null);
		photoContainer = mHscrollView.findViewById(R.id.selected_photos_container);

		mPreview = mInflater.inflate(R.layout.preview, null);

		WebSettings set = mWebView.getSettings();
		set.setBuiltInZoomControls(true);
		set.setJavaScriptEnabled(true);
		set.setLoadsImagesAutomatically(true);
		set.setPluginState(WebSettings.PluginState.ON);
		set.setAllowFileAccess(true);
		// Multiple windows are on, so window.open reaches onCreateWindow. Script may not open
		// windows automatically, so popups need a user gesture.
		set.setSupportMultipleWindows(true);
		set.setJavaScriptCanOpenWindowsAutomatically(false);
		set.setDomStorageEnabled(true);
		set.setDatabaseEnabled(true);
		set.setCacheMode(WebSettings.LOAD_NO_CACHE);
		set.setGeolocationEnabled(true);

		// The cache directory is created if missing before its path is given to the app cache.
		File f = getCacheDir();
		if(!f.exists()) {
			f.mkdirs();
		}

		set.setAppCachePath(f.getPath());
		set.setAppCacheEnabled(true);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		final Activity activity = this;
		mWebView.setWebChromeClient(new WebChromeClient() {

			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			    // Geolocation is allowed only for origins that MainApplication.isServiceOrigin
			    // accepts. The final false means the choice is not retained, so every request asks
			    // again.
			    callback.invoke(origin, MainApplication.isServiceOrigin(origin, activity), false);
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

				// Returning true tells the WebView the alert is handled. The page's script waits
				// until result.confirm runs, and the non-cancelable dialog makes its button the
				// only way to release it.
				new AwesomeInfoDialog( view.getContext() )
						.setMessage( message )
						.setColoredCircle( R.color.colorAccent )
						.setDialogBodyBackgroundColor( R.color.dark_gray )
						.setDialogIconAndColor( R.drawable.ic_dialog_info, R.color.white )
						.setCancelable( false )
						.setPositiveButtonText( getString( R.string.alert_confirm ) )
						.setPositiveButtonbackgroundColor( R.color.gray )
						.setPositiveButtonTextColor( R.color.black )
						.setPositiveButtonClick( new Closure() {
							@Override
							public void exec() {
								result.confirm();
							}
						} )
						.show();

				return true;
			};

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {

				// The positive button maps to confirm (true in page script) and the negative
				// button to cancel (false). The dialog cannot be dismissed without one of them.
				new AwesomeInfoDialog( view.getContext() )
						.setMessage( message )
						.setColoredCircle( R.color.colorAccent )
						.setDialogBodyBackgroundColor( R.color.dark_gray )
						.setDialogIconAndColor( R.drawable.ic_dialog_info, R.color.white )
						.setCancelable( false )
						.setPositiveButtonText( getString( R.string.alert_confirm ) )
						.setPositiveButtonbackgroundColor( R.color.gray )
						.setPositiveButtonTextColor( R.color.black )
						.setNegativeButtonText( getString( R.string.alert_cancel ) )
						.setNegativeButtonbackgroundColor( R.color.gray )
						.setNegativeButtonTextColor( R.color.black )
						.setPositiveButtonClick( new Closure() {
							@Override
							public void exec() {
								result.confirm();
							}
						} )
						.setNegativeButtonClick( new Closure() {
							@Override
							public void exec() {
								result.cancel();
							}
						} )
						.show();

				return true;
			};

			@Override
			public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
				// The new WebView is handed back through the WebViewTransport in resultMsg, and
				// sendToTarget completes the hand-off. The popup uses WebViewClientClass, so its
				// navigation passes through the same URL filter.
				mWebViewPop = new WebView(mContext);
				mWebViewPop.setVerticalScrollBarEnabled(false);
				mWebViewPop.setHorizontalScrollBarEnabled(false);
				mWebViewPop.setWebViewClient(new WebViewClientClass());
				mWebViewPop.getSettings().setJavaScriptEnabled(true);
				mWebViewPop.getSettings().setSavePassword(false);
				mWebViewPop.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				mContainer.addView(mWebViewPop);
				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				transport.setWebView(mWebViewPop);
				resultMsg.sendToTarget();
				return true;
			}
			@Override
			public void onCloseWindow(WebView window) {
				Log.d("onCloseWindow", "called");
				// The reference is dropped so shouldOverrideUrlLoading does not try to remove the
				// popup again.
				mContainer.removeView(window);
				mWebViewPop = null;
			}

			public void onProgressChanged(WebView view, int progress) {
				// WebView progress runs from 0 to 100, and the window progress scale runs from 0
				// to 10000, hence the factor 100.
				activity.setProgress( progress * 100 );
			}

			// Chooser hook for WebViews older than 5.0, reached by name rather than override. All
			// three overloads store uploadMsg, show the spinner and open a chooser for any file
			// type. acceptType and capture are ignored. The pre-Lollipop branch of
			// onActivityResult handles the result.
			public void openFileChooser( ValueCallback<Uri> uploadMsg) {
				Toast.makeText( getApplicationContext(), "open file", Toast.LENGTH_SHORT ).show();
				progressBar.setVisibility( View.VISIBLE );
				uploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("*/*");
				startActivityForResult(Intent.createChooser(i,"파일을 선택해 주세요."), FILECHOOSER_RESULTCODE);
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
				Toast.makeText( getApplicationContext(), "open file", Toast.LENGTH_SHORT ).show();
				progressBar.setVisibility( View.VISIBLE );
				uploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("*/*");
				startActivityForResult(Intent.createChooser(i, "파일을 선택해 주세요."), FILECHOOSER_RESULTCODE);
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
				Toast.makeText( getApplicationContext(), "open file", Toast.LENGTH_SHORT ).show();
				progressBar.setVisibility( View.VISIBLE );
				uploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("*/*");
				startActivityForResult(Intent.createChooser(i, "파일을 선택해 주세요."), FILECHOOSER_RESULTCODE);
			}

			//For Android 5.0+
			@Override
			public boolean onShowFileChooser(WebView webView,
											 ValueCallback<Uri[]> filePathCallback, final WebChromeClient.FileChooserParams fileChooserParams) {
				Log.d("SubActivity", "5.0+");
				// An earlier pending request is answered with null before being replaced, which
				// cancels it in the page.
				if(mFilePathCallback != null){
					mFilePathCallback.onReceiveValue(null);
				}

				mFilePathCallback = filePathCallback;
				imageChooser();
				return true;
			}

			// Builds a system chooser whose main option is an image picker from GET_CONTENT, with
			// a camera capture as an extra initial option. If the temp file cannot be created, the
			// camera intent becomes null and only the picker is offered.
			private void imageChooser() {
				Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
					// Create the File where the photo should go
					File photoFile = null;
					try {
						photoFile = createImageFile();
						takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
					} catch (IOException ex) {
						Log.e(getClass().getName(), "Unable to create Image File", ex);
					}
					// Continue only if the File was successfully created
					if (photoFile != null) {
						// Stored so getResultUri can return this file when the camera result
						// carries no data.
						mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
						takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
					} else {
						takePictureIntent = null;
					}
				}

				Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
				contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
				contentSelectionIntent.setType(TYPE_IMAGE);

				Intent[] intentArray;
				if(takePictureIntent != null) {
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

			private File createImageFile() throws IOException {
				// The name is "JPEG_", then a timestamp, then an underscore. createTempFile adds a
				// unique part and the .jpg suffix, so two shots in the same second still get
				// separate files.
				String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
				String imageFileName = "JPEG_"+timeStamp+"_";
				File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

				return File.createTempFile(imageFileName,  /* prefix */   ".jpg", /* suffix */  storageDir  /* directory */);
			}
		});

		mWebView.loadUrl(mReceivedUrl);
		mWebView.setWebViewClient(new WebViewClientClass());

		String ua = mWebView.getSettings().getUserAgentString();
		// The app marker and the device id are appended to the User-Agent, so every request from
		// this WebView carries them.
		mWebView.getSettings().setUserAgentString(ua + "; jalrero/3.2 ^uuid:" + DeviceUtil.getDeviceId());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Remote debugging of the WebView is enabled only when the app is built debuggable.
			mWebView.setWebContentsDebuggingEnabled(0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
		}

		// Exposes WebViewJavaScriptInterface to page script as androidApp. Its methods run on a
		// WebView background thread, which is why the ones that touch views post to runOnUiThread.
		mWebView.addJavascriptInterface(new WebViewJavaScriptInterface(), "androidApp");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// On Lollipop and later, HTTP content is allowed in compatibility mode and third-party
			// cookies are accepted for this WebView.
			mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager manager = CookieManager.getInstance();
			manager.setAcceptCookie(true);
			manager.setAcceptThirdPartyCookies(mWebView, true);
		}
	}

	/**
	 * Methods the page calls through androidApp. Each one either stores data for later native
	 * steps or triggers UI work on the UI thread.
	 */
	final class WebViewJavaScriptInterface {

		@JavascriptInterface
		public void openGallery() {
			Log.i("DEV", "Call openGallery");
			// On Android 6.0 and later, checkPermission opens the picker if storage access is
			// already granted. Otherwise it requests access, and onRequestPermissionsResult opens
			// the picker once access is granted.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					}
				});
			} else {
				openGalleryActivity();
			}

		}

		@JavascriptInterface
		public void talkUpload(String ghId, String memberId, String comment, String score, String memberImg) {
			Log.i("DEV", "Call talkUpload " + ghId + ", " + memberId + ", " + comment + ", " + score + ", " + memberImg);
			mUserData.ghId = ghId;
			mUserData.memberId = memberId;
			mUserData.comment = comment;
			mUserData.score = score;
			mUserData.memberImg = memberImg;
			startUpload(0);
		}

		@JavascriptInterface
		public void modifyUpload(String ghId, String seqId, String comment, String score, String memberImg) {
			Log.i("DEV", "Call modifyUpload " + ghId + ", " + seqId + ", " + comment + ", " + score + ", " + memberImg);
			mUserData.ghId = ghId;
			mUserData.seqId = seqId;
			mUserData.comment = comment;
			mUserData.score = score;
			mUserData.memberImg = memberImg;
			startUpload(1);
		}

		@JavascriptInterface
		public void modifyUpload2(String memberId, String ghId) {
			Log.i("DEV", "Call modifyUpload2 " + memberId + ", " + ghId);
			mUserData.memberId = memberId;
			mUserData.ghId = ghId;
			startUpload(2);
		}

		@JavascriptInterface
		public void photoArea(String py, String ph, String iy) {
			Log.i("DEV", "Call photoArea " + py + ", " + ph + ", " + iy);
			photoY = Integer.parseInt(iy);
			previewY = Integer.parseInt(py);
			previewHeight = Integer.parseInt(ph);
		}

		@JavascriptInterface
		public void sendWebImage(String paths, String seqIds) {

			Log.i("DEV", "Call sendWebImage " + paths + ", " + seqIds);
			// A fresh set of server images starts here, so deletions recorded earlier are
			// discarded.
			removeSeqId = "";

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Both overlays are placed at density-scaled offsets inside the WebView before
					// they are made visible.
					setEmbeddedTitleBar(mWebView, mPreview, getDensityPixel(previewY));
					setEmbeddedTitleBar(mWebView, mHscrollView, getDensityPixel(photoY));

					mHscrollView.setVisibility(View.VISIBLE);

					// The preview area is shown only on the two page names checked here. Elsewhere
					// it stays invisible but still takes its space.
					if(mWebView.getUrl().contains("myhouse2.html") || mWebView.getUrl().contains("tasty_admin.html")) {
						mPreview.setVisibility(View.VISIBLE);
					} else {
						mPreview.setVisibility(View.INVISIBLE);
					}

					// Resets existing cells to empty, or creates them up to maxImg, before
					// showMedia fills them from the list.
					addPhotoImage();

					if(!"".equals(paths)) {
						String[] pathArr = paths.split("[|]");
						String[] seqIdArr = seqIds.split("[|]");

						for(int i=0; i<pathArr.length; i++) {
							CustomGallery item = new CustomGallery();
							if(pathArr[i].contains("http://") || pathArr[i].contains("https://")) {
								item.sdcardPath = pathArr[i];
							} else {
								item.sdcardPath = "http://app.example" + pathArr[i];
							}
							item.seqId = seqIdArr[i];
							item.isWeb = true;

							appContext.selectImgList.add(item);
						}
					}
					showMedia();

					// addPhotoImage resets every cell tag to "", and showMedia sets "web" or
					// "gallery" on filled cells. So the first cell is clicked only when the list
					// has at least one image, which brings it into the preview.
					if(firstItem != null) {
						if(!"".equals(firstItem.getTag())) {
							firstItem.performClick();
						}
					}
				}
			});

			// Set on the bridge thread right after posting, possibly before the posted work has
			// run.
			isShowPhotoView = true;
		}

		@JavascriptInterface
		public void goBack() {
			Log.i("DEV", "Call goBack ");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Same behaviour as the hardware back button: step back in history, or close
					// the screen.
					if(mWebView.canGoBack()) {
						mWebView.goBack();
					} else {
						finish();
					}
				}
			});
		}

		@JavascriptInterface
		public void setMaxCount(String count) {
			Log.i("DEV", "Call setMaxCount " + count);
			// maxImg bounds how many cells addPhotoImage creates and how many camera photos can be
			// added. It must be set before sendWebImage for the strip to get that many cells.
			appContext.maxImg = Integer.parseInt(count);
		}

		@JavascriptInterface
		public void callKakaoLogin(String str) {
			Log.i("DEV", "Call callKakaoLogin " + str);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					doKakaoLogin();
				}
			});
		}

		@JavascriptInterface
		public void callKakaoLogout(String str) {
			Log.i("DEV", "Call callKakaoLogout " + str);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					doKakaoLogout();
				}
			});
		}

		@JavascriptInterface
		public void goStore() {
			Log.i("DEV", "Call goStore");
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Opens this app's own store listing, built from its package name.
			intent.setData(Uri.parse(GOOGLE_PLAY_STORE_PREFIX + getPackageName()));
			startActivity(intent);
		}

		@JavascriptInterface
		public void hideUploadUI() {
			Log.i("DEV", "Call hideUploadUI");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Hides both overlays without changing selectImgList.
					mHscrollView.setVisibility(View.INVISIBLE);
					mPreview.setVisibility(View.INVISIBLE);
				}
			});
		}

		@JavascriptInterface
		public void checkLocation() {
			Log.i("DEV", "Call getLocationStatus");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// On Android 6.0 and later the fine location permission is checked first.
					// Either path ends in checkLocationEnabled.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						checkPermission(Manifest.permission.ACCESS_FINE_LOCATION);
					} else {
						checkLocationEnabled();
					}
				}
			});
		}
	}

	/**
	 * GPS 사용 여부 체크
	 */
	private void checkLocationEnabled() {
		// Only the GPS provider is checked. If it is off, a dialog offers the system location
		// settings, and the cancel button does nothing.
		boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		Log.d("DEV", "checkLocationEnabled : " + isGpsEnabled);
		if (!isGpsEnabled) {
			Log.d("DEV", "!isProviderEnabled : ");
			new AwesomeInfoDialog( this )
					.setTitle( "GPS 설정" )
					.setMessage( "이 서비스를 이용하시려면 GPS설정이 필요합니다." )
					.setColoredCircle( R.color.colorAccent )
					.setDialogBodyBackgroundColor( R.color.dark_gray )
					.setDialogIconAndColor( R.drawable.ic_dialog_info, R.color.white )
					.setCancelable( true )
					.setPositiveButtonText( "이동" )
					.setPositiveButtonbackgroundColor( R.color.gray )
					.setPositiveButtonTextColor( R.color.black )
					.setNegativeButtonText( "취소" )
					.setNegativeButtonbackgroundColor( R.color.gray )
					.setNegativeButtonTextColor( R.color.black )
					.setPositiveButtonClick( new Closure() {
						@Override
						public void exec() {
							Intent intent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
							startActivityForResult( intent, 0 );
						}
					} )
					.setNegativeButtonClick( new Closure() {
						@Override
						public void exec() {
						}
					} )
					.show();
		} else {
			// With GPS on, the page's appMyLocation() is called to fetch the position.
			mWebView.loadUrl("javascript:appMyLocation();");
		}
	}

	@Override
	public void onBackPressed() {
		// Pop the browser back stack or finish the activity if stack is empty
		if(mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			finish();
		}
	}

	@Override
	protected void onResume() {
		System.gc();
		super.onResume();
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onDestroy() {
		// The Kakao session callback is removed so the session no longer calls into this activity
		// after it is destroyed.
		Session.getCurrentSession().removeCallback( mKakaoCallback );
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
	 * Navigation client used by both the main WebView and popups, so page loads and link handling
	 * follow the same rules in each.
	 */
	private class WebViewClientClass extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			Log.d( "DEV", "Sub onPageStarted " + url );
			// Each page start replaces the selected list with an empty one, so selections never
			// carry across pages. Overlays that sendWebImage showed are hidden once.
			appContext.selectImgList = new ArrayList<>();

			if(isShowPhotoView) {
				isShowPhotoView = false;

				mHscrollView.setVisibility(View.INVISIBLE);
				mPreview.setVisibility(View.INVISIBLE);
			}

		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// The last three characters decide the media cases below. For example, a URL ending in
			// clip.mp4 gives "mp4".
			String extension = url.substring(url.length()-3, url.length());
			Intent intent = null;

			Log.d( "DEV", "Sub shouldOverrideUrlLoading " + url );

			// Returning true means the app handled the URL and the WebView loads nothing.
			// Returning false lets the WebView load it. Branches that fall out of this chain, such
			// as media, tel, mailto, the main URL or a login URL without userid, reach the final
			// true.
			if(url.startsWith(INTENT_PROTOCOL_START)) {
				final int customUrlStartIndex = INTENT_PROTOCOL_START.length();
				final int customUrlEndIndex = url.indexOf(INTENT_PROTOCOL_INTENT);
				Log.i("customUrlEndIndex" , String.valueOf(customUrlEndIndex));
				// Without the INTENT_PROTOCOL_INTENT marker, the URL is left to the WebView.
				if (customUrlEndIndex < 0) {
					return false;
				} else {
					final String customUrl = url.substring(customUrlStartIndex, customUrlEndIndex);
					Log.i("customUrl" , customUrl);
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(customUrl)));
					} catch (ActivityNotFoundException e) {
						final int packageStartIndex = customUrlEndIndex + INTENT_PROTOCOL_INTENT.length();
						final int packageEndIndex = url.indexOf(INTENT_PROTOCOL_END);
						final String packageName = url.substring(packageStartIndex, packageEndIndex < 0 ? url.length() : packageEndIndex);
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(GOOGLE_PLAY_STORE_PREFIX + packageName)));
					}
					return true;
				}
			} else if(url.startsWith(INTENT_PROTOCOL_SHARE)) {
				// Everything after the share prefix is offered as plain text through a share
				// chooser.
				String strUrl = url.substring(INTENT_PROTOCOL_SHARE.length(), url.length());
				Log.i("jalreroShare" , strUrl);
				try {
					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("text/plain");
					i.putExtra( Intent.EXTRA_TEXT, strUrl );
					startActivity(Intent.createChooser(i, "링크를 공유할 앱을 선택하여 주세요"));

					return true;
				} catch (ActivityNotFoundException e) {
					return false;
				}
			} else if(url.startsWith(INTENT_PROTOCOL_LINK)) {
				// Everything after the link prefix is opened with ACTION_VIEW. For example, the
				// prefix followed by a full https URL opens that URL outside the app.
				String strUrl = url.substring(INTENT_PROTOCOL_LINK.length(), url.length());
				Log.i("jalreroShare" , strUrl);
				try {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
					startActivity(intent);

					return true;
				} catch (ActivityNotFoundException e) {
					return false;
				}
			} else if(url.startsWith(INTENT_LOGIN)) {
				// The userid query parameter is sent to the server together with the device id.
				// Without userid, the URL falls through to the final true and is not loaded.
				Uri uri = Uri.parse(url);
				String userId = uri.getQueryParameter("userid");
				if (userId != null)
				{
					updateUserId(userId);
					return true;
				}


			} else if (extension.equals("mp4")) {
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType( Uri.parse(url), "video/mp4" );
				startActivity(intent);
			}else if (extension.equals("mp3")) {
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType( Uri.parse(url), "audio/mp3" );
				startActivity(intent);
			}else if (url.startsWith("tel:")) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			}else if(url.startsWith("mailto:")) {
				// The address after mailto: goes into EXTRA_EMAIL, with fixed subject and body
				// texts, through a chooser.
				String receiverInfo = url.replace("mailto:", "");
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("plain/text");
				intent.putExtra(Intent.EXTRA_EMAIL, new String[]{receiverInfo});
				intent.putExtra(Intent.EXTRA_SUBJECT, "제목");
				intent.putExtra(Intent.EXTRA_TEXT, "내용");
				startActivity(Intent.createChooser(intent, "이메일 전송"));
			// 카카오톡 설치 했을경우
			} else if(url.startsWith("kakaolink:")){
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			// 카카오톡 미설치 일경우 sms 연동
			}else if(url.startsWith("sms:")){
				// The text after "sms:" is split on "body=". The part before it becomes the smsto
				// recipient, and the part after it is URL-decoded as UTF-8 into sms_body. split
				// always yields at least one element, and the branch always returns true.
				String temp_url = url.substring(4);
				String body = "";

				Log.d("DEV", "temp_url " + temp_url );
				String[] url_split = temp_url.split("body=");

				if(url_split.length > 0){

					if(url_split.length > 1) {
						try {
							body = URLDecoder.decode(url_split[1], "utf-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}

					// The condition holds from KitKat onward, where ACTION_SENDTO is used. Any
					// failure starting it is ignored, and older versions view the raw URL with the
					// SMS MIME type.
					if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2){
						try {
							Uri smsto = Uri.parse("smsto:" + url_split[0]);
							intent = new Intent(Intent.ACTION_SENDTO, smsto);
							intent.putExtra("sms_body", body);
							startActivity(intent);
						} catch (Exception e) {
						}
					}else{
						intent = new Intent( Intent.ACTION_VIEW, Uri.parse(url) );
						intent.putExtra("sms_body", body);
						intent.setType("vnd.android-dir/mms-sms");
						startActivity(intent);
					}
				}
				return true;
			} else if(url.startsWith("http://www.facebook.com")) {
				Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(facebookIntent);
				return true;
			} else if (url.startsWith("http://twitter.com")) {
				Intent twitterIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(twitterIntent);
				return true;
			} else if (appContext.isMainUrl(url, appContext)) {
				finish();
				
			} else {
				try {
					Uri uri =  Uri.parse(url);
					// Other URLs load in the WebView. Unless the host is the one checked here, any
					// open popup is removed first. A URL with no host makes getHost return null,
					// and the caught exception also yields false.
					if(uri.getHost().equals("m.facebook.com")) {
				         return false;
				     } else {
						 if (mWebViewPop != null) {
							 mWebViewPop.setVisibility(View.GONE);
							 mContainer.removeView(mWebViewPop);
							 mWebViewPop = null;
						 }
				 		return false;
				     }
				} catch(Exception e) {
					return false;
				}
			}

			return true;
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d( "DEV", "Sub onPageFinished " + url );

			// The overlays stay visible only on the upload page.
			if(!url.contains(FILE_UPLOAD)) {
				mHscrollView.setVisibility(View.INVISIBLE);
				mPreview.setVisibility(View.INVISIBLE);
			}

			if(appContext.isLoginUrl(url, appContext)) {

				// Raises the application's changeLogin flag when the login page finishes loading.
				appContext.changeLogin = true;
			}

			// Flushes cookies after each page so they persist.
			CookieSyncManager.getInstance().sync();

		}
	}

	private void updateUserId(String userId) {
		// Sends the device id with the user id. The call is asynchronous, and both callbacks
		// ignore the outcome.
		PushAPIService service = RetrofitInstance.getRetrofitInstance().create(PushAPIService.class);
		Call<ResponseModel> call = service.updateUser(DeviceUtil.getDeviceId(),userId);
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
	public void finish() {
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 200 is the multi-pick screen from openGalleryActivity. If it returns camera
		// "open", a plain camera capture starts. Otherwise showMedia redraws the cells from
		// selectImgList.
		if(requestCode == 200 && resultCode == RESULT_OK){
			if("open".equals(data.getStringExtra("camera"))) {
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(cameraIntent, CAMERA_REQUEST);
			} else {
				showMedia();
			}
			return;
		} else if(requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {
			// Plain camera capture returns only a thumbnail Bitmap. It is added only while the
			// list is below maxImg.
			Bitmap photo = (Bitmap) data.getExtras().get("data");

			if(appContext.selectImgList.size() < appContext.maxImg) {
				// last always ends up as size + 1, the 1-based slot of the new photo. For example,
				// with 2 photos, last = 3 and the third cell (index 2) receives the bitmap.
				int last = 1;
				if(appContext.selectImgList.size() > 0) {
					last = appContext.selectImgList.size() + 1;
				}

				Log.d("DEV", "last " + last + ", appContext.selectImgList.size() " + appContext.selectImgList.size() );
				//ContainerView에 처리 Drawble
				LinearLayout cell = (LinearLayout) photoContainer.getChildAt(last-1);
				ImageView tempImageView = cell.findViewById(R.id.imgPhoto);
				tempImageView.setImageBitmap(photo);
				cell.setTag("gallery");

				Uri selectedImageUri = data.getData();
				if(selectedImageUri == null) {
					// If the camera returns no Uri, the bitmap is inserted into the media store.
					// The content URI returned is then resolved to a file path.
					selectedImageUri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), photo, null, null));
				}

				CustomGallery item = new CustomGallery();
				mCurrentPhotoPath = getRealPathFromURI(selectedImageUri);
				item.sdcardPath = mCurrentPhotoPath;
				item.count = last;
				item.isSeleted = true;
				// count matches the item's 1-based slot, the numbering that deleteImage rebuilds.
				appContext.selectImgList.add(item);

				galleryAddPic();
			}
		}

		if (requestCode == FILECHOOSER_RESULTCODE && resultCode == RESULT_OK) {

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

				if (mFilePathCallback == null) {
					super.onActivityResult(requestCode, resultCode, data);
					return;
				}

				// The single result is wrapped in an array for the 5.0+ callback. The callback is
				// then cleared so the next chooser starts fresh.
				Uri[] results = new Uri[]{getResultUri(data)};
				mFilePathCallback.onReceiveValue(results);
				mFilePathCallback = null;

			} else {
				if (null == uploadMessage) {
					super.onActivityResult(requestCode, resultCode, data);
					return;
				}

				// Pre-Lollipop path: the single Uri goes to the old callback and the spinner is
				// hidden.
				Uri result = getResultUri(data);

				Log.d(getClass().getName(), "openFileChooser : "+result);

				uploadMessage.onReceiveValue(result);
				uploadMessage = null;
				progressBar.setVisibility(View.GONE);
			}
		} else {
			// Any other request, or a cancelled chooser, answers pending file callbacks with null,
			// so the page's file input is not left waiting.
			if(mFilePathCallback != null) {
				mFilePathCallback.onReceiveValue(null);
			}
			if(uploadMessage != null) {
				uploadMessage.onReceiveValue(null);
				progressBar.setVisibility(View.GONE);
			}
			mFilePathCallback = null;
			uploadMessage = null;
			super.onActivityResult(requestCode, resultCode, data);
		}

		// Every result is also offered to the Kakao session, which completes a login started by
		// Session.open. Only the earlier returns skip this step.
		if (Session.getCurrentSession().handleActivityResult(requestCode, resultCode, data)) {
			return;
		}

	}

	/**
	 * With no data string, returns the camera temp file URI, or null if none exists. Otherwise
	 * Lollipop and later return the data string as a URI. Older versions resolve the content URI
	 * to a file path and prefix it with "file:".
	 */
	private Uri getResultUri(Intent data) {

		Uri result = null;

		if(data == null || TextUtils.isEmpty(data.getDataString())) {

			if(mCameraPhotoPath != null) {
				result = Uri.parse(mCameraPhotoPath);
			}

		} else {

			String strPath = "";

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				strPath = data.getDataString();
			} else {
				strPath = "file:"+getRealPathFromURI(data.getData());
			}

			result = Uri.parse(strPath);
		}

		return result;
	}

	private void galleryAddPic() {
		// Broadcasts a media scan of mCurrentPhotoPath so the camera photo appears in gallery
		// apps. mCurrentPhotoPath must be set first.
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File f = new File(mCurrentPhotoPath);
		Uri contentUri = Uri.fromFile(f);
		mediaScanIntent.setData(contentUri);
		this.sendBroadcast(mediaScanIntent);
	}

	private String getRealPathFromURI(Uri contentUri) {
		String [] proj      = { MediaStore.Images.Media.DATA };
		// Reads the media store DATA column from the first row of the query. managedQuery ties the
		// cursor to the activity's lifecycle.
		Cursor cursor       = managedQuery( contentUri, proj, null, null,null);
		int column_index    = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	private int getDensityPixel(int dp){

		// Scales dp by the exact density bucket. A density not listed here, including 160 dpi,
		// returns dp unchanged. Compound assignment truncates to int: previewY 99 at 240 dpi gives
		// 148 px, and photoHeight 62 at 480 dpi gives 186 px.
		int density = getResources().getDisplayMetrics().densityDpi;
		int mx = dp;
		switch(density){
			case DisplayMetrics.DENSITY_HIGH : //240;
				mx *= 1.5;
				break;
			case DisplayMetrics.DENSITY_XHIGH : //320;
				mx *= 2;
				break;
			case DisplayMetrics.DENSITY_XXHIGH : //480;
				mx *= 3;
				break;
			case DisplayMetrics.DENSITY_560 : //560;
				mx *= 3.5;
				break;
			case DisplayMetrics.DENSITY_XXXHIGH : //640;
				mx *= 4;
				break;
			default :
		}

		return mx;
	}

	public void setEmbeddedTitleBar(WebView webView, View titlebar, int height) {
        try
        {
            // First tries WebView's setEmbeddedTitleBar through reflection, which ignores height.
            // If the method is absent or fails, the view is added as child 0 with full width at x
            // 0 and y height. For example, photoY 358 at 320 dpi places the strip 716 px down.
            Method method = WebView.class.getMethod("setEmbeddedTitleBar", View.class);
            method.invoke(webView, titlebar);
        }
        catch (Exception e1)
        {
            try{
                webView.addView(titlebar, 0, new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, 0, height));
            } catch (Exception e2){
                e2.printStackTrace();
            }
        }
    }

    /**
     * Shows the spinner, runs the upload on a plain thread, then posts the outcome to the UI
     * thread. Mode 0 is a new post, and modes 1 and 2 are modifications. Only HTTP 201 counts as
     * success. Either way the spinner is hidden and the page's isWriteUpload is reset to false.
     */
    private void startUpload(final int mode) {

		Log.d("upload", "startUpload");

		Log.d("upload", "startUpload 2");
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
				progressBar.setVisibility( View.VISIBLE );
            }
        });

		new Thread() {
			public void run() {
				// Drops the trailing colon that setRemoveSeqId leaves after the last id.
				if(removeSeqId.contains(":")) {
					removeSeqId = removeSeqId.substring(0, removeSeqId.length() - 1);
				}
				final GeoPictureUploader.ReturnCode rc = new GeoPictureUploader(mUserData).uploadPicture(appContext.selectImgList, mode);

        		runOnUiThread(new Runnable() {
            		@Override
            		public void run() {
            			if(rc.equals(GeoPictureUploader.ReturnCode.http201)) {
							if(mode == 0) {
								Log.d("upload", "done");
								mWebView.loadUrl(TALK_URL+mUserData.ghId);
							} else if(mode == 1 || mode == 2) {
								Log.d("upload", "modify done");
                    			// After a successful modify, the page receives the deleted seqIds
                    			// in modi_ListSeqID and runs remove_gallery_modi.
                    			mWebView.loadUrl("javascript:modi_ListSeqID='" + removeSeqId + "'; remove_gallery_modi();");
							}
                   		}

						progressBar.setVisibility(View.GONE);
                    	mWebView.loadUrl("javascript:isWriteUpload=false");
                	}
            	});
			}
		}.start();
	}

	private void setRemoveSeqId(String id) {
		// Appends one id and a colon. For example, "" then "12" then "15" gives "12:15:".
		removeSeqId = removeSeqId + id + ":";
	}

	public void preDeleteImage(final View v) {
		// Asks for confirmation before calling deleteImage. v must carry the list index tag that
		// showMedia sets on delete buttons.
		new AwesomeInfoDialog( this )
				.setMessage( "사진을 삭제 하시겠습니까?" )
				.setColoredCircle( R.color.colorAccent )
				.setDialogBodyBackgroundColor( R.color.dark_gray )
				.setDialogIconAndColor( R.drawable.ic_dialog_info, R.color.white )
				.setCancelable( false )
				.setPositiveButtonText( "확인" )
				.setPositiveButtonbackgroundColor( R.color.gray )
				.setPositiveButtonTextColor( R.color.black )
				.setNegativeButtonText( "취소" )
				.setNegativeButtonbackgroundColor( R.color.gray )
				.setNegativeButtonTextColor( R.color.black )
				.setPositiveButtonClick( new Closure() {
					@Override
					public void exec() {
						deleteImage(v);
					}
				} )
				.setNegativeButtonClick( new Closure() {
					@Override
					public void exec() {
					}
				} )
				.show();
	}

	public void deleteImage(View v) {
		// The tag must be the numeric index that showMedia wrote. The empty tag of an unfilled
		// cell would throw NumberFormatException.
		currentImageIndex = Integer.parseInt(v.getTag().toString());

		Log.d("DEV", "currentImageIndex " + currentImageIndex);
		Log.d("DEV", "appContext.selectImgList " + appContext.selectImgList.size() );

		// Resets the first maxImg cells to the placeholder so the redraw after removal starts
		// clean.
		for(int i=0; i<appContext.maxImg; i++) {
			//ContainerView에 처리 Drawble
			LinearLayout cell = (LinearLayout) photoContainer.getChildAt(i);
			ImageView tempImageView = cell.findViewById(R.id.imgPhoto);
			tempImageView.setImageResource(R.drawable.photo);
			cell.setTag("");
		}

		// Only server-side images have a seqId to report, so only they are added to removeSeqId.
		if(appContext.selectImgList.get(currentImageIndex).isWeb) {
			setRemoveSeqId(appContext.selectImgList.get(currentImageIndex).seqId);
		}

		appContext.selectImgList.remove(currentImageIndex);

		// Renumbers count 1-based after removal. For example, removing index 1 of three items
		// moves the old third item to index 1 with count 2.
		for(int i=0; i<appContext.selectImgList.size(); i++) {
			CustomGallery item = appContext.selectImgList.get(i);
			item.count = i+1;
		}

		showMedia();
	}

	private void addPhotoImage() {
		// The preview view is created once, on the first call, and reused afterwards.
		if(previewWrap == null) {
			//Previewview
			LinearLayout.LayoutParams photoPW = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getDensityPixel(previewHeight), 1);
			View previewItem = mInflater.inflate(R.layout.preview_item, null);
			previewItem.setLayoutParams(photoPW);
			previewWrap = mPreview.findViewById(R.id.previewWrap);
			previewWrap.addView(previewItem);

			preview = (ImageView) previewWrap.getChildAt(0);

			Log.d("upload", "addPhotoImage ");
		}

		if(photoContainer.getChildCount() > 0) {
			for(int i=0; i<photoContainer.getChildCount(); i++) {
				//ContainerView에 처리 Drawble
				LinearLayout cell = (LinearLayout) photoContainer.getChildAt(i);
				ImageView tempImageView = cell.findViewById(R.id.imgPhoto);
				tempImageView.setImageResource(R.drawable.photo);
				cell.setTag("");
			}

			// Existing cells are reset. If there are already maxImg or more cells, no new ones are
			// added.
			if(photoContainer.getChildCount() >= appContext.maxImg) {
				return;
			}
		}

		// Creates cells from the current child count up to maxImg. Each cell keeps its own
		// position for its click handler.
		for(int i=photoContainer.getChildCount(); i<appContext.maxImg; i++) {
			final int position = i;
			LinearLayout.LayoutParams photoLP = new LinearLayout.LayoutParams(photoWidth, getDensityPixel(photoHeight), 1);
			photoLP.setMargins(0, 0, getDensityPixel(4), 0);
			final View photoItem = mInflater.inflate(R.layout.hscrollview_item, null);
			photoItem.setLayoutParams(photoLP);
			photoItem.setTag("");

			photoContainer = mHscrollView.findViewById(R.id.selected_photos_container);
			photoContainer.addView(photoItem);

			if(i == 0) {
				firstItem = photoItem;
			}

			photoItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// A non-empty tag marks a filled cell, so clicking it shows that image in the
					// preview. An empty cell instead opens the picker, behind the storage
					// permission check on Android 6.0 and later.
					if(!"".equals(photoItem.getTag())) {

						preview.setImageDrawable(getResources().getDrawable(R.drawable.no_media));

						// Tells the page the 1-based index of the clicked image.
						mWebView.loadUrl( "javascript:currentIndex=" + (position+1) + "; clickForApp(); showCurrInfo();" );

						Log.d("DEV", "onClick " + appContext.selectImgList.get(position).sdcardPath);

						ImageInternalFetcher fetcher = new ImageInternalFetcher(mContext, 1000);
						String strPath = appContext.selectImgList.get(position).sdcardPath;
						boolean isWeb = appContext.selectImgList.get(position).isWeb;

						int orientation = 0;

						ExifInterface exif = null;

						// Web images are downloaded with no rotation. Local images are rotated by
						// their EXIF orientation, and a read failure leaves rotation 0.
						if(isWeb) {
							new DownloadImageTask(preview).execute(strPath);
							preview.setRotation(orientation);
						} else {
							try {
								exif = new ExifInterface(strPath);
								orientation = showExif(exif);
							} catch (IOException e) {
								e.printStackTrace();
							}

							if(!strPath.contains("content://")) {
								Uri uri = Uri.fromFile(new File(strPath));
								fetcher.loadImage(uri, preview);
							} else {
								fetcher.loadImage(strPath, preview);
							}

							preview.setRotation(orientation);
						}
					}
					else {
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
						} else {
							openGalleryActivity();
						}
					}

				}
			});
		}
	}

	private void showMedia() {

		Log.d("DEV", "appContext.selectImgList " + appContext.selectImgList.size() );

		Uri uri;
		ImageInternalFetcher fetcher;
		// Every one of the first maxImg cells must exist, so addPhotoImage must have run with the
		// current maxImg. All delete buttons are hidden and untagged here, and only filled cells
		// get theirs back below.
		for(int i=0; i<appContext.maxImg; i++) {
			LinearLayout cell = (LinearLayout) photoContainer.getChildAt(i);
			Button deleteButton = cell.findViewById(R.id.btnDelete);
			deleteButton.setTag("");
			deleteButton.setVisibility(View.GONE);
		}

		fetcher = new ImageInternalFetcher(SubActivity.this, 500);

		for (int i=0; i < appContext.selectImgList.size(); i++) {
			String strPath = appContext.selectImgList.get(i).sdcardPath;

			//ContainerView에 처리 Drawble
			LinearLayout cell = (LinearLayout) photoContainer.getChildAt(i);
			ImageView tempImageView = cell.findViewById(R.id.imgPhoto);
			Button deleteButton = cell.findViewById(R.id.btnDelete);
			// The delete button's tag holds the list index that deleteImage parses.
			deleteButton.setTag(""+i);

			int orientation = 0;
			if(appContext.selectImgList.get(i).isWeb) {
				cell.setTag("web");
				new DownloadImageTask(tempImageView).execute(appContext.selectImgList.get(i).sdcardPath);
				Log.d("upload", "showMedia " + appContext.selectImgList.get(i).isWeb);

				deleteButton.setVisibility(View.VISIBLE);

			} else {
				cell.setTag("gallery");

				ExifInterface exif = null;
				tempImageView.setRotation(orientation);
				try {
					exif = new ExifInterface(strPath);
					orientation = showExif(exif);
					// Keeps the raw EXIF orientation text, such as "6", on the item.
					appContext.selectImgList.get(i).orientation = exif.getAttribute( ExifInterface.TAG_ORIENTATION );
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (!strPath.contains("content://")) {
					uri = Uri.fromFile( new File( strPath ) );
					fetcher.loadImage( uri, tempImageView );
				} else {
					fetcher.loadImage( strPath, tempImageView );
				}

				tempImageView.setRotation(orientation);
				deleteButton.setVisibility(View.VISIBLE);

				Log.d("upload", "showMedia " + appContext.selectImgList.get(i).isWeb);
			}
		}
	}

	private int showExif(ExifInterface exif) {
		// Maps EXIF orientation 3 to 180, 6 to 90 and 8 to 270 degrees of rotation. Every other
		// value, including a missing tag or the mirrored cases, gives 0.
		int orientation = 0;

		Log.d("upload", "ExifInterface.TAG_ORIENTATION : " + exif.getAttribute(ExifInterface.TAG_ORIENTATION));

		if("3".equals(exif.getAttribute(ExifInterface.TAG_ORIENTATION))) {
			orientation = 180;
		} else if("6".equals(exif.getAttribute(ExifInterface.TAG_ORIENTATION))) {
			orientation = 90;
		} else if("8".equals(exif.getAttribute(ExifInterface.TAG_ORIENTATION))) {
			orientation = 270;
		}
        return orientation;
	}

	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	    ImageView bmImage;

	    public DownloadImageTask(ImageView bmImage) {
	        this.bmImage = bmImage;
	    }

	    /**
	     * Opens the URL and decodes it on the background thread, closing the stream with
	     * try-with-resources. Any failure returns null, and onPostExecute then sets a null bitmap
	     * on the view.
	     */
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

	private void openGalleryActivity() {
		// Starts the multi-pick screen through its custom action. Its result comes back under
		// request code 200 in onActivityResult.
		Intent intent = new Intent("jalrero.ACTION_MULTIPLE_PICK");
        startActivityForResult(intent, 200);
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void checkPermission(String permission) {
		// Storage counts as granted only when both write and read are granted. Otherwise a
		// rationale toast may show, and both are requested, read first, so grantResults has two
		// entries.
		if(Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
			if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
					&& checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				openGalleryActivity();
			} else {
				if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					Toast.makeText(this, "Read/Write external storage", Toast.LENGTH_SHORT).show();
				}
				requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_STORAGE);
			}
		} else if(Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
			// Location goes straight to the GPS check when already granted. Otherwise it is
			// requested, and onRequestPermissionsResult continues from there.
			if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
					Toast.makeText(this, "Access Location", Toast.LENGTH_SHORT).show();
				}
				requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_LOCATION);
			} else {
				checkLocationEnabled();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {

		if (requestCode == PERMISSION_REQUEST_STORAGE) {
			// The picker opens only if both storage results are granted. A denial is just logged.
			if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED ) {

				openGalleryActivity();
			} else {
				Log.d("DEV", "Permission always deny");
			}
		} else if (requestCode == PERMISSION_REQUEST_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			checkLocationEnabled();
		}
	}



	/**
	 * Session Callback 을 구현
	 */
	private class SessionCallback implements ISessionCallback {

		@Override
		public void onSessionOpened() {
			Log.d( "Kakao", "세션 오픈됨" );
			// An opened session leads straight to the profile request, which ends by calling the
			// page's regist_login.
			kakaoRequestMe();
		}

		@Override
		public void onSessionOpenFailed(KakaoException exception) {
			// A failed open is only logged. The page is not told.
			if (exception != null) {
				Log.e("Kakao", exception.getMessage());
			}
		}
	}

}
