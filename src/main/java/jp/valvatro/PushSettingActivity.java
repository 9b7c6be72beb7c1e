/*
 * Screen for turning push notifications and their vibration on or off. Both toggles start from the
 * values Utility has stored, and vibration is only enabled while push is on. Changing the push
 * toggle first goes through executePushFlag, which asks ApiPush.setting to apply the change and
 * saves the flag only when that call succeeds. On success the vibration toggle follows the push
 * state; on failure the push toggle is flipped back and an error alert is shown.
 */
package jp.valvatro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ToggleButton;

/**
 * プッシュ通知設定アクティビティクラス
 */
public class PushSettingActivity extends Activity {
    private static final String TAG = "PushSettingActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.push_setting);

        Button backButton = (Button)this.findViewById(R.id.back_button);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PushSettingActivity.this.finish();
            }
        });

        // Declared final so the anonymous listeners below can reach it.
        final ToggleButton vibrationToggleButton = (ToggleButton)this.findViewById(R.id.vibration_toggle_button);
        vibrationToggleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.savePushVibrationFlag(PushSettingActivity.this.getApplicationContext(), vibrationToggleButton.isChecked());
            }
        });
        // The vibration toggle is enabled only when the stored push flag is on.
        vibrationToggleButton.setChecked(Utility.getPushVibrationFlag(this.getApplicationContext()));
        vibrationToggleButton.setEnabled(Utility.getPushFlag(this.getApplicationContext()));

        final ToggleButton pushToggleButton = (ToggleButton)this.findViewById(R.id.push_toggle_button);
        pushToggleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // By the time onClick runs, the toggle already shows its new state, so isChecked()
                // is the value being requested.
                if(PushSettingActivity.this.executePushFlag(PushSettingActivity.this, pushToggleButton.isChecked())) {
                    vibrationToggleButton.setEnabled(pushToggleButton.isChecked());
                    // Turning push off also clears vibration, both on screen and in storage, so
                    // the two stored flags stay consistent.
                    if(pushToggleButton.isChecked() == false) {
                        vibrationToggleButton.setChecked(false);
                        Utility.savePushVibrationFlag(PushSettingActivity.this.getApplicationContext(), false);
                    }
                }
                else {
                    // 失敗したらチェックが入ってたら外す、外れていたらチェック入れる
                    pushToggleButton.setChecked(!pushToggleButton.isChecked());
                }
            }
        });
        // Setting the state in code does not call the OnClickListener, so opening the screen does
        // not trigger an ApiPush call.
        pushToggleButton.setChecked(Utility.getPushFlag(this.getApplicationContext()));
    }

    /**
     * Returns the result of ApiPush.setting. On success the flag is saved through Utility; on
     * failure nothing is saved and an error dialog is shown instead.
     */
    protected boolean executePushFlag(Activity parent, boolean flag) {
        boolean succeess = ApiPush.setting(parent, flag);
        if(succeess) {
            Utility.savePushFlag(parent, flag);
        }
        else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(parent);
            alertDialogBuilder.setTitle(this.getString(R.string.error_dialog_title));
            alertDialogBuilder.setMessage(this.getString(R.string.error_dialog_message));
            // The dialog cannot be dismissed with the back key, so the user has to press its
            // single button.
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton(this.getString(R.string.error_dialog_positive_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialogBuilder.show();

        }
        return succeess;
    }
}
