/*
 * Builds and closes the app's progress dialogs: an indeterminate spinner with the standard wait
 * message, and a horizontal download bar with a Cancel button.
 */
package kr.calbeza.aiplayer.seed.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import kr.calbeza.aiplayer.seed.R;

public class DialogUtils {
    public static ProgressDialog showWaitProgress(final Context context, @SuppressWarnings("SameParameterValue") final boolean cancelable, final DialogInterface.OnCancelListener listener) {
        // Indeterminate with an empty title; the listener runs if the user cancels a dialog made
        // cancelable.
        return ProgressDialog.show(context, "", context.getString(R.string.msg_wait), true, cancelable, listener);
    }

    public static ProgressDialog showWaitProgress(final Context context) {
        // Not cancelable, so only a dismiss call closes it.
        return ProgressDialog.show(context, "", context.getString(R.string.msg_wait), true, false);
    }

    public static ProgressDialog showDownloadProgress(final Context context, final DialogInterface.OnClickListener listener) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(R.string.download);
        dialog.setMessage(context.getString(R.string.msg_wait));
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // A null format hides the "current/max" numbers under the bar.
        dialog.setProgressNumberFormat(null);
        // Shows an animated bar until the caller turns off indeterminate mode and sets progress.
        dialog.setIndeterminate(true);
        // Back presses and outside touches are ignored; the Cancel button, which calls the
        // listener, is the way out.
        dialog.setCancelable(false);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), listener);
        dialog.show();

        return dialog;
    }

    public static void dismiss(final Dialog dialog) {
        // Accepts null and dialogs already hidden, so it can be called from any cleanup path.
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }
}
