package com.cydara.mmi.gui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opens a custom tab above itself and reports when it closes. An open request (extras
 * "customTabIntent", "openRequest", "targetName") starts the tab; when this activity shows again,
 * the user has closed the tab and it finishes with "targetName". A close request (extras
 * "closeRequest", "closeRequestTargetName") comes through onNewIntent while a tab is open, which
 * Android closes by the request's CLEAR_TOP; it finishes with the open request's "targetName" and
 * the close request's extras. With no tab open, a close request finishes at once with its extras.
 */
public class CustomTabManagementActivity extends Activity {

  private String targetName;
  private boolean tabShown;

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    if (savedInstanceState != null) {

      targetName = savedInstanceState.getString("targetName");
      tabShown = true;

    } else if (getIntent().getBooleanExtra("openRequest", false)) {

      targetName = getIntent().getStringExtra("targetName");

      try {

        startActivity((Intent) getIntent().getParcelableExtra("customTabIntent"));

      } catch (ActivityNotFoundException e) {

        finishWithResult(null);
      }

    } else {

      finishWithResult(getIntent());
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {

    super.onNewIntent(intent);

    if (intent.getBooleanExtra("closeRequest", false)) {

      finishWithResult(intent);
    }
  }

  @Override
  protected void onResume() {

    super.onResume();

    if (tabShown && !isFinishing()) {

      finishWithResult(null);
    }
  }

  @Override
  protected void onPause() {

    super.onPause();

    tabShown = true;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {

    super.onSaveInstanceState(outState);

    outState.putString("targetName", targetName);
  }

  private void finishWithResult(Intent closeRequest) {

    Intent result = new Intent().putExtra("targetName", targetName);

    if (closeRequest != null) {

      result.putExtra("closeRequest", true).putExtra("closeRequestTargetName",
          closeRequest.getStringExtra("closeRequestTargetName"));
    }

    setResult(RESULT_OK, result);
    finish();
  }
}
