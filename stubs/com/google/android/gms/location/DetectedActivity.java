/*
 * Stand-in for Google Play services' DetectedActivity: Play services is a device service that
 * can't run in this host. It keeps the documented activity types.
 */
package com.google.android.gms.location;

import java.io.Serializable;

public class DetectedActivity implements Serializable {

    public static final int IN_VEHICLE = 0;
    public static final int ON_BICYCLE = 1;
    public static final int ON_FOOT = 2;
    public static final int STILL = 3;
    public static final int UNKNOWN = 4;

    private final int mType;

    /**
     * Confidence is dropped; the real class keeps it.
     */
    public DetectedActivity(int activityType, int confidence) {
        mType = activityType;
    }

    public int getType() {
        return mType;
    }
}
