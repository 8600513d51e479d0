package com.nordenor.driver;

final class WindowFlagsClearer implements Runnable {
    WindowFlagsClearer() {
    }

    public final void run() {
        // Undo keep-screen-on, dismiss-keyguard, show-when-locked and turn-screen-on so the device
        // can sleep and lock again.
        OpenAlert.activity.getWindow().clearFlags(128);
        OpenAlert.activity.getWindow().clearFlags(4194304);
        OpenAlert.activity.getWindow().clearFlags(524288);
        OpenAlert.activity.getWindow().clearFlags(2097152);
    }
}
