// Stand-in for Google Play services (no device here has the Play services app): only the members
// that the app calls, doing the work through Android's own LocationManager.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public final class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private ConnectionCallbacks callbacks;
        private OnConnectionFailedListener failedListener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Keeps only the last callbacks set, where Play services keeps every one added.
         */
        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener failedListener) {
            this.failedListener = failedListener;
            return this;
        }

        /**
         * The API is ignored here, while Play services' build() throws when none was added.
         */
        public Builder addApi(Object api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    public final Context context;
    private final Builder builder;

    private GoogleApiClient(Builder builder) {
        this.context = builder.context;
        this.builder = builder;
    }

    /** Connects asynchronously, on the main looper, as Play services does. */
    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
                if (code == 0) {
                    builder.callbacks.onConnected(null);
                } else {
                    builder.failedListener.onConnectionFailed(new ConnectionResult(code));
                }
            }
        });
    }

    /**
     * Empty: nothing is torn down, and onConnectionSuspended is never called.
     */
    public void disconnect() {
    }
}
