/*
 * Carries everything the sign-in dialog's buttons need: the web client, the dialog, the pending
 * auth handler and both text fields. Once the dialog is on screen, it attaches its own click
 * listeners to the Sign in and Cancel buttons. Those two listeners keep a reference to this object
 * and read its fields when pressed, so it acts as the shared state for one auth prompt.
 */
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

    AuthDialogShowListener(YagiWebViewClient client, AlertDialog dialog, HttpAuthHandler handler, EditText usernameInput, EditText passwordInput) {
        super();
        this.client = client;
        this.dialog = dialog;
        this.handler = handler;
        this.usernameInput = usernameInput;
        this.passwordInput = passwordInput;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // The builder gave both buttons null listeners, and getButton only returns the buttons
        // after show, so the real handlers are attached here. Because they are set on the buttons
        // directly, a press no longer closes the dialog by itself, and each listener calls dismiss
        // on its own.
        AlertDialog shownDialog = (AlertDialog) dialogInterface;
        Button signInButton = shownDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button cancelButton = shownDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        signInButton.setOnClickListener(new AuthOkClickListener(this));
        cancelButton.setOnClickListener(new AuthCancelClickListener(this));
    }

}
