/*
 * Exercises MessageQueue, which hands each queued object to its MessageProcessor on a worker that
 * startRunning begins. The first test shows that messages are handled in the order they were added
 * and that an exception thrown by the processor does not end the worker. The second holds the
 * processor on its first message to show that a message already taken is finished. It also shows
 * that clearQueue and stopQueue drop the messages still waiting and that nothing added after a
 * stop is run.
 */
package com.cydara.cueme.queue;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageQueueTest {

  /**
   * The processor appends on the queue's thread while the assertions read on the test thread, so
   * the list must tolerate concurrent access.
   */
  private final List<Object> seen = new CopyOnWriteArrayList<>();

  @Test
  public void messagesAreHandledInOrderAndAFailureDoesNotStopTheQueue() throws Exception {

    final CountDownLatch done = new CountDownLatch(1);
    MessageQueue queue = new MessageQueue(new MessageProcessor() {

      @Override
      public int processMessage(Object message) {

        seen.add(message);

        if ("bad".equals(message)) {

          throw new IllegalStateException("bad message");
        }

        if ("last".equals(message)) {

          done.countDown();
        }

        return 0;
      }
    });
    queue.startRunning();

    for (Object message : new Object[] {1, "bad", 2, 3, "last"}) {

      queue.addMessageToQueue(message);
    }

    // The await result is ignored; on a timeout the list comparison below fails and shows what was
    // handled.
    done.await(2, TimeUnit.SECONDS);
    assertEquals(List.of(1, "bad", 2, 3, "last"), seen);
    queue.stopQueue();
  }

  @Test
  public void stoppingOrClearingDropsWaitingMessages() throws Exception {

    final CountDownLatch release = new CountDownLatch(1);
    MessageQueue queue = new MessageQueue(new MessageProcessor() {

      @Override
      public int processMessage(Object message) {

        seen.add(message);

        try {

          // Blocking here keeps "in hand" with the worker so the later messages stay waiting in
          // the queue.
          release.await(2, TimeUnit.SECONDS);

        } catch (InterruptedException e) {

          throw new IllegalStateException(e);
        }

        return 0;
      }
    });
    queue.startRunning();
    queue.addMessageToQueue("in hand");
    // The pause lets the worker take "in hand" first; without it that message could be cleared as
    // well.
    Thread.sleep(100);
    queue.addMessageToQueue("cleared");
    queue.clearQueue();
    queue.addMessageToQueue("stopped");
    queue.stopQueue();
    // A second stop is expected to do nothing harmful.
    queue.stopQueue();
    queue.addMessageToQueue("after stop");
    release.countDown();
    // After the release, the worker gets time to run anything left; only the message already in
    // hand should appear.
    Thread.sleep(200);

    assertEquals(List.of("in hand"), seen);
  }
}
