/*
 * Keeps two static power flags on MyApplication current from system battery and charger
 * broadcasts. After every broadcast it enables or disables the LocationPollingBroadcastReceiver
 * component, so location polling broadcasts are delivered only while power allows.
 */
package com.MIVEVEX.nl.services;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.MIVEVEX.chatapp.MyApplication;

public class PowerStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    	PackageManager pm = MyApplication.getContext().getPackageManager();
    	ComponentName componentName = new ComponentName(MyApplication.getContext().getPackageName(), LocationPollingBroadcastReceiver.class.getName());
        if (intent.getAction().equals(Intent.ACTION_BATTERY_LOW)) {
            MyApplication.batteryIsOkay = false;
        } else if (intent.getAction().equals(Intent.ACTION_BATTERY_OKAY)) {
            MyApplication.batteryIsOkay = true;
        } else if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
            MyApplication.deviceIsCharging = false;
        } else if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
            MyApplication.deviceIsCharging = true;
        }

        // The receiver stays on if either condition holds. For example, battery low while plugged
        // in gives false || true, so it is enabled; battery low and unplugged gives false, so it
        // is disabled. An unrecognised action leaves both flags as they were but still reapplies
        // the setting.
        boolean enableBroadcast = MyApplication.batteryIsOkay || MyApplication.deviceIsCharging;
        if(enableBroadcast) {
        	// DONT_KILL_APP keeps the app process alive when the component state changes.
        	pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }
        else {
        	pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
    }
}
