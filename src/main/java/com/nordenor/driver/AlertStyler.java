package com.nordenor.driver;

import android.view.WindowManager;
import android.widget.Button;

final class AlertStyler implements Runnable {
    final OpenAlert alert;

    AlertStyler(OpenAlert alert2) {
        this.alert = alert2;
    }

    public final void run() {
        // The dialog must be shown first, since AlertDialog creates its buttons on show and
        // getButton returns null before then.
        OpenAlert.alertDialog.show();
        Button neutralButton = OpenAlert.alertDialog.getButton(-2);
        Button positiveButton = OpenAlert.alertDialog.getButton(-1);
        if (neutralButton != null) {
            neutralButton.setBackgroundDrawable(this.alert.getResources().getDrawable(R.drawable.greenbtn));
        }
        if (positiveButton != null) {
            positiveButton.setBackgroundDrawable(this.alert.getResources().getDrawable(R.drawable.redbtn));
        }
        android.view.WindowManager.LayoutParams lp = new android.view.WindowManager.LayoutParams();
        lp.copyFrom(OpenAlert.alertDialog.getWindow().getAttributes());
        // Gravity 17 is CENTER; width MATCH_PARENT and height WRAP_CONTENT give a full-width,
        // content-high dialog. copyFrom keeps the other window attributes.
        lp.gravity = 17;
        lp.width = -1;
        lp.height = -2;
        OpenAlert.alertDialog.getWindow().setAttributes(lp);
    }
}
