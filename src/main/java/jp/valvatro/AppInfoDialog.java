/*
 * Shows a custom-themed dialog built from the app_info layout, with a close button that dismisses
 * it and the given version name shown after "Version ".
 */
package jp.valvatro;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AppInfoDialog extends Dialog {

    public AppInfoDialog(Context context, String versionName) {
        super(context, R.style.Theme_CustomDialog);
        // The layout must be set first, so that the findViewById calls below can find the close
        // button and the version text.
        setContentView(R.layout.app_info);

        // 閉じるボタン
        final Button appInfoCloseBt = (Button)findViewById(R.id.app_info_close_bt);
        appInfoCloseBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppInfoDialog.this.dismiss();
            }
        });

        final TextView versionTv = (TextView) findViewById(R.id.app_ver);
        versionTv.setText("Version " + versionName);
    }
}
