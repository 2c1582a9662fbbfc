/*
 * Runs the kiosk screen: a navigation drawer switches one frame between home, settings and exit.
 * Stored preferences decide fullscreen, lock task mode, showing over the keyguard and keeping the
 * screen on, and they are re-applied at start and whenever home is chosen. Settings and exit can
 * be gated by a PIN: the chosen item is kept in mSelectMenu, and checkSecurity shows LockFragment
 * with the entry prompt. LockFragment then calls back checkPinCode, setPinCode or failPinCode, and
 * it reads pincodetext when its view is created, so that text must be set before the fragment is
 * shown.
 */
package ru.syvora.intrahousekiosk;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

/**
 * This class interacts with application components (receivers, activity) for implement kiosk mode
 */

public class MainActivity extends AppCompatActivity {
    private DrawerLayout mDrawerLayout;
    private NavigationView mNavigationView;
    private FrameLayout mMainFrame;
    private ActionBarDrawerToggle mToggle;
    private LockFragment lockFragment;
    private HomeFragment homeFragment;
    private SettingsFragment settingsFragment;
    /**
     * The prompt LockFragment reads: the "Enter PIN code" value puts it in verify mode, and any
     * other value puts it in create mode.
     */
    private String pincodetext;
    /**
     * Menu id the user last chose. After a PIN check, checkSecurity and checkPinCode use it to
     * decide whether to open settings or end the process. It stays 0 until an item is chosen.
     */
    private int mSelectMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed before the rest of setup, so an uncaught exception on any thread without its
        // own handler goes to TryMe, which schedules this activity again and exits.
        Thread.setDefaultUncaughtExceptionHandler(new TryMe(getApplicationContext(), MainActivity.class));
        setContentView(R.layout.activity_main);
        init();
    }

    public void init() {
        mDrawerLayout = findViewById(R.id.drawerLlayout);
        mNavigationView = findViewById(R.id.navigationView);
        mMainFrame = findViewById(R.id.main_fraime);

        // Starts in create mode; checkSecurity switches to the entry prompt only when a PIN is
        // enabled.
        pincodetext = "Create you PIN code";
        homeFragment = new HomeFragment();
        settingsFragment = new SettingsFragment();
        lockFragment = new LockFragment();
        mToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.open, R.string.close);
        mDrawerLayout.addDrawerListener(mToggle);
        mToggle.syncState();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#2e7cb1")));
        // Preferences are applied before the first fragment is shown, so fullscreen and lock task
        // mode take effect at launch.
        settingAcivate();
        startScreen();

        mNavigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                mDrawerLayout.closeDrawers();
                switch (item.getItemId()) {

                    case R.id.nav_home:
                        mSelectMenu = R.id.nav_home;
                        // Re-reading the preferences on home means changes made on the settings
                        // screen take effect when the user returns.
                        settingAcivate();
                        item.setChecked(true);
                        setFragment(homeFragment);
                        return true;

                    case R.id.nav_settings:
                        mSelectMenu = R.id.nav_settings;
                        item.setChecked(true);
                        // Shows the action bar again, in case fullscreen hid it, so the drawer
                        // toggle stays reachable on the settings or lock screen.
                        settingsClear();
                        checkSecurity();
                        return true;

                    case R.id.nav_exit:
                        mSelectMenu = R.id.nav_exit;
                        item.setChecked(true);
                        settingsClear();
                        checkSecurity();
                        return true;
                }
                return false;
            }
        });
    }

    public void startScreen() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // "first" defaults to true, so a fresh install or cleared data takes this branch once, and
        // the flag is written before the fragments change.
        Boolean switchPrefFirstStart = prefs.getBoolean("first", true);
        if (switchPrefFirstStart) {

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("first", false);
            editor.commit();

            setFragment(lockFragment);
            mNavigationView.setCheckedItem(R.id.nav_settings);
            // Both replace transactions run in order, so the later one leaves the settings screen
            // in the frame on first launch.
            setFragment(settingsFragment);
        } else {
            mNavigationView.setCheckedItem(R.id.nav_home);
            setFragment(homeFragment);
        }
    }


    public void checkSecurity() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        Boolean checkPinCode = prefs.getBoolean("pincode", false);

        // If using security pin code
        if (checkPinCode) {
            pincodetext = "Enter PIN code";
            setFragment(lockFragment);

        } else {

            // With no PIN enabled, settings opens directly and exit ends the process without a
            // prompt.
            if (mSelectMenu == R.id.nav_settings) {
                setFragment(settingsFragment);
            }

            if (mSelectMenu == R.id.nav_exit){
                System.exit(0);
            }
        }
    }

    public void checkPinCode(String pin) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // "null" is the placeholder stored when no PIN exists, and _lockPinNew also writes it. The
        // typed PIN is matched as a plain string against the stored value.
        String oldPinCode = prefs.getString("pincodevalue", "null");

        if (oldPinCode.equals(pin)) {
            if (mSelectMenu == R.id.nav_settings) {
                setFragment(settingsFragment);
            }
            if (mSelectMenu == R.id.nav_exit){
                System.exit(0);
            }
        } else {
            // On a mismatch the lock screen stays and mSelectMenu is kept, so the next correct
            // entry still goes to the chosen item.
            Toast.makeText(MainActivity.this, "Fail: incorrect pin code!", Toast.LENGTH_SHORT).show();
        }
    }

    private void settingsClear() {
        getSupportActionBar().show();
    }

    private void settingAcivate() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // All four switches default to false, so nothing kiosk-related happens until the user
        // enables them in settings.
        Boolean switchPrefFullScreen = prefs.getBoolean("fullscreen", false);
        Boolean switchPrefKioskMode = prefs.getBoolean("kioskmode", false);
        Boolean switchPrefUnlock = prefs.getBoolean("autounlock", false);
        Boolean switchPrefScreenOn = prefs.getBoolean("keepscreenon", false);

        if (switchPrefFullScreen) {
            hideSystemUI();
            getSupportActionBar().hide();
        } else {
            getSupportActionBar().show();
        }

        if (switchPrefKioskMode) {
            _startLockTask();
        } else {
            // Turning kiosk mode off ends an active lock task the next time preferences are
            // applied, for example when home is chosen.
            _stopLockTask();
        }
        if (switchPrefUnlock) {
            // There is no else branch, and this class never clears the keyguard flags, so once set
            // they stay on this window.
            unlockScreen();
        }

        if (switchPrefScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }


    // Turning on the screen and showing the activity over the keyguard
    public void unlockScreen() {
        Window window = getWindow();
        // Passing the same bits as both value and mask sets exactly these three flags and leaves
        // the window's other flags unchanged.
        window.setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    public void _stopLockTask() {
        // Lock task APIs exist from API 21 (Lollipop); on older versions this does nothing.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (am.isInLockTaskMode()) {
                stopLockTask();
            }
        }
    }

    public void _startLockTask() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

            // Skipping an active lock task avoids calling startLockTask again each time home
            // re-applies the preferences.
            if (!am.isInLockTaskMode()) {
                DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
                ComponentName cn = new ComponentName(this, MyAdmin.class);

                // As device owner, whitelisting the package lets startLockTask pin the app without
                // asking the user. Otherwise startLockTask falls back to screen pinning, which
                // asks for confirmation and lets the user leave it.
                if (dpm.isDeviceOwnerApp(getPackageName())) {
                    dpm.setLockTaskPackages(cn, new String[]{getPackageName()});
                    startLockTask();
                } else {
                    startLockTask();
                }
            }
        } else {
            Toast.makeText(MainActivity.this, "Kiosk mode not supported this platforms (Android 5+)", Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressLint("NewApi")
    public void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(
                // Hide nav bar
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        // Hide status bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        // Bars reappear only transiently on swipe
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
    }

    private void setFragment(Fragment fragment) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // replace removes whatever is in main_fraime, so only one of the reused home, settings and
        // lock instances is attached there at a time.
        ft.replace(R.id.main_fraime, fragment);
        ft.commit();
    }

    /**
     * If a PIN is enabled, it is switched off and the lock screen opens in create mode; the old
     * value stays stored until setPinCode overwrites it. If no PIN is enabled, the stored value is
     * reset to the "null" placeholder.
     */
    public void _lockPinNew() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        Boolean checkPinCode = prefs.getBoolean("pincode", false);

        if (checkPinCode) {
            pincodetext = "Create you PIN code";
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("pincode", false);
            editor.commit();
            setFragment(lockFragment);

        } else {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("pincodevalue", "null");
            editor.commit();
        }
    }

    public void setPinCode(String pin) {
        pincodetext = "Create you PIN code";
        Toast.makeText(MainActivity.this, "Pin code complete!", Toast.LENGTH_SHORT).show();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor editor = prefs.edit();
        // The flag and the value go out in one commit, so a reader does not see the flag set
        // without its PIN.
        editor.putBoolean("pincode", true);
        editor.putString("pincodevalue", pin);
        editor.commit();
        setFragment(settingsFragment);
    }

    public void failPinCode() {
        // Nothing is stored on a mismatch, and the settings screen is shown again.
        pincodetext = "Create you PIN code";
        Toast.makeText(MainActivity.this, "Pin code does not match, try again!", Toast.LENGTH_SHORT).show();
        setFragment(settingsFragment);
    }

    public String getPinText() {
        return pincodetext;
    }


    private void disabledKioskMode() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes taps on the home button to open or close the drawer; other items
        // fall through to the default handling.
        if (mToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
