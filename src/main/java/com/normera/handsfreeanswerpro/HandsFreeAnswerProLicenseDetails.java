/*
 * Shows the text of a bundled license asset in a single text view, reading it once in onCreate. If
 * reading fails, the view gets an empty string rather than an error.
 */
package com.normera.handsfreeanswerpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

public class HandsFreeAnswerProLicenseDetails extends Activity {

	static final String LICENSE_FILE = "suremute_license.txt";
    static HandsFreeProApplication application;
    Context mContext;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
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
        
        mContext = this;
       	// The theme is applied before super.onCreate and setContentView, so the layout is inflated
       	// with it.
       	mContext.setTheme( R.style.AppBaseTheme );
        
        super.onCreate( bundle );
        setContentView( R.layout.license_detail );
        setTitle( getString( R.string.aboutHandsFreeTitle ) );
        
        TextView licenseTextView = (TextView)findViewById(R.id.textLicenseDetails);
        licenseTextView.setText( readLicense( this, LICENSE_FILE ) );
    }
    
    private CharSequence readLicense( Activity context, String licenseFile ) 
    {
        BufferedReader in = null;
        try 
        {
            in = new BufferedReader( new InputStreamReader( context.getAssets().open( licenseFile ) ) );

            String line;
            StringBuilder buffer = new StringBuilder();
            while( (line = in.readLine()) != null )
            {
            	// Each line gets a trailing newline, so the text always ends with one even if the
            	// asset did not. An empty asset gives empty text.
            	buffer.append( line ).append( '\n' );
            }
            return buffer;
            
        } catch( IOException e ) 
        {
            return "";
        } finally 
        {
            // Runs on both the success and the IOException paths; in stays null if opening the
            // asset threw, which closeStream tolerates.
            closeStream( in );
        }
    }

    /**
     * Closes quietly: a null stream is skipped and an error on close is ignored.
     */
    private static void closeStream( Closeable stream ) {
        if( stream != null )
        {
            try
            {
            	stream.close();
            } catch( IOException e ) 
            {
            }
        }
    }
}
