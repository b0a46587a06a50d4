/*
 * Builds an authentication session over a MultiAuthenticator. The params, data providers, overall
 * timeout and both executors go to the generic RecognizerSession. An AuthSessionResult made from
 * the same params becomes the session's result.
 */
package com.veldenia.smma.session;

import android.app.Activity;

import com.veldenia.smma.MultiAuthenticator;
import com.veldenia.smma.param.AuthParams;
import com.veldenia.smma.result.AuthSessionResult;
import com.veldenia.smma.session.dataprovider.RecognizerDataProvider;
import com.veldenia.smma.session.time.TimeoutProvider;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * Authentication session; authentication has no silence timeout.
 */
public class AuthSession extends RecognizerSession<MultiAuthenticator, AuthParams,
    RecognizerSession.RecognitionSessionListener<MultiAuthenticator, AuthParams>, AuthSession> {

  public AuthSession(Activity context, AuthParams params, List<RecognizerDataProvider> dataProviders,
                     TimeoutProvider timeoutProvider, Executor executor, Executor backgroundExecutor) {
    // The fifth argument is null where EnrollSession passes a silence timeout provider.
    super(context, params, dataProviders, timeoutProvider, null, executor, backgroundExecutor);
    // Assigned only after super() returns, because the inherited field cannot be touched before
    // the base constructor has run.
    _sessionResult = new AuthSessionResult(params);
  }
}
