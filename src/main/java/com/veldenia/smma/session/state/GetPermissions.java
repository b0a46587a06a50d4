/*
 * Checks the runtime permission of each data provider and, if any are missing, asks the activity
 * for them and waits. The wait is a Paused state chained onto the incoming task. When the pause
 * ends, this state is made current again. It exits None only if the pause ended with None and a
 * fresh check finds nothing missing; otherwise it exits Perms. An earlier ending reason is passed
 * on at once.
 */
package com.veldenia.smma.session.state;

import android.app.Activity;
import android.content.pm.PackageManager;

import bolts.Continuation;
import bolts.Task;

import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.RecognizerSession;
import com.veldenia.smma.session.dataprovider.RecognizerDataProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes sure the data providers' devices may be used. Missing permissions are asked for and the
 * session pauses; the activity calls the session's unPause() when the answer comes. The session
 * goes on only with every permission granted, else it ends with ExitReason.Perms.
 */
public class GetPermissions<T extends MultiRecognizer, P extends SmmaParams<T>, C extends RecognizerSession<T, P, ?, C>>
    extends RecognizerSessionState<T, P, C> {
  public static final int PERMISSIONS_REQUEST_CODE = 1;

  protected final List<RecognizerDataProvider> dataProviders;

  public GetPermissions(C session, List<RecognizerDataProvider> dataProviders) {
    super(session);
    this.dataProviders = dataProviders;
  }

  @Override
  protected void onEnter(Task<ExitReason> task) {
    if (passOn(task)) {
      return;
    }
    List<String> missing = getMissingPermissions();
    if (missing.isEmpty()) {
      exit(ExitReason.None);
      return;
    }
    session.getContext().requestPermissions(missing.toArray(new String[0]), PERMISSIONS_REQUEST_CODE);
    // Paused.then(task) enters the pause right away and returns its task, so this continuation
    // runs on the session executor only after unPause() or an abort.
    new Paused<T, P, C>(session).then(task).continueWith(new Continuation<ExitReason, Void>() {
      public Void then(Task<ExitReason> paused) {
        // The pause had replaced this state as current, so this state is entered again and will
        // receive an abort while the answer is checked.
        session.enter(GetPermissions.this);
        boolean resumed = !paused.isFaulted() && paused.getResult() == ExitReason.None;
        exit(resumed && getMissingPermissions().isEmpty() ? ExitReason.None : ExitReason.Perms);
        return null;
      }
    }, session.getExecutor());
  }

  protected List<String> getMissingPermissions() {
    Activity activity = session.getContext();
    List<String> missing = new ArrayList<>();
    for (RecognizerDataProvider dataProvider : dataProviders) {
      String permission = dataProvider.getPermission();
      // Two providers needing the same permission yield one entry, e.g. two camera providers ask
      // for CAMERA once.
      if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED && !missing.contains(permission)) {
        missing.add(permission);
      }
    }
    return missing;
  }

  @Override
  public void abortAuthentication(ExitReason reason) {
    // Whatever reason is given, an abort during this step ends with Perms.
    exit(ExitReason.Perms);
  }
}
