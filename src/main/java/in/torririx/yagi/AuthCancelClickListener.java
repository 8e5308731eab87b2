package in.torririx.yagi;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class AuthCancelClickListener implements View.OnClickListener {

    final AuthDialogShowListener  showListener;

    AuthCancelClickListener(AuthDialogShowListener authdialogshowlistener) {
        super();
        showListener = authdialogshowlistener;
    }

    @Override
    public void onClick(View view) {
        InputMethodManager inputmethodmanager = (InputMethodManager) showListener.client.controller.context.getSystemService("input_method");
        inputmethodmanager.hideSoftInputFromWindow(((Activity) showListener.client.controller.context).getWindow().getDecorView().getRootView().getWindowToken(), 0);
        showListener.dialog.dismiss();
        showListener.handler.cancel();
    }
}
