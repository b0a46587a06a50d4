/*
 * Parses the bytes into a DOM document and turns each event element, in document order, into an
 * EventNode. Each node is filled from the param elements under that event. Malformed XML makes
 * parse throw, and a message with no event elements yields an empty array.
 */
package com.cydara.cueme.workbench.servicecore;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the events of a DM message ({@code <events><event name=".."><param name="..">..</param>
 * </event>..</events>}).
 */
public class EventParser {

  public EventNode[] parse(byte[] xml) throws Exception {

    NodeList events = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new ByteArrayInputStream(xml)).getElementsByTagName("event");
    EventNode[] nodes = new EventNode[events.getLength()];

    for (int i = 0; i < nodes.length; i++) {

      Element event = (Element) events.item(i);
      nodes[i] = new EventNode(event.getAttribute("name"));
      NodeList params = event.getElementsByTagName("param");

      // If a param name appears twice in one event, the last text wins, because EventNode keeps
      // params in a map.
      for (int j = 0; j < params.getLength(); j++) {

        Element param = (Element) params.item(j);
        nodes[i].setParam(param.getAttribute("name"), param.getTextContent());
      }
    }

    return nodes;
  }
}
