package com.veldenia.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * A fragment that ends on its own and tells its activity so.
 */
public class FinishableFragment extends Fragment {

  public interface FragmentEventListener {
    void onFragmentFinished(FinishableFragment fragment);
  }

  protected FragmentEventListener fragmentEventListener;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof FragmentEventListener) {
      fragmentEventListener = (FragmentEventListener) context;
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    fragmentEventListener = null;
  }

  /**
   * Tells the activity, when it listens, that this fragment is done.
   */
  public void finish() {
    if (fragmentEventListener != null) {
      fragmentEventListener.onFragmentFinished(this);
    }
  }
}
