/*
 * Builds and runs the auto-answer settings screen in code: onCreate calls
 * createPreferenceHierarchy, which puts list, check box and text preferences into three
 * categories. Each preference starts from a value read through HandsFreeProApplication and gets a
 * change listener that decides whether a new value is stored. getBTDevices fills the Bluetooth
 * device list from the adapter's paired devices, or from names saved on an earlier run when there
 * are none. Tapping that list while Bluetooth is off shows BTSettingAlertDialog and sets
 * refreshBTDeviceList, so that onResume calls restart, which relaunches the activity with its
 * saved state and reloads the list.
 */
package com.normera.handsfreeanswerpro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import java.util.Set;
import java.util.StringTokenizer;

public class HandsFreeAnswerProPreferenceActivity extends PreferenceActivity {

	public static final String TAG = "HandsFreeAnswerPreferenceActivity";

	/**
	 * Kept as a field so the check box can be reached outside createPreferenceHierarchy.
	 */
	CheckBoxPreference mSpeakerCheckBoxPref;
	/**
	 * Created in createPreferenceHierarchy but put on screen only while the answer filter is set
	 * to the phone numbers list entry; the answer filter listener adds and removes it.
	 */
	EditTextPreference customNumbersList;
	/**
	 * Set before the preference tree is built, because the anonymous listeners use it for lookups
	 * and toasts.
	 */
	Context mContext;
	/**
	 * A field because the answer filter listener adds and removes customNumbersList from this
	 * category after the hierarchy is built.
	 */
	PreferenceCategory PrefAutoAnswerCallFilterCat;

	ListPreference mBTDevice = null;
	/**
	 * Entry index 0 is always "None"; paired or saved device names follow from index 1, so the
	 * array is never empty.
	 */
	String[] BTDevicesList = null;

	/**
	 * Set to true when the Bluetooth-off alert is shown; onResume checks it to rebuild the screen
	 * after the user comes back from the system Bluetooth settings.
	 */
	boolean refreshBTDeviceList;

	/**
	 * Null on a device without Bluetooth; getBTDevices and the device list click listener both
	 * check for that.
	 */
	BluetoothAdapter mBluetoothAdapter;
	BluetoothHeadset mBluetoothHeadset;
	private CheckBox doNotShowCheckBox;
			
	/**
	 * Called when the activity is first created.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// restore state passed along by restart()
		if (getIntent().hasExtra("bundle")) {
			// Only an empty state is replaced, so a real saved state from the system takes
			// priority over the one passed by restart().
			if (savedInstanceState == null) {
				savedInstanceState = getIntent().getExtras().getBundle(
						"bundle");
			}
		}

		mContext = this;
		// The bundle taken from the intent must be chosen before this call, so that the superclass
		// restores the state of the relaunched activity from it.
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.action_settings));

		// A new instance starts with no refresh pending, so the activity started by restart() does
		// not restart itself again on its first onResume.
		refreshBTDeviceList = false;

		setPreferenceScreen(createPreferenceHierarchy());
	}

	@Override
	protected void onResume() {
		// Restarting rebuilds the whole hierarchy, which calls getBTDevices again and picks up
		// devices paired in the system settings meanwhile.
		if (refreshBTDeviceList) {
			Log.d(TAG, "refresh BT Devices Preference list");
			restart();
		}
		super.onResume();
	}

	/**
	 * Create the preference hierarchy to be displayed in this activity.
	 */
	@SuppressWarnings("deprecation")
	private PreferenceScreen createPreferenceHierarchy() {
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(
				this);

		// creates Auto Answer activity category
		PreferenceCategory PrefAutoAnswerReqCat = new PreferenceCategory(this);
		PrefAutoAnswerReqCat.setTitle(R.string.autoAnswerSettingRecTitle);
		root.addPreference(PrefAutoAnswerReqCat);

		// all encompassing preference for activate Auto Answer
		ListPreference autoAnswerActivityMode = new ListPreference(this);
		autoAnswerActivityMode.setEntries(R.array.activityModeChoice);
		autoAnswerActivityMode.setEntryValues(R.array.activityModeChoice);
		autoAnswerActivityMode
				.setDialogTitle(R.string.autoAnswerAcitivityChoiceTitle);
		autoAnswerActivityMode
				.setKey(getString(R.string.preferenceAutoAnswerActivityKey));
		autoAnswerActivityMode.setTitle(R.string.autoAnswerAcitivityChoiceTitle);

		String[] defaultAutoAnswerSummary = getResources().getStringArray(
				R.array.activityModeChoice);
		// The stored value is turned into an index into the activityModeChoice array, falling back
		// to the default position; that index picks both the summary text and the selected entry.
		int filterPosition = HandsFreeProApplication.getPreferenceValue(
				mContext, R.string.preferenceAutoAnswerActivityKey,
				R.array.activityModeChoice, HandsFreeProApplication.DEFAULT_AUTO_ANSWER_ACTIVITY_POSITION);
		String summary = defaultAutoAnswerSummary[filterPosition];
		autoAnswerActivityMode.setSummary(summary);
		autoAnswerActivityMode.setValueIndex(filterPosition);
		PrefAutoAnswerReqCat.addPreference(autoAnswerActivityMode);

		autoAnswerActivityMode
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// Prevent from saving value if same as previous value,
						// update summary
						boolean result = false;
						String[] mode = getResources().getStringArray(
								R.array.activityModeChoice);
						String value = (String) newValue;
						// The stored position is read again on each change because the list's own
						// value is not yet updated when the listener runs; returning false leaves
						// the stored value untouched.
						int filter = HandsFreeProApplication
								.getPreferenceValue(mContext,
										R.string.preferenceAutoAnswerActivityKey,
										R.array.activityModeChoice, HandsFreeProApplication.DEFAULT_AUTO_ANSWER_ACTIVITY_POSITION);

						// Choosing the entry already stored returns false, so nothing is written
						// and the summary stays as it is.
						if (value.equals(mode[filter])) {
							// Do nothing
						} else {
							preference.setSummary(value);
							result = true;
						}

						return result;
					}

				});

		// creates Auto Answer Filter category
		PrefAutoAnswerCallFilterCat = new PreferenceCategory(this);
		PrefAutoAnswerCallFilterCat
				.setTitle(R.string.autoAnswerSettingCallFilterTitle);
		root.addPreference(PrefAutoAnswerCallFilterCat);

		// Contacts Filter preference
		ListPreference answerFilterMode = new ListPreference(this);
		answerFilterMode.setEntries(R.array.answerFilterChoice);
		answerFilterMode.setEntryValues(R.array.answerFilterChoice);
		answerFilterMode.setDialogTitle(R.string.answerFilterChoiceTitle);
		answerFilterMode
				.setKey(getString(R.string.preferenceAnswerFilterKey));
		answerFilterMode.setTitle(R.string.answerFilterChoiceTitle);

		String[] defaultAnswerFilterSummary = getResources().getStringArray(
				R.array.answerFilterChoice);
		// filterPosition is reused here and now holds the answer filter position; the check that
		// adds customNumbersList further down depends on this assignment.
		filterPosition = HandsFreeProApplication.getPreferenceValue(mContext,
				R.string.preferenceAnswerFilterKey,
				R.array.answerFilterChoice, HandsFreeProApplication.DEFAULT_ANSWER_FILTER_POSITION);
		summary = defaultAnswerFilterSummary[filterPosition];
		answerFilterMode.setSummary(summary);
		answerFilterMode.setValueIndex(filterPosition);
		PrefAutoAnswerCallFilterCat.addPreference(answerFilterMode);

		// add action to answer Filter preference item
		answerFilterMode
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// Prevent from saving value if same as previous value,
						// update summary, add Custom number item if needed
						boolean result = true;
						String[] mode = getResources().getStringArray(
								R.array.answerFilterChoice);
						String value = (String) newValue;
						int filter = HandsFreeProApplication
								.getPreferenceValue(mContext,
										R.string.preferenceAnswerFilterKey,
										R.array.answerFilterChoice, HandsFreeProApplication.DEFAULT_ANSWER_FILTER_POSITION);

						// Returning false for an unchanged choice also skips adding or removing
						// the numbers list, so the category is not changed twice.
						if (value.equals(mode[filter])) {
							result = false;
							// Do nothing
						} else {
							// customNumbersList is assigned further down in this method, but this
							// listener only runs after the hierarchy has been built, so the field
							// is set by then.
							if (value.equals(mode[HandsFreeProApplication.PHONE_NUMBERS_LIST])) {
								PrefAutoAnswerCallFilterCat
										.addPreference(customNumbersList);
							} else {
								PrefAutoAnswerCallFilterCat
										.removePreference(customNumbersList);
							}
							preference.setSummary(value);
						}

						return result;
					}

				});

		// creates Custom Numbers List item
		customNumbersList = new EditTextPreference(this);
		customNumbersList
				.setTitle(R.string.preferenceCustomNumbersListTitle);
		customNumbersList
				.setDialogTitle(R.string.preferenceCustomNumbersListTitle);
		customNumbersList
				.setKey(getString(R.string.preferenceCustomNumbersListKey));
		customNumbersList.setDefaultValue(getString(R.string.defaultAutoAnswerNumbers));

		// Set current value of Custom numbers list
		String phoneNumbersList = HandsFreeProApplication
				.getStringFromPersistentStore(getString(R.string.preferenceCustomNumbersListKey), 
						getString(R.string.defaultAutoAnswerNumbers));
		// Long lists are shortened for the summary: a 42-character list shows its first 30
		// characters followed by " ...".
		if (phoneNumbersList.length() > 30) {
			phoneNumbersList = phoneNumbersList.substring(0, 30) + " ...";
		}
		customNumbersList
				.setSummary(phoneNumbersList);
		
		// Add custom number list if needed
		if (filterPosition == HandsFreeProApplication.PHONE_NUMBERS_LIST) {
			PrefAutoAnswerCallFilterCat.addPreference(customNumbersList);
		}

		// add action to "Custom number list" preference item
		customNumbersList
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						boolean result = false;
						String value = (String) newValue;
						// An invalid list shows the entry rules and returns false, so the text
						// that was typed is thrown away and the stored list stays as it was.
						if (!validNumbers(value)) {
							Toast.makeText(mContext,
									getString(R.string.customNumbersEnterMsg),
									Toast.LENGTH_LONG).show();
						} else {
							// The same 30-character shortening as at startup, applied to the
							// summary only; the full text is still what gets stored.
							if (value.length() > 30) {
								value = value.subSequence(0, 30) + " ...";
							}
							preference.setSummary(value);
							result = true;
						}
						return result;
					}
				});

		// Add action to show hint view
		customNumbersList
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference arg0) {
						Toast.makeText(mContext,
								getString(R.string.customNumbersEnterHint),
								Toast.LENGTH_LONG).show();
						// Returning false lets the click go on, so the text dialog still opens
						// while the hint toast is showing.
						return false;
					}
				});

		// creates Auto Answer settings category
		PreferenceCategory PrefAutoAnswerCat = new PreferenceCategory(this);
		PrefAutoAnswerCat.setTitle(R.string.autoAnswerSettingTitle);
		root.addPreference(PrefAutoAnswerCat);

		// List preference for Time delay
		ListPreference timeDelay = new ListPreference(this);
		timeDelay.setEntries(R.array.timeDelayChoice);
		timeDelay.setEntryValues(R.array.timeDelayChoice);
		timeDelay.setDialogTitle(R.string.timeDelayChoiceTitle);
		timeDelay.setKey(getString(R.string.preferenceTimeDelayKey));
		timeDelay.setTitle(R.string.timeDelayChoiceTitle);

		String[] defaultTimeDelaySummary = getResources().getStringArray(
				R.array.timeDelayChoice);
		// Looked up in the same way as the other lists, against timeDelayChoice, with its own
		// default position.
		int timeDelayPosition = HandsFreeProApplication.getPreferenceValue(
				mContext, R.string.preferenceTimeDelayKey,
				R.array.timeDelayChoice, HandsFreeProApplication.DEFAULT_TIME_DELAY_POSITION);
		summary = defaultTimeDelaySummary[timeDelayPosition];
		timeDelay.setSummary(summary);
		timeDelay.setValueIndex(timeDelayPosition);
		PrefAutoAnswerCat.addPreference(timeDelay);

		timeDelay
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// Prevent from saving value if same as previous value,
						// update summary
						boolean result = false;
						String[] mode = getResources().getStringArray(
								R.array.timeDelayChoice);
						String value = (String) newValue;
						int delay = HandsFreeProApplication
								.getPreferenceValue(mContext,
										R.string.preferenceTimeDelayKey,
										R.array.timeDelayChoice, HandsFreeProApplication.DEFAULT_TIME_DELAY_POSITION);

						if (value.equals(mode[delay])) {
							// Do nothing
						} else {
							preference.setSummary(value);
							result = true;
						}

						return result;
					}

				});

		// check box for Auto answer for 2nd call
		CheckBoxPreference secondCallAutoAnswerCheckBoxPref = new CheckBoxPreference(
				this);
		secondCallAutoAnswerCheckBoxPref
				.setTitle(R.string.preferenceSecondCallAutoAnswerCheckBoxTitle);
		secondCallAutoAnswerCheckBoxPref
				.setKey(getString(R.string.preferenceAutoAnswerSecondCallkey));
		secondCallAutoAnswerCheckBoxPref.setSummaryOn(getString(R.string.yes));
		secondCallAutoAnswerCheckBoxPref.setSummaryOff(getString(R.string.no));
		// A missing value counts as false, so auto-answer for a second call starts off unchecked.
		if (HandsFreeProApplication.getPreferenceCheckBoxStatus(
				getString(R.string.preferenceAutoAnswerSecondCallkey), false)) {
			secondCallAutoAnswerCheckBoxPref.setChecked(true);
		} else {
			secondCallAutoAnswerCheckBoxPref.setChecked(false);
		}
		PrefAutoAnswerCat.addPreference(secondCallAutoAnswerCheckBoxPref);

		secondCallAutoAnswerCheckBoxPref
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// always save selection
						return true;
					}
				});

		// check box for Automatic switching to speaker
		mSpeakerCheckBoxPref = new CheckBoxPreference(this);
		mSpeakerCheckBoxPref
				.setTitle(R.string.preferenceSpeakerCheckBoxTitle);
		mSpeakerCheckBoxPref.setKey(getString(R.string.preference_Speaker_key));
		mSpeakerCheckBoxPref.setSummaryOn(getString(R.string.yes));
		mSpeakerCheckBoxPref.setSummaryOff(getString(R.string.no));
		// Unlike the second-call box, a missing value counts as true here, so the speaker option
		// starts checked.
		if (HandsFreeProApplication.getPreferenceCheckBoxStatus(
				getString(R.string.preference_Speaker_key), true)) {
			mSpeakerCheckBoxPref.setChecked(true);
		} else {
			mSpeakerCheckBoxPref.setChecked(false);
		}
		PrefAutoAnswerCat.addPreference(mSpeakerCheckBoxPref);

		mSpeakerCheckBoxPref
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// always save selection
						return true;
					}
				});

		// Load names of paired BT devices
		getBTDevices();
		
		// List preference for select BT Device to autoanswer
		mBTDevice = new ListPreference(this);
		mBTDevice.setEntries(BTDevicesList);
		mBTDevice.setEntryValues(BTDevicesList);
		mBTDevice
				.setDialogTitle(R.string.BTDeviceChoiceTitle);
		mBTDevice.setKey(getString(R.string.BTDeviceChoiceKey));
		mBTDevice.setTitle(R.string.BTDeviceChoiceTitle);

		int BTdevicePosition = HandsFreeProApplication.getPreferenceValue(
				mContext, R.string.BTDeviceChoiceKey,
				BTDevicesList, HandsFreeProApplication.DEFAULT_BT_DEVICE_POSITION);
		// The position indexes BTDevicesList, so the summary shows the saved device name, or
		// "None" at index 0.
		summary = BTDevicesList[BTdevicePosition];
		mBTDevice.setSummary(summary);
		mBTDevice.setValueIndex(BTdevicePosition);
		PrefAutoAnswerCat.addPreference(mBTDevice);

		mBTDevice.setOnPreferenceClickListener(
				new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference arg0) {
						// The list dialog opens on every click; with the adapter off the
						// Bluetooth-off alert shows over it, unless "do not show again" is stored,
						// and only then is the click reported as handled.
						if (mBluetoothAdapter != null && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF
								&& !HandsFreeProApplication.getBooleanFromPersistentStore(
										HandsFreeProApplication.BT_SETTING_DIALOG_DO_NOT_SHOW, false)) {
							//Show Alert and launch Bluetooth setting utility
							BTSettingAlertDialog().show();	
							//set true to restart BTDeviceList on resume
							refreshBTDeviceList = true;
							// Setting refreshBTDeviceList before returning makes onResume rebuild
							// the list when the user comes back from the Bluetooth settings
							// started from the alert.
							return true;
						}

						return false;
					}
				});
		

		mBTDevice
		.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				// Prevent from saving value if same as previous value,
				// update summary
				boolean result = false;
				String value = (String) newValue;
				int position = HandsFreeProApplication.getPreferenceValue(			
					mContext,
					R.string.BTDeviceChoiceKey,
					BTDevicesList, HandsFreeProApplication.DEFAULT_BT_DEVICE_POSITION);

				// On a real change the name is also written under its own "AutoAnswerBTDevice"
				// key, in addition to the value the ListPreference stores under its key.
				if (value.equals(BTDevicesList[position])) {
					// Do nothing
				} else {
					preference.setSummary(value);
					HandsFreeProApplication.putStringToPersistentStore("AutoAnswerBTDevice",value);
					result = true;
				}

				return result;
			}

		});


		return root;
	}

	// Checks that every ';'-separated entry contains only digits
	private boolean validNumbers(String numbersList) {
		// Null or empty input counts as valid. Empty entries such as the middle of "12;;34" are
		// skipped by StringTokenizer, and spaces around an entry are trimmed, but "12 34" or "+44"
		// fail because a space or '+' is not a digit.
		boolean valid = true;
		if (numbersList != null && numbersList.length() > 0) {
			StringTokenizer numbers = new StringTokenizer(numbersList, ";");
			while (numbers.hasMoreElements()) {
				String value = numbers.nextElement().toString().trim();
				if (value != null) {
					int length = value.length();
					for (int i = 0; i < length; i++) {
						if (!Character.isDigit(value.charAt(i))) {
							valid = false;
							return valid;
						}
					}
					Log.d(TAG, "register number = " + value);
				}
			}
		}
		return valid;

	}

	/**
	 * Rebuilds BTDevicesList. With two paired devices it becomes {"None", name1, name2}, the names
	 * are saved as BT_Device_1 and BT_Device_2, and No_BT_Devices is set to 2. With no paired
	 * devices, that saved count and those names are read back.
	 */
	private void getBTDevices() {
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// A device without Bluetooth has no adapter; the saved names are used then.
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter == null ? null : mBluetoothAdapter
				.getBondedDevices();
		// An empty bonded set, which is common while Bluetooth is off, also takes this branch, so
		// the list still shows devices found on an earlier run.
		if (pairedDevices == null || pairedDevices.size() == 0) {
			// fall back to the device names saved earlier
			int numberOfDevices = HandsFreeProApplication.getIntFromPersistentStore("No_BT_Devices", 0);
			// One slot more than the saved count leaves room for "None"; with no saved count this
			// gives {"None"}.
			BTDevicesList = new String[numberOfDevices+1];
			BTDevicesList[0] = "None";
			if (numberOfDevices > 0) {
				int i = 1;
				while (i < numberOfDevices + 1) {
					// Saved names are read from BT_Device_1 upward to match how the paired-device
					// branch numbers them; a missing name becomes an empty entry.
					BTDevicesList[i] = HandsFreeProApplication.getStringFromPersistentStore("BT_Device_"+i, "");
					i++;
				}
			}
			return;
		} else {
			BTDevicesList = new String[pairedDevices.size()+1];
			BTDevicesList[0] = "None";
			int index =1;
			for (BluetoothDevice bt : pairedDevices) {
				String name = bt.getName();
				//Get device list
				BTDevicesList[index] = name;
				// Save preference with number od devices and names
				HandsFreeProApplication.putStringToPersistentStore("BT_Device_"+index, name);
				index++;
			}
			HandsFreeProApplication.putIntToPersistentStore("No_BT_Devices", pairedDevices.size());
		} 
		
	}

	
	/**
	 * The checkbox view is inflated fresh on every call and stored in doNotShowCheckBox, which the
	 * button callbacks read when the dialog is dismissed.
	 */
	public Dialog BTSettingAlertDialog() {
		View neverShow = this.getLayoutInflater().inflate(R.layout.app_alert, null);

		doNotShowCheckBox = (CheckBox)neverShow.findViewById(R.id.checkbox);
		doNotShowCheckBox.setTextColor(HandsFreeProApplication.GRAY_87);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(neverShow)
		// set title
		.setTitle(R.string.BT_settings_title)
		// set message
		.setMessage(R.string.BT_setting_instructions)

		// set ok button
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				//Check for Do  not show this dialog again
				if (doNotShowCheckBox.isChecked()) {
					HandsFreeProApplication.putBooleanToPersistentStore(
							"BTSettingDialogDoNotShow", true);
				}
				// Opens the system Bluetooth settings screen; refreshBTDeviceList, set when the
				// alert was shown, makes the list reload when this activity resumes.
				Intent myIntent = new Intent(
						android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
				HandsFreeAnswerProPreferenceActivity.this.startActivity(myIntent);
			}
		})
		// set cancel button
		.setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				//Check for Do  not show this dialog again
				if (doNotShowCheckBox.isChecked()) {
					HandsFreeProApplication.putBooleanToPersistentStore(
							"BTSettingDialogDoNotShow", true);
				}
			}
		});

		// create alert dialog
		return builder.create();
	}
	
	/**
	 * The current state is packed into a "bundle" extra that onCreate of the new instance uses.
	 * finish() closes this instance so only the rebuilt screen remains on the back stack.
	 */
	private void restart() {
		Intent intent;
		Bundle temp_bundle = new Bundle();
		onSaveInstanceState(temp_bundle);
		intent = new Intent(this, this.getClass());
		intent.putExtra("bundle", temp_bundle);
		startActivity(intent);
		finish();
	}
	
	
}
