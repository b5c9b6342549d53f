package fr.talrira.core;

import java.util.Locale;

/**
 * Language codes.
 */
public final class Locales {
  private Locales() {
  }

  public static String toCode(Locale locale) {
    return locale.getLanguage();
  }

  /** The language of the app's default texts. */
  public static String getDefaultCode() {
    return "en";
  }
}
