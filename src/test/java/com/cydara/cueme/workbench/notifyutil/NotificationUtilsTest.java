/*
 * Checks the two ways NotificationUtils registers for push messages and how the resulting token is
 * kept. By default it broadcasts a registration intent carrying the configured sender. With
 * notification.enableFCM set to false it starts a service in the Google services framework
 * package, handing it a PendingIntent aimed at RegistrationReceiver. A blank sender id makes
 * registration throw. The second test broadcasts a registration result and reads the token back.
 * Teardown clears both system properties because they are JVM-wide.
 */
package com.cydara.cueme.workbench.notifyutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.cydara.cueme.launcher.ContainerHost;
import com.cydara.cueme.workbench.notification.RegistrationReceiver;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationUtilsTest {

  private ContainerHost host;

  @Before
  public void start() {

    host = new ContainerHost();
  }

  @After
  public void stop() {

    host.finish();
    // System properties outlive the test, so both must be cleared or the next test would see the
    // non-FCM path.
    System.clearProperty("notification.enableFCM");
    System.clearProperty("notification.sender.id");
  }

  @Test
  public void registrationGoesToFcmOrToTheRegistrationService() {

    Activity activity = host.launcher.get();

    NotificationUtils.registerForNotifications(activity);
    List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    // The newest broadcast is the one this call just sent.
    Intent fcm = sent.get(sent.size() - 1);
    assertEquals("cueme.android.fcm.intent.REGISTRATION", fcm.getAction());
    assertTrue(fcm.hasCategory("com.chubb.na.agentmobile"));
    // With no notification.sender.id property, the sender comes from the app configuration.
    assertEquals("YOUR_FCM_SENDER_ID", fcm.getStringExtra("sender"));

    System.setProperty("notification.enableFCM", "false");
    NotificationUtils.registerForNotifications(activity);
    Intent register = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    assertEquals("com.google.android.gsf", register.getPackage());
    // The "app" extra is the reply PendingIntent; its saved intent shows where the registration
    // result will be delivered.
    PendingIntent reply = register.getParcelableExtra("app");
    assertEquals(RegistrationReceiver.class.getName(),
        shadowOf(reply).getSavedIntent().getComponent().getClassName());

    // A sender id of only whitespace counts as missing and raises a RuntimeException.
    System.setProperty("notification.sender.id", " ");
    assertThrows(RuntimeException.class,
        () -> NotificationUtils.registerForNotifications(activity));
  }

  @Test
  public void theRegistrationResultIsKeptAsTheToken() {

    assertTrue(NotificationUtils.isUsingNotifications());

    RuntimeEnvironment.getApplication().sendBroadcast(
        new Intent(RegistrationReceiver.REGISTRATION).putExtra("registration_id", "token-1"));
    // Settling runs the main looper so the broadcast reaches the receiver before the token is
    // read.
    host.settle(200);

    assertEquals("token-1", NotificationUtils.getNotifToken());
  }
}
