package fr.talrira;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import fr.talrira.core.App;
import fr.talrira.ui.R;
import fr.talrira.ui.fragments.MainFragment;

import java.util.List;

/**
 * The stack of pages over the activity's fragment manager: each page is a main fragment and the
 * fragment of its options.
 */
public class ConnectFragmentManager {
  private final FragmentActivity mActivity;

  /** The fragment manager keeps its pages in the activity's state, so the saved state has nothing more. */
  public ConnectFragmentManager(FragmentActivity activity, Bundle savedState) {
    mActivity = activity;
  }

  public Bundle toBundle() {
    return new Bundle();
  }

  private FragmentManager manager() {
    return mActivity.getSupportFragmentManager();
  }

  public List<Fragment> getFragments() {
    return manager().getFragments();
  }

  /** -1 before the first page, 0 on it, then the number of pages above it. */
  public int getStackEntryCount() {
    return manager().findFragmentById(R.id.page_fragment) == null ? -1 : manager().getBackStackEntryCount();
  }

  public void popBackStack() {
    manager().popBackStack();
  }

  public FragmentTransaction beginTransaction() {
    return manager().beginTransaction();
  }

  /** Shows a page and its options, as one entry of the stack above the first page. */
  public void push(MainFragment main, Fragment facets) {
    FragmentTransaction transaction = manager().beginTransaction()
        .replace(R.id.page_fragment, main, "FRAGMENT_MAIN" + App.Transactions.UID.get())
        .replace(R.id.options_fragment, facets);
    if (getStackEntryCount() >= 0)
      transaction.addToBackStack(null);
    transaction.commit();
    manager().executePendingTransactions();
  }

  public boolean executePendingTransactions() {
    return manager().executePendingTransactions();
  }

  public Fragment findFragmentByTag(String tag) {
    return manager().findFragmentByTag(tag);
  }

  /** The manager that dialogs are shown on. */
  public FragmentManager getChildFragmentManager() {
    return manager();
  }
}
