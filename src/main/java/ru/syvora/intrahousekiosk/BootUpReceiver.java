/*
 * Reads the shared "autostart" preference on each received broadcast and, if it is set, launches
 * MainActivity. The preference defaults to false, so nothing starts until the user enables it.
 */
package ru.syvora.intrahousekiosk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * This class starts {@link MainActivity} on a received {@link Intent} when autostart is enabled
 */


public class BootUpReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Boolean switchPrefAutostart = prefs.getBoolean("autostart", false);

        if (switchPrefAutostart) {
            Intent i = new Intent(context, MainActivity.class);
            // A receiver's context is not an activity, so startActivity needs
            // FLAG_ACTIVITY_NEW_TASK here or it throws.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }
}
