package com.cydara.cueme.workbench.servicecore;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One event of the DM protocol: a name and named text parameters, written as
 * {@code <event name="..."><param name="...">text</param></event>}.
 */
public class EventNode {

  private final String name;
  private final Map<String, String> params = new LinkedHashMap<>();

  public EventNode(String name) {

    this.name = name;
  }

  public String getName() {

    return name;
  }

  /**
   * Sets a parameter; a null value leaves it out.
   */
  public void setParam(String name, String value) {

    if (value != null) {

      params.put(name, value);
    }
  }

  /**
   * @return the parameter's text, or null when the event has none of that name
   */
  public String getParam(String name) {

    return params.get(name);
  }

  public String toXml() {

    StringBuilder xml = new StringBuilder("<event name=\"").append(escape(name)).append("\">");

    for (Map.Entry<String, String> param : params.entrySet()) {

      xml.append("<param name=\"").append(escape(param.getKey())).append("\">")
          .append(escape(param.getValue())).append("</param>");
    }

    return xml.append("</event>").toString();
  }

  private static String escape(String text) {

    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;");
  }
}
