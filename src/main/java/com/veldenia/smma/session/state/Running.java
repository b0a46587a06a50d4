/*
 * Drives the loaded recognizer while data arrives. Entering starts the overall and silence
 * timeouts and notifies the listeners. Each piece of data arriving before exit is processed, and
 * its face or voice state is posted to the session executor. The recognizer's own result check
 * then decides whether to exit Completed. Exiting for any reason stops both timeouts.
 */
package com.veldenia.smma.session.state;

import bolts.Task;

import com.veldenia.smma.FaceRecognizerState;
import com.veldenia.smma.MultiAuthenticator;
import com.veldenia.smma.MultiEnroller;
import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.VoiceRecognizerState;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.RecognizerSession;
import com.veldenia.smma.session.time.TimeoutProvider;

/**
 * The recognizer runs: each piece of data goes to it, the state listeners hear the face or voice
 * state after it, and the state exits Completed once the authenticator has a result or the
 * enrollment is done. The timeouts run meanwhile; every newly heard phrase restarts the silence
 * timeout.
 */
public class Running<T extends MultiRecognizer, P extends SmmaParams<T>, C extends RecognizerSession<T, P, ?, C>>
    extends RecognizerSessionState<T, P, C> {
  /**
   * Last seen good-endpoint count, starting at 0 and compared against each new voice state.
   */
  protected int goodEndpoints;

  public Running(C session) {
    super(session);
  }

  @Override
  protected void onEnter(Task<ExitReason> task) {
    if (passOn(task)) {
      return;
    }
    startTimeout(session.getTimeoutProvider());
    startTimeout(session.getSilenceTimeoutProvider());
    session.onRunning();
  }

  @Override
  public void onRecognitionData(byte[] data, int sampleType) {
    // Data arriving after this state has exited is dropped instead of reaching the recognizer.
    if (hasExited()) {
      return;
    }
    T recognizer = session.getRecognizer();
    recognizer.processData(sampleType, System.currentTimeMillis(), data);
    if (sampleType == 2) {
      // The state is captured now, on the calling data thread, while the listener call runs later
      // on the session executor.
      final FaceRecognizerState faceState = recognizer.getFaceRecognizerState();
      session.getExecutor().execute(new Runnable() {
        public void run() {
          session.onFaceStateUpdated(faceState);
        }
      });
    } else {
      final VoiceRecognizerState voiceState = recognizer.getVoiceRecognizerState();
      session.getExecutor().execute(new Runnable() {
        public void run() {
          session.onVoiceStateUpdated(voiceState);
        }
      });
      // E.g. the count going from 1 to 2 stores 2 and restarts the silence countdown from the
      // beginning; an unchanged count leaves the countdown running.
      if (voiceState.getNumGoodEndpoints() != goodEndpoints) {
        goodEndpoints = voiceState.getNumGoodEndpoints();
        startTimeout(session.getSilenceTimeoutProvider());
      }
    }
    // Any recognizer that is not a MultiAuthenticator is treated as a MultiEnroller.
    if (recognizer instanceof MultiAuthenticator
        ? ((MultiAuthenticator) recognizer).hasAuthenticationResult()
        : ((MultiEnroller) recognizer).isEnrollmentDone()) {
      exit(ExitReason.Completed);
    }
  }

  protected void startTimeout(TimeoutProvider timeoutProvider) {
    // A null provider means no such timeout and is skipped here.
    if (timeoutProvider != null) {
      timeoutProvider.start(session);
    }
  }

  @Override
  protected void onExit() {
    if (session.getTimeoutProvider() != null) {
      session.getTimeoutProvider().stop();
    }
    if (session.getSilenceTimeoutProvider() != null) {
      session.getSilenceTimeoutProvider().stop();
    }
  }
}
