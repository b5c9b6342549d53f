package fr.talrira.ui.activities;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;

import fr.talrira.core.App;

import java.util.Locale;

/**
 * The base of the app's screens.
 */
public abstract class AbstractActivity extends FragmentActivity {
   /** The app's texts are in that language from now on. */
   protected void updateLocale(String code) {
      Locale locale = new Locale(code);
      Locale.setDefault(locale);
      for (Resources resources : new Resources[] {getResources(), App.get().getResources()}) {
         Configuration configuration = resources.getConfiguration();
         configuration.setLocale(locale);
         resources.updateConfiguration(configuration, resources.getDisplayMetrics());
      }
   }
}
