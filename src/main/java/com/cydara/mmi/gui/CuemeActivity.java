package com.cydara.mmi.gui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.cydara.cueme.launcher.ApplicationContext;
import com.cydara.mmi.log.Logger;

import java.util.HashMap;

/**
 * Base of the container's activities. It fetches the parameters that
 * {@link ApplicationContext#startActivity} kept for it and hands them to
 * {@link #onCreate(HashMap)}; while shown it is {@link Application#getDelegateContext()}.
 */
public class CuemeActivity extends Activity {

  protected Logger mLogger_;

  private View containerView;

  @Override
  protected final void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    Application.setDelegateContext(this);

    onCreate(ApplicationContext.getActivityParams(
        getIntent().getStringExtra(ApplicationContext.PARAMS_KEY)));
  }

  protected void onCreate(HashMap<String, Object> params) {
  }

  @Override
  protected void onResume() {

    super.onResume();

    Application.setDelegateContext(this);
  }

  @Override
  protected void onDestroy() {

    Application.clearDelegateContext(this);

    if (isFinishing()) {

      ApplicationContext.removeActivityParams(
          getIntent().getStringExtra(ApplicationContext.PARAMS_KEY));
    }

    super.onDestroy();
  }

  /**
   * Finishes the activity; callable from any thread.
   */
  public void finishActivity() {

    runOnUiThread(new Runnable() {

      @Override
      public void run() {

        finish();
      }
    });
  }

  /**
   * Called when the hosted app goes to the background.
   */
  public void onApplicationPause() {
  }

  /**
   * Called when the hosted app comes back to the foreground.
   */
  public void onApplicationResume() {
  }

  public Activity getActivity() {

    return this;
  }

  public void saveContainerView(View view) {

    containerView = view;
  }
}
