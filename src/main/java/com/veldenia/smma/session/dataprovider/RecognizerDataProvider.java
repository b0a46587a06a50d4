package com.veldenia.smma.session.dataprovider;

import com.veldenia.smma.MultiRecognizer;

/**
 * Hands a session the data of one device: camera frames for mode 2 (face), audio for mode 1
 * (voice).
 */
public interface RecognizerDataProvider {

  enum DataProviderError {
    OpenFailed,
    ReadFailed
  }

  interface RecognitionDataListener {
    /**
     * @param sampleType the mode the data is for
     */
    void onRecognitionData(byte[] data, int sampleType);

    void onDataProviderReady(RecognizerDataProvider dataProvider);

    void onDataProviderReleased(RecognizerDataProvider dataProvider);

    void onDataProviderErrored(RecognizerDataProvider dataProvider, DataProviderError errorCode);
  }

  int getMode();

  /**
   * @return the runtime permission the device needs
   */
  String getPermission();

  /**
   * Opens the device and hands its data to the listener, which hears when it is ready or failed.
   */
  void start(RecognitionDataListener listener);

  /**
   * Tells the recognizer the shape of this data; once ready.
   */
  void setModeDescriptor(MultiRecognizer recognizer);

  /**
   * Stops and releases the device, then tells the listener (also when it never started).
   */
  void stop(RecognitionDataListener listener);
}
