/*
 * Application class that holds the process-wide SharedPreferences instance and the key names and
 * choice indices shared by the receiver, the service and the activities. onCreate must run before
 * any static accessor, because each of them reads the static preference field that it sets. The
 * typed get and put helpers wrap the default shared preferences and commit writes synchronously.
 * getPreferenceValue turns a stored list-preference string back into its index in a string array.
 * The class also tracks version updates and rate-dialog timing, registers and removes
 * activity-recognition updates aimed at HandsFreeIntentService, and posts or cancels the app
 * notification.
 */
package com.normera.handsfreeanswerpro;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.DetectedActivity;

import java.util.Calendar;

public class HandsFreeProApplication extends Application implements android.content.SharedPreferences.OnSharedPreferenceChangeListener {
    final static String APP_URI="market://details?id=com.normera.handsfreeanswerpro";

    final static String NO_BT_DEVICE = "None";
    /**
     * 720 hours is 30 days.
     */
    final static int TRIAL_HOURS = 720;

    final static String TAG = "HandsFreeProApplication";
    /**
     * 222 of 255 per channel is about 87 percent.
     */
    final static int GRAY_87 = Color.rgb(222, 222, 222);
    public final static String BT_DEVICE = "BT_Device_";
    public final static String ALWAYS_ON = "AlwaysOn";

    /**
     * Flags passed through the store between the receiver and the service:
     * AUTO_ANSWER_SERVICE_CALL requests an answer, and the other two record which answer path was
     * used.
     */
    public final static String ON_AUTO_ANSWER_ACTIVITY = "OnAutoAnswerActivity";
    public final static String AUTO_ANSWER_SERVICE_CALL = "AutoAnswerServiceCall";
    public final static String ON_AUTO_ANSWER_SERVICE = "OnAutoAnswerService";

    public final static String HELP_SCREEN_TOUR = "HelpScreenTour";
    public final static String BT_SETTING_DIALOG_DO_NOT_SHOW = "BTSettingDialogDoNotShow";
    public static final String RATE_APP_DIALOG_DO_NOT_SHOW = "RateAppDialogDoNotShow";
    public static final String BT_TRIAL_DIALOG_DO_NOT_SHOW = "BTTrialDialogDoNotShow";
    public static final String VEHICLE_TRIAL_DIALOG_DO_NOT_SHOW = "VehicleTrialDialogDoNotShow";
    public static final String DEBUG_MODE = "DebugMode";
    public static final String ON_DRIVING = "OnDriving";

    public final static String LAST_USER_ACTIVITY = "LastUserActivity";
    public static final String ON_HEADSET = "OnHeadSet";
    public static final long ACTIVITY_MONITOR_INTERVAL = 20000L; // 20 seconds
    /**
     * Positions in the activityModeChoice array; getPreferenceValue resolves the stored string to
     * one of these indices, so they must follow the array's order.
     */
    public static final int DRIVING = 0;
    public static final int BIKING = 1;
    public static final int DRIVING_BIKING = 2;
    public static final String PHONE_STATE = "PhoneState";
    public static final String AUTO_ANSWER_BT_DEVICE = "AutoAnswerBTDevice";
    public static final String ON_AUTO_BT_DEVICE = "OnAutoBTDevice";
    public static final String NUMBER_OF_BT_DEVICES = "No_BT_Devices";
    /**
     * Pairs of string-array and key resource ids used with getPreferenceValue, each with the
     * position to return when nothing is stored.
     */
    public static final int AUTO_ANSWER_ACTIVITY_MODE = R.array.activityModeChoice;
    public static final int AUTO_ANSWER_ACTIVITY_PREF_KEY = R.string.preferenceAutoAnswerActivityKey;
    public static final int DEFAULT_AUTO_ANSWER_ACTIVITY_POSITION = DRIVING;
    public static final int TIME_DELAY_MODE = R.array.timeDelayChoice;
    public static final int TIME_DELAY_PREF_KEY = R.string.preferenceTimeDelayKey;
    public static final int DEFAULT_TIME_DELAY_POSITION = 0;
    /**
     * Positions in the answerFilterChoice array, compared by index in the receiver.
     */
    public static final int ALL_CALLS = 0;
    public static final int CONTACTS_ONLY = 1;
    public static final int STARRED_CONTACTS = 2;
    public static final int PHONE_NUMBERS_LIST = 3;
    public static final int ANSWER_FILTER_MODE = R.array.answerFilterChoice;
    public static final int ANSWER_FILTER_PREF_KEY = R.string.preferenceAnswerFilterKey;
    public static final int DEFAULT_ANSWER_FILTER_POSITION = CONTACTS_ONLY;

    public static final int CUSTOM_NUMBERS_LIST_KEY = R.string.preferenceCustomNumbersListKey;
    public static final int AUTO_ANSWER_BT_DEVICE_KEY = R.string.BTDeviceChoiceKey;
    public static final int DEFAULT_BT_DEVICE_POSITION = 0;
    public static final String NUMBER_OF_LAUNCH = "NumberOfLaunch";
    public static String INSTALL_DATE = "InstallDate";
    /**
     * All three are int products widened to long; the largest, 604,800,000, still fits in an int.
     */
    static final long MILLISECONDS_4_8MIN = 8*60*1000; // 8 minutes
    static final long MILLISECONDS_4_DAY = 24*3600*1000; // 1 day
    static final long MILLISECONDS_4_WEEK = 7*24*3600*1000; // 1 week

    public static String VERSION_NAME = "VersionName";
    public static String VERSION_CODE = "VersionCode";
    /**
     * Fixed at 0, so each genNotification call replaces the earlier notification.
     */
    private static int notificationID = 0;

    /**
     * Null until onCreate runs; every static helper below dereferences it.
     */
    public static SharedPreferences preference;
    @Override
    public void onCreate() {
        super.onCreate();
        preference = PreferenceManager.getDefaultSharedPreferences(this);
        preference.registerOnSharedPreferenceChangeListener(this);
    }
     // returns the index of the stored choice in the array, or the default position if nothing is stored
     public static int getPreferenceValue(Context context, int preferenceKey, int preferenceModeList, int mode) {
        // Example: with a three-entry array and a stored string equal to the third entry, the loop
        // stops at 2 and 2 is returned. A stored string found nowhere ends the loop at 3, which is
        // reset to 0 rather than to the default; a missing key returns the mode argument as-is.
        String []modeList = context.getResources().getStringArray(preferenceModeList);
        int listSize = modeList.length;
        String defaultSelected = "";
        // Only the fallback for getString, which runs only after contains(key) is true. Because of
        // the "- 1", a default at the last position leaves it empty.
        if(mode < listSize - 1)
            defaultSelected = modeList[mode];
        String key = context.getResources().getString(preferenceKey);
        int result = 0;
        if(preference.contains(key))  {
            String preferenceMode = preference.getString(key, defaultSelected);
            for (result = 0; result < listSize; result++) {
                if (preferenceMode.equals(modeList[result]))
                    break;
            }
            if(result == listSize)
                result = 0; 
        }
        else
             result = mode;
        return result;
    }
    /**
     * Same lookup as the resource-array overload above, for callers that already hold the string
     * array.
     */
    public static int getPreferenceValue(Context context, int preferenceKey, String []modeList, int mode) {
        int listSize = modeList.length;
        String defaultSelected = "";
        if(mode < listSize - 1)
            defaultSelected = modeList[mode];
        String key = context.getResources().getString(preferenceKey);
        int result = 0;
        if(preference.contains(key))  {
            String preferenceMode = preference.getString(key, defaultSelected);
            for (result = 0; result < listSize; result++) {
                if (preferenceMode.equals(modeList[result]))
                    break;
            }
            if(result == listSize)
                result = 0; 
        }
        else
             result = mode;
        return result;
    }

    /**
     * Reads the key as given, unlike getPreferenceValue, which first resolves a string resource
     * id.
     */
    public static boolean getPreferenceCheckBoxStatus(String key, boolean defaultVal)  {
        return HandsFreeProApplication.preference.getBoolean(key, defaultVal);
    }

    public static void putIntToPersistentStore(String key, int newVal)  {
        SharedPreferences.Editor preferenceEditor = HandsFreeProApplication.preference.edit();
        preferenceEditor.putInt(key, newVal);
        // commit writes synchronously and returns a success flag, which is not checked here or in
        // the other put helpers.
        preferenceEditor.commit();
    }
    public static int getIntFromPersistentStore(String key, int defaultVal)  {
        return HandsFreeProApplication.preference.getInt(key, defaultVal);
    }
    public static void putLongToPersistentStore(String key, long newVal)  {
        SharedPreferences.Editor preferenceEditor = HandsFreeProApplication.preference.edit();
        preferenceEditor.putLong(key, newVal);
        preferenceEditor.commit();
    }
    public static long getLongFromPersistentStore(String key, long defaultVal)  {
        return HandsFreeProApplication.preference.getLong(key, defaultVal);
    }
    public static void putBooleanToPersistentStore(String key, boolean newVal)  {
        SharedPreferences.Editor preferenceEditor = HandsFreeProApplication.preference.edit();
        preferenceEditor.putBoolean(key, newVal);
        preferenceEditor.commit();
    }
    public static boolean getBooleanFromPersistentStore(String key, boolean defaultVal)  {
        return HandsFreeProApplication.preference.getBoolean(key, defaultVal);
    }
    public static String getStringFromPersistentStore(String key, String defaultVal)  {
        return HandsFreeProApplication.preference.getString(key, defaultVal);
    }
    public static void putStringToPersistentStore(String key, String newVal)  {
        SharedPreferences.Editor preferenceEditor = HandsFreeProApplication.preference.edit();
        preferenceEditor.putString(key, newVal);
        preferenceEditor.commit();
    }
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }
    /**
     * Returns true, and stores the installed version code and name, whenever the stored code
     * differs from the installed one. It returns false when they match or when the package lookup
     * fails.
     */
    public static boolean launchedNewlyUpdatedVersion(Context context)  {
        String version_name = HandsFreeProApplication.preference.getString(VERSION_NAME, "");  // default is empty
        int version_code = HandsFreeProApplication.preference.getInt(VERSION_CODE, 0); // default is 0
        boolean newlyUpdated = false;
        try {
            int new_version = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionCode;
            String new_version_name = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
            // Any difference counts, including a downgrade, and so does the first launch, because
            // the stored code defaults to 0.
            if (version_code != new_version) {
                SharedPreferences.Editor preferenceEditor = HandsFreeProApplication.preference.edit();
                preferenceEditor.putInt(VERSION_CODE, new_version);

                preferenceEditor.putString(VERSION_NAME, new_version_name);
                preferenceEditor.commit();
                newlyUpdated = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return newlyUpdated;
    }
    /**
     * The first call records the current time as the install time and returns false, and calls
     * within the following week also return false.
     */
    public static boolean dueForRateThisAppDialog()
    {
        boolean exceed_time = false;
        Calendar now = Calendar.getInstance();
        long time_install = getLongFromPersistentStore (INSTALL_DATE, 0);
        // 0 means no install time has been recorded yet.
        if(time_install == 0) { // first case
            putLongToPersistentStore (INSTALL_DATE, now.getTimeInMillis());
        }
        else  {
            Calendar installTime = (Calendar) now.clone();
            installTime.setTimeInMillis(time_install);
            // Calendar.HOUR with 24*7 adds 168 hours to the install time.
            installTime.add (Calendar.HOUR, 24*7 ); // roughly a week 24*7 hours
            if(now.after(installTime))   {
                // after the first week, the dialog is due on every third call
                int launch_time = getIntFromPersistentStore (NUMBER_OF_LAUNCH, 3);
                // The counter defaults to 3, so the first call after the week returns true and
                // resets it to 1. The next two calls store 2 and then 3 and return false, and the
                // call after that returns true again.
                if(launch_time == 3)  {
                    exceed_time = true;
                    putIntToPersistentStore (NUMBER_OF_LAUNCH, 1);
                }
                else   { // not yet
                    launch_time ++;
                    putIntToPersistentStore (NUMBER_OF_LAUNCH, launch_time);
                }
            }
        }
        return exceed_time;
    }
    public static String getVersionName()   {
        return preference.getString(VERSION_NAME, "");  // default is empty
    }
    /**
     * Builds the same PendingIntent as setupActivityUpdate (same service, request code 0), so the
     * removal matches that registration.
     */
    public static void removeActivityUpdate(Context context, ActivityRecognitionClient mActivityRecognitionClient)
    {
        Intent intent = new Intent(context, HandsFreeIntentService.class);
        // FLAG_UPDATE_CURRENT with the same request code and intent as setupActivityUpdate, so the
        // removal gets back that registration's PendingIntent.
        PendingIntent mActivityRecognitionPendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mActivityRecognitionClient.removeActivityUpdates(mActivityRecognitionPendingIntent);
        // Resetting to UNKNOWN stops the receiver's driving and biking checks from matching on a
        // stale reading after monitoring stops.
        HandsFreeProApplication.putIntToPersistentStore(LAST_USER_ACTIVITY, DetectedActivity.UNKNOWN);
        HandsFreeProApplication.putBooleanToPersistentStore(ON_DRIVING, false);
    }
    /**
     * Starts recognition results flowing to HandsFreeIntentService about every
     * ACTIVITY_MONITOR_INTERVAL (20 seconds) and turns driving mode on.
     */
    public static void setupActivityUpdate(Context context, ActivityRecognitionClient mActivityRecognitionClient)
    {
        Intent intent = new Intent(context, HandsFreeIntentService.class);
        PendingIntent mActivityRecognitionPendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mActivityRecognitionClient.requestActivityUpdates (ACTIVITY_MONITOR_INTERVAL, mActivityRecognitionPendingIntent);
        // Starts from UNKNOWN so that no activity counts until a fresh result arrives.
        HandsFreeProApplication.putIntToPersistentStore(LAST_USER_ACTIVITY, DetectedActivity.UNKNOWN);
        HandsFreeProApplication.putBooleanToPersistentStore(ON_DRIVING, true);
    }

    /**
     * Posts a notification showing the alwaysOn text. Tapping it opens MainActivity with its
     * parent activities rebuilt as the back stack.
     */
    public static void genNotification(Context context) {
        Intent notificationIntent = new Intent(context, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(MainActivity.class);

        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(notificationIntent);
        PendingIntent notificationPendingIntent = stackBuilder.getPendingIntent(0,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.handsfreeicon).
                setContentTitle(context.getString(R.string.app_name)).
                setContentText(context.getString(R.string.alwaysOn)).
                setContentIntent(notificationPendingIntent);
        // Builds the notification and issues it.
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id means repeated calls update one notification rather than adding new ones.
        mNotificationManager.notify(notificationID, builder.build());
    }
    public static void cancelNotification(Context context)  {
        NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, not only the one from
        // genNotification.
        nMgr.cancelAll();
    }

}
