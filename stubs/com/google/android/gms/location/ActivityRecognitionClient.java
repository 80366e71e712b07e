/*
 * Stand-in for Google Play services' activity recognition client: Play services is a device
 * service that can't run in this host. connect() reports onConnected later on the main thread, as
 * the real client does, unless disconnect() comes first; the client keeps the PendingIntent that
 * results would go to while updates are requested. Nothing here detects activities: a result
 * reaches the app as an Intent carrying an ActivityRecognitionResult.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

public class ActivityRecognitionClient implements GooglePlayServicesClient {

    private final ConnectionCallbacks mCallbacks;
    private boolean mConnecting;
    private boolean mConnected;
    private PendingIntent mPendingIntent;

    /**
     * The failure listener is never kept or called, unlike Play services, which reports failed
     * connections there.
     */
    public ActivityRecognitionClient(Context context, ConnectionCallbacks callbacks,
            OnConnectionFailedListener failedListener) {
        mCallbacks = callbacks;
    }

    @Override
    public void connect() {
        mConnecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!mConnecting)
                    return;
                mConnected = true;
                mCallbacks.onConnected(null);
            }
        });
    }

    @Override
    public void disconnect() {
        mConnecting = false;
        mConnected = false;
    }

    @Override
    public boolean isConnected() {
        return mConnected;
    }

    public void requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
        mPendingIntent = callbackIntent;
    }

    public void removeActivityUpdates(PendingIntent callbackIntent) {
        mPendingIntent = null;
    }
}
