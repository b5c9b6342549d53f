package fr.talrira.ui.activities;

import fr.talrira.ui.R;

/**
 * Says that the phone is offline and has no offline data, with a retry.
 */
public class NoDataActivity extends BrokenDataSourceActivity {
   @Override
   protected int getMessage() {
      return R.string.no_data;
   }
}
