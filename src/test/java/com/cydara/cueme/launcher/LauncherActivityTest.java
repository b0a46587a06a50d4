/*
 * Robolectric tests that start the launcher activity inside a ContainerHost and check how
 * component events travel between components and the web layer's listener. Calls sent in by source
 * and type get answers carrying the same target, and an unknown source is refused. The tests also
 * check that battery reporting and component replies survive going to the background, a save and
 * restart, and recreation. Permission answers, activity results and started container activities
 * return to their callers through the static Application entry points. Most assertions read events
 * through types, which empties the host's list so that each check sees only what came after the
 * previous one.
 */
package com.cydara.cueme.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BatteryManager;

import com.cydara.cueme.im.IMEvent;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.gui.CuemeActivity;
import com.cydara.mmi.gui.ICuemeStartActivityForResultCallback;
import com.cydara.mmi.gui.IRuntimePermissionsResult;
import com.cydara.mmi.log.CuemeLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

  /**
   * Renders each collected event as "source:type" in arrival order, then clears host.events, so a
   * second call returns only later events.
   */
  private static List<String> types(ContainerHost host) {

    List<String> types = new ArrayList<>();

    for (IMEvent event : host.events) {

      types.add(event.getSource() + ":" + event.getTypeStr());
    }

    host.events.clear();
    return types;
  }

  @Test
  public void startsTheComponentsAndHandsEventsBothWays() {

    ContainerHost host = new ContainerHost();

    assertEquals("AgentMobile", host.im().getAppContext());
    assertSame(host.launcher.get(), Application.getContext());
    // containsAll lets other startup events, and their order, pass.
    assertTrue(types(host).containsAll(
        List.of("x-device:containerForeground", "x-device:applicationForeground")));

    // send returns true when the source names a known component; the reply event carries the
    // caller's target back.
    assertTrue(host.send("x-device", "getMemoryDetails", "t1", null));
    assertEquals("t1", host.next("getMemoryDetailsSuccess").getTarget());
    assertFalse(host.send("x-unknown", "getMemoryDetails", "t1", null));
  }

  @Test
  public void eventsRaisedBeforeTheWebLayerListensAreHeldForIt() {

    // Built without ContainerHost, so no listener exists until setup is done; the startup events
    // must be held and replayed when setEventListener is called.
    LauncherActivity launcher =
        org.robolectric.Robolectric.buildActivity(LauncherActivity.class).setup().get();
    final List<String> seen = new ArrayList<>();

    launcher.getIM().setEventListener(new com.cydara.cueme.im.IM.EventListener() {

      @Override
      public void onEvent(IMEvent event) {

        seen.add(event.getSource() + ":" + event.getTypeStr());
      }
    });

    // Only the first two replayed events are checked, in order.
    assertEquals(List.of("x-device:containerForeground", "x-device:applicationForeground"),
        seen.subList(0, 2));
  }

  @Test
  public void backgroundForegroundAndRecreationKeepBatteryReporting() {

    // A sticky broadcast is delivered to later receivers too; level 3 of scale 4 is reported as
    // 3/4 = "0.75".
    RuntimeEnvironment.getApplication().sendStickyBroadcast(
        new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 3)
            .putExtra(BatteryManager.EXTRA_SCALE, 4));
    ContainerHost host = new ContainerHost();
    host.send("x-device", "enableBatteryStatusReporting", null, "true");
    assertEquals("0.75", host.next("batteryStatus").getData());
    // Lets the enabling settle, then drops its events so the pause is checked alone.
    host.settle(300);
    host.events.clear();

    host.launcher.pause();
    host.settle(300);
    assertEquals(List.of("x-device:applicationBackground", "x-device:containerBackground"),
        types(host));
    host.launcher.resume();
    host.settle(300);
    // On resume the current battery status is reported between the container and application
    // foreground events.
    assertEquals(List.of("x-device:containerForeground", "x-device:batteryStatus",
        "x-device:applicationForeground"), types(host));

    // After recreation a new level of 1 of 4 still comes out as "0.25", without enabling reporting
    // again.
    host.recreate();
    host.events.clear();
    RuntimeEnvironment.getApplication().sendStickyBroadcast(
        new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 1)
            .putExtra(BatteryManager.EXTRA_SCALE, 4));
    assertEquals("0.25", host.next("batteryStatus").getData());
  }

  @Test
  public void componentsSavedWhileStoppedWorkAgainAfterRestart() {

    ContainerHost host = new ContainerHost();
    // The state is saved while stopped, and the same activity is then restarted, not recreated.
    host.launcher.pause().stop().saveInstanceState(new android.os.Bundle());
    host.launcher.restart().start().resume();
    host.events.clear();

    host.send("x-device", "getMemoryDetails", "t2", null);

    assertEquals("t2", host.next("getMemoryDetailsSuccess").getTarget());
  }

  @Test
  public void permissionAnswersReachTheCallerWithItsContextData() {

    // The host denies CAMERA, so one grant result of each kind is expected.
    ContainerHost host = new ContainerHost(Collections.singleton("android.permission.CAMERA"));
    final Object[] answer = new Object[3];
    HashMap<String, Object> contextData = new HashMap<>();
    contextData.put("target", "t1");

    Application.requestPermissions(42,
        new String[] {"android.permission.CAMERA", "android.permission.RECORD_AUDIO"}, contextData,
        new IRuntimePermissionsResult() {

          @Override
          public void onRequestPermissionsResult(int requestCode, String[] permissions,
              int[] grantResults, HashMap<String, Object> data) {

            answer[0] = requestCode;
            answer[1] = grantResults;
            answer[2] = data;
          }
        }, CuemeLogger.getLogger("test"));
    host.settle(300);

    assertEquals(42, answer[0]);
    // Grant results follow the order of the requested permissions.
    assertArrayEquals(new int[] {PackageManager.PERMISSION_DENIED,
        PackageManager.PERMISSION_GRANTED}, (int[]) answer[1]);
    // The caller gets back its own map instance, not a copy.
    assertSame(contextData, answer[2]);
  }

  @Test
  public void activityResultsReachTheCaller() {

    ContainerHost host = new ContainerHost();
    final int[] answer = new int[2];
    Intent request = new Intent("com.example.PICK");

    Application.startActivityForResult(request, 2001, new ICuemeStartActivityForResultCallback() {

      @Override
      public void onActivityResult(int requestCode, int resultCode, Intent data) {

        answer[0] = requestCode;
        answer[1] = resultCode;
      }
    });
    host.settle(200);

    // No app here answers com.example.PICK: the host hands back what Android gives as the user
    // leaves it.
    assertArrayEquals(new int[] {2001, Activity.RESULT_CANCELED}, answer);
  }

  /**
   * A container activity that keeps what it was given.
   */
  public static class ShownActivity extends CuemeActivity {

    /**
     * Compared by identity with the map passed to startActivity.
     */
    HashMap<String, Object> params;

    @Override
    protected void onCreate(HashMap<String, Object> params) {

      this.params = params;
    }
  }

  @Test
  public void startedActivitiesGetTheirParamsAndAreTheDelegateWhileShown() {

    ContainerHost host = new ContainerHost();
    HashMap<String, Object> params = new HashMap<>();
    params.put("logger", CuemeLogger.getLogger("test"));

    new ApplicationContext(host.launcher.get())
        .startActivity("x-camera", ShownActivity.class, null, params);
    host.settle(300);

    // host.started holds the activities started so far; this one is the first.
    ShownActivity shown = (ShownActivity) host.started.get(0).get();
    assertSame(params, shown.params);
    // While shown, the started activity is the delegate context.
    assertSame(shown, Application.getDelegateContext());

    // Finishing removes it from host.started and clears the delegate.
    shown.finishActivity();
    host.settle(300);
    assertTrue(host.started.isEmpty());
    assertNull(Application.getDelegateContext());
  }
}
