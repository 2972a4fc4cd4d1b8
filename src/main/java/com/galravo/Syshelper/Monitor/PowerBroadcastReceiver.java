/*
 * Turns battery and power broadcasts into text lines appended to a file on external storage. Both
 * the static anonymous receiver and this class hand every broadcast to processIntent, so either
 * one gives the same output. The line begins with the current time, then holds battery status and
 * plug source, or a power connected, disconnected or shutdown note; any other action adds nothing.
 * Errors while opening or writing the file are only printed and never reach the caller.
 */
package com.galravo.Syshelper.Monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PowerBroadcastReceiver extends BroadcastReceiver {

    /**
     * A single shared instance, so every call to registerBatteryReciever registers the same
     * receiver object.
     */
    static final BroadcastReceiver reciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            processIntent(context, intent);
        }
    };

    public static void registerBatteryReciever(Context context) {
        IntentFilter batteryfilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // The filter holds only the battery-changed action, so broadcasts through this
        // registration take only the battery branch.
        context.registerReceiver(reciever, batteryfilter);
    }

    private static void processIntent(Context context, Intent intent) {
        // Formatted in the default locale and time zone; each entry starts with this time.
        String time = new SimpleDateFormat("HH:mm:ss").format(new Date());
        StringBuilder sb = new StringBuilder(time);
        try {
            // The true flag opens in append mode, so each broadcast adds to the file instead of
            // replacing it.
            FileOutputStream fOut = new FileOutputStream("/sdcard/test.txt", true);

            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                sb.append("Battery:\n\tStatus: ");
                // A missing extra gives -1, and any value matching no case appends nothing after
                // the label.
                switch (intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)) {
                    case BatteryManager.BATTERY_STATUS_UNKNOWN:
                        sb.append("UNKNOWN");
                        break;
                    case BatteryManager.BATTERY_STATUS_CHARGING:
                        sb.append("CHARGING");
                        break;
                    case BatteryManager.BATTERY_STATUS_DISCHARGING:
                        sb.append("DISCHARGING");
                        break;
                    case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                        sb.append("NOT_CHARGING");
                        break;
                    case BatteryManager.BATTERY_STATUS_FULL:
                        sb.append("FULL");
                        break;
                }
                sb.append("\n\tPlugged:");
                // As with status, the -1 default or any unlisted value leaves the label empty.
                switch (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)) {
                    case BatteryManager.BATTERY_PLUGGED_AC:
                        sb.append("AC");
                        break;
                    case BatteryManager.BATTERY_PLUGGED_USB:
                        sb.append("USB");
                        break;
                    case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                        sb.append("WIRELESS");
                        break;
                }
            } else if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())) {
                sb.append("\nPower connected");
            } else if (Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())) {
                sb.append("\nPower diconnected");
            } else if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
                sb.append("\nPower shutting down");
            }
            try {
                fOut.write(sb.toString().getBytes("UTF-8"));
            } finally {
                // Runs even when the write fails, and that IOException then goes to the outer
                // catch.
                fOut.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        processIntent(context, intent);
    }

}
