package com.normera.handsfreeanswerpro;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.location.DetectedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static com.normera.handsfreeanswerpro.HandsFreeProApplication.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static PendingIntent updatesIntent(MainActivity activity) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mActivityRecognitionClient"), "mPendingIntent");
    }

    @Test
    public void launchShowsStoredModesOpensTourAndRequestsUpdates() {
        putBooleanToPersistentStore(ON_HEADSET, true);
        putIntToPersistentStore(LAST_USER_ACTIVITY, DetectedActivity.IN_VEHICLE);
        MainActivity activity = launch();

        assertTrue(activity.getApplication() instanceof HandsFreeProApplication);
        assertFalse(activity.alwaysOnButton.isChecked());
        assertTrue(activity.onDrivingButton.isChecked());
        assertFalse(activity.BTDeviceButton.isChecked());
        assertTrue(activity.headSetButton.isChecked());
        assertEquals(HelpScreenSlideActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1.0", getVersionName());
        assertTrue(getBooleanFromPersistentStore(ON_DRIVING, false));
        assertEquals(DetectedActivity.UNKNOWN, getIntFromPersistentStore(LAST_USER_ACTIVITY, -1));
        assertEquals(HandsFreeIntentService.class.getName(),
                shadowOf(updatesIntent(activity)).getSavedIntent().getComponent().getClassName());
    }
}
