package in.torririx.yagi;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.webkit.HttpAuthHandler;

class AuthDialogDismissListener implements DialogInterface.OnDismissListener {

    final YagiWebViewClient   client;
    final HttpAuthHandler                                            handler;

    AuthDialogDismissListener(YagiWebViewClient webviewclient, HttpAuthHandler httpauthhandler) {
        super();
        client = webviewclient;
        handler = httpauthhandler;
    }

    @Override
    public void onDismiss(DialogInterface dialoginterface) {
        InputMethodManager inputmethodmanager = (InputMethodManager) client.controller.context.getSystemService("input_method");
        inputmethodmanager.hideSoftInputFromWindow(((Activity) client.controller.context).getWindow().getDecorView().getRootView().getWindowToken(), 0);
        handler.cancel();
    }
}
