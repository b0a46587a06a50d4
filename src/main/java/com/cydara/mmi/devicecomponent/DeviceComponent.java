/*
 * Exposes device information and device events to the IM layer under the source id x-device.
 * Requests arrive through handleEvent, are queued on a MessageQueue, and come back through
 * processMessage into doProcessEvent, which answers by raising events with sendEvent. Because of
 * this, init or onRestoreState must run before handleEvent, and setIMHandler must run before any
 * event is sent. Foreground and background callbacks register and drop the battery receiver and
 * the orientation listener, while the reportBatteryStatus and orientationListening flags remember
 * what the caller asked for across these switches. onSaveState keeps only the battery flag and
 * tears everything down through cleanup.
 */
package com.cydara.mmi.devicecomponent;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

import com.cydara.cueme.im.IIMComponent;
import com.cydara.cueme.im.IM;
import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.launcher.ApplicationContext;
import com.cydara.cueme.queue.MessageProcessor;
import com.cydara.cueme.queue.MessageQueue;
import com.cydara.mmi.devicecomponent.stats.DeviceStats;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.StringUtil;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceComponent implements IIMComponent, MessageProcessor {

  private static final String LOGGER_NAME = "com.cydara.mmi.deviceComponent";
  private static final String SOURCE_ID = "x-device";

  private static final String CONTAINER_FOREGROUND = "containerForeground";
  private static final String CONTAINER_BACKGROUND = "containerBackground";
  private static final String APPLICATION_FOREGROUND = "applicationForeground";
  private static final String APPLICATION_BACKGROUND = "applicationBackground";
  static final String ON_SCREEN_CAPTURE_COMPLETE = "onScreenCaptureComplete";
  static final String ON_SCREEN_CAPTURE_FAIL = "onScreenCaptureFail";

  static final String SCREENSHOT = "screenshot";

  private static final String GET_MEMORY_DETAILS_SUCCESS = "getMemoryDetailsSuccess";
  private static final String GET_MEMORY_DETAILS_FAIL = "getMemoryDetailsFail";

  private static final String GET_STORAGE_DETAILS_SUCCESS = "getStorageDetailsSuccess";
  private static final String GET_STORAGE_DETAILS_FAIL = "getStorageDetailsFail";

  /**
   * Event name for a change of the device orientation.
   */
  static final String DEVICE_ORIENTATION_CHANGED = "deviceOrientationChanged";

  /**
   * Records whether orientation events were requested; set by enableOrientationListener, cleared
   * only by disableOrientationListener, and read on foreground to re-enable the listener.
   */
  boolean orientationListening;
  int lastOrientation = -1;
  // Battery related variables
  static String BATTERY_LOW = "batteryLow";
  static String BATTERY_OK = "batteryOk";
  static String BATTERY_STATUS = "batteryStatus";
  static String POWER_CONNECTED = "powerConnected";
  static String POWER_DISCONNECTED = "powerDisconnected";
  /**
   * Gates only the periodic batteryStatus events in BatteryReceiver; it is saved and restored
   * under the key ReportBatteryStatus.
   */
  boolean reportBatteryStatus = false;

  private IM imHandler;
  private MessageQueue messageQueue;
  private ApplicationContext appContext = null;

  private boolean started = false;
  Logger logger = null;

  private OrientationEventListener orientationListener = null;
  /**
   * One receiver instance for the component's whole life, so each unregister call names the same
   * object that was registered.
   */
  private final BroadcastReceiver batteryReceiver = new BatteryReceiver(this);

  public DeviceComponent(ApplicationContext context) {

    this.appContext = context;

    logger = this.appContext.getLogger(LOGGER_NAME);

    logger.debug("DeviceComponent : constructor() :: inside");
  }

  /**
   * Raises an event through the IM handler.
   */
  final void sendEvent(String eventType, String target, Object data) {

    // The event carries the fixed source id x-device; target and data pass through as given, and
    // are null for the power and foreground events.
    imHandler.addEvent(getSourceId(), eventType, target, data);
  }

  /**
   * Implemented to register for battery related broadcasts from Android
   */
  private void registerBatteryReceiver() {

    try {

      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
      intentFilter.addAction(Intent.ACTION_BATTERY_LOW);
      intentFilter.addAction(Intent.ACTION_BATTERY_OKAY);
      intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
      intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);

      // Failure here is only logged. ACTION_BATTERY_CHANGED is sticky, so the current battery
      // state is delivered as soon as the receiver is registered. Any earlier registration is
      // dropped first, so each broadcast arrives once.
      unregisterBatteryReceiver();
      Application.getContext().registerReceiver(batteryReceiver, intentFilter);

    } catch (Exception exception) {

      logger.error("DeviceComponent : init() : registering bluetooth broadcast reciever exception",
          exception);
    }
  }

  /**
   * This is for cleaning up state of device component
   */
  private void cleanup() {

    logger.debug("cleanup :: DeviceComponent");

    // Called from unInit and onSaveState; reportBatteryStatus is kept as is, so a later restore or
    // enable request carries on with the same setting.
    try {

      // Errors from any step are logged and not rethrown. The listener is only disabled, so
      // orientationListening stays as it was.
      unregisterBatteryReceiver();
      deregisterOrientationListener();

      if (messageQueue != null) {

        messageQueue.stopQueue();
        // A later init or onRestoreState starts a new queue.
        messageQueue = null;
      }

    } catch (Exception exception) {

      logger.error("Exception in DeviceComponent cleanup call.", exception);
    }
  }

  /**
   * Implemented to unregister for battery related broadcasts from Android
   */
  private void unregisterBatteryReceiver() {

    logger.debug("DeviceComponent: unRegisterBatteryReceiver :: start");

    try {

      Application.getContext().unregisterReceiver(batteryReceiver);

    } catch (Exception exception) {
      // Ignored: the receiver may not be registered
    }

    logger.debug("DeviceComponent: unRegisterBatteryReceiver :: end");
  }

  /**
   * @see IIMComponent#setIMHandler(IM)
   */
  @Override
  public void setIMHandler(IM imHandler) {

    this.imHandler = imHandler;
  }

  /**
   * @see IIMComponent#handleEvent(IMEvent)
   */
  @Override
  public void handleEvent(IMEvent event) {

    // Only queues the event; the work happens later in doProcessEvent via processMessage.
    // messageQueue must be non-null here, which holds from init until cleanup.
    messageQueue.addMessageToQueue(event);
  }

  /**
   * @see IIMComponent#unInit()
   */
  @Override
  public void unInit() {

    logger.debug("uninit :: DeviceComponent");

    cleanup();
  }

  /**
   * @see IIMComponent#init(Hashtable)
   */
  @SuppressWarnings("rawtypes")
  @Override
  public void init(Hashtable props) {

    logger.debug("DeviceComponent : init() :: begin");

    // The null check makes repeated init calls, such as init followed by onRestoreState, reuse the
    // running queue instead of starting a second one.
    if (messageQueue == null) {

      logger.debug("DeviceComponent : init() :: starting message queue...");

      messageQueue = new MessageQueue(this);
      messageQueue.startRunning();

      logger.debug("DeviceComponent : init() :: starting message queue...done");
    }

    logger.debug("DeviceComponent : init() :: end");
  }

  /**
   * @see IIMComponent#onSaveState()
   */
  @Override
  public JSONObject onSaveState() {

    logger.debug("DeviceComponent: onSaveState :: start");

    JSONObject jsonObject = new JSONObject();

    try {

      // Only the battery flag is saved; orientationListening is not part of the state.
      jsonObject.put("ReportBatteryStatus", reportBatteryStatus);

    } catch (JSONException ex) {
    }

    // Saving also tears the component down: the receiver and listener are dropped and the queue is
    // stopped, so a restore must follow before more events are queued.
    cleanup();

    logger.debug("DeviceComp: onSaveState :: end: %s", jsonObject);

    return jsonObject;
  }

  /**
   * @see IIMComponent#onRestoreState(Hashtable, JSONObject)
   */
  @Override
  public boolean onRestoreState(Hashtable properties, JSONObject state) throws JSONException {

    logger.debug("DeviceComponent: onRestoreState :: start: %s", state);

    // A restore takes the place of init, so it starts the message queue too.
    init(properties);

    // A null state, or one without the key, keeps the current flag, which is false for a new
    // instance. The receiver is not registered here; that waits for a foreground callback or an
    // enable request.
    if (state != null) {

      if (state.has("ReportBatteryStatus")) {

        reportBatteryStatus = state.getBoolean("ReportBatteryStatus");
      }
    }

    logger.debug("DeviceComp: onRestoreState :: end");

    // Returns true whenever it does not throw; getBoolean throws JSONException when the stored
    // value is neither a boolean nor a "true"/"false" string.
    return true;
  }

  /**
   * @see IIMComponent#imReady()
   */
  @Override
  public void imReady() {

    logger.debug("DeviceComponent : imReady() : arrived");
  }

  /**
   * Implemented to respond to the container foreground event
   */
  @Override
  public void onContainerForeground() {

    logger.debug("DeviceComponent : onContainerForeground() :  Begin");

    String appContext = imHandler.getAppContext();
    String visibleAppName = Application.getCurrentAppName();

    // The containerForeground event is sent only when the IM's app context matches the visible app
    // name; the receiver and orientation steps below run in both cases.
    if (StringUtil.equals(appContext, visibleAppName)) {

      logger.debug("DeviceComponent: onContainerForeground() : Raising 'containerForeground' event"
          + " for visibleAppName=%s", visibleAppName);

      sendEvent(CONTAINER_FOREGROUND, null, null);

    } else {

      logger.debug("DeviceComponent: onContainerForeground() : Ignoring event, application is not in"
          + " visible state");
    }

    // The receiver is registered on every foreground, even with reportBatteryStatus false, so low,
    // okay and power events flow whenever the container is in front.
    registerBatteryReceiver();

    // Restores the listener only if it was enabled before the last background.
    if (orientationListening) {

      enableOrientationListener();
    }

    logger.debug("DeviceComponent : onContainerForeground() :  End");
  }

  /**
   * Implemented to respond to the container background event
   */
  @Override
  public void onContainerBackground() {

    logger.debug("DeviceComponent : onContainerBackground() :  Begin");

    String appContext = imHandler.getAppContext();
    String visibleAppName = Application.getCurrentAppName();

    if (StringUtil.equals(appContext, visibleAppName)) {

      logger.debug("DeviceComponent: onContainerBackground() : Raising 'containerBackround' event"
          + " for visibleAppName=%s", visibleAppName);

      sendEvent(CONTAINER_BACKGROUND, null, null);

    } else {

      logger.debug("DeviceComponent: onContainerBackground() : Ignoring event, application is not"
          + " in visible state");
    }

    // Both are dropped on background, but orientationListening is left unchanged so the next
    // foreground can re-enable the listener.
    unregisterBatteryReceiver();

    deregisterOrientationListener();

    logger.debug("DeviceComponent : onContainerBackground() :  End");
  }

  /**
   * Implemented to respond to the application foreground event
   */
  @Override
  public void onApplicationForeground() {

    logger.debug("DeviceComponent : onApplicationForeground() : inside");

    // Sent on every application foreground or background call with no visibility check, unlike the
    // container callbacks.
    sendEvent(APPLICATION_FOREGROUND, null, null);
  }

  /**
   * Implemented to respond to the application background event
   */
  @Override
  public void onApplicationBackground() {

    logger.debug("DeviceComponent : onApplicationBackground() : inside");

    sendEvent(APPLICATION_BACKGROUND, null, null);
  }

  /**
   * Function for getting the full screen shot.
   */
  private void takeScreenShot() {

    logger.debug("DeviceComponent : getScreenShot started");

    // Each request starts a new thread, so the queue is not held while the capture runs; the
    // outcome is left to ScreenCaptureTask.
    Thread screenCaptureTask = new Thread(new ScreenCaptureTask(this));
    screenCaptureTask.start();

    logger.debug("DeviceComponent : getScreenShot ended");
  }

  /**
   * Processes an event taken from the message queue.
   */
  public void doProcessEvent(IMEvent event) {

    logger.debug("DeviceComponent : doProcessEvent : type = %s", event.getTypeStr());

    String target = event.getTarget();

    // Actions without a case here reach the default branch and get no reply.
    switch (DeviceAction.get(event.getTypeStr())) {

      case enableBatteryStatusReporting: {

        logger.debug("DeviceComponent enableBatteryStatusReporting raised ");

        // The data must be a String; "true" in any letter case, with surrounding spaces, enables
        // reporting, and anything else, including null, disables it.
        String status = (String) event.getData();

        if (status != null && status.trim().equalsIgnoreCase("true")) {

          reportBatteryStatus = true;

          if (reportBatteryStatus) {

            registerBatteryReceiver();
          }
        } else {

          reportBatteryStatus = false;
          // Disabling also unregisters the receiver, so low, okay and power events stop too until
          // the next foreground or enable request.
          unregisterBatteryReceiver();
        }

        logger.debug("DeviceComponent enableBatteryStatusReporting=%b", reportBatteryStatus);

        break;
      }

      case startScreenCapture:
        logger.debug("DeviceComponent : startScreenShot event");
        takeScreenShot();
        break;

      case getMemoryDetails: {

        logger.debug("AdvancedDeviceComponent : getMemoryDetails() : begin");

        try {

          DeviceStats deviceStats = new DeviceStats(Application.getContext(), logger);

          // The reply goes to the request's target; on failure the data is the exception message,
          // which may be null.
          sendEvent(GET_MEMORY_DETAILS_SUCCESS, target, deviceStats.getMemoryDetails());

        } catch (Exception exception) {

          logger.error("AdvancedDeviceComponent : getMemoryDetails() : exception %s", exception);

          sendEvent(GET_MEMORY_DETAILS_FAIL, target, exception.getMessage());
        }

        logger.debug("AdvancedDeviceComponent : getMemoryDetails() : end");

        break;
      }

      case getStorageDetails: {

        try {

          DeviceStats deviceStats = new DeviceStats(Application.getContext(), logger);

          JSONObject finalObject = new JSONObject();

          // Getting the internal storage details
          boolean isMounted = true;
          // Internal storage is always reported as mounted and read through static DeviceStats
          // calls; the external mount state is checked, and its sizes come from the instance.
          long totalInternalStorage = DeviceStats.getTotalInternalStorage();
          long availableInternalStorage = DeviceStats.getAvailableInternalStorage();

          JSONObject jsonObject = new JSONObject();
          jsonObject.putOpt("isMounted", isMounted);
          jsonObject.putOpt("total", totalInternalStorage);
          jsonObject.putOpt("available", availableInternalStorage);

          finalObject.putOpt("internalStorage", jsonObject);

          // Getting external storage details
          isMounted = DeviceStats.isExternalStorageMounted();
          long totalExternalStorage = deviceStats.getTotalExternalStorage();
          long availableExternalStorage = deviceStats.getAvailableExternalStorage();

          jsonObject = new JSONObject();
          jsonObject.putOpt("isMounted", isMounted);
          jsonObject.putOpt("total", totalExternalStorage);
          jsonObject.putOpt("available", availableExternalStorage);

          finalObject.putOpt("externalStorage", jsonObject);

          logger.debug("DeviceComponent : doProcessEvent()#getStorageDetails :"
              + " getting storage details...done");

          // Success data has the form
          // {"internalStorage":{"isMounted":true,"total":...,"available":...},"externalStorage":{...}},
          // with the same three keys in each part.
          sendEvent(GET_STORAGE_DETAILS_SUCCESS, target, finalObject);

        } catch (Exception exception) {

          logger.error("DeviceComponent : getStorageDetails() : exception %s", exception);

          sendEvent(GET_STORAGE_DETAILS_FAIL, target, exception.getMessage());

        } catch (Error error) {

          // Errors as well as exceptions end in a getStorageDetailsFail reply, so a failing size
          // query still answers the caller.
          logger.error("DeviceComponent : getStorageDetails() : error %s", error);

          sendEvent(GET_STORAGE_DETAILS_FAIL, target, error.getMessage());
        }

        break;
      }
      // Enabling and disabling here also set or clear orientationListening, which the foreground
      // and background callbacks then follow.
      case enableOrientationChangeEvents: {

        enableOrientationListener();

        break;
      }

      case disableOrientationChangeEvents: {

        disableOrientationListener();

        break;
      }

      default:
        break;
    }
  }

  /**
   * @see IIMComponent#getSourceId()
   */
  @Override
  public String getSourceId() {

    return SOURCE_ID;
  }

  /**
   * @see IIMComponent#getBase()
   */
  @Override
  public String getBase() {
    // No base is kept; setBase ignores its argument and this returns null.
    return null;
  }

  /**
   * @see IIMComponent#setBase(String)
   */
  @Override
  public void setBase(String base) {
    // no-op
  }

  /**
   * No listener bookkeeping is kept: adding a listener and removing all listeners report true,
   * removing one reports false, whatever the arguments.
   */
  @Override
  public boolean addEventListener(String type, String listener) {

    return true;
  }

  @Override
  public boolean removeEventListener(String type, String listener) {

    return false;
  }

  @Override
  public boolean removeEventListeners() {

    return true;
  }

  /**
   * @see IIMComponent#clearStateInfo()
   */
  @Override
  public void clearStateInfo() {

    logger.debug("DeviceComponent : clearStateInfo() : arrived");
  }

  /**
   * {@inheritDoc}
   *
   * @see com.cydara.cueme.queue.MessageProcessor#processMessage(Object)
   */
  @Override
  public int processMessage(Object message) {

    // Returns 0 for every message; the cast relies on handleEvent queueing only IMEvents.
    doProcessEvent((IMEvent) message);

    return 0;
  }

  /**
   * Implemented to enable the orientation change event.
   */
  private void enableOrientationListener() {

    try {

      logger.debug("DeviceComponent : enableOrientationListener() :  begin");

      // The delegate activity is preferred; the application context is the fallback when no
      // delegate is set.
      Activity delegateContext = Application.getDelegateContext();

      if (delegateContext == null) {

        delegateContext = Application.getContext();
      }

      // The listener is built once at normal sensor rate and reused; later calls only re-enable
      // it.
      if (orientationListener == null) {

        orientationListener =
            new OrientationChangeListener(this, delegateContext, SensorManager.SENSOR_DELAY_NORMAL);
      }

      // The flag is set before enable(), so if enable throws, the flag stays true and the next
      // foreground tries again.
      orientationListening = true;

      orientationListener.enable();

    } catch (Exception exception) {

      logger.error("DeviceComponent : enableOrientationListener() :  exception %s", exception);

    } catch (Error error) {

      logger.error("DeviceComponent : enableOrientationListener() :  error %s", error);
    }

    logger.debug("DeviceComponent : enableOrientationListener() :  end");
  }

  /**
   * Deregister orientationListener
   */
  private void deregisterOrientationListener() {

    logger.debug("DeviceComponent : deregisterOrientationListener() : begin");

    // Null when orientation was never enabled; then there is nothing to disable.
    if (orientationListener != null) {

      orientationListener.disable();
    }

    logger.debug("DeviceComponent : deregisterOrientationListener() : end");
  }

  /**
   * Implemented to disable the orientation change feature.
   */
  private void disableOrientationListener() {

    logger.debug("DeviceComponent : disableOrientationListener() : begin");

    try {

      logger.debug("DeviceComponent : disableOrientationListener() :"
          + " disabling orientation listener...");

      // Cleared before disabling so a later foreground does not turn the listener back on, even if
      // disable throws.
      orientationListening = false;

      if (orientationListener != null) {

        orientationListener.disable();
      }

      logger.debug("DeviceComponent : disableOrientationListener() :"
          + " disabling orientation listener...done");

    } catch (Exception exception) {

      logger.error("DeviceComponent : disableOrientationListener() :"
          + " disabling orientation listener...exception %s", exception);

    } catch (Error error) {

      logger.error("DeviceComponent : disableOrientationListener() :"
          + " disabling orientation listener...error %s", error);
    }

    logger.debug("DeviceComponent : disableOrientationListener() : end");
  }
}
