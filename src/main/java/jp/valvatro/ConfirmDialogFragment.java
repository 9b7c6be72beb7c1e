/*
 * Shows one non-cancelable confirm dialog per fragment manager, tagged with the class name so that
 * a new show replaces any dialog already open. The static show builds an instance whose title,
 * message, button texts and listeners live in plain fields. It adds the instance with a commit
 * that tolerates state loss and runs the transaction at once, and onCreateDialog then builds the
 * AlertDialog from those fields.
 */
package jp.valvatro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * ConfirmDialogFragment クラス
 */
public class ConfirmDialogFragment extends DialogFragment {
    private int mTitleId;
    private String mMessage;
    private int mPositiveButtonTextId;
    private int mNegativeButtonTextId;
    private DialogInterface.OnClickListener mOnClickListener;
    private DialogInterface.OnCancelListener mOnCancelListener;

    static public void show(FragmentManager fragmentManager, int titleId, String message, int positiveButtonText, int negativeButtonText, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // Dismissing first means the tag lookup in dismiss finds the newest dialog and not an
        // older one left on screen.
        dismiss(fragmentManager);
        createInstance(titleId, message, positiveButtonText, negativeButtonText, onClickListener, onCancelListener).show(fragmentManager, ConfirmDialogFragment.class.getName());
        // Running pending transactions makes the fragment findable right away, so a dismiss
        // straight after show removes it.
        fragmentManager.executePendingTransactions();
    }

    static public void dismiss(FragmentManager fragmentManager) {
        if (fragmentManager == null) return;
        Fragment f = fragmentManager.findFragmentByTag(ConfirmDialogFragment.class.getName());
        if(f instanceof ConfirmDialogFragment) {
            ((ConfirmDialogFragment) f).dismissAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
    }

    private static ConfirmDialogFragment createInstance(int titleId, String message, int positiveButtonText, int negativeButtonText, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        fragment.mTitleId = titleId;
        fragment.mMessage = message;
        fragment.mOnCancelListener = onCancelListener;
        fragment.mPositiveButtonTextId = positiveButtonText;
        fragment.mNegativeButtonTextId = negativeButtonText;
        fragment.mOnClickListener = onClickListener;
        // Back presses and outside taps do not close the dialog; only the buttons do.
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // commitAllowingStateLoss lets show run after the host has saved its state without
        // throwing, but such a dialog is not restored.
        manager.beginTransaction().add(this, tag).commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rebuilt by the system, it has lost its texts and listeners; the recreated host asks again
        // and shows a new one.
        if (savedInstanceState != null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder;
        // From Honeycomb on, the Holo light theme is used; older systems get the default theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT) {
                @Override
                public AlertDialog.Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
                    // A text id of 0 skips the negative button, giving a one-button dialog.
                    if (textId == 0) {
                        return this;
                    } else {
                        return super.setNegativeButton(textId, listener);
                    }
                }
            };
        } else {
            builder = new AlertDialog.Builder(getActivity()) {
                @Override
                public AlertDialog.Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
                    if (textId == 0) {
                        return this;
                    } else {
                        return super.setNegativeButton(textId, listener);
                    }
                }
            };
        }
        // Both buttons share one listener, which tells them apart by its which argument,
        // BUTTON_POSITIVE or BUTTON_NEGATIVE.
        return builder
                .setTitle(mTitleId)
                .setMessage(mMessage)
                .setPositiveButton(mPositiveButtonTextId, mOnClickListener)
                .setNegativeButton(mNegativeButtonTextId, mOnClickListener)
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if(mOnCancelListener != null) {
            mOnCancelListener.onCancel(dialog);
        }
    }
}
