/*
 * Hosts a WebView for the app's site and wraps it with a splash and permission start, a login
 * flow, a slide-out menu, edge-swipe navigation, pull-down refresh and image downloads. Startup
 * runs onCreate then showSplash, which either calls init and createInitDialog at once or starts
 * the splash screen, whose result in onActivityResult makes the same two calls. init sets up the
 * WebView, seeds urlHist with the start URL and starts a version check that may log in with saved
 * credentials. Navigation is tracked in urlHist and forwardList, which the WebView client,
 * backAction, onKeyDown and onTouch all share. Login state lives in
 * App.EmtgAppMainActivity_appLoginEnable and the "pref" preferences, and each change rebuilds the
 * menu.
 */
package jp.valvatro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class EmtgAppMainActivity extends Activity implements OnTouchListener  {
	
	private static final String TAG = "EmtgAppMainActivity";
	
	/**
	 * Filled from the package's versionName by getPackageInfo and passed to the app-info dialog;
	 * stays empty if that lookup throws.
	 */
	public String version = "";
	public PackageInfo pInfo ;
	/**
	 * Both are set by getPreferences before any other method runs; edit is reused for every
	 * credential write, and each write is followed by commit.
	 */
	private SharedPreferences pref;
	private Editor edit;
	private WebView mWebView;

	/**
	 * Full-screen custom view state: mCustomView is non-null only while a view from the chrome
	 * client sits in customViewContainer with the WebView hidden, and customViewCallback must be
	 * told when that view goes away.
	 */
	private FrameLayout customViewContainer;
	private myWebChromeClient mWebChromeClient;
	private WebChromeClient.CustomViewCallback customViewCallback;
	private View mCustomView;
	
	/**
	 * The WebView's pending file chooser callback; at most one is kept, and it is set to null once
	 * it has been answered.
	 */
	private ValueCallback<Uri[]> mfilePathCallback;
	/**
	 * Camera output URI created for the current chooser; it becomes the result when the chooser
	 * returns OK with no parsable data.
	 */
	private Uri mImageUri;
	
	/**
	 * Y of the last ACTION_DOWN that happened with the page scrolled to the top; a pull-down must
	 * move the finger more than 300 pixels below this to arm a reload.
	 */
	private float motionDistance = 0;
	/**
	 * Armed during ACTION_MOVE and consumed at ACTION_UP, so the reload runs once when the finger
	 * lifts, not during the drag.
	 */
	private boolean reloadFlg = false;
	private float fromX = 0, toX=0;
	/**
	 * The last URL given to loadPages; onNewIntent compares push URLs with it so the page already
	 * on screen is not opened again.
	 */
	private String loadPageUrl = "";
	/**
	 * URL passed in the launching intent; onCreate blanks it for relaunches from history and for
	 * ACTION_VIEW intents.
	 */
	private String widgetUrl;
	
	public LinearLayout goneLl;
	public TextView prevUpdateDate;
	
	/**
	 * Cookie string read for HOME_URL after a successful login; while logged in, loadPages sets it
	 * on every URL it loads.
	 */
	public String loginCookie = "";
	private SlidingDrawer sd;
	private List<DataForm> menuDataList = new ArrayList<DataForm>();
	private LinearLayout blackLay;
	private ListView menuLv;
	public AuthUtil mAuthUtil;

	/**
	 * Request codes that let onActivityResult tell the splash and file chooser results apart; the
	 * login screen uses WidgettaConstants.REQ_CD_LOGIN.
	 */
	private int REQ_CD_SPLASH = 100;
	private int REQ_CD_SELECT_FILE_CODE = 110;

	/**
	 * Loaded from preferences at start and replaced by what the login screen returns; the
	 * automatic login runs only when both are non-empty.
	 */
	private String email = "";
	private String passwd = "";

	/**
	 * urlHist is a stack of visited pages whose last entry is the current page; forwardList holds
	 * pages popped by backAction for the right-edge swipe, and every loadPages call empties it.
	 */
	private List<String> urlHist =new ArrayList<String>();
	private List<String> forwardList =new ArrayList<String>();
	
	private AlertDialog.Builder dlg;
	/**
	 * Set by onReceivedError and consumed by the next onPageFinished, which then shows the black
	 * overlay and drops the failed page from urlHist.
	 */
	private boolean ioErrorFlg = false;
	/**
	 * Built in getLayoutInfo; udFromTop and udToTop slide the pull-down bar 40 pixels in and out.
	 */
	private TranslateAnimation udFromTop, udToTop, toBottom, fromBottom;

	/**
	 * When true, showSplash always goes through the splash activity.
	 */
	private boolean splashFlg = false;
	/**
	 * Asks the next onPageFinished to clear the WebView's own history once, after a notification
	 * opens a page.
	 */
	private boolean clearHistoryFlg = false;
	/**
	 * Stays false until the splash result arrives, so onResume skips its permission check and
	 * server call during the first start.
	 */
	private boolean resumeApiFlg = false;
	/**
	 * True while the login screen is open, so loginSchemeAction does not open it a second time;
	 * onActivityResult resets it.
	 */
	private boolean loginShowFlg = false;
	private int dispHeight;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The static reference is refreshed here and in onNewIntent so other classes reach the
		// live instance.
		App.EmtgAppMainActivity_instance = this;
		Intent intent = getIntent();
        splashFlg = intent.getBooleanExtra(getString(R.string.splash_flg), false);
        widgetUrl = intent.getStringExtra(getString(R.string.widget_url));

		// A relaunch from recents or a VIEW intent is forced through the splash and loses the
		// widget URL, so an old extra cannot reopen a stale page.
		if((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
			splashFlg = true;
			widgetUrl = "";
		} else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			splashFlg = true;
			widgetUrl = "";
		}

		if(Build.VERSION.SDK_INT > 10) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		
		// The no-title feature must be requested before setContentView, or the window rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		// Order matters: preferences must be loaded before showSplash, because showSplash may call
		// init and createInitDialog at once, and init needs the layout set above.
		catchException();
		getPreferences();
		showSplash();
		// The WebView is fetched again and given new clients here, replacing the ones setWebview
		// installed when init already ran inside showSplash.
		customViewContainer = (FrameLayout) findViewById(R.id.customViewContainer);
		mWebView = (WebView) findViewById(R.id.webView);
		mWebChromeClient = new myWebChromeClient();
		mWebView.setWebChromeClient(mWebChromeClient);
		mWebView.setWebViewClient(new WVClient());
	}
	
	private void init() {
		// Runs only after the splash step; the user agent is built before setWebViewUserAgent
		// applies it and before any request sends it.
		App.createUserAgent();
		setWebview();
		String startUrl = WidgettaConstants.HOME_URL;
		if(widgetUrl != null && !"".equals(widgetUrl)) {
			startUrl = widgetUrl;
		}
		// The start page is the first urlHist entry, so back navigation always has a base page to
		// return to.
		urlHist.add(startUrl);
		// mAuthUtil must exist before a login request reads its UID and AID.
		mAuthUtil = new AuthUtil(this);
		getPackageInfo();
		setWebViewUserAgent();
		// getLayoutInfo must run before createMenulistView, because the menu's click handler
		// closes the drawer that getLayoutInfo finds.
		getLayoutInfo();
		createMenulistView();

		// Starts the version check; its result leads to either a version dialog or the automatic
		// login.
		new AsyncHttpRequest(this).execute();
	}
	
	
	@Override 
	protected void onNewIntent(Intent intent) { 
		super.onNewIntent(intent); 
		App.EmtgAppMainActivity_instance = this;
		if (intent != null) {
			// フラグ チェック（履歴からの起動は無視）
			if((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {

			} else {	
				// URL
				String pushUrl = intent.getStringExtra(getString(R.string.widget_url));
				
				// A boot notification registers through BootAsyncTask with the given id and routes
				// its URL through createInitDialog; an empty URL becomes null, which makes
				// createInitDialog's normal path load nothing.
				if(intent.getBooleanExtra(getString(R.string.boot_notification), false) == true) {
					// ブート時
					int bootReg = intent.getIntExtra(getString(R.string.boot_push_id), 0);
		            BootAsyncTask task = new BootAsyncTask(getApplicationContext());
		            task.execute(bootReg); // Void, Void, Integer
		            clearHistoryFlg = true;
		            createInitDialog(this, pushUrl == null || "".equals(pushUrl) ? null:pushUrl);
				} else {
					// プッシュ通知
		            if(pushUrl == null || pushUrl.length() <= 0 ) pushUrl = WidgettaConstants.HOME_URL;
		            // A push for the page already shown does nothing; a push to HOME_URL is
		            // treated like tapping the app icon and goes through the splash, and any other
		            // URL clears history on its next load.
		            if (!pushUrl.equals(loadPageUrl))  {
		            	if(pushUrl.equals(WidgettaConstants.HOME_URL)) {
		            		// アプリアイコンタップと同じ扱い
		            		splashFlg = true;
		            		showSplash();
		            	} else {
		            		clearHistoryFlg = true;
		            		createInitDialog(this, pushUrl);
		            	}
		            }
		        }
	        }
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The splash has finished: resumeApiFlg lets onResume do its work from now on, and a null
		// widgetUrl becomes "" so createInitDialog loads the home page instead of returning.
		if (requestCode == REQ_CD_SPLASH) { 
			resumeApiFlg = true;
			init();
			String url = widgetUrl == null? "":widgetUrl;
			createInitDialog(this, url);
		} else if (requestCode == REQ_CD_SELECT_FILE_CODE) {
			if (mfilePathCallback != null) {
				if (resultCode == Activity.RESULT_OK) {
					// parseResult gives null when the camera produced the image, so the URI
					// prepared in showFileChooser is returned instead.
					Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
					if (results == null) {
						results = new Uri[]{mImageUri};
					}
					mfilePathCallback.onReceiveValue(results);
				} else {
					mfilePathCallback.onReceiveValue(null);
				}
				// Cleared so a later chooser never answers this callback a second time.
				mfilePathCallback = null;
			}
		// ログイン画面
		} else if(requestCode == WidgettaConstants.REQ_CD_LOGIN) {
			loginShowFlg = false;	// ログイン画面表示フラグ
			// data is null when the user left the login screen without submitting; otherwise the
			// returned credentials go through a manual, non-automatic login.
			if(data != null) {
				email  = data.getExtras().getString("intent_key_email");			// ログインID
				passwd = data.getExtras().getString("intent_key_passwd");		// ログインパスワード
				new AsyncLoginHttpRequest(false).execute();
			}
		}
	}
	
	private void createLoginResultDialog(HashMap<String, String> hash, boolean autoFlg) {
        // A null map means the request itself failed: the WebView is hidden and the user can only
        // close the activity. Otherwise the map must hold a numeric retcode, where a negative
        // value means failure.
        if(hash != null) {
            final int retCd = Integer.parseInt(hash.get("retcode"));
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            if (retCd < 0) {
            	// A manual failure shows the server's reason: Cancel returns to the home page and
            	// OK clears the saved credentials and reopens the login screen through loginNg.
            	if (!autoFlg) {
                	// ログイン失敗メッセージ表示ダイアログ
	                dialog.setTitle("ログイン失敗");
	                dialog.setMessage(hash.get("reason") );
	                // キャンセルボタンタップ時の処理
	                dialog.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                    	loadPages(WidgettaConstants.HOME_URL);
	                    }
	                });
	                dialog.setCancelable(false);
	                dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        dialog.dismiss();
	                        if (retCd < 0) {
	                        	dialog.dismiss();
		                        loginNg();
	                        }
	                    }
	                });
	                dialog.show();
            	} else {
            		// A failed automatic login clears the saved credentials without any dialog and
            		// shows the home page logged out.
            		edit.putString("sp_key_email", "");
		        	edit.putString("sp_key_password", "");
		        	edit.commit();
		        	App.EmtgAppMainActivity_appLoginEnable = false;
		        	loadPages(WidgettaConstants.HOME_URL);
            	}
            	
            } else {
            	// A manual success waits for the user's OK before loginOk runs; an automatic one
            	// runs it at once.
            	if (!autoFlg) {
	            	// 通信に問題無ければ
	                dialog.setTitle("ログイン成功");
	                dialog.setCancelable(false);
	                dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        dialog.dismiss();
			                loginOk();
	                    }
	                });
	                dialog.show();
            	} else {
            		loginOk();
            	}
            }
        } else {
            mWebView.setVisibility(View.INVISIBLE);
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("ログイン失敗");
            dialog.setCancelable(false);
            dialog.setMessage("通信状況を確認してください。");
            dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }	
            });
            dialog.show();
        }
	}

	private void loginOk() {
    	// Saves the credentials for the next automatic login, registers for push in the background
    	// and rebuilds the menu so the login item becomes the my-page item.
    	edit.putString("sp_key_email", email);
    	edit.putString("sp_key_password", passwd);
    	edit.commit();
    	
    	App.EmtgAppMainActivity_appLoginEnable = true;
    	(new RegisterTask()).execute();
    	createMenulistView();
    	
		if(App.EmtgAppMainActivity_appLoginEnable) {
			// The push URL comes from the intent that started the activity; an artist-site URL
			// loads in the WebView, and any other goes to an external app through
			// loadRequestedPage.
			String pushUrl = getIntent().getStringExtra(getString(R.string.widget_url));
			if(!"".equals(pushUrl) && pushUrl != null){
				loadRequestedPage(pushUrl);
			} else {
				loadPages(WidgettaConstants.HOME_URL);
			}
		} else {
			loadPages(WidgettaConstants.HOME_URL);
		}
		// Read after the load has started and reused by loadPages for every later page while
		// logged in.
		loginCookie = CookieManager.getInstance().getCookie(WidgettaConstants.HOME_URL);
    }
	
    
    private void loginNg() {
    	// Clears the stored credentials so no automatic login is tried, reloads the current page
    	// logged out and opens the login screen again.
    	edit.putString("sp_key_email", "");
    	edit.putString("sp_key_password", "");
    	edit.commit();
	    	
		App.EmtgAppMainActivity_appLoginEnable = false;
		mWebView.reload();
		createLoginForm();
    }
	
	protected boolean isDialog() {
    	// Only the string resource value "1" returns true; an empty or non-numeric value leaves
    	// flag at 0.
    	String flagStr = getString(R.string.dialog_flag);
    	int flag  = 0;
    	if(flagStr != null && !"".equals(flagStr)) {
    		try {
    			flag = Integer.parseInt(flagStr);
    		} catch (Exception e) {
    		}
    	}
    	
    	if(flag == 1) {
    		return true;
    	} else { 
    		return false;
    	}
    }
	
	protected void createInitDialog(final Context context, final String url) {
		((Button)findViewById(R.id.drawer_menu_back_button)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sd.animateClose();
			}
		});
	    	
		// A pending version-up wins over a new install, and both flags are cleared so these first
		// pages appear only once.
		if(Utility.getVersionUp(context)){
			Utility.saveNewInstall(context, false);
			Utility.saveVersionUp(context, false);
			
			if(isDialog()) {
				createVersionUpDialog(context, url);
			} else {
				// Without the dialog, version_up_url is loaded when set; otherwise the requested
				// page is loaded.
				String versionUpUrl = getString(R.string.version_up_url);
				if (versionUpUrl != null && !"".equals(versionUpUrl)) {
					loadPages(versionUpUrl);
				} else {
					loadRequestedPage(url);
				}
			}
		} else if(Utility.getNewInstall(context)) {
			Utility.saveNewInstall(context, false);
			Utility.saveVersionUp(context, false);
			createFirstInstallDialog(context, url);
		} else {
			// A null URL means nothing should load; a missing permission sends the user back to
			// the splash, which asks for it.
			if(url == null) return;
			if(!checkPermission()) {
				showSplash();
				return;
			}
			// An empty URL means home; the page loads in the WebView when checkEmtgArtistSite
			// accepts it and in an external app otherwise.
			String loadUrl = "".equals(url) ? WidgettaConstants.HOME_URL:url;
			if(WidgettaUtil.checkEmtgArtistSite(context, loadUrl)) {
				loadPages(loadUrl);
			}else {
				nomalWeb(loadUrl);
			}
		}
	}
	
	protected void createFirstInstallDialog(Context context, final String url) {
		// Shows no dialog: it loads first_install_url when the resource is set, or else the
		// requested page.
		String firstInstallUrl = getString(R.string.first_install_url);
		if (firstInstallUrl != null && !"".equals(firstInstallUrl)) {
			loadPages(firstInstallUrl);
		} else {
			loadRequestedPage(url);
		}
	}

	private void loadRequestedPage(String url) {
		// Empty URLs go to loadPages, which turns them into HOME_URL; only a non-empty URL that
		// fails the artist-site check leaves the app.
		if (url == null || "".equals(url) || WidgettaUtil.checkEmtgArtistSite(this, url)) {
			loadPages(url);
		} else {
			nomalWeb(url);
		}
	}
	
	protected void createVersionUpDialog(Context context, final String closeUrl) {
	    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
	    dialog.setTitle(getString(R.string.version_up_title));
	    dialog.setCancelable(false);
	    dialog.setMessage(getString(R.string.version_up_description));
	    
	    final String versionUpUrl = getString(R.string.version_up_url);
	    // The detail button exists only when version_up_url is set, so the non-cancelable dialog
	    // may offer only the close button.
	    if(versionUpUrl != null && !"".equals(versionUpUrl)) {
	    	dialog.setPositiveButton(getString(R.string.init_dialog_detail), new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                loadPages(versionUpUrl);
	            }
	        });
	    }
	    dialog.setNegativeButton(getString(R.string.init_dialog_close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                loadRequestedPage(closeUrl);
            }
        });
	    
	    dialog.show();
	}
	
	/**
	 * Decides where each URL goes, keeps urlHist in step with page loads and shows one progress
	 * dialog from page start to page finish.
	 */
	private class WVClient extends WebViewClient{
		private CustomProgressDialog dialog;
		
		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}
		
		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
		    // Basic-auth credentials come from resources; the handler proceeds when at least one
		    // of them is non-empty.
		    String id = App.getStringResource(R.string.webview_basic_auth_id);
			String pass = App.getStringResource(R.string.webview_basic_auth_pass);
			if(!(id.equals("") && pass.equals(""))) { // IDかパスが存在する場合
				handler.proceed(id, pass);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    if(WidgettaUtil.checkFacebookLoginFinish(getApplicationContext(), url)) {
		    	// 直前のURLをロードしなおす
		    	view.loadUrl(urlHist.get(urlHist.size() - 1));
                return true;
            }
		    // URLs that checkNoHistory accepts load directly without being added to urlHist.
		    if(WidgettaUtil.checkNoHistory(EmtgAppMainActivity.this.getApplicationContext(), url)) {
		    	view.loadUrl(url);
		        return true;
		    }
		    if (url.split("download.php").length > 1) {
		    	getImageFile(url, "Decomail", null, null);
		    	return true;
		    }
		    
		    // Example: "x/downloadContents[a/b/pic.png]" gives imageId "a/b/pic.png", imageName
		    // "pic.png" and extension "png"; a name with no dot falls back to "jpeg", and the
		    // download URL is wallpaper_image_dl_url plus imageId.
		    String[] repArray = url.split("downloadContents");
		    if (repArray.length > 1) {
		    	repArray = repArray[1].split("\\[");
		    	if (repArray.length > 1) {
		    		repArray = repArray[1].split("\\]");
		    		if (repArray.length >= 1) {
		    			String imageId = repArray[0];
		    			String imageExtension = null;
		    			repArray = imageId.split("\\/");
		    			String imageName = "";
		    			if (repArray.length > 0) {
		    				imageName = repArray[repArray.length - 1];
		    			}
		    			
		    			if (imageName != null) {
		    				repArray = imageName.split("\\.");
		    				if (repArray.length > 1) {
		    					imageExtension = repArray[repArray.length - 1];
		    				}
		    			}
		    			
		    			if (imageExtension == null) {
		    				imageExtension = "jpeg";
		    			}
		    			getImageFile(App.getStringResource(R.string.wallpaper_image_dl_url) + imageId, "Download Image", imageName, imageExtension);
		    			return true;
		    		}
		    	}
		    }

		    // Pages outside the artist site, or on its exterior list, open in an external app.
		    if(!WidgettaUtil.checkEmtgArtistSite(EmtgAppMainActivity.this, url)) {
		    	nomalWeb(url);
		    } else {
		    	if(WidgettaUtil.checkEmtgExteriorSite(EmtgAppMainActivity.this, url)) {
		    		nomalWeb(url);
		    	} else {
		    		// A link to the entry before the current one counts as going back, so
		    		// backAction pops the top entry instead of pushing a duplicate. Otherwise the
		    		// URL is pushed unless it equals the current top, and an empty urlHist gets
		    		// nothing pushed.
		    		if (urlHist.size() > 1 && url.equals(urlHist.get(urlHist.size() - 2))) {
		        		backAction(urlHist.get(urlHist.size() - 1));
		        	} else {
			            if(urlHist.size() > 0) {
			                if(!url.equals(urlHist.get(urlHist.size() -1))) {
			                	urlHist.add(url);
			                }
			            }
			            schemeAction(url);
		        	}
		    	}
		    }
		    return true;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// On the login-finish URL, the page in urlHist is loaded again instead of showing the
			// finish page.
			if(WidgettaUtil.checkFacebookLoginFinish(getApplicationContext(), url)) {
				// 直前のURLをロードしなおす
		    	view.loadUrl(urlHist.get(urlHist.size() - 1));
		    } else {
			    try {
			        // Makes the WebView visible again in case a failed login hid it, checks for
			        // the login scheme and slides the pull-down bar away.
			        mWebView.setVisibility(View.VISIBLE);
			        loginSchemeAction(url);
			        goneLl.startAnimation(udToTop);
	                goneLl.setVisibility(View.GONE);	//下拡げ無効ブロック
	        	} catch (Exception e) {
	        		Log.e(TAG, "exception.", e);
	        	}
		    }
		    // One dialog is created lazily and reused for every load.
		    if(dialog == null) {
				dialog = new CustomProgressDialog(EmtgAppMainActivity.this);
			}
            dialog.show();
    		super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
            try {
                // Fragment changes are folded into the current history entry before the error
                // check runs.
                labelJumpCheck(url);
                if(ioErrorFlg) {
                    blackLay.setVisibility(View.VISIBLE);
                    // The failed page is dropped from urlHist so back navigation skips it; the
                    // flag is then reset for the next load.
                    urlHist.remove(urlHist.size() - 1);
                } else {
                    blackLay.setVisibility(View.GONE);
                }
                ioErrorFlg = false;
            } catch(Exception e) {
                Log.e(TAG, "onPageFinished excetion.", e);
            }
            // Clears the WebView's own history once after a notification-driven load.
            if(clearHistoryFlg){
            	view.clearHistory();
            	clearHistoryFlg = false;
            }
            
            if(dialog != null  && dialog.isShowing()) {
            	dialog.dismiss();
           	}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Sets the flag that onPageFinished reads and shows an error dialog; dlg is replaced
			// on every error.
			ioErrorFlg = true;
			dlg = new AlertDialog.Builder(EmtgAppMainActivity.this);
            dlg.setTitle(getString(R.string.error_dialog_title));
            dlg.setMessage(getString(R.string.error_dialog_message));
            dlg.setPositiveButton(getString(R.string.error_dialog_positive_button), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	dialog.dismiss();
                }
            });
            dlg.show();
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	} 
	
	/**
	 * Shows full-screen web content such as video in customViewContainer and passes file input
	 * requests to showFileChooser.
	 */
	class myWebChromeClient extends WebChromeClient {
		
		private Bitmap mDefaultVideoPoster;
		private View mVideoProgressView;

		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			return super.onJsAlert(view, url, message, result);
		}

		@Override
		public void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
			// The requested orientation is ignored; the call goes to the two-argument overload.
			onShowCustomView(view, callback);
		}

		@Override
		public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
			// Only one custom view at a time: a second request is told it was hidden at once.
			if (mCustomView != null) {
				callback.onCustomViewHidden();
				return;
			}
			mCustomView = view;
			mWebView.setVisibility(View.GONE);
			customViewContainer.setVisibility(View.VISIBLE);
			customViewContainer.addView(view);
			customViewCallback = callback;
		}

		@Override
		public View getVideoLoadingProgressView() {
			// Inflated once and reused for every later video load.
			if (mVideoProgressView == null) {
				LayoutInflater inflater = LayoutInflater.from(EmtgAppMainActivity.this);
				mVideoProgressView = inflater.inflate(R.layout.video_progress, null);
			}
			return mVideoProgressView;
		}
		
		@Override
		public void onHideCustomView() {
			super.onHideCustomView();
			// Nothing is shown, so there is nothing to restore.
			if (mCustomView == null)
				return;
			
			// Restores the WebView, removes the custom view, tells the page's callback and clears
			// mCustomView so a new view can be shown.
			mWebView.setVisibility(View.VISIBLE);
			customViewContainer.setVisibility(View.GONE);
			
			mCustomView.setVisibility(View.GONE);
			customViewContainer.removeView(mCustomView);
			customViewCallback.onCustomViewHidden();
			
			mCustomView = null;
		}
		
		@Override
		public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
			// Returning true claims the callback, so showFileChooser or onActivityResult must
			// always answer it, even with null.
			showFileChooser(filePathCallback, fileChooserParams);
			return true;
		}
	}
	
	public void loadPages(String url) {
		// Any new load empties the forward stack, just as in a browser.
		forwardList = new ArrayList<String>();
		loadPageUrl = url;
		if("".equalsIgnoreCase(loadPageUrl)) loadPageUrl = WidgettaConstants.HOME_URL;	//	プッシュ通知URLなし時対応
		CookieManager cookieManager = CookieManager.getInstance();
		// While logged in, the saved session cookie is set on the target URL and synced before
		// loading, so the page sees the login.
		if(App.EmtgAppMainActivity_appLoginEnable){
			cookieManager.setCookie(loadPageUrl, loginCookie);
			CookieSyncManager.getInstance().sync();
		}
		
		mWebView.loadUrl(loadPageUrl);
	}
	
	
	public void setWebViewUserAgent() {
		mWebView.getSettings().setUserAgentString(App.getUserAgent());
	}
	
	private void backAction(String url) {
		backAction(url, true);
	}
	private void backAction(String url, boolean finishFlg) {
		// Example: urlHist [H, A, B] becomes [H, A] and A loads, with B pushed onto forwardList.
		// With one entry left, the back key and in-page back finish the activity, while the swipe
		// (finishFlg false) does nothing.
		try {
			if (urlHist.size() > 1) {
				String forwardUrl = urlHist.get(urlHist.size() - 1);
				forwardList.add(forwardUrl);
				urlHist.remove(urlHist.size() - 1);
				url = urlHist.get(urlHist.size() - 1);
				mWebView.loadUrl(url);
			} else {
				if (finishFlg) {
					finish();
				}
			}
		} catch(Exception e) {
			Log.e(TAG, "back action exception.", e);
		}
	}

	private void labelJumpCheck(String url) {
        // Example: if the top entry is "p.html" and "p.html#sec" finishes loading, the top entry
        // becomes "p.html#sec"; a URL with a different base or no fragment leaves urlHist
        // unchanged.
        String[] tmp_url = url.split("#");
		if(tmp_url.length > 1) {
			if(urlHist.size() > 0) {
				String[] tmp_pre = urlHist.get(urlHist.size() -1).split("#");
				if(tmp_pre[0].equals(tmp_url[0])) {
					urlHist.set(urlHist.size() - 1, url);
				}
			}
		}
	}
	
	private void getImageFile(String url, String title, String imageName, String imageExtension) {
        // The download runs in ImageDownloadService with the app's user agent; imageName and
        // imageExtension may be null, as on the download.php path. The toast appears when the
        // service is started, not when the download ends.
        Intent intent = new Intent(".ImageDownloadService");
        intent.setClass(getApplicationContext(), ImageDownloadService.class);
        intent.putExtra("image_url", url);
        intent.putExtra("image_name", imageName);
        intent.putExtra("image_extension", imageExtension);
        intent.putExtra("image_title", title);
        intent.putExtra("ua", App.getUserAgent());

        startService(intent);

        Toast.makeText(getApplicationContext(), "ダウンロードを開始します",
                Toast.LENGTH_SHORT).show();
	}
	private void getImageFile(String url) {
        // Same as the four-argument form but with no name or extension, under the fixed title
        // "Decomail".
        Intent intent = new Intent(".ImageDownloadService");
        intent.setClass(getApplicationContext(), ImageDownloadService.class);
        intent.putExtra("image_url", url);
        intent.putExtra("image_title", "Decomail");
        intent.putExtra("ua", App.getUserAgent());

        startService(intent);

        Toast.makeText(getApplicationContext(), "ダウンロードを開始します",
                Toast.LENGTH_SHORT).show();
	}
	
	private void loginSchemeAction(String url) {
		// Runs on every page start; "app_login:" anywhere in the URL opens the login screen once
		// and steps urlHist back so the login URL is not left as the current page.
		if(loginShowFlg) return;	// ログイン画面表示フラグ
		Pattern pattern = Pattern.compile(".*app_login:.*");
		if(pattern.matcher(url).matches()) {
			createLoginForm();
			loginShowFlg = true;
			if(urlHist.size() == 0) {
				urlHist.add(WidgettaConstants.HOME_URL);
			}
			backAction(urlHist.get(urlHist.size() -1));
		}
	}
	
	/**
	 * Back first closes the drawer when it is open or moving; otherwise urlHist drives navigation
	 * while the WebView has history, and the activity finishes when it has none.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(sd.isMoving() || sd.isOpened()) {
				sd.close();
				return true;
			} else {
				if(mWebView.canGoBack() && urlHist.size() > 0) {
					if(urlHist.size() == 0) {
			    		urlHist.add(WidgettaConstants.HOME_URL);  // アプリ起動時のURL
					}
					backAction(urlHist.get(urlHist.size() -1));
					return true;
				} else {
					finish();
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void schemeAction(String url) {
		// Both patterns match their scheme text anywhere in the URL; any other URL loads through
		// loadPages, which empties forwardList.
		Pattern pattern = Pattern.compile(".*app_login:.*");
		if(pattern.matcher(url).matches()) {
			loginShowFlg = true;	// ログイン画面表示フラグ
			createLoginForm();
		} else {
			pattern = Pattern.compile(".*app_logout:.*");	
			if(pattern.matcher(url).matches()) {
				logout();
			} else {
				loadPages(url);
			}
		}
	}
	
	private void createLoginForm() {
		// The result arrives in onActivityResult under REQ_CD_LOGIN; the drawer is closed so the
		// menu is not open behind the login screen.
		Intent intent = new Intent(this, LoginActivity.class);
	    startActivityForResult(intent, WidgettaConstants.REQ_CD_LOGIN);
	    sd.close();
	}
	
	private void logout() {
		// Clears the stored credentials and the login flag, rebuilds the menu so it shows the
		// login item again, and returns to the home page.
		Toast.makeText(EmtgAppMainActivity.this, "ログアウトしました。", Toast.LENGTH_SHORT).show();
    	edit.putString("sp_key_email", "");
    	edit.putString("sp_key_password", "");
    	edit.commit();
    	App.EmtgAppMainActivity_appLoginEnable = false;
    	createMenulistView();
		loadPages(WidgettaConstants.HOME_URL);
	}
	
	
	private void nomalWeb(String url) {
        // Opens the URL in whatever app handles it; if starting the activity throws, for example
        // when no app matches the scheme, a dialog says no app is installed.
        try {
        	Uri uri = Uri.parse(url);
        	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        	startActivity(intent);
        } catch (Exception e) {
        	showDialogNoAppMatchingScheme();
        }
	}
	private void showDialogNoAppMatchingScheme() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(EmtgAppMainActivity.this);
		dialog.setMessage("対応するアプリがインストールされていません。");
		dialog.setPositiveButton("OK", null);
		dialog.show();
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {

		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			fromX = event.getX();
			// The pull-down start point is recorded only when the page is at the top, so pulling
			// mid-page never refreshes.
			if(mWebView.getScrollY() == 0) {
				motionDistance = event.getY();
			}
			break;

		case MotionEvent.ACTION_UP:
			toX = event.getX();
			Display display = ((WindowManager) 
					getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			int width = display.getWidth();
			// The reload armed by a pull-down runs here with the cache cleared, so the page is
			// fetched again.
			if(reloadFlg) {
				reloadFlg = false;
				mWebView.clearCache(true);
				mWebView.reload();
			}
			// Left-edge back swipe: it must start within the left twelfth of the width and move
			// more than 200 pixels right. Example: with a width of 1080 the edge is 90, so a swipe
			// from 50 to 300 (250 pixels) goes back.
			if(fromX < toX && toX - fromX > 200 && fromX <= width/12 && mWebView.canGoBack() && isFlick()) {		// 左端から右へのフリック
                if(urlHist.size() == 0) {
                    urlHist.add(WidgettaConstants.HOME_URL);  // アプリ起動時のURL
                }
                backAction(urlHist.get(urlHist.size() -1), false);
            }
			// Right-edge forward swipe: it must start at or right of width minus width/12 (990 of
			// 1080) and move more than 200 pixels left. The forward page moves from forwardList
			// back onto urlHist and loads.
			if(toX < fromX    && fromX -toX > 200 && fromX >= width-width/12 && forwardList.size() > 0 && isFlick()) {		// 右端から左へのフリック
				String forwardUrl = forwardList.get(forwardList.size() -1);
				urlHist.add(forwardUrl);
				forwardList.remove(forwardList.size() -1);
				mWebView.loadUrl(forwardUrl);
			}
			break;

		case MotionEvent.ACTION_MOVE:
			// More than 300 pixels of pull at the top shows the refresh bar, once, and arms the
			// reload for ACTION_UP.
			if(mWebView.getScrollY() == 0  && event.getY() > 300 + motionDistance && isFlick()) {
				if(!goneLl.isShown()) {
					goneLl.setBackgroundColor(App.getColorResource(R.color.webview_pulldown_refresh_background));
					goneLl.setVisibility(View.VISIBLE);
					goneLl.startAnimation(udFromTop);
				}
				reloadFlg = true;
			}
			break;
		}
		return false;
	}
	
	public void setWebview() {
		mWebView = (WebView) findViewById(R.id.webView);
		mWebView.setWebViewClient(new WVClient());
		mWebView.setWebChromeClient(new myWebChromeClient());
		WebSettings settings = mWebView.getSettings();
		// JavaScriptUtil is exposed to page scripts as "emtgbrowsingutil"; plugins are enabled
		// only below API level 18.
		settings.setJavaScriptEnabled(true);
		mWebView.addJavascriptInterface(new JavaScriptUtil(), "emtgbrowsingutil"); // WebView内JSの「emtgbrowsingutil.XXX()」でJavaScriptUtilのクラスYYY()にアクセスできる
		if(Build.VERSION.SDK_INT < 18) {
			settings.setPluginState(PluginState.ON);
		}
		mWebView.setVerticalScrollbarOverlay(true);	// 縦のスクロールバーをオーバーレイ表示
		mWebView.setHorizontalScrollBarEnabled(false); // 横のスクロールバー非表示
		// Routes WebView touches to onTouch for the swipe and pull-down gestures.
		mWebView.setOnTouchListener(this);
		
		settings.setAppCacheEnabled(true);
		// App cache limit is 1024*1024*8 = 8,388,608 bytes; the cache and database paths are under
		// the app's own data directory.
		settings.setAppCacheMaxSize(1024*1024*8);
		String appCachePath = "/data/data/" + getPackageName() + "/cache";
		settings.setAppCachePath(appCachePath);
		
		settings.setDatabaseEnabled(true);
		String databasePath = "/data/data/" + getPackageName() + "/database";
		settings.setDatabasePath(databasePath);
		
		settings.setCacheMode(WebSettings.LOAD_NORMAL);
		// Pages cannot open popups or new windows, so every navigation stays in this WebView.
		settings.setJavaScriptCanOpenWindowsAutomatically(false); 
       	settings.setSupportMultipleWindows(false);
       	// Consuming long presses keeps the WebView from showing its context menu or text
       	// selection.
       	mWebView.setOnLongClickListener(new View.OnLongClickListener() {
	       		public boolean onLongClick(View v) {
	       					return true;
	       	            }
	       	        }); // 長押し制御
 
      	// A color of 0 is fully transparent, so the layout behind the WebView shows through.
      	mWebView.setBackgroundColor(0);
      	// CookieSyncManager must be created before loadPages, onPause and onResume call
      	// getInstance on it.
      	CookieSyncManager.createInstance(this);	//CookieSyncManagerの初期化
      	CookieSyncManager.getInstance().startSync();
      	CookieManager.getInstance().setAcceptCookie(true);	//Cookie受け入れ
      	CookieManager.getInstance().removeExpiredCookie();	//期限切れのCookieを削除

	}
	
	private void showSplash() {
		String action = getIntent().getAction();
		// A launch that is not ACTION_MAIN and not flagged for the splash skips it and routes
		// widgetUrl at once. Otherwise the splash activity starts, and its result in
		// onActivityResult runs init.
		if(!Intent.ACTION_MAIN.equals(action) && !splashFlg) {
			// 通常起動＆プッシュ通知。
			init();
			createInitDialog(this, widgetUrl);
		} else {
			// 初回起動＆プッシュ通知
			splashFlg = true;
			// Holds back onResume's work until the splash returns; onResume itself calls this
			// again when permissions are missing.
			resumeApiFlg = false;
			Intent intent = new Intent(this, WidgettaSplashActivity.class);
    		// The boot push id is passed on to the splash activity, defaulting to 0.
    		if(getIntent() != null && getIntent().getExtras() != null) {
    			int bootReg = getIntent().getIntExtra(getString(R.string.boot_push_id), 0);
    			intent.putExtra(getString(R.string.boot_push_id), bootReg);
    		}
		    startActivityForResult(intent, REQ_CD_SPLASH);
		}    	
    }
	
	private void getPreferences() {
		// Reads the saved login credentials and keeps an editor for later writes.
		pref = getSharedPreferences("pref", Activity.MODE_PRIVATE);
		email = pref.getString("sp_key_email", "");
    	passwd = pref.getString("sp_key_password", "");
    	edit = pref.edit();
	}
	
	public void getLayoutInfo() {

		// The pull-down bar slides 40 pixels over 200 ms in each direction.
		udFromTop = new TranslateAnimation(0,0,-40,0);
		udFromTop.setDuration(200);
		udToTop = new TranslateAnimation(0,0,0,-40);
		udToTop.setDuration(200);
		
		goneLl = (LinearLayout)findViewById(R.id.goneLl);
		prevUpdateDate = (TextView)findViewById(R.id.prev_update_date);
		prevUpdateDate.setText(WidgettaUtil.getDate());
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		dispHeight = display.getHeight();
		Bitmap menuBgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_header);
		int menuBgHeight = menuBgBitmap.getHeight();	
		// Example: with a display height of 1920 and a menu_header bitmap 100 high, toBottom runs
		// from 1820 to 1920 and fromBottom from 1970 to 1820.
		toBottom = new TranslateAnimation(0, 0 , dispHeight - menuBgHeight , dispHeight);
		toBottom.setDuration(500);
		fromBottom = new TranslateAnimation(0  , 0 , dispHeight + 50 , dispHeight - menuBgHeight);
		fromBottom.setDuration(500);
		
		
		sd = (SlidingDrawer) findViewById(R.id.slidingdrawer);
		LinearLayout handeLay = (LinearLayout) findViewById(R.id.handle);
		// Touching the handle opens the drawer; returning false lets the drawer still handle the
		// touch itself.
		handeLay.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				sd.open();
				return false;
			}
		});
		
		blackLay = (LinearLayout) findViewById(R.id.black_lay);
		// Hidden until a load error makes onPageFinished show it.
		blackLay.setVisibility(View.GONE);
	}
	
	private void createMenulistView() {		
		// Item positions come from integer resources, and -1 leaves an item out; every other index
		// must be below menu_item_num. Example: with a count of 3, home at 0, login at 1 and the
		// rest -1, the rows are home, login (or my page when logged in) and a row with no name.
		menuDataList = new ArrayList<DataForm>();
		int length = App.getIntegerResource(R.integer.menu_item_num);
		String[] menuItemStrings = new String[length];
		if (App.getIntegerResource(R.integer.menu_idx_home) != -1) {
			menuItemStrings[App.getIntegerResource(R.integer.menu_idx_home)] = WidgettaConstants.MENU_HOME;
		}
		if(App.getIntegerResource(R.integer.menu_idx_login_and_mypage) != -1) {
			if(App.EmtgAppMainActivity_appLoginEnable) {
				menuItemStrings[App.getIntegerResource(R.integer.menu_idx_login_and_mypage)] = WidgettaConstants.MENU_MY_PAGE;
			} else {
				menuItemStrings[App.getIntegerResource(R.integer.menu_idx_login_and_mypage)] = WidgettaConstants.MENU_LOGIN;
			}
		}
		if(App.getIntegerResource(R.integer.menu_idx_pushsetting) != -1) menuItemStrings[App.getIntegerResource(R.integer.menu_idx_pushsetting)]= WidgettaConstants.MENU_PUSH_SETTING;
		if(App.getIntegerResource(R.integer.menu_idx_help) != -1) menuItemStrings[App.getIntegerResource(R.integer.menu_idx_help)] = WidgettaConstants.MENU_INFORMATION;
		if(App.getIntegerResource(R.integer.menu_idx_widgetinfo) != -1) menuItemStrings[App.getIntegerResource(R.integer.menu_idx_widgetinfo)] = WidgettaConstants.MENU_WIDGET_INFO;
		if(App.getIntegerResource(R.integer.menu_idx_appinfo) != -1) menuItemStrings[App.getIntegerResource(R.integer.menu_idx_appinfo)] = WidgettaConstants.MENU_APP_INFO;
		
		DataForm data = null;
		for(int idx = 0; idx < length; idx++) {
			data = new DataForm();
			data.setName(menuItemStrings[idx]);
			menuDataList.add(data);
		}
		
		CustomAdapter customAdapter = new CustomAdapter(this, android.R.layout.simple_list_item_single_choice, menuDataList);
		
		menuLv = (ListView)findViewById(R.id.menu_lv);
		// ListView on scroll trouble fix.
		menuLv.setScrollingCacheEnabled(false); 
		menuLv.setAdapter(customAdapter);

		menuLv.setOnItemClickListener(new OnItemClickListener() { 
			@Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// ホームボタン
	    		if(position == App.getIntegerResource(R.integer.menu_idx_home) && App.getIntegerResource(R.integer.menu_idx_home) != -1) {
	    			loadPages(WidgettaConstants.HOME_URL);
	    		// マイページボタンタップ処理（ログイン時）
	    		} else if(position == App.getIntegerResource(R.integer.menu_idx_login_and_mypage) && App.getIntegerResource(R.integer.menu_idx_login_and_mypage) != -1) {
	    			// The same slot shows my page when logged in and opens the login screen
	    			// otherwise.
	    			if(App.EmtgAppMainActivity_appLoginEnable ) {
	    				loadPages(WidgettaConstants.MY_PAGE_URL);
	    			} else { // ログインボタンタップ処理（未ログイン時）
	    				createLoginForm();
	    			}
	    		// プッシュ設定画面
	    		} else if(position == App.getIntegerResource(R.integer.menu_idx_pushsetting) && App.getIntegerResource(R.integer.menu_idx_pushsetting) != -1) {
	    			Intent intent = new Intent(EmtgAppMainActivity.this, PushSettingActivity.class);
    				startActivity(intent);
	    		// ヘルプ
	    		} else if(position == App.getIntegerResource(R.integer.menu_idx_help) && App.getIntegerResource(R.integer.menu_idx_help) != -1) {
	    			loadPages(WidgettaConstants.HELP_URL);
	    		// ウィジェット情報
	    		} else if(position == App.getIntegerResource(R.integer.menu_idx_widgetinfo) && App.getIntegerResource(R.integer.menu_idx_widgetinfo) != -1) {
	    			loadPages(WidgettaConstants.WIDGET_INFO_URL);
	    		// アプリ情報
	    		} else if(position == App.getIntegerResource(R.integer.menu_idx_appinfo) && App.getIntegerResource(R.integer.menu_idx_appinfo) != -1) {
	    			AppInfoDialog dialog = new AppInfoDialog(EmtgAppMainActivity.this, version);
	    			dialog.show();
	    		}
	    		sd.close();
            }
        });
	}

	/**
	 * Holds the label of one menu row; createMenulistView may leave the name null.
	 */
	public class DataForm {
		private String name;
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
	}
	
	/**
	 * Draws each menu row as a single line of black text, vertically centered, at a height taken
	 * from resources.
	 */
	public class CustomAdapter extends ArrayAdapter<DataForm> {
		private LayoutInflater layoutInflater_;
		
		public CustomAdapter(Context context, int textViewResourceId, List<DataForm> objects) {
			super(context, textViewResourceId, objects);
			layoutInflater_ = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DataForm item = getItem(position);
	
			View view;
			
			// セルの高さ
			float dp = this.getContext().getResources().getDisplayMetrics().density;
			int height = (int)(App.getIntegerResource(R.integer.menu_body_cell_height) * dp);
			view = layoutInflater_.inflate(R.layout.list_row, null);
			view.setMinimumHeight(height);
	
			TextView name;
			name = (TextView)view.findViewById(R.id.list_row_name);
			
			name.setHeight(height);
			name.setText(item.getName());
			name.setTextColor(Color.BLACK);
			name.setTextSize(App.getIntegerResource(R.integer.menu_body_cell_text_size));
			name.setSingleLine();
			name.setGravity(Gravity.CENTER_VERTICAL);
			
			return view;
		}
	}
	
	// バージョン
	public void getPackageInfo() {
		// version stays empty if the lookup throws, and the app-info dialog then shows that empty
		// string.
		try {
			// バージョン
			pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
			version = pInfo.versionName;
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Skipped when permissions are missing, in the same way onResume skips startSync before
		// going back to the splash.
		if(!checkPermission()) return;
		CookieSyncManager.getInstance().stopSync();
		Log.v(TAG, "onPause()");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The user agent is reset before the WebView is destroyed; nothing is done when
		// permissions are missing.
		if(!checkPermission()) return;
		mWebView.getSettings().setUserAgentString(null);
		mWebView.destroy();
	}

	public void catchException() {
		try {
			// The handler captures the previous default handler when it is constructed, before
			// this call replaces it, so crashes still reach the earlier handler.
			Thread.setDefaultUncaughtExceptionHandler(new EMTGUncaughtExceptionHandler());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Passes every uncaught exception to the handler that was the default when this one was built.
	 */
	public class EMTGUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
		// The handler that was set before, which ends the app as the system does.
		private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

		@Override
		public void uncaughtException(Thread thread, Throwable th) {
			if (defaultHandler != null) {
				defaultHandler.uncaughtException(thread, th);
			}
        }
	}
	
	/**
	 * Runs the version check off the main thread. A result of "0" leads to the automatic login
	 * when credentials are saved, and any other result goes to createVersionDialog.
	 */
	public class AsyncHttpRequest extends AsyncTask<Void, Void, String> {
		private Activity mainActivity = null;
		public AsyncHttpRequest(Activity main) {
			mainActivity = main;
		}
		protected String doInBackground(Void... params) {
			return AuthUtil.versionCheck(EmtgAppMainActivity.this, App.getUserAgent());
		}
		protected void onPostExecute(String result) {
			// アプリバージョンチェック
			if(!"0".equals(result)) {
				createVersionDialog(result);	
			} else {	//ログインチェック
				if (!"".equals(email) && !"".equals(passwd)) {
					(new AsyncLoginHttpRequest(true)).execute();
				}
			}
		}
	}

	/**
	 * Sends the email with the SHA-256 hash of the password, plus the device IDs from mAuthUtil.
	 * autoFlg chooses between the silent and the dialog handling of the result, and a null result
	 * means the request failed.
	 */
	public class AsyncLoginHttpRequest extends AsyncTask<Void, Void, HashMap<String, String>> {
		private boolean autoFlg;
		public AsyncLoginHttpRequest(boolean autoFlg) {
			this.autoFlg = autoFlg;
		}
		protected HashMap<String, String> doInBackground(Void... params) {
			return AuthUtil.loginCheck(EmtgAppMainActivity.this, App.getUserAgent(), mAuthUtil.getmUID(), mAuthUtil.getmAID(), email, AuthUtil.hash(passwd, "SHA-256"));
		}
		protected void onPostExecute(HashMap<String, String> result) {
        	createLoginResultDialog(result, autoFlg);	
		}
	}
	
	/**
	 * Registers this device for push after a login, in the background.
	 */
	private class RegisterTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
    		App.getUserAgent();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // デバイストークン
            String deviceToken = Utility.getDeviceToken(getApplicationContext());

            Log.v(TAG, "Already registered");
            // メイン処理
            String regst = Utility.getRegistrationId(getApplicationContext());
            // Registration happens only when no registration id is saved; on success the device
            // token is stored as that id, so later logins skip the call.
            if(regst == null || "".equals(regst)) {
                if (ApiPush.regist(getApplicationContext(), deviceToken)) {
                    Utility.saveRegistrationId(getApplicationContext(), deviceToken);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
            	super.onPostExecute(result);
            } catch(Exception e) {
            	Log.e(TAG, "error.", e);
            }
		}

	}
	
	// バージョンチェックダイアログ
	private void createVersionDialog(final String result){
		// アプリバージョンが異なる場合
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);						
		// Non-cancelable dialog for the version check result. "1" offers an optional update: the
		// positive button closes the dialog, and the negative button finishes the activity and
		// opens the store page. "2" forces the choice, and both buttons finish the activity. "-1"
		// shows a message and finishes, and "-2" shows nothing.
		dialog.setTitle(getResources().getString(R.string.ver_info_title));
		dialog.setCancelable(false);
		if("1".equals(result)) {	// バージョンアップ確認
			dialog.setMessage(getResources().getString(R.string.ver_info_2));
			dialog.setPositiveButton(getResources().getString(R.string.ver_info_3),
					new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        dialog.dismiss();
	                    }
	                });
			dialog.setNegativeButton(getResources().getString(R.string.ver_info_4),
					new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                    	finish();
	                    	Uri uri = Uri.parse(WidgettaConstants.MARKET_URL);
	                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	                    	startActivity(intent);
	                    }
	                });
		} else if("2".equals(result)) {	// アップデート強制
			dialog.setMessage(getResources().getString(R.string.ver_info_1));
			dialog.setPositiveButton(getResources().getString(R.string.ver_info_5),
					new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                    	finish();
	                    }
	                });
			dialog.setNegativeButton(getResources().getString(R.string.ver_info_4),
					new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                    	finish();
	                    	Uri uri = Uri.parse(WidgettaConstants.MARKET_URL);
	                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	                    	startActivity(intent);
	                    }
	                });
		} else if("-1".equals(result)) {
			dialog.setMessage(getResources().getString(R.string.ver_info_6));
			dialog.setPositiveButton(getResources().getString(R.string.ver_info_5),
					new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                    	finish();
	                    }
	                });
		} else if("-2".equals(result)) {
			return;
		}
		dialog.show();
	}
	
	private boolean isFlick() {
		String url = mWebView.getOriginalUrl();
		return url != null && url.indexOf("_noflick_=1") > 0 ? false: true;
    }

    // マーシュ6.0以降対応
    private boolean checkPermission() {
    	// True only when both the phone-state and external-storage read permissions are granted;
    	// callers send the user back to the splash when this is false.
    	boolean isPhoneState = (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
    	boolean isReadExternalStorage = (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    	if(isPhoneState && isReadExternalStorage) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		// Does nothing until the splash has returned once; after that, missing permissions reopen
		// the splash, and otherwise cookie sync restarts and the review status is fetched again.
		if(!resumeApiFlg) return;
		if(!checkPermission()) {
			showSplash();
			return;
		}
		CookieSyncManager.getInstance().startSync();
		
		ResumeAsyncTask resumeAsyncTask = new ResumeAsyncTask(this);
    	resumeAsyncTask.execute();
	}
	
	/**
	 * Fetches the review mode in the background, then sets the drawer's visibility from the stored
	 * review status.
	 */
	public class ResumeAsyncTask extends AsyncTask<Void, Void, Void>{
        public volatile String result = null;
        Context context;

        public ResumeAsyncTask(Context context) {
           this.context = context;
        }

        @Override
        protected void onPreExecute() {
        	
        }        
        
        @Override
        protected Void doInBackground(Void... params) {
           AuthUtil.getReviewMode(context, App.getUserAgent());
           result = "";
           return null;
        }

       @Override
       protected void onPostExecute(Void result) {
    	   int mode = Utility.getReviewStatus(context);
           String s = App.getStringResource(R.string.sliding_drawer_menu);
    	   // Example: a status of 5 has bit value 4 set (5 & 4 = 4), so the drawer is hidden. With
    	   // that bit clear, the drawer shows only when the sliding_drawer_menu resource is "0".
    	   if ((mode & 4) != 0) {
	    		sd.setVisibility(View.INVISIBLE);
	    	} else if (s.equals("0")) {
	    		sd.setVisibility(View.VISIBLE);
	    	} else {
	    		sd.setVisibility(View.INVISIBLE);
	    	}
       }

   }
    
    //Android 5.X以降のファイルチューザー対応
    private void showFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
    	// A chooser still waiting is answered with null first, so the WebView is never left
    	// waiting on a replaced callback.
    	if (mfilePathCallback != null) {
    		mfilePathCallback.onReceiveValue(null);
        }
        mfilePathCallback = filePathCallback;

        // パーミッション確認
        if (!(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
        	mfilePathCallback.onReceiveValue(null);
        	mfilePathCallback = null;
            return;
        }

        // The chooser offers the page's file types plus a camera capture that writes to mImageUri,
        // which onActivityResult uses when no other result comes back.
        Intent intent = Intent.createChooser(fileChooserParams.createIntent(), "写真の選択");

        // 撮影画像の保存先は結果受け取り時に使うので保持しておく
        mImageUri = createImageFile();
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
        intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{takePictureIntent});
        // ファイルチューザー起動
        startActivityForResult(intent, REQ_CD_SELECT_FILE_CODE);
    }

    private Uri createImageFile() {
        // The file goes under the app's external DCIM directory, named MyApp_ followed by a
        // yyyyMMdd_HHmmss timestamp and .jpg. The FileProvider authority, the package name plus
        // ".fileprovider", must match the provider declared for the app.
        File path = getExternalFilesDir(Environment.DIRECTORY_DCIM);
        String timeStamp = new SimpleDateFormat( "yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = String.format("MyApp_%s.jpg", timeStamp);
        File file = new File(path, imageFileName);
        // FileProviderの作成
        return FileProvider.getUriForFile(EmtgAppMainActivity.this, getApplicationContext().getPackageName() + ".fileprovider", file);
    }
}
