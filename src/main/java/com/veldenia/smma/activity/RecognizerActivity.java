package com.veldenia.smma.activity;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.veldenia.fragment.FinishableFragment;
import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.fragment.RecognizerFragment;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.RecognizerSession;
import com.veldenia.vvutils.R;

/**
 * Base class for Authentication and Enrollment activities.
 */
public abstract class RecognizerActivity<T extends MultiRecognizer, P extends SmmaParams<T>> extends AppCompatActivity
		implements RecognizerSession.RecognitionSessionListener<T, P>, FinishableFragment.FragmentEventListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hideActionBar();
		overridePendingTransition(0, 0);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// SCREEN_ORIENTATION_LOCKED exists only above API 17, so older devices keep their default
		// orientation handling.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
			//lock the screen to its current orientation
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		}

		// The layout must be inflated first: the fragment is found by id in it, and before this
		// the lookup returns null. The line below throws if the fragment is missing.
		setContentView(getLayoutId());
		getRecognizerFragment().getArguments().putParcelable(SmmaParams.FIELD_NAME, getSmmaParams());
	}

	protected abstract int getLayoutId();

	@Override
	public void onPause() {
		super.onPause();
		// Together with the call in onCreate, this suppresses the transition animation on entering
		// and on leaving.
		overridePendingTransition(0, 0); //disables  pending transition
	}

	/**
	 * The session asks for its permissions through this activity and waits for the answer.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		RecognizerFragment<T, P> fragment = getRecognizerFragment();
		if (fragment != null) {
			fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onFragmentFinished(FinishableFragment fragment) {
		finish();
	}

	@Override
	public void finish() {
		RecognizerFragment<T, P> fragment = getRecognizerFragment();
		if (fragment != null) {
			// The activity result comes from the fragment. Without the fragment, no result is set
			// here.
			setResult(fragment.getResultCode(), fragment.getResultIntent());
		}
		super.finish();
	}

	/**
	 * Hides the action bar (no-op if no action bar exists).
	 */
	protected void hideActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null){
			actionBar.hide();
		}
	}

	protected P getSmmaParams(){
		return getIntent().getParcelableExtra(SmmaParams.FIELD_NAME);
	}

	/**
	 * Returns the recognizer fragment that is a part of this activity.
	 */
	public RecognizerFragment<T, P> getRecognizerFragment(){
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.recognizer_fragment);
		if (fragment instanceof RecognizerFragment){
			return (RecognizerFragment)fragment;
		}
		return null;
	}

	/**
	 * The session callbacks are empty by default, so subclasses override only the ones they need.
	 */
	@Override
	public void onRecognitionSessionInit(P params) {}

	@Override
	public void onRecognitionSessionLoaded(P params, T recognizer) {}

	@Override
	public void onRecognitionSessionStarted(P params, T recognizer) {}

	@Override
	public void onRecognitionSessionFinished(ExitReason exitReason, T recognizer) {}

	@Override
	public void onRecognitionSessionPaused() {}

	@Override
	public void onRegeneration() {}
}
