/*
 * Checks under Robolectric that a log file moved into the data logging service's queue is uploaded
 * to an in-process S3 server, and that the queue then empties. Each test starts a new server and
 * points the service at it through system properties, which the teardown clears again. The test
 * drives the service by hand: it takes each start intent the app recorded, feeds it to a service
 * controller, and advances the main looper until the service stops itself.
 */
package com.veldenia.datalogging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.cydara.stubs.S3Server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DataLoggingServiceTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private S3Server s3;

  @Before
  public void store() throws Exception {

    s3 = new S3Server();
    // The server must be running before its URL is read. The bucket and key prefix set next become
    // the first two parts of the uploaded object's key asserted in the test.
    System.setProperty("datalogging.endpoint", s3.url());
    System.setProperty("datalogging.bucket", "smma-logs");
    System.setProperty("datalogging.keyprefix", "device1");
    System.setProperty("aws.accessKeyId", "AKIDEXAMPLE");
    System.setProperty("aws.secretKey", "secret");
  }

  @After
  public void clear() {

    // Stops the server and removes every property set in store, so a later test in the same JVM
    // does not inherit this endpoint.
    s3.stop();
    for (String key : new String[] {"datalogging.endpoint", "datalogging.bucket", "datalogging.keyprefix",
        "aws.accessKeyId", "aws.secretKey"}) {

      System.clearProperty(key);
    }
  }

  /**
   * Waits at most 10 s for done, the device's clock going on with real time.
   */
  private static void waitFor(BooleanSupplier done) throws InterruptedException {

    // Polls done until it is true or 10000 ms of wall time have passed. Each round moves the
    // paused main looper clock on by 10 ms and sleeps 10 ms so background threads can progress. A
    // timeout returns silently, so callers assert afterwards.
    long end = System.currentTimeMillis() + 10000;
    while (!done.getAsBoolean() && System.currentTimeMillis() < end) {

      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      Thread.sleep(10);
    }
  }

  /**
   * @return the next start intent of the service
   */
  private Intent nextStart() throws InterruptedException {

    Intent[] intent = new Intent[1];
    // getNextStartedService hands each recorded intent out once, so the first non-null one must be
    // kept. It goes into a one-element array because a lambda can only capture effectively final
    // locals.
    waitFor(() -> (intent[0] = shadowOf(app).getNextStartedService()) != null);
    assertNotNull(intent[0]);
    return intent[0];
  }

  @Test
  public void queuedLogIsUploadedAndTheQueueEmpties() throws Exception {

    File log = new File(app.getCacheDir(), "auth-1.json");
    FileUtils.writeStringToFile(log, "{\"session\":1}", StandardCharsets.UTF_8);
    // Queuing only records a start intent on the shadow application; no service runs until a
    // controller is built with that intent below.
    DataLoggingService.moveFileToQueue(app, "authLogs", log, log.getName());

    Intent start = nextStart();
    ServiceController<DataLoggingService> service = Robolectric.buildService(DataLoggingService.class, start).create();
    // startId 1 processes the queued file; the second command uses the intent the service records
    // after that upload.
    service.startCommand(0, 1);

    // uploaded, then the service goes on with the queue: nothing left, so it stops
    service.withIntent(nextStart()).startCommand(0, 2);
    waitFor(() -> shadowOf(service.get()).isStoppedBySelf());

    assertTrue(shadowOf(service.get()).isStoppedBySelf());
    // The expected key is bucket, key prefix, queue name, then the file name twice, the same
    // layout as the queued path in RecognizerScreenTest.
    assertArrayEquals("{\"session\":1}".getBytes(StandardCharsets.UTF_8),
        s3.objects.get("smma-logs/device1/authLogs/auth-1.json/auth-1.json"));
    // Exactly one object means nothing else, such as a second copy, was uploaded.
    assertEquals(1, s3.objects.size());
    // the queue is gone, the queues folder stays
    File queues = DataLoggingService.getQueuesDir(app);
    assertTrue(queues.isDirectory());
    // The queues directory itself must still exist, with no queue folder left inside it.
    assertEquals(0, queues.list().length);
    service.destroy();
  }
}
