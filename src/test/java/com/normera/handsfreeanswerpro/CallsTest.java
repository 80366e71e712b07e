/*
 * Robolectric tests for the incoming-call path. A RINGING phone-state broadcast decides from the
 * stored modes and filters whether to start HandsFreeIntentService. The service waits the chosen
 * delay and starts HandsFreeAnswerProEnablerActivity only if the call still rings. The enabler
 * closes on an exit broadcast or after a timeout, and a later OFFHOOK broadcast closes it and may
 * turn on the speaker. The helpers answers() and serviceAnswers() each drive one stage and also
 * check that the AUTO_ANSWER_SERVICE_CALL and ON_AUTO_ANSWER_ACTIVITY flags agree with what was
 * started. A fake contacts provider backs the contact filters, and one test covers activity
 * results stored and spoken in debug mode.
 */
package com.normera.handsfreeanswerpro;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static com.normera.handsfreeanswerpro.HandsFreeProApplication.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    /**
     * All three are set again in setUp before every test.
     */
    Application app;
    TelephonyManager telephony;
    AudioManager audio;

    /** The phone's contacts: 555111 is a contact, 555222 a starred one. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Each row has one value, so the caller's projection must name exactly one column or
         * addRow throws. A known number gives one row holding 1 if starred and 0 otherwise; any
         * other number gives an empty cursor.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // The number is taken from the last segment of the lookup URI.
            String number = uri.getLastPathSegment();
            if (number.equals("555111") || number.equals("555222"))
                cursor.addRow(new Object[] {number.equals("555222") ? 1 : 0});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Each test starts from the ALL_CALLS filter, so number filtering cannot hide the mode
        // being tested.
        filter(ALL_CALLS);
    }

    /**
     * Stores the display string at this index of answerFilterChoice, which is the value the
     * settings list writes. Constants such as ALL_CALLS and PHONE_NUMBERS_LIST serve as indices
     * into it.
     */
    void filter(int position) {
        putStringToPersistentStore(app.getString(R.string.preferenceAnswerFilterKey), app.getResources().getStringArray(R.array.answerFilterChoice)[position]);
    }

    /**
     * Same as filter, but for activityModeChoice, indexed by constants such as BIKING and DRIVING.
     */
    void activityMode(int position) {
        putStringToPersistentStore(app.getString(R.string.preferenceAutoAnswerActivityKey), app.getResources().getStringArray(R.array.activityModeChoice)[position]);
    }

    /**
     * Mirrors the system's call-state broadcast. Draining the main looper makes the receiver
     * finish before this returns. A null number arrives as a null extra.
     */
    void phoneState(String state, String number) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Rings with the number and tells whether the auto-answer service was started for it. */
    boolean answers(String number) {
        // The flag is cleared first so that the check below reflects only this ring.
        putBooleanToPersistentStore(AUTO_ANSWER_SERVICE_CALL, false);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, number);
        // getNextStartedService removes the start it returns, so each call sees only services
        // started since the previous one.
        Intent service = shadowOf(app).getNextStartedService();
        // The receiver must set AUTO_ANSWER_SERVICE_CALL exactly when it starts the service.
        assertEquals(service != null, getBooleanFromPersistentStore(AUTO_ANSWER_SERVICE_CALL, false));
        return service != null && service.getComponent().getClassName().equals(HandsFreeIntentService.class.getName());
    }

    @Test
    public void ringingCallQualifiesByMode() {
        // With no mode on, a ring is not answered. Always-on answers, and so does the Bluetooth
        // mode flag at this stage, without any device being checked.
        assertFalse(answers("5550000"));
        putBooleanToPersistentStore(ALWAYS_ON, true);
        assertTrue(answers("5550000"));
        putBooleanToPersistentStore(ALWAYS_ON, false);
        putBooleanToPersistentStore(ON_AUTO_BT_DEVICE, true);
        assertTrue(answers("5550000"));
        putBooleanToPersistentStore(ON_AUTO_BT_DEVICE, false);

        // A plugged-in headset alone does not answer; the headset mode must also be on.
        audio.setWiredHeadsetOn(true);
        assertFalse(answers("5550000"));
        putBooleanToPersistentStore(ON_HEADSET, true);
        assertTrue(answers("5550000"));
        audio.setWiredHeadsetOn(false);

        // With the activity-mode setting at its default, a stored IN_VEHICLE answers. After
        // choosing BIKING it stops answering until ON_BICYCLE is stored, and choosing DRIVING then
        // rejects ON_BICYCLE again.
        putIntToPersistentStore(LAST_USER_ACTIVITY, DetectedActivity.IN_VEHICLE);
        assertTrue(answers("5550000"));
        activityMode(BIKING);
        assertFalse(answers("5550000"));
        putIntToPersistentStore(LAST_USER_ACTIVITY, DetectedActivity.ON_BICYCLE);
        assertTrue(answers("5550000"));
        activityMode(DRIVING);
        assertFalse(answers("5550000"));
    }

    @Test
    public void secondCallIsAnsweredOnlyWithItsSetting() {
        putBooleanToPersistentStore(ALWAYS_ON, true);
        // The off-hook state means a call is already in progress, so this ring counts as a second
        // call.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertFalse(answers("5550000"));
        // PHONE_STATE is still recorded as true for a ring that was declined.
        assertTrue(getBooleanFromPersistentStore(PHONE_STATE, false));
        putBooleanToPersistentStore(app.getString(R.string.preferenceAutoAnswerSecondCallkey), true);
        assertTrue(answers("5550000"));
        // Reads the shadow's private map of phone-state listeners. A size of 1 shows that repeated
        // rings did not register one listener each.
        assertEquals(1, ReflectionHelpers.<java.util.Map<?, ?>>getField(shadowOf(telephony), "phoneStateRegistrations").size());
    }

    @Test
    public void filtersPassListedNumbersContactsAndStarredContacts() {
        putBooleanToPersistentStore(ALWAYS_ON, true);
        filter(PHONE_NUMBERS_LIST);
        // Here 12345 passes as an entry, and +15551234567 passes by way of the 555123 entry. Yet
        // 123456 is rejected although it begins with 12345, and a missing number is rejected.
        putStringToPersistentStore(app.getString(R.string.preferenceCustomNumbersListKey), "12345; 555123");
        assertTrue(answers("12345"));
        assertTrue(answers("+15551234567"));
        assertFalse(answers("123456"));
        assertFalse(answers(null));

        // Registers the fake provider under the contacts authority, so the contact filters query
        // it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        filter(CONTACTS_ONLY);
        // 555111 is an unstarred contact, so it passes CONTACTS_ONLY and fails STARRED_CONTACTS.
        // 555333 gets an empty cursor and fails.
        assertTrue(answers("555111"));
        assertFalse(answers("555333"));
        filter(STARRED_CONTACTS);
        assertTrue(answers("555222"));
        assertFalse(answers("555111"));
    }

    HandsFreeIntentService service() {
        // Only onCreate runs here. Tests then call onHandleIntent directly, so it runs on the test
        // thread, any delay included.
        return Robolectric.buildService(HandsFreeIntentService.class).create().get();
    }

    boolean serviceAnswers() {
        // The service must clear this flag whatever it decides, which the next assertion checks.
        putBooleanToPersistentStore(AUTO_ANSWER_SERVICE_CALL, true);
        service().onHandleIntent(new Intent());
        assertFalse(getBooleanFromPersistentStore(AUTO_ANSWER_SERVICE_CALL, true));
        Intent started = shadowOf(app).getNextStartedActivity();
        // ON_AUTO_ANSWER_ACTIVITY must be set exactly when the enabler starts. It is cleared
        // afterwards so the next call starts from false.
        assertEquals(started != null, getBooleanFromPersistentStore(ON_AUTO_ANSWER_ACTIVITY, false));
        putBooleanToPersistentStore(ON_AUTO_ANSWER_ACTIVITY, false);
        return started != null && started.getComponent().getClassName().equals(HandsFreeAnswerProEnablerActivity.class.getName());
    }

    @Test
    public void serviceWaitsTheChosenDelayAndAnswersOnlyAStillRingingCall() {
        putBooleanToPersistentStore(ALWAYS_ON, true);
        // The shadow's call state starts idle, so the service declines to answer.
        assertFalse(serviceAnswers());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // Picks index 1 of timeDelayChoice. The elapsed wall-clock time shows the service then
        // waits at least 4000 ms before answering.
        putStringToPersistentStore(app.getString(R.string.preferenceTimeDelayKey), app.getResources().getStringArray(R.array.timeDelayChoice)[1]);
        long start = System.currentTimeMillis();
        assertTrue(serviceAnswers());
        assertTrue(System.currentTimeMillis() - start >= 4000);
    }

    @Test
    public void bluetoothModeAnswersWhenTheChosenDeviceIsConnected() {
        // In Bluetooth mode the service answers when a connected headset device's name matches the
        // stored name.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        putBooleanToPersistentStore(ON_AUTO_BT_DEVICE, true);
        putStringToPersistentStore(AUTO_ANSWER_BT_DEVICE, "Car");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // BluetoothHeadset has no public constructor, so reflection builds one to serve as the
        // adapter's HEADSET proxy.
        BluetoothHeadset headset = ReflectionHelpers.callConstructor(BluetoothHeadset.class);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Car");
        shadowOf(headset).addConnectedDevice(device);
        assertTrue(serviceAnswers());
        // Once the device is renamed so it no longer matches the stored name, the service
        // declines.
        shadowOf(device).setName("Phone box");
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        assertFalse(serviceAnswers());
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        // The device still does not match, yet a stored IN_VEHICLE activity is enough for the
        // service to answer.
        putIntToPersistentStore(LAST_USER_ACTIVITY, DetectedActivity.IN_VEHICLE);
        assertTrue(serviceAnswers());
    }

    @Test
    public void enablerPressesTheHeadsetKeyWhileRingingAndClosesOnExitOrAfterSevenSeconds() {
        // With neither the ringing state nor the flag set, the enabler finishes straight after
        // setup.
        assertTrue(Robolectric.buildActivity(HandsFreeAnswerProEnablerActivity.class).setup().get().isFinishing());

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        putBooleanToPersistentStore(ON_AUTO_ANSWER_ACTIVITY, true);
        ActivityController<HandsFreeAnswerProEnablerActivity> enabler = Robolectric.buildActivity(HandsFreeAnswerProEnablerActivity.class).setup();
        assertFalse(enabler.get().isFinishing());
        // This is the same action the OFFHOOK receiver broadcasts.
        app.sendBroadcast(new Intent("exitAutoAnswerEnabler"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(enabler.get().isFinishing());
        enabler.pause().stop().destroy();
        // Once the enabler has been run through to destroy, the flag is found cleared.
        assertFalse(getBooleanFromPersistentStore(ON_AUTO_ANSWER_ACTIVITY, true));

        enabler = Robolectric.buildActivity(HandsFreeAnswerProEnablerActivity.class).setup();
        // Advances the main looper's clock by seven seconds, so any finish posted during setup
        // with that delay runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertTrue(enabler.get().isFinishing());
    }

    @Test
    public void offHookAfterAutoAnswerTurnsTheSpeakerOnWithoutAHeadset() {
        putBooleanToPersistentStore(ON_AUTO_ANSWER_ACTIVITY, true);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        // The recorded broadcasts include the PHONE_STATE one sent by this test at index 0, so the
        // exit broadcast is at index 1.
        assertEquals("exitAutoAnswerEnabler", shadowOf(app).getBroadcastIntents().get(1).getAction());
        // With no wired headset and the speaker preference at its default, the speaker turns on.
        assertTrue(audio.isSpeakerphoneOn());

        audio.setSpeakerphoneOn(false);
        putBooleanToPersistentStore(ON_AUTO_ANSWER_ACTIVITY, false);
        // ON_AUTO_ANSWER_SERVICE also marks an auto-answered call. Off-hook clears it, and a wired
        // headset keeps the speaker off.
        putBooleanToPersistentStore(ON_AUTO_ANSWER_SERVICE, true);
        audio.setWiredHeadsetOn(true);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        assertFalse(getBooleanFromPersistentStore(ON_AUTO_ANSWER_SERVICE, true));
        assertFalse(audio.isSpeakerphoneOn());

        audio.setWiredHeadsetOn(false);
        // Without a headset, the speaker preference alone decides whether the speaker turns on.
        putBooleanToPersistentStore(app.getString(R.string.preference_Speaker_key), false);
        putBooleanToPersistentStore(ON_AUTO_ANSWER_SERVICE, true);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        assertFalse(audio.isSpeakerphoneOn());
        putBooleanToPersistentStore(app.getString(R.string.preference_Speaker_key), true);
        putBooleanToPersistentStore(ON_AUTO_ANSWER_SERVICE, true);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        assertTrue(audio.isSpeakerphoneOn());
    }

    @Test
    public void activityResultIsStoredAndSpokenInDebugMode() {
        // In debug mode, a recognition result is stored and ActivityMonitor is started with its
        // display text, which is then spoken.
        putBooleanToPersistentStore(DEBUG_MODE, true);
        Intent result = new Intent().putExtra(ActivityRecognitionResult.EXTRA_KEY,
                new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.IN_VEHICLE, 90), 0, 0));
        service().onHandleIntent(result);
        assertEquals(DetectedActivity.IN_VEHICLE, getIntFromPersistentStore(LAST_USER_ACTIVITY, -1));
        Intent monitor = shadowOf(app).getNextStartedActivity();
        assertEquals("In vehicle", monitor.getStringExtra("ACTIVITY_MSG"));

        ActivityMonitor activity = Robolectric.buildActivity(ActivityMonitor.class, monitor).setup().get();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The shadow does not call the init listener itself, so it is called by hand with SUCCESS
        // to trigger speaking.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("New activity detected In vehicle", tts.getLastSpokenText());
        assertFalse(activity.isFinishing());
        // ActivityMonitor finishes itself within four seconds of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(activity.isFinishing());

        // Repeating the same result starts no monitor.
        service().onHandleIntent(result);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
