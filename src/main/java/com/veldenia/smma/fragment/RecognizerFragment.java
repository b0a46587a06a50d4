package com.veldenia.smma.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.veldenia.datalogging.DataLoggingService;
import com.veldenia.fragment.FinishableFragment;
import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.datalogging.DataLogger;
import com.veldenia.smma.param.AuthParams;
import com.veldenia.smma.param.EnrollParams;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.result.RecognizerSessionResult;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.RecognizerSession;
import com.veldenia.video.CameraPreview;

/**
 * The enroll or authenticate screen: shows the camera and runs a session of the params that its
 * activity puts in its arguments. The activity and every feedback view on the screen hear the
 * session; when it ends, the result code is RESULT_OK for a completed session, else
 * RESULT_CANCELED, and the result intent carries the session result. With an AWS identity pool
 * set, a DataLogger queues the session's logs for upload.
 */
public class RecognizerFragment<T extends MultiRecognizer, P extends SmmaParams<T>> extends FinishableFragment
    implements RecognizerSession.RecognitionSessionListener<T, P> {

  protected CameraPreview preview;
  protected RecognizerSession<T, P, RecognizerSession.RecognitionSessionListener<T, P>, ?> session;
  protected DataLogger dataLogger;
  protected int resultCode = Activity.RESULT_CANCELED;
  protected Intent resultIntent;

  public RecognizerFragment() {
    // the activity puts the params in here once its layout has made this fragment
    setArguments(new Bundle());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    preview = new CameraPreview(getActivity(), null);
    return preview;
  }

  @Override
  @SuppressWarnings("unchecked")
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    if (DataLoggingService.getAwsIdentityPool(getActivity()).length() != 0) {
      dataLogger = new DataLogger(getActivity().getApplicationContext());
    }
    P params = getArguments().getParcelable(SmmaParams.FIELD_NAME);
    session = (RecognizerSession) (params instanceof AuthParams
        ? ((AuthParams) params).makeRecognitionSession(preview)
        : ((EnrollParams) params).makeRecognitionSession(preview));
    if (getActivity() instanceof RecognizerSession.RecognitionSessionListener) {
      session.addListener((RecognizerSession.RecognitionSessionListener<T, P>) getActivity());
    }
    session.addListener(this);
    addStateListeners(getActivity().getWindow().getDecorView());
    session.start();
  }

  protected void addStateListeners(View view) {
    if (view instanceof RecognizerSession.RecognitionStateListener) {
      session.addStateListener((RecognizerSession.RecognitionStateListener) view);
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        addStateListeners(((ViewGroup) view).getChildAt(i));
      }
    }
  }

  /**
   * The session waits paused while its permissions are asked for; the answer lets it go on.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    session.unPause();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (session != null && resultIntent == null) {
      session.abort();
    }
    if (dataLogger != null) {
      dataLogger.destroy();
    }
  }

  public int getResultCode() {
    return resultCode;
  }

  public Intent getResultIntent() {
    return resultIntent;
  }

  @Override
  public void onRecognitionSessionFinished(ExitReason reason, T recognizer) {
    resultCode = reason == ExitReason.Completed ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
    resultIntent = new Intent().putExtra(RecognizerSessionResult.FIELD_NAME, session.getSessionResult());
    finish();
  }

  @Override
  public void onRecognitionSessionStarted(P params, T recognizer) {}

  @Override
  public void onRecognitionSessionInit(P params) {}

  @Override
  public void onRecognitionSessionLoaded(P params, T recognizer) {}

  @Override
  public void onRecognitionSessionPaused() {}

  @Override
  public void onRegeneration() {}
}
