package ru.syvora.intrahousekiosk;

import android.app.admin.DeviceAdminReceiver;

/**
 * This class is subclass {@link DeviceAdminReceiver}
 */

public class MyAdmin extends DeviceAdminReceiver {

}
