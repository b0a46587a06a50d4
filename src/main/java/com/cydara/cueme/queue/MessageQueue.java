package com.cydara.cueme.queue;

import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A FIFO queue with one worker thread that hands each message to the processor in turn. An
 * exception from the processor is logged and the worker goes on with the next message.
 */
public class MessageQueue implements Runnable {

  private static final Logger logger = CuemeLogger.getLogger("com.cydara.cueme.queue");

  private static final Object STOP = new Object();

  private final MessageProcessor processor;
  private final LinkedBlockingQueue<Object> messages = new LinkedBlockingQueue<>();
  private Thread worker;
  private volatile boolean running;

  public MessageQueue(MessageProcessor processor) {

    this.processor = processor;
  }

  public synchronized void startRunning() {

    if (worker != null) {

      return;
    }

    running = true;
    worker = new Thread(this, "MessageQueue-" + processor.getClass().getSimpleName());
    worker.setDaemon(true);
    worker.start();
  }

  public void addMessageToQueue(Object message) {

    if (running) {

      messages.add(message);
    }
  }

  /**
   * Drops the messages that are still waiting.
   *
   * @return the dropped messages, in order
   */
  public List<Object> clearQueue() {

    List<Object> dropped = new ArrayList<>();
    messages.drainTo(dropped);
    return dropped;
  }

  /**
   * Stops the worker after the message in hand; the waiting ones are dropped. Safe to call again.
   */
  public synchronized void stopQueue() {

    running = false;
    messages.clear();
    messages.add(STOP);
  }

  @Override
  public void run() {

    while (true) {

      Object message;

      try {

        message = messages.take();

      } catch (InterruptedException e) {

        break;
      }

      if (message == STOP) {

        break;
      }

      try {

        processor.processMessage(message);

      } catch (Throwable t) {

        logger.error("MessageQueue : processMessage failed for %s", message, t);
      }
    }
  }
}
