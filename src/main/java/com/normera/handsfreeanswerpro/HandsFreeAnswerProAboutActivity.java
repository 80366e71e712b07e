/*
 * Builds the about screen in code as a preference hierarchy. It has one category with three
 * entries: a version line, a link to the product tour and a link to the license text. The version
 * entry also works as a hidden switch. Repeated clicks, counted in a per-instance field, first
 * show the stored DebugMode flag and then open a dialog that writes it back to persistent storage.
 */
package com.normera.handsfreeanswerpro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.widget.Toast;

public class HandsFreeAnswerProAboutActivity extends PreferenceActivity {

	public final static String TAG = "HandsFreeAnswerAboutActivity";
	Context mContext;
	/**
	 * Starts at zero for each new instance of the screen and is never reset, so it counts every
	 * click on the version entry while this screen lives.
	 */
	private int numberOfClicksToInvokeDebugDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Bundle bundle = null;
		Intent intent = getIntent();
		// The "bundle" extra is passed to super.onCreate only on a fresh launch; once the system
		// has saved state, that saved state is used instead.
		if (intent.hasExtra("bundle") && savedInstanceState == null) {
			bundle = intent.getExtras().getBundle("bundle");
		}
		else {
			bundle = savedInstanceState;
		}

		mContext = this;

		super.onCreate(bundle);
		setTitle(
		getString( R.string.handsFreeAnswerAboutActivityTitle ) );
		setPreferenceScreen(createPreferenceHierarchy());
	}

	private PreferenceScreen createPreferenceHierarchy() {
		// Root
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this );
		// Inline preferences
		 PreferenceCategory AboutSureMuteCat = new PreferenceCategory( this );
		 AboutSureMuteCat.setTitle( R.string.preferenceAboutHandsFreeCategoryTitle );
		 root.addPreference( AboutSureMuteCat );

		PreferenceScreen versionPref = getPreferenceManager().createPreferenceScreen(this );
		versionPref.setTitle( R.string.handsFreeVersionTitle );
		versionPref.setSummary( getString( R.string.aboutHandsFreeVersionSummaryTitle )
									+ HandsFreeProApplication.getVersionName());
		AboutSureMuteCat.addPreference( versionPref );

		versionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Click 5 only reports the flag, click 6 does nothing, and click 7 and every later
				// click report the flag and open the chooser.
				numberOfClicksToInvokeDebugDialog++;
				if (numberOfClicksToInvokeDebugDialog == 5)
				{
					Toast.makeText(mContext, 
							"Debug mode? " 
							+ HandsFreeProApplication.getBooleanFromPersistentStore
								( "DebugMode", false )
				            , Toast.LENGTH_SHORT).show();
				}
				else if (numberOfClicksToInvokeDebugDialog >= 7)
				{
					Toast.makeText(mContext, 
							"Debug mode? " 
							+ HandsFreeProApplication.getBooleanFromPersistentStore
								( "DebugMode", false )
				            , Toast.LENGTH_SHORT).show();
					new AlertDialog.Builder(HandsFreeAnswerProAboutActivity.this)
						.setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.debugDialogTitle)
						.setItems(R.array.notificationMode, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The first item of the notificationMode array turns debug mode
								// on; any other item turns it off.
								if( which == 0 )
								{
									HandsFreeProApplication.putBooleanToPersistentStore( 
											"DebugMode", true );
								}
								else
								{
									HandsFreeProApplication.putBooleanToPersistentStore( 
											"DebugMode", false );
								}
							}
						}).create().show();
				}
				// Returning false leaves the click unhandled, so the framework's default handling
				// for the entry still runs.
				return false;
			}
		});

		PreferenceScreen aboutSureMuteProductTourPref = getPreferenceManager().createPreferenceScreen(this );
		aboutSureMuteProductTourPref.setTitle( R.string.productTourTitle );
		aboutSureMuteProductTourPref.setIntent(new Intent(mContext, HelpScreenSlideActivity.class));
		aboutSureMuteProductTourPref.setSummary( R.string.productTourSummary );
		AboutSureMuteCat.addPreference( aboutSureMuteProductTourPref );

		PreferenceScreen aboutSureMuteMainPref = getPreferenceManager().createPreferenceScreen(this );
		aboutSureMuteMainPref.setTitle( R.string.aboutHandsFreeTitle );
		aboutSureMuteMainPref.setIntent(new Intent(mContext, HandsFreeAnswerProLicenseDetails.class));
		aboutSureMuteMainPref.setSummary( R.string.aboutSoftwareAndLicense );
		AboutSureMuteCat.addPreference( aboutSureMuteMainPref );

		return root;
	}
}
