/*
 * Shows the shared OpenAlert.alertDialog, then gives its negative button a green background and
 * its positive button a red one, and resizes its window to full width.
 */
package com.nordenor.driver;

import android.content.DialogInterface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

final class AlertStyler implements Runnable {
    final OpenAlert alert;

    AlertStyler(OpenAlert alert) {
        this.alert = alert;
    }

    public final void run() {
        // show() comes first because an AlertDialog creates its buttons only when shown; before
        // that getButton returns null.
        OpenAlert.alertDialog.show();
        Button negativeButton = OpenAlert.alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        Button positiveButton = OpenAlert.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // A button that was never set on the dialog comes back null, so each is styled only if
        // present.
        if (negativeButton != null) {
            negativeButton.setBackgroundDrawable(this.alert.getResources().getDrawable(R.drawable.greenbtn));
        }
        if (positiveButton != null) {
            positiveButton.setBackgroundDrawable(this.alert.getResources().getDrawable(R.drawable.redbtn));
        }
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(OpenAlert.alertDialog.getWindow().getAttributes());
        // A centred, full-width, content-high dialog; copyFrom keeps the other window attributes.
        lp.gravity = Gravity.CENTER;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        OpenAlert.alertDialog.getWindow().setAttributes(lp);
    }
}
