package com.veldenia.smma.session.executors;

import java.util.concurrent.Executor;

/**
 * An executor that holds a resource, such as its own thread, until it is released.
 */
public interface ResourceExecutor extends Executor {

  /**
   * Lets the resource go once the work already given has run.
   */
  void release();
}
