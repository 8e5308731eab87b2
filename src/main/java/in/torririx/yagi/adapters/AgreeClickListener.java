/*
 * Accept-button handler of the agreement dialog: closes the dialog, then opens the item's window
 * with the same arguments a public poster tap uses.
 */
package in.torririx.yagi.adapters;

import android.view.View;

class AgreeClickListener implements View.OnClickListener {


    final AgreementDialogListener listener;

    AgreeClickListener(AgreementDialogListener agreementDialogListener) {
        this.listener = agreementDialogListener;
    }

    public void onClick(View view) {
        this.listener.dialog.dismiss();
        this.listener.adapter.openWindow(this.listener.item.getCount(), this.listener.item.getType(), this.listener.item.getExtra(), this.listener.item.getLink(), this.listener.item.getFooter(), false, 1);
    }


}
