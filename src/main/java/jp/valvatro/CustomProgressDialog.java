/*
 * A plain dialog with the given style whose only content is an indeterminate-style ProgressBar.
 */
package jp.valvatro;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * ページ読み込み中に表示するダイアログ
 */
public class CustomProgressDialog extends Dialog {

    public CustomProgressDialog(Context context) {
        super(context, R.style.Theme_CustomDialog);
        setContentView(new ProgressBar(context));
    }
}
