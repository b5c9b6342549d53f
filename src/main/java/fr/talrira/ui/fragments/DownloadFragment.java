package fr.talrira.ui.fragments;

import android.preference.PreferenceManager;

import fr.talrira.ui.R;

/**
 * Offers the offline data when the phone has none; refused, it is not offered again.
 */
public class DownloadFragment extends UpdateFragment {
   @Override
   protected int getMessage() {
      return R.string.download_offer;
   }

   @Override
   protected void refused() {
      PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("DOWNLOAD_USER_DISCARD", true).apply();
   }
}
