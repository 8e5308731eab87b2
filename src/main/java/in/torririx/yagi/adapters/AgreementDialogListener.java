/*
 * Attaches the agreement dialog's button handlers once the dialog is shown, holding the adapter,
 * dialog and item for those handlers to use.
 */
package in.torririx.yagi.adapters;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import in.torririx.yagi.h0.FeedItem;

class AgreementDialogListener implements DialogInterface.OnShowListener {


    final HomeWindowAdapter adapter;

    final AlertDialog dialog;

    final FeedItem item;

    AgreementDialogListener(HomeWindowAdapter homeWindowAdapter, AlertDialog alertDialog, FeedItem item) {
        this.adapter = homeWindowAdapter;
        this.dialog = alertDialog;
        this.item = item;
    }

    public void onShow(DialogInterface dialogInterface) {
        AlertDialog alertDialog = (AlertDialog) dialogInterface;
        // The positive button is Accept, the negative one Decline
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new AgreeClickListener(this));
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new DeclineClickListener(this));
    }


}
