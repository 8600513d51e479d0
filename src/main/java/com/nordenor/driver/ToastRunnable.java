package com.nordenor.driver;

import android.widget.Toast;

// Runnable that shows a given message in a toast on the screen.
final class ToastRunnable implements Runnable {
    final HopinService service;
    final String message;

    ToastRunnable(HopinService service, String message) {
        this.service = service;
        this.message = message;
    }

    @Override
    public final void run() {
        // String.valueOf turns a null message into "null".
        Toast.makeText(service, String.valueOf(message), Toast.LENGTH_LONG).show();
    }
}
