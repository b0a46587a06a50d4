/*
 * Exercises AudioRecorder and AudioPlayer under Robolectric: the recorder lock shared among
 * recorders, a recording bracketed by beeps, a start that waits for the microphone permission, and
 * playback of a local file, of streams from an in-process HttpServer, and of an unreadable URL.
 * Callbacks from the recorders and players append to calls, and each test asserts the exact order
 * of those entries. ShadowMediaPlayer gives every source a 300 ms duration, and host.settle drives
 * the queued work that delivers the callbacks.
 */
package com.cydara.cueme.platform.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cydara.cueme.launcher.ContainerHost;
import com.cydara.cueme.platform.InvalidLockException;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {

  private final Logger logger = CuemeLogger.getLogger("test");
  /**
   * Holds the callback entries in the order they arrive, shared by every recorder and player a
   * test makes.
   */
  private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
  private ContainerHost host;

  @Before
  public void start() {

    host = new ContainerHost();
    // MediaInfo(300, 0) makes every data source 300 ms long with no preparation delay, so a file
    // plays to its end within a short settle.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
  }

  @After
  public void stop() {

    host.finish();
  }

  /**
   * A recorder whose callback notes its calls; it refuses or gives up its lock as told.
   */
  private AudioRecorder recorder(boolean giveUp) {

    // giveUp is what relinquishRecorderLock answers, deciding whether this recorder yields its
    // lock when another recorder asks for it.
    return new AudioRecorder(new IRecorderCallback() {

      @Override
      public boolean relinquishRecorderLock() {

        return giveUp;
      }

      @Override
      public void recorderLockReacquired(Object lock) {

        calls.add("reacquired");
      }

      @Override
      public void recorderLockRelinquished() {

        calls.add("relinquished");
      }

      @Override
      public void recordStarted() {

        calls.add("started");
      }

      @Override
      public void recordStopped() {

        calls.add("stopped");
      }

      @Override
      public void errorInRecording(String error) {

        calls.add("error " + error);
      }
    }, logger);
  }

  private AudioPlayer player() {

    // Never yields its lock, and ignores the lock callbacks; only play events and errors reach
    // calls.
    return new AudioPlayer(new IPlayerCallback() {

      @Override
      public boolean relinquishPlayerLock() {

        return false;
      }

      @Override
      public void playerLockRelinquished() {
      }

      @Override
      public void playerLockReacquired(Object lock) {
      }

      @Override
      public void playStarted() {

        calls.add("playStarted");
      }

      @Override
      public void playStopped() {

        calls.add("playStopped");
      }

      @Override
      public void errorInPlaying(String msg) {

        calls.add("error " + msg);
      }
    }, null, logger);
  }

  /**
   * The call must throw an IllegalStateException wrapping InvalidLockException; returning normally
   * fails with "lock accepted".
   */
  private static void assertInvalid(Runnable call) {

    try {

      call.run();
      fail("lock accepted");

    } catch (IllegalStateException e) {

      assertTrue(e.getCause() instanceof InvalidLockException);
    }
  }

  private interface LockCall {

    void run() throws InvalidLockException;
  }

  /**
   * Wraps the checked InvalidLockException in an IllegalStateException so a lock call can run as a
   * Runnable that assertInvalid inspects.
   */
  private static Runnable locked(LockCall call) {

    return () -> {

      try {

        call.run();

      } catch (InvalidLockException e) {

        throw new IllegalStateException(e);
      }
    };
  }

  @Test
  public void recordsBetweenItsBeepsAndKeepsTheBytesUntilTheLockIsReleased() throws Exception {

    AudioRecorder recorder = recorder(false);
    Object lock = recorder.acquireLock();

    // 0 means the start was accepted; beepDuration is passed as a string and later read back from
    // the played tone as 150 ms.
    assertEquals(0, recorder.startRecording(lock, new JSONObject("{\"beep\":\"beep1\","
        + "\"beepDuration\":\"150\"}")));
    // Exactly one file sits in the files/audio directory while recording runs.
    File[] files = new File(RuntimeEnvironment.getApplication().getFilesDir(), "audio").listFiles();
    assertEquals(1, files.length);
    // 50 ms of recording leaves the result above 50 bytes.
    Thread.sleep(50);
    assertEquals(0, recorder.stopRecording(lock, new JSONObject("{\"beep\":\"beep2\"}")));

    byte[] audio = recorder.getAudio(lock);
    // Bytes 4 to 11 of the result must read "ftyp3gp4", the file-type box of a 3GP file.
    assertEquals("ftyp3gp4", new String(audio, 4, 8, "US-ASCII"));
    assertTrue(audio.length > 50);
    // The recording file is gone once the bytes are returned; two tones are recorded, the first
    // with the given 150 ms duration.
    assertTrue(!files[0].exists());
    assertEquals(List.of("started", "stopped"), calls);
    assertEquals(24, ShadowToneGenerator.getPlayedTones().get(0).type());
    assertEquals(150, ShadowToneGenerator.getPlayedTones().get(0).duration().toMillis());
    assertEquals(28, ShadowToneGenerator.getPlayedTones().get(1).type());

    // After release, even getAudio with the old lock is refused, and a new lock sees no audio: the
    // bytes last only as long as their lock.
    recorder.releaseLock(lock);
    assertInvalid(locked(() -> recorder.getAudio(lock)));
    Object next = recorder.acquireLock();
    assertNull(recorder.getAudio(next));
    recorder.releaseLock(next);
  }

  @Test
  public void recorderLockIsSharedByAllRecorders() throws Exception {

    AudioRecorder owner = recorder(false);
    AudioRecorder other = recorder(true);
    Object lock = owner.acquireLock();

    // The owner will not yield, so the other recorder gets null, and releasing with an object that
    // was never issued is refused.
    assertNull(other.acquireLock());
    assertInvalid(locked(() -> other.releaseLock(new Object())));
    owner.releaseLock(lock);

    // An owner that gives the lock up gets a new one back when the other releases it.
    Object otherLock = other.acquireLock();
    // This time the holder yields: the owner gets a lock, the holder is told it relinquished, and
    // its old lock can no longer record.
    Object taken = owner.acquireLock();
    assertNotNull(taken);
    assertEquals(List.of("relinquished"), calls);
    assertInvalid(locked(() -> other.startRecording(otherLock, null)));
    // Releasing hands the lock back to the recorder that yielded, which then records "reacquired";
    // the released lock is refused afterwards.
    owner.releaseLock(taken);
    assertEquals(List.of("relinquished", "reacquired"), calls);
    assertInvalid(locked(() -> owner.releaseLock(taken)));
  }

  @Test
  public void recordingWaitsForTheMicrophonePermission() throws Exception {

    // With the microphone permission denied, startRecording still returns 0, but "started" comes
    // only after the host settles.
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
        "android.permission.RECORD_AUDIO");
    AudioRecorder recorder = recorder(false);
    Object lock = recorder.acquireLock();

    assertEquals(0, recorder.startRecording(lock, null));
    assertEquals(List.of(), calls);
    host.settle(500);

    assertEquals(List.of("started"), calls);
    recorder.cancelRecording(lock);
    recorder.releaseLock(lock);
  }

  @Test
  public void playsAFileToItsEnd() throws Exception {

    File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.3gp");
    // 100 zero bytes are enough because the shadow gives every source a 300 ms duration, which the
    // 1500 ms settle outlasts.
    Files.write(file.toPath(), new byte[100]);
    AudioPlayer player = player();
    Object lock = player.acquireLock();

    assertEquals(0, player.playUrl(lock, file.getPath()));
    host.settle(1500);

    assertEquals(List.of("playStarted", "playStopped"), calls);
    // A second player gets null while this lock is held, since the holder never yields.
    assertNull(player().acquireLock());
    player.releaseLock(lock);
  }

  private interface PlayerCall {

    void run(AudioPlayer player, Object lock) throws InvalidLockException;
  }

  @Test
  public void stoppingAStreamEndsItsDownload() throws Exception {

    // stopPlaying returns 0 and yields playStopped, while releasing the lock ends the stream with
    // no stop callback.
    endingAStreamEndsItsDownload((player, lock) -> assertEquals(0, player.stopPlaying(lock)),
        "playStarted", "playStopped");
  }

  @Test
  public void releasingTheLockEndsAStreamsDownload() throws Exception {

    endingAStreamEndsItsDownload((player, lock) -> player.releaseLock(lock), "playStarted");
  }

  /**
   * A server whose /a.mp3 sends 20000 bytes, then, once gate opens, chunks of 16384 bytes 20 ms
   * apart, each noted in written; done opens when it ends.
   */
  private static HttpServer stream(CountDownLatch gate, int chunks, List<Integer> written,
      CountDownLatch done) throws Exception {

    // Port 0 asks for any free loopback port, and a response length of 0 makes the body chunked
    // with no length given.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/a.mp3", exchange -> {

      exchange.sendResponseHeaders(200, 0);

      try (OutputStream out = exchange.getResponseBody()) {

        // The first 20000 bytes go out at once; the rest wait on gate for up to 10 s.
        out.write(new byte[20000]);
        out.flush();
        gate.await(10, TimeUnit.SECONDS);

        // Once the player hangs up, a write throws and the catch ends the loop early; done is
        // counted down either way.
        for (int i = 0; i < chunks; i++) {

          Thread.sleep(20);
          out.write(new byte[16384]);
          out.flush();
          written.add(i);
        }

      } catch (Exception e) {

        // The player hung up.
      }

      done.countDown();
    });
    server.start();
    return server;
  }

  /**
   * Streams 50 chunks that the server sends once ending has run.
   */
  private void endingAStreamEndsItsDownload(PlayerCall ending, String... expected) throws Exception {

    // stopped is the gate. 50 chunks of 16384 bytes, 20 ms apart, take at least a second to send,
    // so fewer than 50 written shows that the download stopped.
    CountDownLatch stopped = new CountDownLatch(1);
    CountDownLatch done = new CountDownLatch(1);
    List<Integer> written = Collections.synchronizedList(new ArrayList<>());
    HttpServer server = stream(stopped, 50, written, done);
    AudioPlayer player = player();
    Object lock = player.acquireLock();

    try {

      player.playUrl(lock, "http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp3");

      // Waits up to 5 s for playStarted, settling the host so that callbacks are delivered.
      for (long end = System.currentTimeMillis() + 5000;
          !calls.contains("playStarted") && System.currentTimeMillis() < end; ) {

        host.settle(50);
      }

      // ending runs before the gate opens, so every chunk is sent after playback was ended.
      ending.run(player, lock);
      stopped.countDown();

      assertTrue(done.await(5, TimeUnit.SECONDS));
      assertTrue(written.toString(), written.size() < 50);
      assertEquals(List.of(expected), calls);

    } finally {

      // Opening the gate again lets the handler finish even when an assertion failed.
      stopped.countDown();
      server.stop(0);

      try {

        player.releaseLock(lock);

      } catch (InvalidLockException e) {

        // ending released it.
      }
    }
  }

  private static int tempFiles() {

    // Counts files in the JVM temp directory under the two prefixes, so a test can compare the
    // count before and after a stream.
    return new File(System.getProperty("java.io.tmpdir")).list(
        (dir, name) -> name.startsWith("playingMedia") || name.startsWith("downloadingMedia_")).length;
  }

  @Test
  public void aStreamThatOutrunsItsDownloadPlaysOnToItsEndAndLeavesNoCopies() throws Exception {

    int before = tempFiles();
    CountDownLatch played = new CountDownLatch(1);
    // Three gated chunks: playback can reach the end of what was downloaded before the rest
    // arrives.
    HttpServer server = stream(played, 3, new ArrayList<>(), new CountDownLatch(1));
    AudioPlayer player = player();
    Object lock = player.acquireLock();

    try {

      player.playUrl(lock, "http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp3");
      // The 300 ms copy of the first chunk plays to its end before more comes.
      for (long end = System.currentTimeMillis() + 5000;
          tempFiles() == before && System.currentTimeMillis() < end; ) {

        // Polls until a temp file appears, showing that a copy exists to play.
        Thread.sleep(10);
      }

      // 300 ms plus a one-second idle of the main looper lets that copy play to its end before the
      // gate opens.
      Thread.sleep(300);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      played.countDown();

      for (long end = System.currentTimeMillis() + 5000;
          !calls.contains("playStopped") && System.currentTimeMillis() < end; ) {

        host.settle(50);
      }

      // One start and one stop for the whole stream, and the temp file count back where it began.
      assertEquals(List.of("playStarted", "playStopped"), calls);
      assertEquals(before, tempFiles());

    } finally {

      played.countDown();
      player.releaseLock(lock);
      server.stop(0);
    }
  }

  @Test
  public void aStreamThatCannotBeReadIsReportedAsAnError() throws Exception {

    AudioPlayer player = player();
    Object lock = player.acquireLock();

    // A file URI for a file that does not exist: playStarted comes first, then the error message.
    player.playUrl(lock, new File("missing.mp3").getAbsoluteFile().toURI().toString());
    host.settle(500);

    assertEquals(List.of("playStarted", "error Player: failed to play:"), calls);
    player.releaseLock(lock);
  }
}
