/*
 * Decides, on each phone-state broadcast, whether a ringing call should be handed to
 * HandsFreeIntentService to be answered, and switches on the speakerphone when a call answered by
 * that service goes off-hook. onReceive first re-registers the nested listener, which records in
 * the shared preference store (PHONE_STATE) whether a call is already in progress. The ringing
 * branch reads that flag so it can skip a second call. A ringing call must pass a mode check
 * (always on, Bluetooth device, wired headset, driving or biking) and then a caller filter before
 * AUTO_ANSWER_SERVICE_CALL is set and the service is started. The off-hook branch reads the
 * ON_AUTO_ANSWER_ACTIVITY or ON_AUTO_ANSWER_SERVICE flag written by the service's two answer
 * paths.
 */
package com.normera.handsfreeanswerpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.google.android.gms.location.DetectedActivity;

import java.util.StringTokenizer;

import static com.normera.handsfreeanswerpro.HandsFreeProApplication.*;

public class HandsFreeAnswerProReceiver extends BroadcastReceiver {

    public static final String TAG = "HandsFreeAnswerReceiver";
    /**
     * Static so it outlives each receiver instance; every broadcast uses this reference to
     * unregister the previous listener before replacing it.
     */
    private static HandsFreePhoneStateListener mPhoneStateListener;
    /**
     * Mirrors the call state into PHONE_STATE: true while off-hook and false when idle. RINGING
     * leaves the stored value alone, so during a second incoming call it still reads true from the
     * call in progress.
     */
    public class HandsFreePhoneStateListener extends PhoneStateListener {

        Context context;
        public HandsFreePhoneStateListener(Context context)
        {
            super();
            this.context = context;
        }
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    HandsFreeProApplication.putBooleanToPersistentStore(PHONE_STATE, false);
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    HandsFreeProApplication.putBooleanToPersistentStore(PHONE_STATE, true);
                    break;
            }
        }
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // A new listener is registered on every broadcast received, in place of the one before.
        if (mPhoneStateListener != null)
            telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        mPhoneStateListener = new HandsFreePhoneStateListener(context);
        telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        // One of TelephonyManager's EXTRA_STATE_* strings; it is dereferenced by the equals calls
        // below, so the broadcast must carry it.
        String phone_state = intent.getStringExtra("state");

        // Null when the broadcast carries no caller number; the list filter below rejects that
        // case.
        String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

        // Flags from the preference store: ALWAYS_ON defaults off, ON_DRIVING defaults on, and
        // LAST_USER_ACTIVITY is written by HandsFreeIntentService from activity-recognition
        // results.
        boolean alwaysOn = HandsFreeProApplication.getBooleanFromPersistentStore(ALWAYS_ON, false);
        boolean onDriving = HandsFreeProApplication.getBooleanFromPersistentStore(ON_DRIVING, true);
        int userActivity = HandsFreeProApplication.getIntFromPersistentStore(LAST_USER_ACTIVITY, DetectedActivity.UNKNOWN);
        boolean onBTDevice = HandsFreeProApplication.getBooleanFromPersistentStore(ON_AUTO_BT_DEVICE, false);
        // An index into the activityModeChoice array: DRIVING 0, BIKING 1, DRIVING_BIKING 2, with
        // DRIVING when nothing is stored.
        int activityCriteria = HandsFreeProApplication.getPreferenceValue(context, AUTO_ANSWER_ACTIVITY_PREF_KEY,
                AUTO_ANSWER_ACTIVITY_MODE, DEFAULT_AUTO_ANSWER_ACTIVITY_POSITION);
        boolean headsetOnStatus = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).isWiredHeadsetOn();
        boolean onHeadSetAutoAnswer = HandsFreeProApplication.getBooleanFromPersistentStore (ON_HEADSET, false);
        // Auto-answer is considered when the phone rings and any mode applies. The bicycle clause,
        // unlike the vehicle clause, does not test ON_DRIVING: activity ON_BICYCLE with criteria
        // DRIVING_BIKING passes even when ON_DRIVING is false.
        if(phone_state.equals(TelephonyManager.EXTRA_STATE_RINGING) &&
                (alwaysOn || onBTDevice ||
                 (headsetOnStatus && onHeadSetAutoAnswer) ||
                (onDriving && (userActivity == DetectedActivity.IN_VEHICLE) && (activityCriteria == DRIVING || activityCriteria == DRIVING_BIKING)) ||
                (userActivity == DetectedActivity.ON_BICYCLE) && (activityCriteria == BIKING || activityCriteria == DRIVING_BIKING)))
            {
                boolean autoAnswerSecondCall = HandsFreeProApplication.getPreferenceCheckBoxStatus(context.getString(R.string.preferenceAutoAnswerSecondCallkey), false);
            // PHONE_STATE true means another call is already off-hook, so this ringing call is a
            // second one and is answered only when the second-call preference is on.
            if(autoAnswerSecondCall || !HandsFreeProApplication.getBooleanFromPersistentStore(PHONE_STATE, false))  {
                int answerFilter = HandsFreeProApplication.getPreferenceValue(context, ANSWER_FILTER_PREF_KEY,
                        ANSWER_FILTER_MODE, DEFAULT_ANSWER_FILTER_POSITION);
                // ALL_CALLS (0) skips every caller check; other positions are CONTACTS_ONLY 1,
                // STARRED_CONTACTS 2 and PHONE_NUMBERS_LIST 3.
                if(answerFilter != ALL_CALLS) {
                    if(answerFilter == PHONE_NUMBERS_LIST) {
                        // A hidden number (null) is not on the list.
                        if(number == null || !isNumberAllowedAutoAnswered(context, number)) {
                            return;
                        }
                    }
                    else {
                        // isStarred gives -1 for a number not in contacts, otherwise the contact's
                        // starred value. CONTACTS_ONLY rejects only -1; STARRED_CONTACTS rejects
                        // anything below 1, so an unstarred contact returning 0 is not answered.
                        int starredContact = isStarred(context, number);
                        if ((answerFilter == CONTACTS_ONLY && starredContact < 0) ||
                                (answerFilter == STARRED_CONTACTS && starredContact < 1)) {
                            return;
                        }
                    }
                }
                // The service acts on a request only while this flag is true and clears it on
                // entry, so activity-recognition intents delivered to the same service do not
                // answer calls.
                HandsFreeProApplication.putBooleanToPersistentStore(AUTO_ANSWER_SERVICE_CALL, true);
                context.startService(new Intent(context, HandsFreeIntentService.class));
            }
        }
        else {
            if (phone_state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                // Set by the service's answerCall path on Lollipop and later; it is not cleared in
                // this method.
                if (HandsFreeProApplication.getBooleanFromPersistentStore(ON_AUTO_ANSWER_ACTIVITY, false)) {
                    context.sendBroadcast(new Intent("exitAutoAnswerEnabler"));
                    // With a wired headset plugged in the audio stays on the headset and the
                    // speaker is left off.
                    if(!headsetOnStatus)  {
                        enableSpeakerPhone(context);
                    }
                }
                else {
                    // Set by the headset-hook answer path; clearing it here stops a later,
                    // manually answered call from switching on the speaker.
                    if (HandsFreeProApplication.getBooleanFromPersistentStore (ON_AUTO_ANSWER_SERVICE, false)) {
                        HandsFreeProApplication.putBooleanToPersistentStore(ON_AUTO_ANSWER_SERVICE, false);
                        if(!headsetOnStatus)  {
                            enableSpeakerPhone(context);
                        }
                    }
                }
            }
        }
    }
    /**
     * Reads a semicolon-separated list from the store and checks each trimmed, non-empty entry.
     * For example, with the list "5551234; 42" and incoming "+15551234", the first entry matches
     * by substring and true is returned. An empty list, or no match, returns false.
     */
    private boolean isNumberAllowedAutoAnswered(Context context, String toCheckNumber) {
        String numbersList = HandsFreeProApplication.getStringFromPersistentStore(context.getString(R.string.preferenceCustomNumbersListKey),
                context.getString(R.string.defaultAutoAnswerNumbers));
        if(numbersList != null && numbersList.length() > 0) { // first check to see if there is any numbers in the list
            StringTokenizer numbers =  new StringTokenizer(numbersList, ";");
            while (numbers.hasMoreElements()) {
                String candidateNumber = numbers.nextElement().toString().trim();
                if(candidateNumber != null && candidateNumber.length() > 0) { // ignore empty string
                    if (toCheckNumber.equals(candidateNumber))  // same number ?
                        return true;
                    // Entries of six or more characters also match when found anywhere inside the
                    // incoming number; shorter entries, such as "42", must equal it exactly.
                    if(candidateNumber.length() >= 6)   {
                        if (toCheckNumber.contains(candidateNumber))   // sub string
                            return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Runs only when the speaker preference is on (default true); it puts audio into in-call mode
     * and then routes it to the speakerphone.
     */
    private void enableSpeakerPhone(Context context) {
        boolean bEnableSpeaker = HandsFreeProApplication.getPreferenceCheckBoxStatus(context.getString(R.string.preference_Speaker_key), true);
        if(bEnableSpeaker)	{
            try {
                // Waits half a second after the off-hook broadcast before changing audio routing,
                // blocking onReceive for that time.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            mAudioManager.setMode(AudioManager.MODE_IN_CALL);
            mAudioManager.setSpeakerphoneOn(true);
        }
    }
    /**
     * Looks the number up through PhoneLookup and returns the STARRED column of the first matching
     * contact (0 or 1), or -1 when the cursor is null or has no rows.
     */
    private int isStarred(Context context, String number)
    {
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, number);
        String projection[] = new String[] {PhoneLookup.STARRED};
        Cursor c = context.getContentResolver().query(uri, projection, null, null, null);
        int columnIndx = 0;
        int result = -1;
        if (c != null)  {
           if (c.moveToFirst())
                result = c.getInt(columnIndx);
            c.close();
        }
        return result;
    }
}
