/*
 * Main screen for choosing when calls are auto-answered: four toggles mirror boolean flags kept in
 * the application's persistent store, and turning "AlwaysOn" on clears the other three, while
 * turning any other mode on clears "AlwaysOn". Driving mode starts or cancels activity-recognition
 * updates through a single Play services client, and the mode requested is kept in a static field
 * so that the connection callback can act on it once the client connects. On resume, the stored
 * Bluetooth device is compared with the one read at creation, and the activity recreates itself
 * when it differs. A launch with the install date still at 0 also opens the help slides.
 */
package com.normera.handsfreeanswerpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.DetectedActivity;

public class MainActivity extends Activity implements
GooglePlayServicesClient.ConnectionCallbacks,
GooglePlayServicesClient.OnConnectionFailedListener {

	/**
	 * Both statics are set in each onCreate, so they refer to the latest instance; mContext holds
	 * the activity itself, not the application.
	 */
	static HandsFreeProApplication application;
	static Context mContext;
	/**
	 * Device name read in onCreate, where "None" means no device is chosen; onResume compares it
	 * with the stored value.
	 */
	String mAutoAnswerBTDevice;

	/**
	 * Last mode passed to setupRecognitionClient, read later by onConnected, so if two requests
	 * come before a connection completes, only the second is applied.
	 */
	private static int requestActivityRecognitionMode;
	private final static int ACTIVITY_UPDATE = 0;
	private final static int CANCEL_ACTIVITY_UPDATE = 1;
	
	private CheckBox doNotShowCheckBox;
	ToggleButton alwaysOnButton;
	ToggleButton onDrivingButton;
	ToggleButton BTDeviceButton;
	ToggleButton headSetButton;
	
	TextView mTextViewActivityStatus; 

	// Provides the entry point to Google Play services.
	private ActivityRecognitionClient mActivityRecognitionClient = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// restart() passes its saved state in the "bundle" extra; it is used only when the system
		// gave no saved state, so the new instance rebuilds its views from the old one.
		Bundle bundle = savedInstanceState;
		if (getIntent().hasExtra("bundle")  &&  (savedInstanceState == null)) {
			bundle = getIntent().getExtras().getBundle("bundle");
		}
		
		boolean restart = false;
		
		// Only the presence of this extra matters: it marks an instance made by restart(), which
		// skips the startup work below.
		if(getIntent().hasExtra("restart")) {
			restart = true;
		}

		application = (HandsFreeProApplication)getApplication();

		mContext = MainActivity.this;

		// An install date of 0 means none has been stored yet, so the product tour opens above
		// this screen.
		if(HandsFreeProApplication.getLongFromPersistentStore(HandsFreeProApplication.INSTALL_DATE, 0L) == 0L) {
			Intent helpIntent = new Intent(MainActivity.this, HelpScreenSlideActivity.class);
			startActivity(helpIntent);
		}

		super.onCreate(bundle);
	    setContentView(R.layout.activity_main);		


		alwaysOnButton = (ToggleButton)findViewById(R.id.toggleButtonAlwaysOn);
		onDrivingButton = (ToggleButton)findViewById(R.id.toggleButtonDriving);
		BTDeviceButton = (ToggleButton)findViewById(R.id.toggleButtonBT);
		headSetButton = (ToggleButton)findViewById(R.id.toggleButtonHeadSet);
		
		alwaysOnButton.setTextColor(getResources().getColorStateList(R.color.togglebuttontext));
		onDrivingButton.setTextColor(getResources().getColorStateList(R.color.togglebuttontext));
		BTDeviceButton.setTextColor(getResources().getColorStateList(R.color.togglebuttontext));
		headSetButton.setTextColor(getResources().getColorStateList(R.color.togglebuttontext));
		
		mTextViewActivityStatus = (TextView)findViewById(R.id.textViewUserActivityStatus);

		// Driving mode defaults to on, and the other three modes default to off.
		boolean alwaysOn = HandsFreeProApplication.getBooleanFromPersistentStore("AlwaysOn", false);
		boolean onDriving = HandsFreeProApplication.getBooleanFromPersistentStore("OnDriving", true);
		boolean onBTDevice = HandsFreeProApplication.getBooleanFromPersistentStore("OnAutoBTDevice", false);
		boolean onHeadSetAutoAnswer = HandsFreeProApplication.getBooleanFromPersistentStore("OnHeadSet", false);
		mAutoAnswerBTDevice = HandsFreeProApplication.getStringFromPersistentStore("AutoAnswerBTDevice", "None");
        
		// With no device chosen, the Bluetooth mode is forced off both on screen and in the store,
		// so a stored true from before cannot outlive the device. Otherwise both labels embed the
		// device name.
		if(mAutoAnswerBTDevice.equals("None")) {
			BTDeviceButton.setTextOff(getString(R.string.No_BT_Device_lable));
			onBTDevice = false;
			HandsFreeProApplication.putBooleanToPersistentStore("OnAutoBTDevice", false);
		} else {
			BTDeviceButton.setTextOff(String.format(getString(R.string.BT_Off_lable), mAutoAnswerBTDevice));
			BTDeviceButton.setTextOn(String.format(getString(R.string.BT_On_lable), mAutoAnswerBTDevice));
		}
		onDrivingButton.setChecked(onDriving);
		alwaysOnButton.setChecked(alwaysOn);
		BTDeviceButton.setChecked(onBTDevice);
		headSetButton.setChecked(onHeadSetAutoAnswer);

		// Skipped after a restart so the update check, the re-registering of activity updates and
		// the rate dialog happen once per real launch.
		if(!restart) {
			HandsFreeProApplication.launchedNewlyUpdatedVersion(MainActivity.this);

			if(onDriving)
				setupRecognitionClient(ACTIVITY_UPDATE);
			
		    // The dialog is shown only when the user has not opted out and the application reports
		    // it is due.
		    if(!HandsFreeProApplication.getBooleanFromPersistentStore("RateAppDialogDoNotShow", false)) {
	            if(HandsFreeProApplication.dueForRateThisAppDialog()) {
	                RateAppDialog().show();
	            }
		    }
		}
	}

	@Override
	protected void onResume() {
		String autoAnswerBTDevice = HandsFreeProApplication.getStringFromPersistentStore("AutoAnswerBTDevice", "None");
		
		// A different device (chosen, for example, in settings) needs new toggle labels, which
		// onCreate builds, so the activity is recreated; execution still goes on to super.onResume
		// afterwards.
		if(!autoAnswerBTDevice.equals(this.mAutoAnswerBTDevice)) {
			restart();
		}
		
		/************* Only for debug *************/
		if(HandsFreeProApplication.getBooleanFromPersistentStore("DebugMode", false)) {
			// Debug only: shows the last stored activity type and the wired headset state. Types
			// not matched below, including UNKNOWN, keep the text "doing something".
			int userActivity = HandsFreeProApplication.getIntFromPersistentStore("LastUserActivity", DetectedActivity.UNKNOWN);
			
			String activity = "doing something";
			
			switch(userActivity) {
			case DetectedActivity.IN_VEHICLE:
				activity = "in vehicle";
				break;
			case DetectedActivity.ON_BICYCLE:
				activity = "on bicycle";
				break;
				
			case DetectedActivity.ON_FOOT:
				activity = "on foot";
				break;

			case DetectedActivity.STILL:
				activity = "still";
				break;
				
			case DetectedActivity.UNKNOWN:
			}
			
			AudioManager audioManager = (AudioManager)mContext.getSystemService(AUDIO_SERVICE);
			boolean headsetOn = audioManager.isWiredHeadsetOn();
			
			mTextViewActivityStatus.setText(String.format("Robin is %s", activity) + "; headset = " + headsetOn);
		}
		/************* Only for debug *************/
		
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		// Only a connected client is disconnected here; a client still connecting is left as it
		// is.
		if(null != mActivityRecognitionClient && mActivityRecognitionClient.isConnected())
			mActivityRecognitionClient.disconnect();

		super.onDestroy();
	}
	public void onAlwaysOnToggleClicked(View view) {
	    // Is the toggle on?
	    boolean on = ((ToggleButton) view).isChecked();
	    
	    if (on) {
	    	// Turning "AlwaysOn" on switches the other three modes off. The driving mode also
	    	// cancels its activity updates.
	    	boolean onDriving = HandsFreeProApplication.getBooleanFromPersistentStore("OnDriving", true);
	    	
	    	if(onDriving) {
	    		onDrivingButton.setChecked(false);
		    	HandsFreeProApplication.putBooleanToPersistentStore("OnDriving", false);
	    		setupRecognitionClient(CANCEL_ACTIVITY_UPDATE);
	    	}
	    	
	    	// The default here is true, but this branch only ever writes false, so a missing key
	    	// is simply stored as off.
	    	boolean onAutoBTDevice = HandsFreeProApplication.getBooleanFromPersistentStore("OnAutoBTDevice", true);
	    	if(onAutoBTDevice) {
	    		BTDeviceButton.setChecked(false);
		    	HandsFreeProApplication.putBooleanToPersistentStore("OnAutoBTDevice", false);
	    	}
	    	
	    	boolean onHeadSetAutoAnswer = HandsFreeProApplication.getBooleanFromPersistentStore("OnHeadSet", true);
	    	if(onHeadSetAutoAnswer) {
	    		headSetButton.setChecked(false);
		    	HandsFreeProApplication.putBooleanToPersistentStore("OnHeadSet", false);
	    	}
	    	
	    	HandsFreeProApplication.putBooleanToPersistentStore("AlwaysOn", true);
	    	// A notification is shown for as long as "AlwaysOn" stays on and is cancelled when
	    	// another mode replaces it.
	    	HandsFreeProApplication.genNotification(this);
	    }
	    else {
	    	HandsFreeProApplication.putBooleanToPersistentStore("AlwaysOn", false);
	    	HandsFreeProApplication.cancelNotification(this);
	    	
	    	boolean onDriving = HandsFreeProApplication.getBooleanFromPersistentStore("OnDriving", true);
	    	
	    	// Turning "AlwaysOn" off brings back activity updates if the stored driving flag is
	    	// on.
	    	if(onDriving)
	    		setupRecognitionClient(ACTIVITY_UPDATE);
	    }
	}
	public void onDrivingToggleClicked(View view) {
	    // Is the toggle on?
	    boolean on = ((ToggleButton) view).isChecked();
	    // Stored at once, so the choice holds even when the client does not connect.
	    HandsFreeProApplication.putBooleanToPersistentStore("OnDriving", on);
	    
	    if (on) {
	    	setupRecognitionClient(ACTIVITY_UPDATE);
	    	
	    	boolean alwaysOn = HandsFreeProApplication.getBooleanFromPersistentStore("AlwaysOn", false);
	    	if(alwaysOn) {
	    		alwaysOnButton.setChecked(false);
		    	HandsFreeProApplication.putBooleanToPersistentStore("AlwaysOn", false);
	    		HandsFreeProApplication.cancelNotification(this);
	    	}
	    }
	    else {
	    	// Cancelling may itself need a new connection; onConnected then removes the updates.
	    	setupRecognitionClient(CANCEL_ACTIVITY_UPDATE);
	    }
	}
	public void onBTToggleClicked(View view) {
	    boolean on = ((ToggleButton) view).isChecked();
	    
	    if (on) {
	        // Without a chosen device, the toggle is reverted and a message is shown, and nothing
	        // is stored.
	        if(mAutoAnswerBTDevice.equals("None")) {
	        	BTDeviceButton.setChecked(false);
	        	Toast.makeText(this, getString(R.string.noBTDevice), Toast.LENGTH_LONG).show();
	        	return;
	        }
	        
	    	boolean alwaysOn = HandsFreeProApplication.getBooleanFromPersistentStore("AlwaysOn", false);
	    	if(alwaysOn) {
	    		alwaysOnButton.setChecked(false);
		    	HandsFreeProApplication.putBooleanToPersistentStore("AlwaysOn", false);
	    		HandsFreeProApplication.cancelNotification(this);
	    	}
	    	
	    	// Only this flag is stored; the other modes are left as they are, and "AlwaysOn" is
	    	// the one mode cleared.
	    	HandsFreeProApplication.putBooleanToPersistentStore("OnAutoBTDevice", true);
	    }
	    else {
	    	HandsFreeProApplication.putBooleanToPersistentStore("OnAutoBTDevice", false);
	    }
	}
	public void onHeadSetToggleClicked(View view) {
		boolean on = ((ToggleButton) view).isChecked();
	    
	    if (on) {
	        
	    	boolean alwaysOn = HandsFreeProApplication.getBooleanFromPersistentStore("AlwaysOn", false);
	    	if(alwaysOn) {
	    		alwaysOnButton.setChecked(false);
		    	HandsFreeProApplication.putBooleanToPersistentStore("AlwaysOn", false);
	    		HandsFreeProApplication.cancelNotification(this);
	    	}
	    	
	    	HandsFreeProApplication.putBooleanToPersistentStore("OnHeadSet", true);
	    }
	    else {
	    	HandsFreeProApplication.putBooleanToPersistentStore("OnHeadSet", false);
	    }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int menuID = item.getItemId();

		switch(menuID) {
		// A device with no app that can open the store link raises ActivityNotFoundException,
		// which is caught here.
		case R.id.action_rateThisApp:
			Intent rateItIntent = new Intent(Intent.ACTION_VIEW);
			rateItIntent.setData(Uri.parse("market://details?id=com.normera.handsfreeanswerpro"));
			// As in the rate dialog, a message shows when no app can open the store link.
			try {
				startActivity(rateItIntent);		
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, getString(R.string.noInterNetConnection), Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.action_settings:
			Intent intentHandsFreeAnswerProPreferencesActivity = new Intent(MainActivity.this, HandsFreeAnswerProPreferenceActivity.class);
			startActivity(intentHandsFreeAnswerProPreferencesActivity); 
			break;
		case R.id.action_about:
			startActivity(new Intent(MainActivity.this, HandsFreeAnswerProAboutActivity.class));		
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	public Dialog RateAppDialog() {
		// inflate xml layout file
		// We need to get the instance of the LayoutInflater, use the context of this activity
		LayoutInflater inflater = getLayoutInflater();
		//Inflate the view from a predefined XML layout
		View rateThisAppShow = inflater.inflate(R.layout.app_alert, null);

		// Kept in a field so both button listeners can read the checkbox when the dialog is
		// answered.
		doNotShowCheckBox = (CheckBox) rateThisAppShow.findViewById(R.id.checkbox);
		doNotShowCheckBox.setTextColor(HandsFreeProApplication.GRAY_87);

		// build a new dialog with AlertDialog.Builder
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(rateThisAppShow)
		.setTitle(R.string.rate_this_app_title)
		.setMessage(R.string.rate_this_app_instructions)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Either button stores the opt-out when the box is ticked; a dismissal that uses
				// neither button stores nothing.
				if(doNotShowCheckBox.isChecked()) {
					HandsFreeProApplication.putBooleanToPersistentStore("RateAppDialogDoNotShow", true);
				}
				// Here any exception is caught, unlike the menu path, which catches only
				// ActivityNotFoundException.
				try {
					Intent rateItIntent = new Intent(Intent.ACTION_VIEW);
					rateItIntent.setData(Uri.parse("market://details?id=com.normera.handsfreeanswerpro"));
					startActivity(rateItIntent);		
				}
				catch (Exception e) {
					Toast.makeText(MainActivity.this, getString(R.string.noInterNetConnection), Toast.LENGTH_LONG).show();
				}
			}
		})
		.setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				if(doNotShowCheckBox.isChecked()) {
					HandsFreeProApplication.putBooleanToPersistentStore("RateAppDialogDoNotShow", true);
				}
			}
		});

		return builder.create();
	}
	
	void setupRecognitionClient(int mode) {
		// The mode is stored before the branch so that onConnected applies the same request when
		// the connection has to be made first.
		requestActivityRecognitionMode = mode;
		
		// A connected client acts at once; otherwise a new client is made, connected, and
		// onConnected finishes the request.
		if(null != mActivityRecognitionClient && mActivityRecognitionClient.isConnected()) {
			if(requestActivityRecognitionMode == ACTIVITY_UPDATE)
				HandsFreeProApplication.setupActivityUpdate(mContext, mActivityRecognitionClient);
			else
				HandsFreeProApplication.removeActivityUpdate(mContext, mActivityRecognitionClient);
		}
		else {
			// A client still connecting is released before it is replaced.
			if(null != mActivityRecognitionClient)
				mActivityRecognitionClient.disconnect();
			// Create a new activity recognition client, using the enclosing class to handle callbacks.
			mActivityRecognitionClient = new ActivityRecognitionClient(mContext, MainActivity.this, MainActivity.this);
			// Connection is asynchronous: the result comes to onConnected or onConnectionFailed,
			// both on this activity.
			mActivityRecognitionClient.connect();
		}
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// On failure the client is dropped and a message is shown; the stored mode is not applied,
		// and the next setupRecognitionClient call builds a fresh client.
		if(null != mActivityRecognitionClient) {
			mActivityRecognitionClient.disconnect();
			mActivityRecognitionClient = null;

			Toast.makeText(this, getString(R.string.connectionFailedMessage), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Applies whatever mode was last requested, which may differ from the mode in force when
		// the connection began.
		if(requestActivityRecognitionMode == ACTIVITY_UPDATE)
			HandsFreeProApplication.setupActivityUpdate(mContext, mActivityRecognitionClient);
		else
			HandsFreeProApplication.removeActivityUpdate(mContext, mActivityRecognitionClient);
	}

	@Override
	public void onDisconnected() {
		// Cleared so the next request builds and connects a new client rather than using a
		// disconnected one.
		mActivityRecognitionClient = null;
	}
	/**
	 * Saves the current state into a bundle, starts a new instance of this class with that bundle
	 * and the "restart" marker, and finishes this one, so the new onCreate rebuilds the labels
	 * without repeating startup work.
	 */
	private void restart() {
		Bundle temp_bundle = new Bundle();

		onSaveInstanceState(temp_bundle);

		Intent intent = new Intent(this, getClass());
		intent.putExtra("bundle", temp_bundle);
		// Only the presence of the "restart" extra is checked in onCreate; the text of its value
		// is not used.
		intent.putExtra("restart", "reset label");
		startActivity(intent);
		
		finish();
	}
}
