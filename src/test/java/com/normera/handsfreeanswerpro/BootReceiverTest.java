/*
 * Robolectric tests for what the app does once the device finishes booting. Each test seeds the
 * persistent store, sends ACTION_BOOT_COMPLETED and drains the main looper, then reads the store
 * and system services. The first test shows that boot turns driving mode on, resets the last
 * detected activity to UNKNOWN, registers a service PendingIntent for HandsFreeIntentService and
 * clears all three call-progress flags. The second shows that with always-on stored and driving
 * off, boot posts exactly one notification.
 */
package com.normera.handsfreeanswerpro;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.location.DetectedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.normera.handsfreeanswerpro.HandsFreeProApplication.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    /**
     * Broadcast delivery is queued on the main looper; idling it runs the receiver before the
     * caller reads the store.
     */
    static void boot() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootStartsUpdatesWithDrivingAndResetsCallFlags() {
        Context context = RuntimeEnvironment.getApplication();
        // IN_VEHICLE is seeded so the test can see boot overwrite it with UNKNOWN.
        putIntToPersistentStore(LAST_USER_ACTIVITY, DetectedActivity.IN_VEHICLE);
        for (String flag : new String[] {PHONE_STATE, ON_AUTO_ANSWER_ACTIVITY, ON_AUTO_ANSWER_SERVICE})
            putBooleanToPersistentStore(flag, true);
        boot();

        assertTrue(getBooleanFromPersistentStore(ON_DRIVING, false));
        assertEquals(DetectedActivity.UNKNOWN, getIntFromPersistentStore(LAST_USER_ACTIVITY, -1));
        // FLAG_NO_CREATE returns null unless a matching PendingIntent already exists, so a
        // non-null result shows boot registered one.
        assertNotNull(PendingIntent.getService(context, 0, new Intent(context, HandsFreeIntentService.class), PendingIntent.FLAG_NO_CREATE));
        assertFalse(getBooleanFromPersistentStore(PHONE_STATE, true) || getBooleanFromPersistentStore(ON_AUTO_ANSWER_ACTIVITY, true)
                || getBooleanFromPersistentStore(ON_AUTO_ANSWER_SERVICE, true));
    }

    @Test
    public void bootPostsTheAlwaysOnNotificationWithoutDriving() {
        putBooleanToPersistentStore(ON_DRIVING, false);
        putBooleanToPersistentStore(ALWAYS_ON, true);
        boot();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
    }
}
