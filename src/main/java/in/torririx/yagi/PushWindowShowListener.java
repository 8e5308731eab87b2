/*
 * Holds everything one push-window dialog needs (the activity, its progress bar and title field,
 * the URL, the ghost flag and the dialog) and, once the dialog is shown, gives its Push and Cancel
 * buttons their handlers, which read that state back through this listener. The handlers are
 * attached on show because AlertDialog buttons exist only after show(), and replacing the defaults
 * stops a button press from closing the dialog by itself.
 */
package in.torririx.yagi;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

class PushWindowShowListener implements DialogInterface.OnShowListener {
    final MainActivity activity;
    final ProgressBar progressBar;
    final EditText titleInput;
    final String url;
    final int ghostMode;
    final AlertDialog dialog;

    PushWindowShowListener(MainActivity mainActivity, ProgressBar progressBar, EditText titleInput, String url, int ghostMode, AlertDialog dialog) {
        this.activity = mainActivity;
        this.progressBar = progressBar;
        this.titleInput = titleInput;
        this.url = url;
        this.ghostMode = ghostMode;
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        AlertDialog alertDialog = (AlertDialog) dialog;
        Button pushButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button cancelButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        pushButton.setOnClickListener(new PushWindowClickListener(this));
        cancelButton.setOnClickListener(new CancelPushClickListener(this));
    }
}
