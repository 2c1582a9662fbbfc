/*
 * Builds the preference screen from the settings XML; its switch values land in the default
 * SharedPreferences that MainActivity and BootUpReceiver read. Two entries get click handlers:
 * "resetownerapp" gives up device-owner status, and "pincode" asks MainActivity to restart PIN
 * setup through _lockPinNew. The fragment must be hosted by MainActivity, since it casts
 * getActivity() to that class.
 */
package ru.syvora.intrahousekiosk;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

/**
 * This class set some preferences for this application
 */

public class SettingsFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        // Both keys must exist in the XML: findPreference returns null for a missing key, and the
        // listener calls below would then throw.
        Preference deleteOwnerOnDevice = getPreferenceManager().findPreference("resetownerapp");
        Preference pinCode = getPreferenceManager().findPreference("pincode");

        deleteOwnerOnDevice.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onPreferenceClick(Preference preference) {
                _clearDeviceOwnerApp();
                // Returning true marks the click as handled.
                return true;
            }
        });
        pinCode.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ((MainActivity)getActivity())._lockPinNew();
                return true;
            }
        });
    }


    /**
     * This method removes this app as the device owner
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void _clearDeviceOwnerApp() {
        // TargetApi only silences lint, so this runtime check is what keeps the device policy
        // calls off pre-Lollipop devices.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            DevicePolicyManager myDevicePolicyManager = (DevicePolicyManager) getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (myDevicePolicyManager.isDeviceOwnerApp(getActivity().getPackageName())) {
                // Once ownership is dropped, MainActivity's _startLockTask takes its non-owner
                // branch, so kiosk mode falls back to user-confirmed screen pinning.
                myDevicePolicyManager.clearDeviceOwnerApp(getActivity().getPackageName());
                Toast.makeText(getActivity(), "Clear device owner app: ok!", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), "App not owner device!", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), "Kiosk mode not supported this platforms (Android 5+)", Toast.LENGTH_SHORT).show();
        }
    }
}
