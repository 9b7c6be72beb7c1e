/*
 * Shows a received push message in a title-less dialog-style window and lets the user close it or
 * open its details. onCreate reads the message, url and push id from the launching Intent, sizes
 * the window and fills the layout. It then wires two buttons: close clears the saved push id and
 * finishes; detail forwards the url and push id to EmtgAppMainActivity and finishes.
 */
package jp.valvatro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class PushDialogActivity extends Activity {
    private static final String TAG = "PushDialogActivity";

    private String message;
    private String url;
    private Integer pushId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.setContentView(R.layout.push_dialog);

            DisplayMetrics dm = this.getResources().getDisplayMetrics();
            // The dialog takes 80% of the screen width, so a 1080-pixel-wide display gives 864
            // pixels; the cast truncates any fraction.
            int dialogWidth = (int)(dm.widthPixels * 0.8);
            WindowManager.LayoutParams lp = this.getWindow().getAttributes();
            lp.width = dialogWidth;
            this.getWindow().setAttributes(lp);
            // Colour 0 is fully transparent, so only the layout's own drawing shows around the
            // dialog content.
            this.getWindow().setBackgroundDrawable(new ColorDrawable(0));

            this.message = this.getIntent().getStringExtra("message");
            this.url = this.getIntent().getStringExtra("url");
            // The extra key comes from a string resource, and 0 is used when the extra is absent.
            this.pushId = this.getIntent().getIntExtra(this.getString(R.string.boot_push_id), 0);
            Log.d(TAG, "message: " + this.message);
            Log.d(TAG, "url: " + this.url);
            Log.d(TAG, "pushId: " + this.pushId);

            TextView titleTextView = (TextView)this.findViewById(R.id.dialog_title);
            titleTextView.setText(this.getString(R.string.app_name));
            TextView messageTextview = (TextView)this.findViewById(R.id.dialog_content);
            messageTextview.setText(this.message);

            Button closeButton = (Button)this.findViewById(R.id.dialog_close_button);
            closeButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // Closing resets the stored push id to 0 before the window goes away.
                    Utility.savePushId(getApplicationContext(), 0);
                    PushDialogActivity.this.finish();
                }
            });

            Button detailButton = (Button)this.findViewById(R.id.dialog_detail_button);
            detailButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // The url, a true notification flag and the push id go to the main activity
                    // under keys read from string resources.
                    Intent intent = new Intent(PushDialogActivity.this, EmtgAppMainActivity.class);
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.putExtra(PushDialogActivity.this.getString(R.string.widget_url), url);
                    intent.putExtra(PushDialogActivity.this.getString(R.string.boot_notification), true);
                    intent.putExtra(PushDialogActivity.this.getString(R.string.boot_push_id), pushId);
                    startActivity(intent);
                    PushDialogActivity.this.finish();
                }
            });
            Log.d(TAG, "onCreate end");
        }
        catch(Exception exception) {
            Log.e(TAG, "exception.", exception);
            throw new RuntimeException(exception);
        }
    }
}
