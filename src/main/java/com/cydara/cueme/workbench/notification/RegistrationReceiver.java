package com.cydara.cueme.workbench.notification;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cydara.cueme.launcher.LauncherActivity;
import com.cydara.cueme.workbench.notifyutil.NotificationUtils;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.notifications.NotificationComponent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives what the push service sends the app: the registration result, whose
 * "registration_id" is kept as the notification token, and the pushes, which go to the
 * notification component as a JSON object of their extras. A push whose "data" is a TSR session
 * command ("tssession=start" or "stop") goes to onTsrNotificationReceived, any other to
 * onNotificationReceived.
 */
public class RegistrationReceiver extends BroadcastReceiver {

  public static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
  public static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

  private static final Logger logger = CuemeLogger.getLogger("com.cydara");

  @Override
  public void onReceive(Context context, Intent intent) {

    if (REGISTRATION.equals(intent.getAction())) {

      if (intent.hasExtra("registration_id")) {

        NotificationUtils.setNotifToken(intent.getStringExtra("registration_id"));

      } else {

        logger.error("RegistrationReceiver : registration failed: %s",
            intent.getStringExtra("error"));
      }

    } else if (RECEIVE.equals(intent.getAction())) {

      Activity main = Application.getContext();
      NotificationComponent component = main instanceof LauncherActivity
          ? (NotificationComponent) ((LauncherActivity) main).getIM().getComponent("x-notification")
          : null;

      if (component == null) {

        logger.error("RegistrationReceiver : no notification component, push dropped");
        return;
      }

      JSONObject push = new JSONObject();
      Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();

      for (String key : extras.keySet()) {

        try {

          push.put(key, String.valueOf(extras.get(key)));

        } catch (JSONException e) {

          logger.error("RegistrationReceiver : extra %s", key, e);
        }
      }

      if (push.optString("data").toLowerCase().startsWith("tssession=")) {

        component.onTsrNotificationReceived(push);

      } else {

        component.onNotificationReceived(push.toString());
      }
    }
  }
}
