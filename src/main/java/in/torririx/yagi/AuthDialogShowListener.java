package in.torririx.yagi;

import android.content.DialogInterface;
import android.webkit.HttpAuthHandler;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

class AuthDialogShowListener implements DialogInterface.OnShowListener {

    final YagiWebViewClient   client;
    final AlertDialog                                               dialog;
    final HttpAuthHandler                                           handler;
    final EditText                                                  usernameInput;
    final EditText                                      passwordInput;

    AuthDialogShowListener(YagiWebViewClient webviewclient, AlertDialog alertdialog, HttpAuthHandler httpauthhandler, EditText edittext, EditText edittext1) {
        super();
        client = webviewclient;
        dialog = alertdialog;
        handler = httpauthhandler;
        usernameInput = edittext;
        passwordInput = edittext1;
    }

    @Override
    public void onShow(DialogInterface dialoginterface) {
        AlertDialog alertdialog = (AlertDialog) dialoginterface;
        Button button = alertdialog.getButton(-1);
        Button button1 = alertdialog.getButton(-2);
        button.setOnClickListener(new AuthOkClickListener(this));
        button1.setOnClickListener(new AuthCancelClickListener(this));
    }

}
