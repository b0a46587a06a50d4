package com.cydara.cueme.im;

/**
 * One event between a hosted web app and a component: the component's source id, the event type,
 * the target node and the data.
 */
public class IMEvent {

  private final String source;
  private final String type;
  private final String target;
  private final Object data;

  public IMEvent(String source, String type, String target, Object data) {

    this.source = source;
    this.type = type;
    this.target = target;
    this.data = data;
  }

  public String getSource() {

    return source;
  }

  public String getTypeStr() {

    return type;
  }

  public String getTarget() {

    return target;
  }

  public Object getData() {

    return data;
  }

  @Override
  public String toString() {

    return "IMEvent[source=" + source + ", type=" + type + ", target=" + target + ", data=" + data
        + "]";
  }
}
