/*
 * Full-screen activity that presents an incoming order. HopinSocketClient starts it with the order
 * JSON. It wakes the screen and shows over the lock screen, waits up to 5 s for the display,
 * builds an HTML dialog from the order, and starts a countdown. Static fields share its state:
 * HopinSocketClient reads isOpen to auto-reject further orders and calls clearWaitingForResponse.
 * Static closeAlertBox dismisses the dialog and finishes the last created instance. A dialog kept
 * across a configuration change is shown again rather than rebuilt.
 */
package com.nordenor.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Html;
import android.view.WindowManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity shown as modal alert box.
 * */
public class OpenAlert extends Activity {

    /**
     * Most recently created instance; closeAlertBox acts on this, so it needs onCreate to have run
     * first.
     */
    static Activity activity;
    public static boolean isOpen = false;
    /**
     * Milliseconds when onCreate ran; bounds the screen-on wait and the onPause grace period.
     */
    private static Long openedAt = null;
    public static boolean waitingForResponse = false;
    /**
     * Static so it outlives a recreated activity and can be shown again by the new instance.
     */
    public static AlertDialog alertDialog = null;
    public Context context = this;
    private String message = "";

    /**
     * The literal 'o' sits between date and time, e.g. "05.03 o 14:30"; buildDialog splits on it
     * to get "05.03 " and " 14:30".
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM 'o' HH:mm");

    CountDownTimer closeTimer, countdownTimer;

    public static void clearWaitingForResponse() {
        waitingForResponse = false;
    }

    static void closeAlertBox() {
        try {
            alertDialog.dismiss();
        } catch (Exception e) {
        }
        // Window flags and the wake lock are cleared only when no order is running.
        if (!HopinService.isRunning) {
            activity.runOnUiThread(new WindowFlagsClearer());
            AlertNotifier.releaseWakeLock();
        }
        waitingForResponse = false;
        activity.finish();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Together these flags keep the screen on, switch it on, dismiss the keyguard and show the
        // window over the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        activity = this;
        isOpen = true;
        openedAt = new Date().getTime();
        super.onCreate(savedInstanceState);
        // Non-null after a configuration change such as rotation, because
        // onRetainNonConfigurationInstance returns the old instance.
        OpenAlert retained = (OpenAlert) getLastNonConfigurationInstance();

        if (!isFinishing()) {
            if (retained != null) {
                // Reshowing the existing dialog avoids building a second one and starting a second
                // countdown.
                alertDialog.show();
            } else {
                PowerManager pm = (PowerManager) HopinService.appContext.getSystemService(Context.POWER_SERVICE);
                // wait up to 5 seconds for the screen to turn on
                while (!pm.isScreenOn() && (new Date().getTime() - openedAt) < 5000) ;
                alertDialog = buildDialog();
                // The Handler is bound to this thread's looper and runs AlertStyler one second
                // after the dialog is built.
                new Handler().postDelayed(new AlertStyler(this), 1000);
            }
        }
    }

    /**
     * Builds the dialog from the order JSON passed under the class-name extra. Parse errors are
     * swallowed, the message stays empty, and the buttons and countdown are still set up.
     */
    private AlertDialog buildDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        try {
            JSONObject orderData = new JSONObject(getIntent().getStringExtra("com.nordenor.driver.OpenAlert"));
            String startTimeRaw = orderData.getString("order_start_time");
            long startTime;
            try {
                // The start time is treated as milliseconds and reduced to seconds. A non-numeric
                // value falls back to now, so the order shows as immediate.
                startTime = Long.parseLong(startTimeRaw) / 1000;
            } catch (NumberFormatException e) {
                startTime = System.currentTimeMillis() / 1000;
            }
            long currentTime = System.currentTimeMillis() / 1000;
            String startFormatted = dateFormat.format(new Date(startTime * 1000));
            String currentFormatted = dateFormat.format(new Date());
            String currentDate;
            String startDate;
            String startClock;
            String ridePriceFinal;
            String tip;
            String verifiedCustomer;
            String arrivalBonus;
            String orderPrice;
            String currency;
            String count;
            String addressStart;
            String directOrder;
            String customerNote;
            String pickUpString;

            pickUpString = HopinService.nowLabel;
            builder.setTitle(HopinService.orderLabel);
            // Both strings split on 'o', so date parts keep a trailing space on each side and
            // still compare equal for the same day.
            String[] currentParts = currentFormatted.split("o");
            currentDate = currentParts[0];
            String[] startParts = startFormatted.split("o");
            startDate = startParts[0];
            startClock = startParts[1];
            String distance = orderData.getString("distance");
            // Under 300 s (5 min) ahead counts as immediate and keeps the now label. For example,
            // 600 s ahead gives a timed order with a red title and a highlighted date and time, or
            // the today label with just the time when the date matches.
            if (startTime - currentTime < 300) {

            } else {

                pickUpString = "<big><font color='#7DC9C9'>" + startDate + "</font> <font color='#7DC9C9'>" + startClock + "</font></big>";

                if (currentDate.equals(startDate)) {
                    pickUpString = HopinService.todayAtLabel + " <big><font color='#7DC9C9'>" + startClock + "</font></big>";
                }

                builder.setTitle(Html.fromHtml("<big><font color='red'>!!! " + HopinService.timedOrderLabel + " !!!</font></big>"));
            }
            // order_place_end and order_note are required; if either is missing, getString throws
            // and skips the rest of the message building.
            String endPlace = orderData.getString("order_place_end");
            customerNote = orderData.getString("order_note");

            if (customerNote.equals("")) {
                customerNote = "-";
            }

            addressStart = orderData.getString("order_place_start");
            count = orderData.getString("count");
            try {
                orderData.getString("groupCount");
            } catch (Exception e) {
            }

            directOrder = "";
            // A count of "0" marks a direct order, which adds an info line below.
            if (count.equals("0")) {
                directOrder = HopinService.directOrderLabel;
            }

            try {
                orderPrice = orderData.getString("priceperorder");
            } catch (Exception e) {
                // The optional fields fall back to "" or "0", and those values hide their lines
                // below.
                orderPrice = "";
            }
            try {
                arrivalBonus = orderData.getString("priceforarrival");
            } catch (Exception e) {
                arrivalBonus = "0";
            }
            try {
                verifiedCustomer = orderData.getString("verified_customer");
            } catch (Exception e) {
                verifiedCustomer = "0";
            }
            try {
                tip = orderData.getString("pricetipval");
            } catch (Exception e) {
                tip = "0";
            }
            try {
                ridePriceFinal = orderData.getString("ridePriceFinalValue");
            } catch (Exception e) {
                ridePriceFinal = "0";
            }
            currency = "0";
            try {
                currency = orderData.getString("ridePriceCurrency");
            } catch (Exception e) {
            }

            message = "";
            // The final price line appears only when both a price and a currency were supplied.
            if (!ridePriceFinal.equals("0") && !currency.equals("0")) {
                message += "<font color='#fee100'>" + HopinService.finalPriceLabel + ": </font>";
                message += "<font color='#fee100'>" + "<b>" + ridePriceFinal + currency + "</b>" + "</font>";
                message += "<br />";
            }

            if (!tip.equals("0")) {
                message += "<font color='#fee100'>" + HopinService.surchargeLabel + ": </font>";
                message += "<font color='#fee100'>" + "<b>" + tip + currency + "</b>" + "</font>";
                message += "<br />";
            }

            if (!arrivalBonus.equals("0")) {
                message += "<font color='#7dc9c9'>" + HopinService.bonusLabel + ": </font>";
                message += "<font color='#7dc9c9'>" + "<b>" + arrivalBonus + currency + "</b>" + "</font>";
                message += "<br />";
            }

            if (!orderPrice.equals("")) {
                message += "<font color='#999999'>" + HopinService.orderPriceLabel + ": </font>";
                message += "<font color='#ffffff'>" + "<b>" + orderPrice + currency + "</b>" + "</font>";
                message += "<br />";
            }

            if (!verifiedCustomer.equals("0")) {
                message += "<font color='#999999'>" + HopinService.infoLabel + ": </font>";
                message += "<font color='#7dc9c9'>" + "<b>" + HopinService.regularCustomerLabel + "</b>" + "</font>";
                message += "<br />";
            }

            if (directOrder.equals(HopinService.directOrderLabel)) {
                message += "<font color='#999999'>" + HopinService.infoLabel + ": </font>";
                message += "<font color='#ffffff'>" + "<b>" + directOrder + "</b>" + "</font>";
                message += "<br />";
            }

            message += "<font color='#999999'>" + HopinService.whenLabel + ": </font>";
            message += "<font color='#ffffff'><b>" + pickUpString + " " + distance + "km</b></font>";
            message += "<br />";
            message += "<font color='#999999'>" + HopinService.startLabel + ": </font>";
            message += "<font color='#fee100'>" + "<b>" + "<big>" + addressStart + "</big>" + "</b>" + "</font>";
            message += "<br />";

            // Destination is omitted when it is empty or "-".
            if (!endPlace.equals("") && !endPlace.equals("-")) {
                message += "<font color='#999999'>" + HopinService.destinationLabel + ": </font>";
                message += "<font color='#7dc9c9'>" + "<b>" + "<big>" + endPlace + "</big>" + "</b>" + "</font>";
                message += "<br />";
            }

            message += "<font color='#999999'>" + HopinService.noteLabel + ": </font>";
            message += "<font color='#00ff00'>" + "<b>" + "<big>" + customerNote + "</big>" + "</b>" + "</font>";
        } catch (NumberFormatException e1) {
        } catch (JSONException e2) {
        }


        // fromHtml turns the font, bold and big tags into styled text.
        builder.setMessage(Html.fromHtml(message));
        // Back cannot dismiss the dialog; it closes through a button, the countdown or
        // closeAlertBox.
        builder.setCancelable(false);
        builder.setNegativeButton(HopinService.yesLabel, new AcceptClickListener(this));
        builder.setPositiveButton(HopinService.noLabel, new RejectClickListener(this));

        builder.setIcon(R.drawable.icon);

        // A countdown starts on every build, including builds whose JSON failed to parse.
        countdownTimer = new RequestCountdownTimer(this).start();

        return builder.create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the wake lock whenever the activity is destroyed, whatever way it closed.
        AlertNotifier.releaseWakeLock();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Handing back this instance is what makes getLastNonConfigurationInstance non-null in
        // onCreate.
        return this;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses in the first 2000 ms after opening are ignored; a later pause while the dialog is
        // showing closes the alert.
        if ((new Date().getTime() - openedAt) > 2000) {
            if (alertDialog != null) {
                if (alertDialog.isShowing()) closeAlertBox();
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
