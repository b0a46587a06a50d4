package com.cydara.cueme.workbench.servicecore;

import com.cydara.mmi.util.PropertyReader;

/**
 * The container's flags: resource status codes, workbench settings and the DM protocol version.
 */
public final class ResourceFlagCodec {

  private static final String PROTOCOL_VERSION = "1.0";

  private ResourceFlagCodec() {
  }

  /**
   * @return the status code of a resource flag: "1" (online) for "1", else "0" (offline)
   */
  public static String toStatus(String flag) {

    return "1".equals(flag == null ? null : flag.trim()) ? "1" : "0";
  }

  /**
   * @return the workbench setting of that name, or null
   */
  public static String getValue(String name) {

    return PropertyReader.getProperty(name);
  }

  public static boolean isComponentUpdateDisabled() {

    return PropertyReader.getBooleanProperty("disable.component.updates", false);
  }

  /**
   * @return the version of the DM protocol this container speaks
   */
  public static String getProtocolVersion() {

    return PROTOCOL_VERSION;
  }
}
