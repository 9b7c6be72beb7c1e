/*
 * Drives the main activity's WebView by calling its WebViewClient and WebChromeClient callbacks
 * directly. The tests check where each kind of link goes, how back presses and touch gestures walk
 * the history, and how dialogs, full-screen video, downloads and file inputs are handled. Each
 * test starts from a freshly launched main activity. Results are read back through Robolectric
 * shadows: the last URL handed to the WebView, the next activity or service started, and the
 * latest dialog or toast. The WebViewEngineShadow config supplies the
 * FileChooserParams.parseResult that the file-input tests depend on when a chooser result comes
 * back.
 */
package jp.valvatro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@Config(shadows = WebViewEngineShadow.class)
public class NavigationTest extends Harness {

    /**
     * Prefix of the pages treated as the app's own site. The path after it (page2, nohistory/,
     * external/, login_done, downloadContents[...]) picks which routing case a test hits.
     */
    private static final String SITE = "http://localhost:18080/site/";

    private EmtgAppMainActivity main;
    private WebView webView;
    private WebViewClient client;

    /**
     * Runs before every test, so each test gets its own activity. The client is the one the
     * activity set on its WebView, so calling its methods exercises the app's routing without a
     * page engine.
     */
    @Before
    public void launchMain() {
        main = launch().get();
        webView = main.findViewById(R.id.webView);
        client = shadowOf(webView).getWebViewClient();
    }

    /**
     * The last URL passed to loadUrl. It stays unchanged when a link is handed to another app,
     * which is how the tests tell a page load from an external hand-off.
     */
    private String loaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * Sends only the ACTION_DOWN half of a back press, straight to onKeyDown; the tests rely on
     * onKeyDown alone to react to back.
     */
    private void back() {
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void sideMenuItemsSitAtTheirPositionsAndDoTheirActions() {
        // Reads the six labels by position first, so a reordered menu fails here before any click
        // is tried.
        String[] names = new String[6];
        for (int i = 0; i < 6; i++) {
            names[i] = menuItem(main, i);
        }
        assertArrayEquals(new String[] {"ホーム", "ログイン", "プッシュ通知設定", "ヘルプ", "ウィジェット情報", "アプリ情報"}, names);
        ListView menu = main.findViewById(R.id.menu_lv);
        SlidingDrawer drawer = main.findViewById(R.id.slidingdrawer);

        // Opening the drawer first lets the help click also prove that choosing an item closes it.
        drawer.open();
        // Position and id are both the menu index; a null view is enough for the click to reach
        // the listener.
        menu.performItemClick(null, 3, 3);
        assertEquals(WidgettaConstants.HELP_URL, loaded());
        assertFalse(drawer.isOpened());
        menu.performItemClick(null, 4, 4);
        assertEquals(WidgettaConstants.WIDGET_INFO_URL, loaded());
        menu.performItemClick(null, 0, 0);
        assertEquals(WidgettaConstants.HOME_URL, loaded());
        menu.performItemClick(null, 1, 1);
        // Login is started for a result, while push settings below is started plainly, so each is
        // read from its own shadow queue.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        menu.performItemClick(null, 2, 2);
        assertEquals(PushSettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // App info opens a dialog rather than a page, and its version text is read from the
        // app_ver view inside it.
        menu.performItemClick(null, 5, 5);
        TextView version = ShadowDialog.getLatestDialog().findViewById(R.id.app_ver);
        assertEquals("Version 2.0.6", version.getText().toString());
    }

    @Test
    public void artistSitePagesJoinTheHistoryAndBackWalksIt() {
        // A site page is taken over (the call returns true) and loaded into the same WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, SITE + "page2"));
        assertEquals(SITE + "page2", loaded());
        // A nohistory page still loads, but the later back press skips over it.
        client.shouldOverrideUrlLoading(webView, SITE + "nohistory/video");
        assertEquals(SITE + "nohistory/video", loaded());
        // login_done loads the latest kept page, here page2, rather than its own address.
        client.shouldOverrideUrlLoading(webView, SITE + "login_done?ok=1");
        assertEquals(SITE + "page2", loaded());

        SlidingDrawer drawer = main.findViewById(R.id.slidingdrawer);
        drawer.open();
        // The WebView reports history before the presses; through both presses the activity is
        // expected to stay open.
        shadowOf(webView).setCanGoBack(true);
        // With the drawer open, the first back press only closes it, and the loaded URL stays at
        // page2.
        back();
        assertFalse(drawer.isOpened());
        assertEquals(SITE + "page2", loaded());
        // The second back press steps from page2 to the home page, the entry before it, skipping
        // nohistory/video.
        back();
        assertEquals(WidgettaConstants.HOME_URL, loaded());
        assertFalse(main.isFinishing());
    }

    @Test
    public void externalAndUnlistedPagesGoToAnExternalViewer() {
        // Pages under external/ leave the app: the URL is started as an activity instead of being
        // loaded.
        client.shouldOverrideUrlLoading(webView, SITE + "external/shop");
        assertEquals(SITE + "external/shop", shadowOf(main).getNextStartedActivity().getDataString());
        // An address off the site is also sent out as ACTION_VIEW, and the WebView stays on the
        // home page it started with.
        client.shouldOverrideUrlLoading(webView, "https://elsewhere.example/");
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://elsewhere.example/", view.getDataString());
        assertEquals(WidgettaConstants.HOME_URL, loaded());

        // checkActivities(true) makes startActivity throw when nothing resolves the intent. The
        // market: link then takes the no-app path, which the app answers with an alert.
        shadowOf(app).checkActivities(true);
        client.shouldOverrideUrlLoading(webView, "market://details?id=x");
        assertEquals("対応するアプリがインストールされていません。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void pageLoadingDialogShowsAndGoesAndAPageErrorShowsTheErrorDialog() {
        // Starting a load shows a CustomProgressDialog, and finishing it dismisses that same
        // dialog.
        client.onPageStarted(webView, SITE + "page2", null);
        assertTrue(ShadowDialog.getLatestDialog() instanceof CustomProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        client.onPageFinished(webView, SITE + "page2");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A load error shows an alert built from the app's error title and message strings.
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", SITE + "page2");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.error_dialog_title), shadowOf(dialog).getTitle());
        assertEquals(app.getString(R.string.error_dialog_message), shadowOf(dialog).getMessage());
        // Finishing the same URL that failed leaves the black_lay cover visible. Only a different
        // page finishing hides it, so the cover is tied to the failed URL.
        client.onPageFinished(webView, SITE + "page2");
        assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.black_lay).getVisibility());
        client.onPageFinished(webView, SITE + "page3");
        assertEquals(android.view.View.GONE, main.findViewById(R.id.black_lay).getVisibility());
    }

    @Test
    public void pullDownReloadsAndAnEdgeFlickGoesBack() {
        // Loads a site page and lets the WebView report history, so the edge flick later has a
        // page to go back from.
        client.shouldOverrideUrlLoading(webView, SITE + "page2");
        shadowOf(webView).setCanGoBack(true);
        // A press near the top (y=10), a move 390 px straight down to y=400 at the same x, then a
        // release counts as a pull-down, which must reload exactly once.
        main.onTouch(webView, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 10, 0));
        main.onTouch(webView, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 200, 400, 0));
        main.onTouch(webView, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 200, 400, 0));
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // A press at x=5, next to the left edge, released at x=300 with no vertical change counts
        // as an edge flick. It goes back from page2 to the home page.
        main.onTouch(webView, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 10, 0));
        main.onTouch(webView, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300, 10, 0));
        assertEquals(WidgettaConstants.HOME_URL, loaded());
    }

    @Test
    public void fullScreenVideoShowsInItsContainer() {
        android.view.View video = new android.view.View(main);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // Showing a custom view makes it the first child of customViewContainer and hides the
        // WebView; hiding empties the container and shows the WebView again. The empty callback is
        // never used by the test.
        chrome.onShowCustomView(video, () -> { });
        assertEquals(video, ((android.view.ViewGroup) main.findViewById(R.id.customViewContainer)).getChildAt(0));
        assertEquals(android.view.View.GONE, webView.getVisibility());
        chrome.onHideCustomView();
        assertEquals(0, ((android.view.ViewGroup) main.findViewById(R.id.customViewContainer)).getChildCount());
        assertEquals(android.view.View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void downloadLinksStartTheImageDownloadWhichSavesTheImage() throws Exception {
        // A downloadContents[...] link is consumed and shows a toast. The bracketed path is
        // appended to the wallpaper_image_dl_url string, and its last segment and extension become
        // extras: wp/flower.png gives flower.png and png.
        assertTrue(client.shouldOverrideUrlLoading(webView, SITE + "downloadContents[wp/flower.png]"));
        assertEquals("ダウンロードを開始します", ShadowToast.getTextOfLatestToast());
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(ImageDownloadService.class.getName(), download.getComponent().getClassName());
        assertEquals(app.getString(R.string.wallpaper_image_dl_url) + "wp/flower.png", download.getStringExtra("image_url"));
        assertEquals("flower.png", download.getStringExtra("image_name"));
        assertEquals("png", download.getStringExtra("image_extension"));
        // The intent is run through the service by hand on this thread. The file saved in Pictures
        // must match the source file under the test data folder byte for byte.
        Robolectric.buildService(ImageDownloadService.class, download).create().get().onHandleIntent(download);
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "flower.png");
        assertArrayEquals(Files.readAllBytes(new File(data, "wallpaper/wp/flower.png").toPath()), Files.readAllBytes(saved.toPath()));

        // A download.php link passes its whole URL with the fixed title Decomail and no file name
        // extra.
        client.shouldOverrideUrlLoading(webView, SITE + "download.php?id=7");
        download = shadowOf(app).getNextStartedService();
        assertEquals(SITE + "download.php?id=7", download.getStringExtra("image_url"));
        assertEquals("Decomail", download.getStringExtra("image_title"));
        assertNull(download.getStringExtra("image_name"));
    }

    /**
     * Fixed parameters for an image-only, single-file input with capture off. createIntent returns
     * a GET_CONTENT intent for images.
     */
    private static class Chooser extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    }

    @Test
    public void fileInputOffersTheCameraAndHandsThePickedUriToThePage() {
        List<Uri[]> answers = new ArrayList<>();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // answers::add is the ValueCallback, so each result the page would receive is appended in
        // order.
        chrome.onShowFileChooser(webView, answers::add, new Chooser());
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The first initial intent is the camera capture. Its output Uri comes from the app's file
        // provider under dcim, and only its 40-character prefix is compared.
        Intent capture = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://jp.valvatro.fileprovider/dcim/", photo.toString().substring(0, 40));

        Uri picked = Uri.parse("content://media/external/images/1");
        // An OK result with data gives the page the picked Uri, through parseResult.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, answers.get(0));

        chrome.onShowFileChooser(webView, answers::add, new Chooser());
        chooser = shadowOf(main).getNextStartedActivityForResult();
        Uri captured = ((Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // An OK result with no data makes parseResult return null. The page then gets the capture
        // Uri the activity handed to the camera instead.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] {captured}, answers.get(1));
    }

    @Test
    public void fileInputWithoutCameraHandsNullToThePage() {
        // Without the camera permission no chooser starts at all. The callback is still answered
        // exactly once, with null, so the page's input is not left waiting.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        List<Uri[]> answers = new ArrayList<>();
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, answers::add, new Chooser());
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }
}
