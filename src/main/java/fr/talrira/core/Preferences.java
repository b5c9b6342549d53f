package fr.talrira.core;

/**
 * Keys of the default shared preferences.
 */
public enum Preferences {
  GCM_REGISTRATION_ID,
  GCM_REGISTRATION_INCREMENTAL,
  GCM_REGISTRATION_VERSION,
  GCM_REGISTRATION_TIME;

  public final String key = name();
}
