package in.torririx.yagi;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.net.URLEncoder;

class PushWindowClickListener implements View.OnClickListener {
    final PushWindowShowListener showListener;

    PushWindowClickListener(PushWindowShowListener showListener) {
        this.showListener = showListener;
    }

    @Override
    public void onClick(View view) {
        // The progress bar stays visible until postWindow() reports back, and a failed push hides
        // it. The keyboard is hidden first so it does not cover the dialog.
        showListener.progressBar.setVisibility(View.VISIBLE);
        AppUtils.logDebug(showListener.titleInput.getText().toString());
        InputMethodManager imm = (InputMethodManager) showListener.activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(showListener.titleInput.getWindowToken(), 0);
        String text_title = "";
        try {
            // URLEncoder turns spaces into "+", and these are rewritten as "%20". For example, "My
            // page" becomes "My%20page". If encoding fails, an empty title is sent.
            text_title = URLEncoder.encode(showListener.titleInput.getText().toString(), "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            // do nothing
        }

        showListener.activity.postWindow(showListener.url, text_title, showListener.ghostMode, showListener.dialog);
    }
}
