/*
 * Shows a login form, trims and checks the email and password, and returns them to the caller. If
 * the check fails, the activity stays open and one dialog lists every error. If it passes, the
 * values go back as Intent extras with RESULT_OK and the activity finishes.
 */
package jp.valvatro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

public class LoginActivity extends Activity {
    private EditText mailAddressEt;
    private EditText passwordEt;
    /**
     * Hold the trimmed values from the last validateCheck run; they start empty and are only sent
     * after a passing check.
     */
    private String email = "";
    private String passwd = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); // タイトル非表示
        setContentView(R.layout.login);

        setDispItems();
    }

    /**
     * Must run after setContentView, or the view lookups find nothing.
     */
    private void setDispItems(){
        mailAddressEt = (EditText)this.findViewById(R.id.mail_address);
        passwordEt = (EditText)this.findViewById(R.id.password);

        Button loginSendBt = (Button)this.findViewById(R.id.login_send_bt);
        loginSendBt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(validateCheck()){
                    // バリデーションOKであればログインデータ返して終了
                    Intent intent = new Intent();
                    // The trimmed values stored by validateCheck are sent, not the raw EditText
                    // text.
                    intent.putExtra("intent_key_email",email);
                    intent.putExtra("intent_key_passwd",passwd);
                    setResult(RESULT_OK,intent);
                    finish();
                }
            }
        });
    }

    /**
     * メールアドレス、パスワードのバリデーションチェックを行う
     *
     * @return boolean
     */
    private boolean validateCheck(){
        // Both fields are always checked before returning, so both empty gives one dialog with two
        // lines joined by a newline.
        String alertMsg = "";
        boolean retrunFlg = true;

        // 入力値取得。
        this.email = mailAddressEt.getText().toString().trim();

        if("".equals(email)){
            alertMsg = "メールアドレスを入力してください。";
            retrunFlg = false;
        }

        // Trimming drops leading and trailing spaces from the password too, and a password of only
        // spaces counts as empty.
        this.passwd = passwordEt.getText().toString().trim();
        if("".equals(passwd)){
            if(!"".equals(alertMsg)){ alertMsg += "\n"; }
            alertMsg += "パスワードを入力してください。";
            retrunFlg = false;
        }

        // A non-empty message occurs exactly when retrunFlg is false.
        if(!"".equals(alertMsg)){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("入力エラー");
            builder.setMessage(alertMsg);
            builder.setPositiveButton("閉じる", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
        return retrunFlg;
    }

    /**
     * EditTextへ入力可能文字を制限する
     */
    class EtFilter implements InputFilter {
        /**
         * Keeps the inserted text only if every character is an ASCII letter or digit; otherwise
         * the whole chunk is dropped, so pasting "ab-1" inserts nothing.
         */
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if( source.toString().matches("^[a-zA-Z0-9]+$") ){
                return source;
            }
            return "";
        }
    }
}
