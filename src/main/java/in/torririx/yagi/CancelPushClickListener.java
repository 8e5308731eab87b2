/*
 * Handles the Cancel button of the push-window dialog: it hides the soft keyboard from the
 * dialog's title field and then dismisses the dialog. The activity, the title field and the dialog
 * all come from the PushWindowShowListener passed in, so this listener keeps no state of its own.
 */
package in.torririx.yagi;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class CancelPushClickListener implements View.OnClickListener {
    final PushWindowShowListener showListener;

    CancelPushClickListener(PushWindowShowListener showListener) {
        this.showListener = showListener;
    }

    @Override
    public void onClick(View view) {
        InputMethodManager imm = (InputMethodManager) showListener.activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(showListener.titleInput.getWindowToken(), 0);
        showListener.dialog.dismiss();
    }
}
