package ru.syvora.intrahousekiosk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * This class describes the interface for handling a running thread whose
 * execution has terminated due to an uncatched exception.
 */

public class TryMe implements Thread.UncaughtExceptionHandler {

    // Stores the activity of the class, to which we pass the control, in case of failure.
    private final Class<?> myActivityClass;
    // Application context for access to resources
    private final Context myContext;

    public TryMe(Context context, Class<?> activityClass) {
        myContext = context;
        myActivityClass = activityClass;
    }

    /**
     * Logs the exception, schedules the same activity to start again, then ends the process with a
     * failure status, so the crashed thread never resumes.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        Log.e("TryMe", "Uncaught exception in " + thread.getName(), exception);
        // Intent for the activity to restart
        Intent intent = new Intent(myContext, myActivityClass);
        // With request code 0 and the flags of a fresh intent (none), the same PendingIntent is
        // matched and reused across crashes.
        // Pass your intent to AlarmManager.
        PendingIntent pendingIntent = PendingIntent.getActivity(myContext, 0, intent, intent.getFlags());
        //            ALARM_TYPE  Delay in Ms.                             Your pendingIntent
        ((AlarmManager) myContext.getSystemService(Context.ALARM_SERVICE))
                .set(AlarmManager.RTC, System.currentTimeMillis() + 0, pendingIntent);
        // Terminate the process.
        System.exit(1);
    }


}
