/*
 * Drives MainActivity under Robolectric through what a user sees and what it leaves behind:
 * first-launch routing, the navigation drawer, the settings switches and their effect on the
 * window and lock-task state, PIN creation and the PIN gate, device-owner reset, boot autostart
 * and crash restart. Each test starts the activity with launch or launchLater, then steers it with
 * select, click and type, each of which ends in idle so posted work has run before the assertions.
 * The app and the tests share the default SharedPreferences and the DevicePolicyManager and
 * ActivityManager held as fields, whose shadows seed and read that state. A class-wide security
 * manager turns System.exit into a SecurityException carrying the status, which assertExits
 * checks.
 */
package ru.syvora.intrahousekiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Fragment;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.security.Permission;
import java.time.Duration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * These are the same default preferences the app reads, so tests seed keys here before
     * launching and MainActivity sees them at startup.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    private final ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);

    // System.exit would end surefire's JVM: it throws instead while these tests run.
    @BeforeClass
    public static void stopExit() {
        System.setSecurityManager(new SecurityManager() {
            // An empty checkPermission lets every other permission through, so the only thing this
            // manager refuses is exit.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // The status goes into the message so that assertExits can tell exit(0) from
                // exit(1).
                throw new SecurityException("exit " + status);
            }
        });
    }

    @AfterClass
    public static void allowExit() {
        // Removing the manager after this class lets later classes in the same JVM exit normally.
        System.setSecurityManager(null);
    }

    private MainActivity launch() {
        // setup takes the activity through create, start and resume, and idle then runs the work
        // those steps posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private MainActivity launchLater() {
        // Marks the first run as already done so that launch takes the non-first path to
        // HomeFragment; the first launch writes false itself, as the first test shows.
        prefs.edit().putBoolean("first", false).commit();
        return launch();
    }

    private static void idle() {
        // idleFor advances the paused main looper's clock by one second and runs delayed messages
        // that fall due within it, not only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static Fragment shown(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.main_fraime);
    }

    /**
     * performIdentifierAction fires the menu item as though it were tapped, which reaches the
     * activity's navigation listener.
     */
    private static void select(MainActivity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    private static void click(MainActivity activity, String key) {
        // The cast assumes settings are on screen; with any other fragment it throws
        // ClassCastException.
        PreferenceFragment settings = (PreferenceFragment) shown(activity);
        // performClick on a SwitchPreference flips its checked state, stores it and notifies the
        // listeners.
        settings.findPreference(key).performClick(settings.getPreferenceScreen());
        idle();
    }

    private static void type(MainActivity activity, String pin) {
        // Keys are found by their label, so every child must be a Button whose text is one digit;
        // for "1234" the buttons 1, 2, 3 and 4 are clicked in that order.
        ViewGroup keypad = (ViewGroup) shown(activity).getView().findViewById(R.id.pin_lock_view);
        for (char digit : pin.toCharArray()) {
            for (int i = 0; i < keypad.getChildCount(); i++) {
                Button key = (Button) keypad.getChildAt(i);
                if (key.getText().toString().equals(String.valueOf(digit))) {
                    key.performClick();
                }
            }
        }
        idle();
    }

    private static String prompt(MainActivity activity) {
        // profile_name holds the prompt line of the lock screen.
        return ((TextView) shown(activity).getView().findViewById(R.id.profile_name)).getText().toString();
    }

    private static void assertExits(int status, Runnable action) {
        try {
            action.run();
            // fail throws AssertionError, which this catch does not take, so an action that
            // returns fails the test.
            fail("the app did not exit");
        } catch (SecurityException e) {
            // An exit with another status fails here, because the message differs.
            assertEquals("exit " + status, e.getMessage());
        }
    }

    @Test
    public void firstLaunchOpensSettingsAndLaterLaunchesOpenHome() {
        MainActivity activity = launch();
        // The default of true proves that launch itself stored false.
        assertFalse(prefs.getBoolean("first", true));
        assertTrue(shown(activity) instanceof SettingsFragment);
        assertTrue(activity.getSupportActionBar().isShowing());
        // A second launch in the same test sees first=false and opens home.
        assertTrue(shown(launch()) instanceof HomeFragment);
    }

    // Robolectric draws no frames: computeScroll is what a frame would run to move the drawer.
    private static void pressHome(MainActivity activity, DrawerLayout drawer) {
        // android.R.id.home is the action bar's home button.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        idle();
        drawer.computeScroll();
        idle();
    }

    @Test
    public void homeButtonTogglesTheDrawerAndHomeShowsHomeFragment() {
        MainActivity activity = launch();
        DrawerLayout drawer = activity.findViewById(R.id.drawerLlayout);
        pressHome(activity, drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        pressHome(activity, drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        select(activity, R.id.nav_home);
        assertTrue(shown(activity) instanceof HomeFragment);
    }

    @Test
    public void settingsHoldTheirSwitchesAndStoreThem() {
        MainActivity activity = launch();
        PreferenceFragment settings = (PreferenceFragment) shown(activity);
        // All six keys must be switches, and a missing key fails because null is not an instance.
        for (String key : new String[]{"fullscreen", "kioskmode", "autounlock", "keepscreenon", "autostart", "pincode"}) {
            assertTrue(key, settings.findPreference(key) instanceof SwitchPreference);
        }
        // getKey would throw on null, so this line proves that resetownerapp exists without fixing
        // its type.
        assertEquals("resetownerapp", settings.findPreference("resetownerapp").getKey());
        click(activity, "fullscreen");
        // From the default of off, one click must store true.
        assertTrue(prefs.getBoolean("fullscreen", false));
    }

    @Test
    public void storedSettingsAreAppliedAtLaunchAndUndoneOnHome() {
        prefs.edit().putBoolean("fullscreen", true).putBoolean("kioskmode", true)
                .putBoolean("autounlock", true).putBoolean("keepscreenon", true).commit();
        MainActivity activity = launchLater();
        // The flags are taken before the home selection, so the unlock check sees the launch
        // state.
        int flags = activity.getWindow().getAttributes().flags;
        // The system UI visibility must equal exactly these three flags, with no others.
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY,
                activity.getWindow().getDecorView().getSystemUiVisibility());
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.getLockTaskModeState());
        // Masking keeps the check to these four window flags and ignores any others the window
        // carries.
        int unlock = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertEquals(unlock, flags & unlock);

        // autounlock stays on; only the three cleared settings are checked after home re-applies
        // the preferences.
        prefs.edit().putBoolean("fullscreen", false).putBoolean("kioskmode", false).putBoolean("keepscreenon", false).commit();
        select(activity, R.id.nav_home);
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.getLockTaskModeState());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void kioskModeWhitelistsThePackageWhenDeviceOwner() {
        ComponentName admin = new ComponentName(app, MyAdmin.class);
        // Device ownership is set before the launch so that kiosk mode takes the path that
        // registers lock-task packages.
        shadowOf(dpm).setDeviceOwner(admin);
        prefs.edit().putBoolean("kioskmode", true).commit();
        launchLater();
        assertEquals(app.getPackageName(), dpm.getLockTaskPackages(admin)[0]);
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.getLockTaskModeState());
    }

    @Test
    public void samePinTwiceStoresItAndSwitchingOffResetsIt() {
        MainActivity activity = launch();
        click(activity, "pincode");
        // Prompts and toasts are compared verbatim.
        assertEquals("Create you PIN code", prompt(activity));
        type(activity, "1234");
        assertEquals("Retry your PIN code", prompt(activity));
        type(activity, "1234");
        assertEquals("Pin code complete!", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("pincode", false));
        assertEquals("1234", prefs.getString("pincodevalue", null));
        assertTrue(shown(activity) instanceof SettingsFragment);

        click(activity, "pincode");
        assertFalse(prefs.getBoolean("pincode", true));
        // Switching off stores the four-character string "null" rather than removing the key; in
        // differentPinsStoreNothing nothing is stored and the default null comes back.
        assertEquals("null", prefs.getString("pincodevalue", null));
    }

    @Test
    public void differentPinsStoreNothing() {
        MainActivity activity = launch();
        click(activity, "pincode");
        type(activity, "1234");
        type(activity, "4321");
        assertEquals("Pin code does not match, try again!", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("pincode", true));
        // The null default shows the key was never written.
        assertNull(prefs.getString("pincodevalue", null));
        assertTrue(shown(activity) instanceof SettingsFragment);
    }

    @Test
    public void pinGateKeepsSettingsAndExitBehindThePin() {
        prefs.edit().putBoolean("pincode", true).putString("pincodevalue", "1234").commit();
        final MainActivity activity = launchLater();
        select(activity, R.id.nav_settings);
        assertEquals("Enter PIN code", prompt(activity));
        // A wrong PIN leaves the lock screen in place and shows only a toast.
        type(activity, "1111");
        assertEquals("Fail: incorrect pin code!", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity) instanceof LockFragment);
        type(activity, "1234");
        assertTrue(shown(activity) instanceof SettingsFragment);

        // With a PIN set, exit first shows the lock screen, and only the correct PIN then ends the
        // app with status 0.
        select(activity, R.id.nav_exit);
        assertTrue(shown(activity) instanceof LockFragment);
        assertExits(0, new Runnable() {
            @Override
            public void run() {
                type(activity, "1234");
            }
        });
    }

    @Test
    public void exitWithoutPinEndsTheApp() {
        final MainActivity activity = launchLater();
        assertExits(0, new Runnable() {
            @Override
            public void run() {
                // With no PIN, choosing exit ends the app at once.
                select(activity, R.id.nav_exit);
            }
        });
    }

    @Test
    public void resetOwnerClearsTheDeviceOwnerOnlyWhenItIsOne() {
        MainActivity activity = launch();
        // With no device owner set, reset only reports that.
        click(activity, "resetownerapp");
        assertEquals("App not owner device!", ShadowToast.getTextOfLatestToast());
        shadowOf(dpm).setDeviceOwner(new ComponentName(app, MyAdmin.class));
        click(activity, "resetownerapp");
        assertEquals("Clear device owner app: ok!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bootStartsTheAppOnlyWithAutostart() {
        // The boot broadcast reaches the app's receiver, which checks autostart.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        prefs.edit().putBoolean("autostart", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // NEW_TASK is required when an activity is started from a context that is not an activity,
        // as a receiver is.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void crashSchedulesARestartAndEndsTheProcess() {
        // The activity is launched first so the app's default uncaught-exception handler is in
        // place; the test calls that handler directly rather than throwing.
        launch();
        assertExits(1, new Runnable() {
            @Override
            public void run() {
                Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException());
            }
        });
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm's PendingIntent must wrap an intent naming MainActivity.
        Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    }
}
