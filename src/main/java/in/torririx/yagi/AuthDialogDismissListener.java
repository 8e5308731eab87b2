/*
 * Runs whenever the sign-in dialog closes, whether by a button, the back key or a touch outside.
 * It hides the soft keyboard and cancels the HTTP auth request that the dialog was opened for.
 */
package in.torririx.yagi;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.webkit.HttpAuthHandler;

class AuthDialogDismissListener implements DialogInterface.OnDismissListener {

    final YagiWebViewClient   client;
    final HttpAuthHandler                                            handler;

    AuthDialogDismissListener(YagiWebViewClient client, HttpAuthHandler handler) {
        super();
        this.client = client;
        this.handler = handler;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        InputMethodManager imm = (InputMethodManager) client.controller.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // As in the button listeners, controller.context is cast to Activity to get a window
        // token, so it must be one.
        imm.hideSoftInputFromWindow(((Activity) client.controller.context).getWindow().getDecorView().getRootView().getWindowToken(), 0);
        // This runs however the dialog closed, including after AuthOkClickListener or
        // AuthCancelClickListener dismissed it.
        handler.cancel();
    }
}
