package in.dortarix.godel.ui.dialog;

import android.app.Activity;
import android.app.Dialog;

import androidx.appcompat.app.AlertDialog;

/** The payment browser's one waiting dialog, shown while a page loads. */
public class DortarixWaitingDialogManager {

    private static Dialog dialog;

    /** Builds the dialog on the browser's activity; null drops it. */
    public static void init(Activity activity) {
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = activity == null ? null
                : new AlertDialog.Builder(activity).setMessage("Please wait…").setCancelable(true).create();
    }

    public static void setDialogVisibility(boolean visible) {
        if (dialog == null) {
            return;
        }
        if (!visible) {
            dialog.dismiss();
        } else if (!dialog.isShowing()) {
            dialog.show();
        }
    }
}
