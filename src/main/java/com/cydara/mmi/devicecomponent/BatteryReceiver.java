/*
 * Turns Android battery and power broadcasts into events raised through the owning
 * DeviceComponent, reading its logger and reportBatteryStatus flag directly. The component
 * registers and unregisters this receiver; onReceive matches each action and forwards it with a
 * battery fraction or no data.
 */
package com.cydara.mmi.devicecomponent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

final class BatteryReceiver extends BroadcastReceiver {

  private DeviceComponent component;

  BatteryReceiver(DeviceComponent component) {

    this.component = component;
  }

  private static float getBatteryFraction(Intent intent) {

    final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

    // The result is a fraction, not a percent: level 45 with scale 100 gives 0.45, sent on as the
    // string "0.45". When both extras are missing, -1 / -1 gives 1.0.
    return ((float) level / scale);
  }

  @Override
  public final void onReceive(Context context, Intent intent) {

    component.logger.debug("DeviceComponent : BatteryReceiver : intent: %s"
        + " :: Action : %s, mReportBatteryStatus_=%b", intent.toString(), intent.getAction(),
        component.reportBatteryStatus);

    String action = intent.getAction();

    // Battery related handling
    if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {

      // Periodic level updates are forwarded only while status reporting is on; the low, okay and
      // power actions below are forwarded regardless.
      if (component.reportBatteryStatus) {

        float percentage = getBatteryFraction(intent);
        component.sendEvent(DeviceComponent.BATTERY_STATUS, null, percentage + "");
      }

    } else if (Intent.ACTION_BATTERY_OKAY.equals(action)) {

      float percentage = getBatteryFraction(intent);
      component.sendEvent(DeviceComponent.BATTERY_OK, null, percentage + "");

    } else if (Intent.ACTION_BATTERY_LOW.equals(action)) {

      float percentage = getBatteryFraction(intent);
      component.sendEvent(DeviceComponent.BATTERY_LOW, null, percentage + "");

    } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {

      component.sendEvent(DeviceComponent.POWER_CONNECTED, null, null);

    } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {

      component.sendEvent(DeviceComponent.POWER_DISCONNECTED, null, null);
    }

    component.logger.debug("DeviceComponent : BatteryReceiver : onReceive() : End");
  }
}
