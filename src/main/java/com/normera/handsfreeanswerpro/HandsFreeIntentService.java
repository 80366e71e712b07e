/*
 * IntentService that runs two kinds of work one intent at a time on its worker thread. The first
 * is activity-recognition results, which update LAST_USER_ACTIVITY and, in debug mode, open
 * ActivityMonitor. The second is auto-answer requests flagged by the receiver through
 * AUTO_ANSWER_SERVICE_CALL. For a request it waits the configured delay, checks that the chosen
 * Bluetooth device is connected when that mode applies, and answers if the phone is still ringing.
 * On Lollipop and later it answers by launching HandsFreeAnswerProEnablerActivity, and on earlier
 * releases by broadcasting a headset-hook key. Each answer path sets a flag that the receiver
 * reads when the call goes off-hook.
 */
package com.normera.handsfreeanswerpro;

import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.List;

import static com.normera.handsfreeanswerpro.HandsFreeProApplication.*;

public class HandsFreeIntentService extends IntentService {
    /**
     * Set asynchronously by the profile listener once getProfileProxy connects. It is read only
     * after the delay, so it is still null if the proxy has not connected by then.
     */
    BluetoothHeadset mBluetoothHeadset;
    public HandsFreeIntentService() {
        super("HandsFreeAnswerIntentService");
    }
    @Override
    synchronized protected void onHandleIntent(Intent intent) {
        Context context = this.getBaseContext();
        // The two checks are independent: an intent may carry a recognition result, an answer
        // request flagged in the store, or both.
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            DetectedActivity userActivity = result.getMostProbableActivity();
            int currentActivity = userActivity.getType();
            int lastActivity = HandsFreeProApplication.getIntFromPersistentStore(LAST_USER_ACTIVITY, DetectedActivity.UNKNOWN);
            // Only a change of activity is written to the store, and the debug monitor is only
            // opened on a change.
            if (currentActivity != lastActivity) {
                HandsFreeProApplication.putIntToPersistentStore(LAST_USER_ACTIVITY, currentActivity);
                if (HandsFreeProApplication.getBooleanFromPersistentStore(HandsFreeProApplication.DEBUG_MODE, false)) {
                    String activityMessage;
                    switch (currentActivity) {
                        case DetectedActivity.IN_VEHICLE:
                            activityMessage = "In vehicle";
                            break;
                        case DetectedActivity.ON_BICYCLE:
                            activityMessage = "On bicycle";
                            break;
                        case DetectedActivity.ON_FOOT:
                            activityMessage = "On foot";
                            break;
                        case DetectedActivity.STILL:
                            activityMessage = "Still";
                            break;
                        // Any other DetectedActivity type, including UNKNOWN and TILTING, is shown
                        // as irrelevant.
                        default:
                            activityMessage = "Irrelevant";
                    }
                    Intent monitorIntent = new Intent();
                    monitorIntent.setClass(context, ActivityMonitor.class);
                    monitorIntent.putExtra("ACTIVITY_MSG", activityMessage);
                    // NEW_TASK is needed to start an activity from a service context.
                    monitorIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    context.startActivity(monitorIntent);
                }
            }
        }

        if (HandsFreeProApplication.getBooleanFromPersistentStore(AUTO_ANSWER_SERVICE_CALL, false)) {
            // Cleared at once so that one request leads to at most one answer attempt.
            HandsFreeProApplication.putBooleanToPersistentStore(AUTO_ANSWER_SERVICE_CALL, false);
            boolean alwaysOn = HandsFreeProApplication.getBooleanFromPersistentStore(ALWAYS_ON, false);
            boolean onDriving = HandsFreeProApplication.getBooleanFromPersistentStore(ON_DRIVING, true);
            int userActivity = HandsFreeProApplication.getIntFromPersistentStore(LAST_USER_ACTIVITY, DetectedActivity.UNKNOWN);
            int activityCriteria = HandsFreeProApplication.getPreferenceValue(context, AUTO_ANSWER_ACTIVITY_PREF_KEY,
                    AUTO_ANSWER_ACTIVITY_MODE, DEFAULT_AUTO_ANSWER_ACTIVITY_POSITION);
            String autoAnswerBTDevice = HandsFreeProApplication.getStringFromPersistentStore(AUTO_ANSWER_BT_DEVICE, HandsFreeProApplication.NO_BT_DEVICE);
            boolean onBTDevice = HandsFreeProApplication.getBooleanFromPersistentStore(ON_AUTO_BT_DEVICE, false);
            BluetoothAdapter mBluetoothAdapter = null;
            // The Bluetooth check is only prepared when Bluetooth mode is on and always-on mode is
            // off; otherwise the adapter stays null.
            if (onBTDevice && !alwaysOn) {
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
                    public void onServiceConnected(int profile, BluetoothProfile proxy) { // API 11
                        if (profile == BluetoothProfile.HEADSET) {
                            mBluetoothHeadset = (BluetoothHeadset) proxy;
                        }
                    }

                    public void onServiceDisconnected(int profile) {
                        if (profile == BluetoothProfile.HEADSET) {
                            mBluetoothHeadset = null;
                        }
                    }
                };
                // The proxy arrives through the listener callback, and the delay below gives it
                // time to connect.
                mBluetoothAdapter.getProfileProxy(context, mProfileListener, BluetoothProfile.HEADSET);
            }

            // Maps the stored position to milliseconds: position 0 or any unknown position gives
            // 2000, and positions 1 to 10 give 4000 up to 60000; for example, position 6 gives
            // 18000 ms.
            int delayPosition = HandsFreeProApplication.getPreferenceValue(context, HandsFreeProApplication.TIME_DELAY_PREF_KEY, HandsFreeProApplication.TIME_DELAY_MODE, HandsFreeProApplication.DEFAULT_TIME_DELAY_POSITION);
            long delay = 2000;
            switch (delayPosition) {
                case 1:
                    delay = 4000;
                    break;
                case 2:
                    delay = 6000;
                    break;
                case 3:
                    delay = 8000;
                    break;
                case 4:
                    delay = 10000;
                    break;
                case 5:
                    delay = 12000;
                    break;
                case 6:
                    delay = 18000;
                    break;
                case 7:
                    delay = 24000;
                    break;
                case 8:
                    delay = 30000;
                    break;
                case 9:
                    delay = 45000;
                    break;
                case 10:
                    delay = 60000;
                    break;
            }
            try {
                // An interruption just ends the wait early and the answer logic carries on.
                Thread.sleep(delay);
            } catch (InterruptedException e) {
            }
            if (onBTDevice && !alwaysOn) { // while on a Bluetooth device active and not in always On mode, need to check BT device
                boolean BTDeviceConnected = false;
                if(mBluetoothHeadset != null && mBluetoothAdapter != null)  {
                    List<BluetoothDevice> listDevices = mBluetoothHeadset.getConnectedDevices();
                    // The proxy is closed once the device list has been read, whatever the
                    // outcome.
                    mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
                    if (listDevices != null && listDevices.size() > 0) {
                        for (BluetoothDevice mBtDevice : listDevices) {
                            // Matches by device name against the stored choice, which defaults to
                            // NO_BT_DEVICE ("None") when no device was chosen.
                            if (autoAnswerBTDevice.equals(mBtDevice.getName())) {
                                BTDeviceConnected = true;
                                break;
                            }
                        }
                    }
                }
                // When the chosen device is not connected, the answer still goes ahead if the
                // driving or biking criteria hold, using the activity and criteria read before the
                // delay; otherwise nothing is answered.
                if (!(BTDeviceConnected) && !(onDriving && (userActivity == DetectedActivity.IN_VEHICLE) && (activityCriteria == DRIVING || activityCriteria == DRIVING_BIKING)) &&
                        !((userActivity == DetectedActivity.ON_BICYCLE) && (activityCriteria == BIKING || activityCriteria == DRIVING_BIKING)))
                    return;
            }
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Checked again after the delay so that a call already answered, rejected or ended is
            // left alone.
            if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // Lollipop case
                    answerCall(context);
                } else {
                    answerPhoneHeadsethook(context); // KitKat case
                }
            }
        }
    }
    /**
     * Opens the enabler activity in a new task and sets ON_AUTO_ANSWER_ACTIVITY, which the
     * receiver reads when the call goes off-hook to switch on the speaker.
     */
    public void answerCall(Context context) {
        Intent enablerIntent = new Intent();
        enablerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        enablerIntent.setClass(context, HandsFreeAnswerProEnablerActivity.class);
        context.startActivity(enablerIntent);
        HandsFreeProApplication.putBooleanToPersistentStore(ON_AUTO_ANSWER_ACTIVITY, true);
    }
    /**
     * Sends a KEYCODE_HEADSETHOOK key-up as an ordered media-button broadcast, limited to
     * receivers holding CALL_PRIVILEGED, then sets ON_AUTO_ANSWER_SERVICE for the receiver's
     * off-hook branch.
     */
    private void answerPhoneHeadsethook(Context context) {
        Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
        buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
        context.sendOrderedBroadcast(buttonUp, "android.permission.CALL_PRIVILEGED");
        HandsFreeProApplication.putBooleanToPersistentStore(ON_AUTO_ANSWER_SERVICE,true);
    }
}
