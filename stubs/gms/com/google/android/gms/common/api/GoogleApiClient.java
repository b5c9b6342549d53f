// Stand-in for the Google Play services API client: connecting succeeds when Play services are
// available on the phone, and the callbacks run on the main looper as the real client's do.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class GoogleApiClient {
  private final Context mContext;
  private final ConnectionCallbacks mCallbacks;
  private boolean mConnected = false;
  private boolean mConnecting = false;

  private GoogleApiClient(Context context, ConnectionCallbacks callbacks) {
    mContext = context;
    mCallbacks = callbacks;
  }

  public void connect() {
    if (mConnected || mConnecting
        || GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext) != ConnectionResult.SUCCESS)
      return;
    mConnecting = true;
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      public void run() {
        if (!mConnecting)
          return;
        mConnecting = false;
        mConnected = true;
        mCallbacks.onConnected(null);
      }
    });
  }

  public void disconnect() {
    mConnecting = false;
    mConnected = false;
  }

  public boolean isConnected() {
    return mConnected;
  }

  public boolean isConnecting() {
    return mConnecting;
  }

  public Context getContext() {
    return mContext;
  }

  public interface ConnectionCallbacks {
    void onConnected(android.os.Bundle bundle);

    void onConnectionSuspended(int cause);
  }

  public interface OnConnectionFailedListener {
    void onConnectionFailed(ConnectionResult result);
  }

  public static final class Builder {
    private final Context mContext;
    private final ConnectionCallbacks mCallbacks;

    /**
     * The failure listener is ignored, so a failed connection never calls onConnectionFailed,
     * unlike the real client. connect() just returns when Play services are unavailable.
     */
    public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener listener) {
      mContext = context;
      mCallbacks = callbacks;
    }

    public Builder addApi(Object api) {
      return this;
    }

    public GoogleApiClient build() {
      return new GoogleApiClient(mContext, mCallbacks);
    }
  }
}
