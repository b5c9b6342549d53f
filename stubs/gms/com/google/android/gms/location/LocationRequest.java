// Stand-in for the Google Play services location request: the intervals, priority and
// displacement of a request for fused locations.
package com.google.android.gms.location;

/**
 * Keeps a location request's settings through chained setters; unlike Play services, which rejects
 * a negative interval or an unknown priority, this stub checks nothing.
 */
public final class LocationRequest {
  public static final int PRIORITY_HIGH_ACCURACY = 100;
  public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

  private long mInterval = 3600000L;
  private long mFastestInterval = 600000L;
  private int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;
  private float mSmallestDisplacement = 0f;

  public static LocationRequest create() {
    return new LocationRequest();
  }

  public LocationRequest setInterval(long interval) {
    mInterval = interval;
    return this;
  }

  public LocationRequest setFastestInterval(long interval) {
    mFastestInterval = interval;
    return this;
  }

  public LocationRequest setPriority(int priority) {
    mPriority = priority;
    return this;
  }

  public LocationRequest setSmallestDisplacement(float displacement) {
    mSmallestDisplacement = displacement;
    return this;
  }

  public long getInterval() {
    return mInterval;
  }

  public long getFastestInterval() {
    return mFastestInterval;
  }

  public int getPriority() {
    return mPriority;
  }

  public float getSmallestDisplacement() {
    return mSmallestDisplacement;
  }
}
