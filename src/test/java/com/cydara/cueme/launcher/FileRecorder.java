package com.cydara.cueme.launcher;

import android.media.MediaRecorder;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * The host's media recorder: stop writes the output file it was given, as a device's recorder
 * does (once recording): a file-type box naming the format (3GP or MP4) and a data box of one zero byte (silence,
 * darkness) for each millisecond recorded.
 */
@Implements(MediaRecorder.class)
public class FileRecorder extends ShadowMediaRecorder {

  private long startedAt;

  @Implementation
  @Override
  protected void start() {

    super.start();
    startedAt = System.currentTimeMillis();
  }

  @Implementation
  @Override
  protected void stop() {

    boolean recording = getState() == STATE_RECORDING;
    super.stop();

    if (!recording) {

      return;
    }

    byte[] data = new byte[(int) (System.currentTimeMillis() - startedAt)];

    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(getOutputPath()))) {

      out.writeInt(16);
      out.writeBytes("ftyp");
      out.writeBytes(getOutputFormat() == MediaRecorder.OutputFormat.THREE_GPP ? "3gp4" : "mp42");
      out.writeInt(0);
      out.writeInt(8 + data.length);
      out.writeBytes("mdat");
      out.write(data);

    } catch (IOException e) {

      throw new UncheckedIOException(e);
    }
  }
}
