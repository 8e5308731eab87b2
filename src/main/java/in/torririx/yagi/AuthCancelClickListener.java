/*
 * Handles the sign-in dialog's Cancel button. It hides the soft keyboard, closes the dialog and
 * refuses the pending HTTP auth request, reaching the dialog, handler and Activity through the
 * shared AuthDialogShowListener.
 */
package in.torririx.yagi;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class AuthCancelClickListener implements View.OnClickListener {

    final AuthDialogShowListener  showListener;

    AuthCancelClickListener(AuthDialogShowListener showListener) {
        super();
        this.showListener = showListener;
    }

    @Override
    public void onClick(View view) {
        InputMethodManager imm = (InputMethodManager) showListener.client.controller.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token comes from the Activity's root view, so controller.context must be an
        // Activity; any other Context makes this cast throw.
        imm.hideSoftInputFromWindow(((Activity) showListener.client.controller.context).getWindow().getDecorView().getRootView().getWindowToken(), 0);
        showListener.dialog.dismiss();
        // Dismissing the dialog also triggers AuthDialogDismissListener, which cancels this same
        // handler.
        showListener.handler.cancel();
    }
}
