package com.cydara.cueme.im;

import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The interaction manager of one hosted app. Inbound events from the web layer go to the
 * registered component with the event's source id; events the components raise go to the
 * listener that the web layer sets.
 */
public class IM {

  /**
   * Receives the events that the components raise.
   */
  public interface EventListener {

    void onEvent(IMEvent event);
  }

  private static final Logger logger = CuemeLogger.getLogger("com.cydara.cueme.im");

  private final String appName;
  private final ConcurrentHashMap<String, IIMComponent> components = new ConcurrentHashMap<>();
  private EventListener listener;
  /**
   * Events raised before the web layer set its listener, such as those of the start.
   */
  private final List<IMEvent> held = new ArrayList<>();

  public IM(String appName) {

    this.appName = appName;
  }

  /**
   * @return the name of the app this IM serves
   */
  public String getAppContext() {

    return appName;
  }

  /**
   * Routes the events addressed to the component's source id to it. Registering the same
   * component again changes nothing.
   */
  public void register(IIMComponent component) {

    components.put(component.getSourceId(), component);
  }

  /**
   * @return the registered component with that source id, or null
   */
  public IIMComponent getComponent(String sourceId) {

    return components.get(sourceId);
  }

  /**
   * Sets the listener and hands it the events held until then.
   */
  public synchronized void setEventListener(EventListener listener) {

    this.listener = listener;

    for (IMEvent event : held) {

      listener.onEvent(event);
    }

    held.clear();
  }

  /**
   * Raises an event from a component. Callable from any thread; events reach the listener one at
   * a time, in the order they were raised, and are held while there is no listener.
   */
  public synchronized void addEvent(String sourceId, String eventType, String target,
      Object data) {

    IMEvent event = new IMEvent(sourceId, eventType, target, data);

    if (listener == null) {

      held.add(event);

    } else {

      listener.onEvent(event);
    }
  }

  /**
   * Delivers an inbound event to the registered component with the event's source id.
   *
   * @return false when no component has that source id
   */
  public boolean sendEvent(IMEvent event) {

    IIMComponent component = components.get(String.valueOf(event.getSource()));

    if (component == null) {

      logger.error("IM : sendEvent : no component for %s", event);
      return false;
    }

    component.handleEvent(event);
    return true;
  }
}
