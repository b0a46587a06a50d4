/*
 * Exercises the x-notification component through a ContainerHost backed by a DMServer. The server
 * is seeded with notifications under two keys, and its URL reaches the component through the
 * dm.server.url system property. Tests cover reading and updating notification status, settings
 * and toasts, and notification channels. They also cover removing shown notifications, holding
 * pushes until the component is ready, and TSR pushes that switch debug logging. A final test
 * checks that events are still handled after the launcher is stopped and restarted.
 */
package com.cydara.mmi.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.cydara.cueme.im.IIMComponent;
import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.launcher.ContainerHost;
import com.cydara.cueme.workbench.notification.RegistrationReceiver;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;
import com.cydara.stubs.DMServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotificationComponentTest {

  private final Context app = RuntimeEnvironment.getApplication();
  private final NotificationManager manager =
      (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
  private DMServer dm;
  private ContainerHost host;

  @Before
  public void start() throws Exception {

    dm = new DMServer(new JSONObject("{\"AgentMobile\":[{\"id\":\"n1\",\"status\":\"unread\"},"
        + "{\"id\":\"n2\",\"status\":\"read\"}],\"Other\":[{\"id\":\"o1\",\"status\":\"unread\"}]}"));
    // start returns the server URL, which is published as a system property before the host is
    // built.
    System.setProperty("dm.server.url", dm.start());
    host = new ContainerHost();
    host.events.clear();
  }

  @After
  public void stop() {

    host.finish();
    dm.stop();
    System.clearProperty("dm.server.url");
    // Restores the global DEBUG level that the TSR test lowers to ERROR.
    CuemeLogger.setLevel(null, Logger.DEBUG);
  }

  private IMEvent ask(String type, String target, Object data, String reply) {

    assertTrue(host.send("x-notification", type, target, data));
    // Unlike the launchapp helper, this returns whatever next gives, possibly null, and leaves any
    // checks to the caller.
    return host.next(reply);
  }

  private void push(String key, String value) {

    // Pushes arrive as broadcasts of the receiver's RECEIVE action, carrying one string extra.
    app.sendBroadcast(new Intent(RegistrationReceiver.RECEIVE).putExtra(key, value));
  }

  @Test
  public void notificationsOfTheAppComeFromTheDmServerWhichKeepsStatusChanges() throws Exception {

    // Filtering on unread returns only n1: n2 is already read, and o1 sits under the other key.
    JSONArray unread = new JSONArray((String) ask("getNotifications", "t", "{\"status\":\"unread\"}",
        "getNotificationsResponse").getData());
    assertEquals(1, unread.length());
    assertEquals("n1", unread.getJSONObject(0).getString("id"));

    // The update is sent without awaiting a reply. The lookup of "n1, n2" then shows n1 as read
    // and, despite the space after the comma, still finds both ids.
    host.send("x-notification", "updateNotificationStatus", "t", "{\"id\":\"n1\",\"status\":\"read\"}");
    JSONArray both = new JSONArray((String) ask("getNotificationById", "t", "n1, n2",
        "getNotificationByIdResponse").getData());
    assertEquals("read", both.getJSONObject(0).getString("status"));
    assertEquals(2, both.length());

    // With the server stopped, getNotifications still replies, but with null data.
    dm.stop();
    assertNull(ask("getNotifications", "t", null, "getNotificationsResponse").getData());
  }

  @Test
  public void settingsAndToasts() {

    // With notifications disabled on the shadow manager, the settings reply reports authorized
    // false.
    shadowOf(manager).setNotificationsEnabled(false);
    assertEquals("{\"authorized\":false}",
        ask("getNotificationSettings", "s", null, "getNotificationSettingsSuccess").getData());

    // Toast fields map as follows: "long" to LENGTH_LONG, "topLeft" to TOP|LEFT gravity, and
    // offset-y 7 to the y offset.
    assertEquals("toast1", ask("showToast", "toast1", "{\"text\":\"Hi\",\"duration\":\"long\","
        + "\"align\":\"topLeft\",\"offset-x\":5,\"offset-y\":7}", "showToastSuccess").getTarget());
    assertEquals("Hi", ShadowToast.getTextOfLatestToast());
    Toast toast = ShadowToast.getLatestToast();
    assertEquals(Toast.LENGTH_LONG, toast.getDuration());
    assertEquals(Gravity.TOP | Gravity.LEFT, toast.getGravity());
    assertEquals(7, toast.getYOffset());

    // Data that is not a JSON request, here the number 42, fails on its target.
    assertEquals("toast2", ask("showToast", "toast2", 42, "showToastFail").getTarget());
  }

  @Test
  public void channelsAreCreatedReadAndDeletedAndShownNotificationsRemoved() throws Exception {

    // Creating a channel replies with its id; "high" and "secret" map to IMPORTANCE_HIGH and
    // VISIBILITY_SECRET.
    assertEquals("claims", ask("createNotificationChannel", "c", "{\"id\":\"claims\",\"importance\":"
        + "\"high\",\"visibility\":\"secret\",\"lightColor\":\"#ff0000\"}",
        "createNotificationChannelSuccess").getData());
    NotificationChannel claims = manager.getNotificationChannel("claims");
    assertEquals(NotificationManager.IMPORTANCE_HIGH, claims.getImportance());
    assertEquals(Notification.VISIBILITY_SECRET, claims.getLockscreenVisibility());

    // Reads the channel back as JSON and feeds it to create under a new id. The round trip keeps
    // lightColor #ff0000, which reads as Color.RED.
    JSONObject read = new JSONObject((String) ask("getNotificaitonChannel", "c",
        "{\"id\":\"claims\"}", "getNotificationChannelSuccess").getData());
    ask("createNotificationChannel", "c", read.put("id", "copy").toString(),
        "createNotificationChannelSuccess");
    assertEquals(Color.RED, manager.getNotificationChannel("copy").getLightColor());
    // Two channels exist at this point: claims and copy.
    assertEquals(2, new JSONArray((String) ask("getAllNotificationChannel", "c", null,
        "getAllNotificationChannelsSuccess").getData()).length());

    ask("deleteNotificationChannel", "c", "{\"id\":\"claims\"}", "deleteNotificationChannelSuccess");
    assertNull(manager.getNotificationChannel("claims"));
    // After deletion the read gets a fail reply; the non-null check only proves that such a reply
    // came.
    assertNotNull(ask("getNotificaitonChannel", "c", "{\"id\":\"claims\"}",
        "getNotificationChannelFail"));
    assertNotNull(ask("createNotificationChannel", "c", "no json", "createNotificationChannelFail"));

    Notification shown = new Notification.Builder(app, "copy")
        .setSmallIcon(android.R.drawable.ic_dialog_info).build();
    manager.notify(7, shown);
    manager.notify(8, shown);
    // Removal takes the notification id as a string, so 7 goes while 8 stays until the remove-all
    // request.
    host.send("x-notification", "removeFromNotificationCenter", "r", "7");
    host.settle(300);
    assertEquals(1, shadowOf(manager).size());
    host.send("x-notification", "removeAllFromNotificationCenter", "r", null);
    host.settle(300);
    assertEquals(0, shadowOf(manager).size());
  }

  @Test
  public void pushesAreHeldUntilReady() {

    push("message", "m1");
    assertEquals("{\"message\":\"m1\"}", host.next("remoteNotification").getData());

    IIMComponent component = host.im().getComponent("x-notification");
    // After clearStateInfo the component holds pushes, so m2 and m3 raise nothing. The first
    // imReady then delivers only the latest, m3, and a second imReady delivers nothing.
    component.clearStateInfo();
    push("message", "m2");
    push("message", "m3");
    host.settle(300);
    assertTrue(host.events.isEmpty());

    component.imReady();
    assertEquals("{\"message\":\"m3\"}", host.next("remoteNotification").getData());
    component.imReady();
    assertNull(host.next(300));
  }

  @Test
  public void tsrPushesStartAndEndTheDebugLogSession() {

    // With the global level at ERROR, a TSSESSION=start push raises tsrStarted and debug lines
    // appear for the notifications tag. The lowercase stop push ends the session, after which a
    // settings request logs nothing there.
    CuemeLogger.setLevel(null, Logger.ERROR);
    push("data", "TSSESSION=start");
    assertNotNull(host.next("tsrStarted"));
    assertTrue(ShadowLog.getLogsForTag("com.cydara.mmi.notifications").stream()
        .anyMatch(log -> log.type == Log.DEBUG));

    push("data", "tssession=stop");
    assertNotNull(host.next("tsrCompleted"));
    ShadowLog.clear();
    host.send("x-notification", "getNotificationSettings", "s", null);
    host.next("getNotificationSettingsSuccess");
    assertTrue(ShadowLog.getLogsForTag("com.cydara.mmi.notifications").isEmpty());
  }

  @Test
  public void componentsSavedWhileStoppedHandleEventsAfterRestart() {

    // Saves state while the launcher is stopped and then restarts it; the component must still
    // answer afterwards.
    host.launcher.pause().stop().saveInstanceState(new Bundle());
    host.launcher.restart().start().resume();

    assertNotNull(ask("getNotificationSettings", "s", null, "getNotificationSettingsSuccess"));
  }
}
