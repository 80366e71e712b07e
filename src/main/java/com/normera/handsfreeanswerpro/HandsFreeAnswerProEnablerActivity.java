/*
 * Shows a short-lived full-screen window during a ringing call and answers the call by injecting a
 * headset-button key event when the window resumes. If the phone is not ringing, the screen closes
 * itself at creation or at resume. While the phone rings, it closes on an "exitAutoAnswerEnabler"
 * broadcast or after seven seconds, whichever comes first. On destroy it clears the
 * OnAutoAnswerActivity flag.
 */
package com.normera.handsfreeanswerpro;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.WindowManager.LayoutParams;

import java.io.IOException;

public class HandsFreeAnswerProEnablerActivity extends Activity {

	static String TAG = "HandsFreeAnswerEnablerActivity";
	Context context;
	/**
	 * Set only in the ringing branch of onCreate, so a non-null handler also means the receiver is
	 * registered.
	 */
	Handler handler = null;
	TelephonyManager telephonyManager;
	
    private final BroadcastReceiver answerEnablerReceiver = new BroadcastReceiver() 
    	{
	        @Override
	        public void onReceive(Context context, Intent intent) 
	        {	
	        	finish();
	        }
	    };
	    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{	
		Bundle bundle = null;
        Intent intent = getIntent();

        if( intent.hasExtra("bundle") && savedInstanceState == null)
        {
        	bundle = intent.getExtras().getBundle("bundle");
        }
        else
        {
        	bundle = savedInstanceState;
        }
        
		super.onCreate( bundle );
		
		context = this;

		telephonyManager =((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
		
		if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING)
		{	
			registerReceiver(answerEnablerReceiver, new IntentFilter( "exitAutoAnswerEnabler"));
			
			handler = new Handler();
    	    final Runnable r = new Runnable()
    	    {
    	        public void run() 
    	        {
    	        	finish(); 
    	        }
    	    };
    	    handler.postDelayed(r, 7000);
		}
		else
		{
			this.finish();
		}
	}
	
	@Override
	protected void onResume() 
    {
		if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING)
		{
			// Simulate a press of the headset button to answer the call
		    try {
		    	// Runs the shell input command with the headset-hook key code. If the command
		    	// cannot be started, the error is only printed, and the screen stays open until
		    	// one of its close paths fires.
		    	Runtime.getRuntime().exec("input keyevent " + 
	                     Integer.toString(KeyEvent.KEYCODE_HEADSETHOOK));
		    } catch (IOException e) {
		        e.printStackTrace();
		    }
		}
		else
		{
			this.finish();
		}
	    super.onResume();
    }
	
	@Override
	protected void onDestroy() 
    {
		if( handler != null )
		{
			this.unregisterReceiver(answerEnablerReceiver);
			// The seven-second close is not needed once the screen is gone.
			handler.removeCallbacksAndMessages(null);
		}
		
        HandsFreeProApplication.putBooleanToPersistentStore( 
        		"OnAutoAnswerActivity", 
        		false );

		super.onDestroy();
    }
	
	@Override
    public void onAttachedToWindow() 
    {
		// These flags let the window turn the screen on, appear over the lock screen and keep the
		// display awake while the call is answered.
		this.getWindow().addFlags(
				LayoutParams.FLAG_KEEP_SCREEN_ON |
				LayoutParams.FLAG_FULLSCREEN |
				LayoutParams.FLAG_DISMISS_KEYGUARD |
				LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				LayoutParams.FLAG_TURN_SCREEN_ON
				);
		super.onAttachedToWindow();
    }
}
