package com.cydara.cueme.queue;

/**
 * Handles the messages of a {@link MessageQueue}, one at a time on the queue's thread.
 */
public interface MessageProcessor {

  int processMessage(Object message);
}
