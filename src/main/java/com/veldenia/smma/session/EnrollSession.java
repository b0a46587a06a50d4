/*
 * Builds an enrollment session over a MultiEnroller. Every argument, including a silence timeout
 * provider, goes to the generic RecognizerSession. An EnrollSessionResult made from the same
 * params then becomes the session's result.
 */
package com.veldenia.smma.session;

import android.app.Activity;

import com.veldenia.smma.MultiEnroller;
import com.veldenia.smma.param.EnrollParams;
import com.veldenia.smma.result.EnrollSessionResult;
import com.veldenia.smma.session.dataprovider.RecognizerDataProvider;
import com.veldenia.smma.session.time.TimeoutProvider;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * Enrollment session.
 */
public class EnrollSession extends RecognizerSession<MultiEnroller, EnrollParams,
    RecognizerSession.RecognitionSessionListener<MultiEnroller, EnrollParams>, EnrollSession> {

  public EnrollSession(Activity context, EnrollParams params, List<RecognizerDataProvider> dataProviders,
                       TimeoutProvider timeoutProvider, TimeoutProvider silenceTimeoutProvider,
                       Executor executor, Executor backgroundExecutor) {
    // Unlike AuthSession, a caller-supplied silence timeout provider is passed where
    // authentication passes null.
    super(context, params, dataProviders, timeoutProvider, silenceTimeoutProvider, executor, backgroundExecutor);
    // Set after super() for the same reason as in AuthSession: the inherited field is reachable
    // only once the base constructor has returned.
    _sessionResult = new EnrollSessionResult(params);
  }
}
