package com.cydara.cueme.workbench.felix;

import org.osgi.framework.BundleContext;

/**
 * The workbench's OSGi (Felix) framework: its bundle context once the framework has started,
 * else null.
 */
public final class Launcher {

  public static BundleContext context;

  private Launcher() {
  }
}
