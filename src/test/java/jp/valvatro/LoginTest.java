/*
 * Goes through login from the side menu or from the page, against the backend. It checks the
 * input-error, success and failure dialogs and the stored credentials in the "pref" preferences.
 * It also checks the static login flag, the menu entry changing between Login and My page, and
 * token registration on login. A later launch logs in silently from the stored credentials, and a
 * logout link clears everything again.
 */
package jp.valvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends Harness {

    private LoginActivity fillLoginForm(Intent intent, String email, String password) {
        // The form is built from the given intent, filled in and sent at once, and the activity is
        // returned so tests can check its dialog and whether it finished.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.mail_address)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_send_bt).performClick();
        return login;
    }

    /** Side-menu Login, the form filled in and sent, and its result handed back to the main screen. */
    private void login(EmtgAppMainActivity main, String email, String password) {
        ListView menu = main.findViewById(R.id.menu_lv);
        // Position and id 1 are the Login entry while logged out.
        menu.performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult form = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), form.intent.getComponent().getClassName());
        LoginActivity login = fillLoginForm(form.intent, email, password);
        assertTrue(login.isFinishing());
        // The login form's own result code and data are handed back, as the system would on its
        // finish.
        shadowOf(main).receiveResult(form.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        idle();
    }

    private AlertDialog dialog() {
        // This is the latest alert dialog of the test, so comparing it before and after a step
        // shows whether a new one appeared.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private SharedPreferences pref() {
        return app.getSharedPreferences("pref", Activity.MODE_PRIVATE);
    }

    @Test
    public void emptyFieldsAreListedInOneInputError() {
        // An email of one space counts as empty. Both messages then come in one dialog, a newline
        // apart, and the form stays open.
        LoginActivity login = fillLoginForm(new Intent(), " ", "");
        assertEquals("入力エラー", shadowOf(dialog()).getTitle());
        assertEquals("メールアドレスを入力してください。\nパスワードを入力してください。", shadowOf(dialog()).getMessage());
        assertFalse(login.isFinishing());
        fillLoginForm(new Intent(), "fan@example.com", "");
        assertEquals("パスワードを入力してください。", shadowOf(dialog()).getMessage());
    }

    @Test
    public void rightLoginKeepsCredentialsShowsMyPageAndLogsInSilentlyNextTime() {
        refreshToken();
        EmtgAppMainActivity main = launch().get();
        // Clearing the backend's registrations and the saved id means the check after login shows
        // the login itself registered the token.
        backend.registrations.clear();
        Utility.saveRegistrationId(app, "");
        login(main, "fan@example.com", "secret123");
        assertEquals("ログイン成功", shadowOf(dialog()).getTitle());
        ok();
        assertTrue(App.EmtgAppMainActivity_appLoginEnable);
        assertEquals("fan@example.com", pref().getString("sp_key_email", ""));
        assertEquals(WidgettaConstants.MENU_MY_PAGE, menuItem(main, 1));
        assertEquals(WidgettaConstants.HOME_URL, shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
        assertTrue(backend.registrations.containsValue(Utility.getDeviceToken(app)));

        ((ListView) main.findViewById(R.id.menu_lv)).performItemClick(null, 1, 1);
        assertEquals(WidgettaConstants.MY_PAGE_URL, shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());

        // Resetting the static flag stands for a new process, so the next launch has to log in
        // from the stored credentials.
        App.EmtgAppMainActivity_appLoginEnable = false;
        AlertDialog before = dialog();
        EmtgAppMainActivity next = launch().get();
        assertTrue(App.EmtgAppMainActivity_appLoginEnable);
        assertEquals(WidgettaConstants.MENU_MY_PAGE, menuItem(next, 1));
        // The same latest dialog means the silent login showed no dialog.
        assertEquals(before, dialog());
    }

    @Test
    public void wrongLoginShowsTheReasonAndReopensTheForm() {
        EmtgAppMainActivity main = launch().get();
        login(main, "fan@example.com", "wrong");
        assertEquals("ログイン失敗", shadowOf(dialog()).getTitle());
        assertEquals("パスワードが違います。", shadowOf(dialog()).getMessage());
        ok();
        assertFalse(App.EmtgAppMainActivity_appLoginEnable);
        // The default "x" tells a stored empty password from a missing key.
        assertEquals("", pref().getString("sp_key_password", "x"));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void noAnswerAsksToCheckTheConnectionAndFinishes() {
        EmtgAppMainActivity main = launch().get();
        backend.stop();
        login(main, "fan@example.com", "secret123");
        assertEquals("通信状況を確認してください。", shadowOf(dialog()).getMessage());
        ok();
        // After the connection message, OK finishes the main screen itself.
        assertTrue(main.isFinishing());
    }

    @Test
    public void logoutLinkClearsTheLogin() {
        EmtgAppMainActivity main = launch().get();
        login(main, "fan@example.com", "secret123");
        ok();
        WebView webView = main.findViewById(R.id.webView);
        // Loading another page first lets the check below show the logout sent the view back to
        // home.
        webView.loadUrl("about:blank");
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://localhost:18080/site/app_logout:");
        assertEquals("ログアウトしました。", ShadowToast.getTextOfLatestToast());
        assertFalse(App.EmtgAppMainActivity_appLoginEnable);
        assertEquals("", pref().getString("sp_key_email", "x"));
        assertEquals(WidgettaConstants.MENU_LOGIN, menuItem(main, 1));
        assertEquals(WidgettaConstants.HOME_URL, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void loginLinkAndScriptOpenTheForm() {
        EmtgAppMainActivity main = launch().get();
        WebView webView = main.findViewById(R.id.webView);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://localhost:18080/site/app_login:");
        // A link ending in app_login: opens the form with request code 7777.
        assertEquals(7777, shadowOf(main).getNextStartedActivityForResult().requestCode);
        ((JavaScriptUtil) shadowOf(webView).getJavascriptInterface("emtgbrowsingutil")).showLoginDialog();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
