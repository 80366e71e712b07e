/*
 * Stand-in for Google Play services' ActivityRecognitionResult: Play services is a device service
 * that can't run in this host. A result travels in an Intent extra under EXTRA_KEY, which
 * hasResult and extractResult read.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;

public class ActivityRecognitionResult implements Serializable {

    public static final String EXTRA_KEY = "com.google.android.gms.location.ACTIVITY_RECOGNITION_RESULT";

    private final DetectedActivity mMostProbableActivity;

    /**
     * Time values are dropped; the real result keeps them.
     */
    public ActivityRecognitionResult(DetectedActivity mostProbableActivity, long time,
            long elapsedRealtimeMillis) {
        mMostProbableActivity = mostProbableActivity;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_KEY);
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        return hasResult(intent) ? (ActivityRecognitionResult) intent.getSerializableExtra(EXTRA_KEY) : null;
    }

    public DetectedActivity getMostProbableActivity() {
        return mMostProbableActivity;
    }
}
