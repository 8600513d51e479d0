package com.nordenor.driver;

final class ResponseCheckThread extends Thread {
    final AcceptCountdownTimer countdown;

    ResponseCheckThread(AcceptCountdownTimer acceptCountdownTimer) {
        this.countdown = acceptCountdownTimer;
    }

    /**
     * Runs on each tick. A cleared waitingForResponse flag means the wait is over, so cancel
     * before closing to skip the "not confirmed" toast.
     */
    public final void run() {
        if (!OpenAlert.waitingForResponse) {
            this.countdown.acceptListener.alert.closeTimer.cancel();
            OpenAlert.isOpen = false;
            OpenAlert.closeAlertBox();
        }
    }
}
