/*
 * Records microphone audio for mode 1 and feeds it to a listener from a dedicated read thread.
 * start() opens and starts an AudioRecord, publishes it in the volatile audioRecord field and
 * launches the thread. stop() clears that field, which ends the loop, then waits for the thread
 * before releasing the record. setModeDescriptor reads the same field, so it fits between start()
 * and stop().
 */
package com.veldenia.smma.session.dataprovider;

import android.Manifest;
import android.media.AudioRecord;

import com.veldenia.audio.AudioUtil;
import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;

import java.util.Arrays;

/**
 * Microphone audio for mode 1, read on its own thread.
 */
public class AudioDataProvider implements RecognizerDataProvider {
  protected volatile AudioRecord audioRecord;
  protected Thread readThread;

  @Override
  public int getMode() {
    return 1;
  }

  @Override
  public String getPermission() {
    return Manifest.permission.RECORD_AUDIO;
  }

  @Override
  public void start(final RecognitionDataListener listener) {
    final AudioRecord record;
    try {
      record = AudioUtil.makeAudioRecord();
      record.startRecording();
    } catch (RuntimeException e) {
      listener.onDataProviderErrored(this, DataProviderError.OpenFailed);
      return;
    }
    audioRecord = record;
    readThread = new Thread(new Runnable() {
      public void run() {
        byte[] buffer = new byte[AudioUtil.getDefaultBufferSizeInBytes()];
        // Ends when stop() takes the record away.
        while (audioRecord == record) {
          int read = record.read(buffer, 0, buffer.length);
          if (read < 0) {
            // A read error seen after stop() has taken the record is not reported; only a failure
            // while the provider is still live becomes ReadFailed.
            if (audioRecord == record) {
              listener.onDataProviderErrored(AudioDataProvider.this, DataProviderError.ReadFailed);
            }
            return;
          }
          if (read > 0) {
            // A short read is copied down to its length: with a 1024-byte buffer and 300 bytes
            // read, the listener gets a 300-byte array, while a full read passes the buffer
            // itself.
            listener.onRecognitionData(read == buffer.length ? buffer : Arrays.copyOf(buffer, read), getMode());
          }
        }
      }
    }, "AudioDataProvider");
    readThread.start();
    listener.onDataProviderReady(this);
  }

  @Override
  public void setModeDescriptor(MultiRecognizer recognizer) {
    recognizer.setModeDescriptor(getMode(), SmmaParams.makeAudioDescriptor(audioRecord));
  }

  @Override
  public void stop(RecognitionDataListener listener) {
    AudioRecord record = audioRecord;
    // Clearing the field first ends the read loop, and join() then waits for the thread to leave
    // it, so the record is released only after its last read.
    audioRecord = null;
    if (record != null) {
      record.stop();
      try {
        readThread.join();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      record.release();
    }
    listener.onDataProviderReleased(this);
  }
}
