package com.normera.handsfreeanswerpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.ActivityRecognitionClient;

/**
 * Receiver run at boot. Starts activity recognition updates or the
 * always-on notification, depending on the stored settings, and resets
 * the call-handling flags.
 */
public class HandsFreeAnswerProBootReceiver extends BroadcastReceiver implements
		GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {
	
	private Context mContext;
	private ActivityRecognitionClient mActivityRecognitionClient = null;
	private PendingResult mPendingResult;

	@Override
	public void onReceive(Context context, Intent intent) {
		
        // A receiver's own context may not bind to services, so the client uses the application's.
        mContext = context.getApplicationContext();
		
		// "OnDriving" defaults to true, so activity recognition starts at boot unless it was
		// explicitly turned off; "AlwaysOn" is consulted only when it is off.
		if( HandsFreeProApplication.getBooleanFromPersistentStore(
        		"OnDriving",
        		true ) )
        {
            // Set up the connection to Activity Recognition
        	mActivityRecognitionClient = new ActivityRecognitionClient(mContext, this, this);
        	
        	// Connecting is asynchronous; updates are requested in onConnected, and a failure
        	// clears the client in onConnectionFailed. The broadcast is kept alive until then.
        	mPendingResult = goAsync();
        	mActivityRecognitionClient.connect();
        }
		else if( HandsFreeProApplication.getBooleanFromPersistentStore(
                "AlwaysOn",
                false ) )
		{
            HandsFreeProApplication.genNotification(context);
		}
				
		// Reset the call-handling flags
        
        HandsFreeProApplication.putBooleanToPersistentStore(
        		"PhoneState", 
        		false);
        
        HandsFreeProApplication.putBooleanToPersistentStore(
        		"OnAutoAnswerActivity", 
        		false);
        
        HandsFreeProApplication.putBooleanToPersistentStore(
        		"OnAutoAnswerService", 
        		false);
	}
	
	@Override
    public void onConnectionFailed(ConnectionResult result) {
    	if( mActivityRecognitionClient != null )
    	{
	    	mActivityRecognitionClient.disconnect();
	    	
	     	// Destroy the current activity recognition client
	    	mActivityRecognitionClient = null;
	    	mPendingResult.finish();
    	}
    }

    @Override
    public void onConnected(Bundle connectionHint) {
    	// mContext is the application context from the last onReceive, kept so the callback can use it.
    	HandsFreeProApplication.setupActivityUpdate(mContext, mActivityRecognitionClient);
    	mPendingResult.finish();
    }

    @Override
    public void onDisconnected() {
    }


}
