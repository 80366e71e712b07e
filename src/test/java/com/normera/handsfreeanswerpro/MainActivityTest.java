/*
 * Robolectric tests for the main screen. Launch shows the four mode toggles from the persistent
 * store, opens the help tour and makes the activity's recognition client hold a PendingIntent for
 * HandsFreeIntentService. Tests then click toggles and menu items and check the store, the
 * notification manager and that PendingIntent. The toggles are linked: always-on clears the other
 * three modes and posts a notification, while driving, Bluetooth and headset each clear always-on.
 * Further cases cover the rate-dialog schedule, the Bluetooth device labels, failed Play services
 * connections and the debug status text.
 */
package com.normera.handsfreeanswerpro;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import com.google.android.gms.location.DetectedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static com.normera.handsfreeanswerpro.HandsFreeProApplication.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Idling runs any work the activity posted during setup before the caller inspects it.
     */
    static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Reads the recognition client's private PendingIntent by reflection. Null means no updates
     * are requested; non-null means they are.
     */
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
        // The first start after launch is the tour, so tests that check a later start must consume
        // it first.
        assertEquals(HelpScreenSlideActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1.0", getVersionName());
        // Launch stores ON_DRIVING and resets the seeded IN_VEHICLE to UNKNOWN.
        assertTrue(getBooleanFromPersistentStore(ON_DRIVING, false));
        assertEquals(DetectedActivity.UNKNOWN, getIntFromPersistentStore(LAST_USER_ACTIVITY, -1));
        assertEquals(HandsFreeIntentService.class.getName(),
                shadowOf(updatesIntent(activity)).getSavedIntent().getComponent().getClassName());
    }

    static Intent nextStarted(MainActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static void click(android.view.View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks while Play services is lost, so the new client fails to connect. */
    static void clickWithoutPlayServices(MainActivity activity, android.view.View view) {
        // onDisconnected runs before the click, and onConnectionFailed, given a null result, after
        // it.
        activity.onDisconnected();
        view.performClick();
        activity.onConnectionFailed(null);
    }

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void rateDialogComesEveryThirdLaunchAfterAWeekUntilNotWanted() {
        // An install date eight days back passes the one-week mark, so this first launch shows the
        // rate dialog.
        putLongToPersistentStore(INSTALL_DATE, System.currentTimeMillis() - 8 * MILLISECONDS_4_DAY);
        MainActivity activity = launch();
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        // The positive button opens the store page at APP_URI.
        click(rate.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(APP_URI, nextStarted(activity).getDataString());

        // The next two launches show no new dialog, and the third shows a fresh one, so the dialog
        // returns every third launch.
        launch();
        launch();
        assertSame(rate, ShadowDialog.getLatestDialog());
        launch();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(rate, again);
        ((CheckBox) again.findViewById(R.id.checkbox)).setChecked(true);
        // Ticking the checkbox and pressing negative stores the do-not-show flag. After that,
        // three launches bring no new dialog.
        click(again.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(getBooleanFromPersistentStore(RATE_APP_DIALOG_DO_NOT_SHOW, false));
        for (int i = 0; i < 3; i++)
            launch();
        assertSame(again, ShadowDialog.getLatestDialog());
    }

    @Test
    public void alwaysOnTurnsOtherModesOffWithNotificationAndOffAsksForUpdatesAgain() {
        putStringToPersistentStore(AUTO_ANSWER_BT_DEVICE, "Car");
        putBooleanToPersistentStore(ON_AUTO_BT_DEVICE, true);
        putBooleanToPersistentStore(ON_HEADSET, true);
        MainActivity activity = launch();
        click(activity.alwaysOnButton);

        assertFalse(activity.onDrivingButton.isChecked() || activity.BTDeviceButton.isChecked() || activity.headSetButton.isChecked());
        assertFalse(getBooleanFromPersistentStore(ON_DRIVING, true) || getBooleanFromPersistentStore(ON_AUTO_BT_DEVICE, true)
                || getBooleanFromPersistentStore(ON_HEADSET, true));
        // A null PendingIntent shows that turning always-on on also withdrew the activity update
        // request.
        assertNull(updatesIntent(activity));
        assertTrue(getBooleanFromPersistentStore(ALWAYS_ON, false));
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals(activity.getString(R.string.app_name), shadowOf(notification).getContentTitle());
        assertEquals(activity.getString(R.string.alwaysOn), shadowOf(notification).getContentText());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // With ON_DRIVING stored, turning always-on off cancels the notification and requests
        // updates again.
        putBooleanToPersistentStore(ON_DRIVING, true);
        click(activity.alwaysOnButton);
        assertFalse(getBooleanFromPersistentStore(ALWAYS_ON, true));
        assertEquals(0, shadowOf(notifications()).size());
        assertNotNull(updatesIntent(activity));
    }

    @Test
    public void drivingOnRequestsUpdatesAndTurnsAlwaysOnOffAndOffRemovesThem() {
        putBooleanToPersistentStore(ON_DRIVING, false);
        putBooleanToPersistentStore(ALWAYS_ON, true);
        MainActivity activity = launch();
        // Posts the always-on notification, so the test can see turning driving on cancel it.
        genNotification(activity);
        click(activity.onDrivingButton);

        assertNotNull(updatesIntent(activity));
        assertTrue(getBooleanFromPersistentStore(ON_DRIVING, false));
        assertFalse(activity.alwaysOnButton.isChecked() || getBooleanFromPersistentStore(ALWAYS_ON, true));
        assertEquals(0, shadowOf(notifications()).size());

        // An IN_VEHICLE activity stored before driving is turned off gets reset to UNKNOWN.
        putIntToPersistentStore(LAST_USER_ACTIVITY, DetectedActivity.IN_VEHICLE);
        click(activity.onDrivingButton);
        assertNull(updatesIntent(activity));
        assertFalse(getBooleanFromPersistentStore(ON_DRIVING, true));
        assertEquals(DetectedActivity.UNKNOWN, getIntFromPersistentStore(LAST_USER_ACTIVITY, -1));

        click(activity.onDrivingButton);
        // When the new client fails to connect, driving stays off in the store. A failure after
        // clicking always-on also leaves the driving toggle unchecked.
        clickWithoutPlayServices(activity, activity.onDrivingButton);
        assertFalse(getBooleanFromPersistentStore(ON_DRIVING, true));
        click(activity.onDrivingButton);
        clickWithoutPlayServices(activity, activity.alwaysOnButton);
        assertFalse(activity.onDrivingButton.isChecked() || getBooleanFromPersistentStore(ON_DRIVING, true));
    }

    @Test
    public void bluetoothNeedsAChosenDeviceAndItsLabelsFollowTheChoice() {
        MainActivity activity = launch();
        // With no device stored, the Bluetooth toggle stays off and a toast says no device is
        // chosen.
        click(activity.BTDeviceButton);
        assertFalse(activity.BTDeviceButton.isChecked() || getBooleanFromPersistentStore(ON_AUTO_BT_DEVICE, false));
        assertEquals(activity.getString(R.string.noBTDevice), ShadowToast.getTextOfLatestToast());

        putStringToPersistentStore(AUTO_ANSWER_BT_DEVICE, "Car");
        putBooleanToPersistentStore(ALWAYS_ON, true);
        // The relaunched screen reads the stored name, which then appears in both the off and the
        // on label.
        activity = launch();
        assertTrue(activity.BTDeviceButton.getTextOff().toString().contains("Car"));
        click(activity.BTDeviceButton);
        assertTrue(activity.BTDeviceButton.getTextOn().toString().contains("Car"));
        assertTrue(getBooleanFromPersistentStore(ON_AUTO_BT_DEVICE, false));
        assertFalse(activity.alwaysOnButton.isChecked() || getBooleanFromPersistentStore(ALWAYS_ON, true));

        // The stored device changes while the activity is paused. On resume it finishes and
        // relaunches itself with a restart extra, and the new screen's label shows the new name.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().pause();
        putStringToPersistentStore(AUTO_ANSWER_BT_DEVICE, "Headset");
        controller.resume();
        assertTrue(controller.get().isFinishing());
        Intent relaunch = nextStarted(controller.get());
        assertTrue(relaunch.hasExtra("restart"));
        activity = Robolectric.buildActivity(MainActivity.class, relaunch).setup().get();
        assertTrue(activity.BTDeviceButton.getText().toString().contains("Headset"));
    }

    @Test
    public void headSetOnStoresTheModeAndTurnsAlwaysOnOff() {
        putBooleanToPersistentStore(ALWAYS_ON, true);
        MainActivity activity = launch();
        click(activity.headSetButton);
        assertTrue(getBooleanFromPersistentStore(ON_HEADSET, false));
        assertFalse(activity.alwaysOnButton.isChecked() || getBooleanFromPersistentStore(ALWAYS_ON, true));
    }

    @Test
    public void optionsMenuOpensStoreSettingsAndAbout() {
        MainActivity activity = launch();
        // Discards the tour start from launch, so the next read sees the menu's start.
        nextStarted(activity);
        shadowOf(activity).clickMenuItem(R.id.action_rateThisApp);
        assertEquals(APP_URI, nextStarted(activity).getDataString());
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(HandsFreeAnswerProPreferenceActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_about);
        assertEquals(HandsFreeAnswerProAboutActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        // checkActivities(true) makes startActivity throw when no activity resolves the intent, so
        // the store link fails and the no-connection toast shows.
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(activity).clickMenuItem(R.id.action_rateThisApp);
        assertEquals(activity.getString(R.string.noInterNetConnection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void debugModeShowsLastActivityAndHeadsetState() {
        putBooleanToPersistentStore(DEBUG_MODE, true);
        putBooleanToPersistentStore(ON_DRIVING, false);
        putIntToPersistentStore(LAST_USER_ACTIVITY, DetectedActivity.IN_VEHICLE);
        // ON_DRIVING is stored false here. In the first test, with it unset, launch reset the last
        // activity, whereas here IN_VEHICLE survives into the status text.
        assertEquals("Robin is in vehicle; headset = false", launch().mTextViewActivityStatus.getText().toString());
    }
}
