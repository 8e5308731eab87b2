/*
 * Decline-button handler of the agreement dialog: it only dismisses the dialog, so the item's
 * window is not opened.
 */
package in.torririx.yagi.adapters;

import android.view.View;

class DeclineClickListener implements View.OnClickListener {


    final AgreementDialogListener listener;

    DeclineClickListener(AgreementDialogListener agreementDialogListener) {
        this.listener = agreementDialogListener;
    }

    public void onClick(View view) {
        this.listener.dialog.dismiss();
    }


}
