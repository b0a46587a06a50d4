/*
 * Tests the device component through "x-device" events: battery and power broadcasts, a screen
 * capture, memory and storage details backed by Robolectric shadows, and orientation events fed in
 * as gravity through host.tilt. Before each host is built, a sticky battery broadcast at 45 of 100
 * is sent, which sets the level reported first. ask waits for one event, and assertEvent checks
 * its source, type and data.
 */
package com.cydara.mmi.devicecomponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Environment;

import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.launcher.ContainerHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DeviceComponentTest {

  private final Context app = RuntimeEnvironment.getApplication();
  private ContainerHost host;

  @Before
  public void start() {

    // Sticky, so the component finds this level on registration and first reports "0.45".
    app.sendStickyBroadcast(battery(45));
    host = new ContainerHost();
    host.events.clear();
  }

  @After
  public void stop() {

    host.finish();
  }

  private static Intent battery(int level) {

    // With scale 100 the reported value is level divided by scale: 45 becomes "0.45" and 5 becomes
    // "0.05".
    return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
        .putExtra(BatteryManager.EXTRA_SCALE, 100);
  }

  private IMEvent ask(String type, String target, String data) {

    assertTrue(host.send("x-device", type, target, data));
    return host.next(1000);
  }

  private void assertEvent(String type, Object data, IMEvent event) {

    assertNotNull("expected " + type, event);
    assertEquals("x-device", event.getSource());
    assertEquals(type, event.getTypeStr());
    assertEquals(data, event.getData());
  }

  @Test
  public void batteryReportingAndPowerEvents() {

    // " TRUE " with spaces and in capitals still enables reporting, and the reply is the current
    // level as a string.
    assertEvent("batteryStatus", "0.45", ask("enableBatteryStatusReporting", "b", " TRUE "));

    app.sendStickyBroadcast(battery(50));
    // The new sticky level 50/100 is reported as "0.5".
    assertEvent("batteryStatus", "0.5", host.next(1000));

    app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
    assertEvent("powerConnected", null, host.next(1000));
    app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW)
        .putExtra(BatteryManager.EXTRA_LEVEL, 5).putExtra(BatteryManager.EXTRA_SCALE, 100));
    assertEvent("batteryLow", "0.05", host.next(1000));

    // Disabling sends no reply, and later power broadcasts produce no event.
    assertNull(ask("enableBatteryStatusReporting", "b", "false"));
    app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
    assertNull(host.next(500));
  }

  @Test
  public void eachBatteryBroadcastArrivesOnceAfterForegroundAndEnable() {

    // Enabling twice, then settling and clearing, drops the initial reports. The single disconnect
    // must then give exactly one event, not one per enable.
    ask("enableBatteryStatusReporting", "b", "true");
    ask("enableBatteryStatusReporting", "b", "true");
    host.settle(500);
    host.events.clear();

    app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
    host.settle(500);

    assertEquals(1, host.events.size());
    assertEquals("powerDisconnected", host.events.poll().getTypeStr());
  }

  @Test
  public void screenCaptureSendsCompleteThenTheScreenshot() {

    // The complete event arrives first with null data, then the screenshot bitmap, as wide as the
    // activity's decor view.
    assertEvent("onScreenCaptureComplete", null, ask("startScreenCapture", "s", null));

    IMEvent screenshot = host.next(1000);
    assertEquals("screenshot", screenshot.getTypeStr());
    Bitmap bitmap = (Bitmap) screenshot.getData();
    assertEquals(host.launcher.get().getWindow().getDecorView().getWidth(), bitmap.getWidth());
  }

  @Test
  public void memoryDetails() throws Exception {

    ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
    // Available memory of 1000 is above the threshold of 200, and lowMemory is expected false.
    info.totalMem = 4000;
    info.availMem = 1000;
    info.threshold = 200;
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);

    IMEvent event = ask("getMemoryDetails", "m1", null);

    assertEquals("getMemoryDetailsSuccess", event.getTypeStr());
    assertEquals("m1", event.getTarget());
    JSONObject memory = (JSONObject) event.getData();
    assertEquals(4000, memory.getLong("total"));
    assertEquals(1000, memory.getLong("available"));
    assertFalse(memory.getBoolean("lowMemory"));
  }

  @Test
  public void storageDetails() throws Exception {

    // The arguments are block count, free blocks and available blocks. The totals use the block
    // count and "available" uses available blocks, so internal is 100 and 30 blocks, not the 40
    // free.
    ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 40, 30);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    ShadowStatFs.registerStats(app.getExternalFilesDir(null), 50, 20, 10);

    IMEvent event = ask("getStorageDetails", "s1", null);

    assertEquals("getStorageDetailsSuccess", event.getTypeStr());
    assertEquals("s1", event.getTarget());
    JSONObject data = (JSONObject) event.getData();
    JSONObject internal = data.getJSONObject("internalStorage");
    assertEquals(100 * ShadowStatFs.BLOCK_SIZE, internal.getLong("total"));
    assertEquals(30 * ShadowStatFs.BLOCK_SIZE, internal.getLong("available"));
    JSONObject external = data.getJSONObject("externalStorage");
    assertTrue(external.getBoolean("isMounted"));
    assertEquals(50 * ShadowStatFs.BLOCK_SIZE, external.getLong("total"));
    assertEquals(10 * ShadowStatFs.BLOCK_SIZE, external.getLong("available"));
  }

  @Test
  public void unmountedExternalStorageReportsNothingThere() throws Exception {

    // With no mounted storage, isMounted is false and the total is 0.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);

    JSONObject external = ((JSONObject) ask("getStorageDetails", "s1", null).getData())
        .getJSONObject("externalStorage");

    assertFalse(external.getBoolean("isMounted"));
    assertEquals(0, external.getLong("total"));
  }

  @Test
  public void orientationChangesUntilDisabled() {

    ask("enableOrientationChangeEvents", "o", null);

    // Gravity along -x reads as landscapeLeft, along -y as portraitDown, along +x as
    // landscapeRight; along +z the device lies flat and no event is sent.
    host.tilt(-9.81f, 0, 0);
    assertEvent("deviceOrientationChanged", "landscapeLeft", host.next(1000));
    host.tilt(0, -9.81f, 0);
    assertEvent("deviceOrientationChanged", "portraitDown", host.next(1000));
    host.tilt(0, 0, 9.81f);
    assertNull("a device lying flat has no orientation", host.next(300));
    host.tilt(9.81f, 0, 0);
    assertEvent("deviceOrientationChanged", "landscapeRight", host.next(1000));

    // After disabling, a tilt gives no event.
    ask("disableOrientationChangeEvents", "o", null);
    host.tilt(0, 9.81f, 0);
    assertNull(host.next(300));
  }
}
