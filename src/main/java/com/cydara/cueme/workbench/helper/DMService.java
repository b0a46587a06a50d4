package com.cydara.cueme.workbench.helper;

import com.cydara.cueme.config.CuemeConfigurator;
import com.cydara.cueme.workbench.servicecore.EventNode;
import com.cydara.cueme.workbench.servicecore.ResourceFlagCodec;
import com.cydara.cueme.workbench.servicecore.ServiceUtils;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.HttpAgent;
import com.cydara.mmi.util.PropertyReader;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The device-management (DM) server's services for the hosted apps. Each call posts one DM event
 * (appName and data as its parameters) to the DM server and reads the event it answers with; an
 * "error" event, a failed request or a reply that does not parse gives null. The server's URL is
 * the "dm.server.url" setting, else CuemeConfigurator's; it is also ServiceUtils.serverUrl.
 */
public class DMService {

  private static final Logger logger = CuemeLogger.getLogger("com.cydara.cueme.workbench.helper");

  private final String url;

  public DMService() {

    url = PropertyReader.getProperty("dm.server.url", CuemeConfigurator.getDMServerUrl(null));
    ServiceUtils.serverUrl = url;
  }

  /**
   * @param data a JSON object of the fields the notifications must match, or null for all
   * @return the app's notifications
   */
  public JSONArray getNotifications(String appName, String data) {

    return notifications(send("getNotifications", appName, data));
  }

  /**
   * @param data notification ids, separated by commas
   */
  public JSONArray getNotificationsById(String appName, String data) {

    return notifications(send("getNotificationsById", appName, data));
  }

  /**
   * @param data {"id": notification id, "status": new status}
   * @return true when the server kept the change
   */
  public boolean updateNotificationStatus(String appName, String data) {

    return send("updateNotificationStatus", appName, data) != null;
  }

  private static JSONArray notifications(EventNode reply) {

    try {

      return reply == null ? null : new JSONArray(reply.getParam("notifications"));

    } catch (JSONException | NullPointerException e) {

      logger.error("DMService : no notifications in %s", reply.toXml(), e);
      return null;
    }
  }

  private EventNode send(String eventName, String appName, String data) {

    EventNode event = new EventNode(eventName);
    event.setParam("appName", appName);
    event.setParam("data", data);

    HttpAgent agent = new HttpAgent(url, 2, logger);

    try {

      agent.addHeader("dmEventName", eventName);
      agent.addHeader("protocolVer", ResourceFlagCodec.getProtocolVersion());
      agent.addHeader("Content-Type", "text/xml; charset=UTF-8");
      agent.setTimeout(PropertyReader.getIntegerProperty("dmserver.timeout", 60000));
      agent.setBinaryData(ServiceUtils.buildEventXml(event).getBytes(StandardCharsets.UTF_8));
      agent.execute();

      if (agent.getStatus() / 100 != 2) {

        logger.error("DMService : %s to %s failed: %d", eventName, url, agent.getStatus());
        return null;
      }

      String response = ServiceUtils.decryptResponse(agent.getResponse(), null, null);
      EventNode[] replies = response == null ? null : ServiceUtils.parseEvents(response);

      if (replies == null || replies.length == 0 || "error".equals(replies[0].getName())) {

        logger.error("DMService : %s refused: %s", eventName, response);
        return null;
      }

      return replies[0];

    } finally {

      agent.cleanup();
    }
  }
}
