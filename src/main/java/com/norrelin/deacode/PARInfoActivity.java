/*
 * Shows the info screen with the app version and buttons that close it or open the help and
 * privacy activities. Each launch sets a showing flag and uses its own request code, and
 * onActivityResult clears the matching flag, so repeated taps start at most one screen of each
 * kind at a time. Listeners and the version text are set again in each onResume.
 */
package com.norrelin.deacode;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.google.analytics.tracking.android.GoogleAnalytics;

public class PARInfoActivity extends Activity {

	/**
	 * Request codes that onActivityResult uses to tell which flag to clear.
	 */
	private static final int SHOW_PRIVACY=6662;
	private static final int SHOW_HELP=6664;
	
	private boolean showingPrivacy=false;
	private boolean showingHelp=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_info);
		
		GoogleAnalytics.getInstance(this).getDefaultTracker().sendView("Info View");

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.parinfo, menu);
		return true;
	}
	
	@Override	
	protected void onResume() {	
		super.onResume();		
		
		// Back button
		View bBack = findViewById(R.id.btn_info_back);		
		View bHelp = findViewById(R.id.btn_info_help);
		View bPrivacy = findViewById(R.id.btn_privacy);
		
		bBack.setOnClickListener(new View.OnClickListener() {			
			@Override			
			public void onClick(View arg0) {				
				finish();			
			}		
		});
		
		bHelp.setOnClickListener(new View.OnClickListener() {			
			@Override			
			public void onClick(View arg0) {				
				// A second tap before the help screen returns is ignored.
				if(!showingHelp) {
					showingHelp=true;
					Intent intent= new Intent(PARInfoActivity.this, PARHelpActivity.class);
					startActivityForResult(intent, SHOW_HELP);
				}
			}		
		});
		bPrivacy.setOnClickListener(new View.OnClickListener() {			
			@Override			
			public void onClick(View arg0) {				
				if(!showingPrivacy) {
					showingPrivacy=true;
					Intent intent= new Intent(PARInfoActivity.this, PARPrivacyActivity.class);
					startActivityForResult(intent, SHOW_PRIVACY);
				}
			}		
		});
		
		TextView version=(TextView)findViewById(R.id.info_versionline);
		try {
			// getPackageInfo can throw if the package is not found; the version line then keeps
			// its layout text.
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		    version.setText("Version " + pInfo.versionName);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	
	@Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Results for any other request code leave both flags unchanged.
        if (requestCode == SHOW_PRIVACY) {
            showingPrivacy = false;
        } else if (requestCode==SHOW_HELP) {
        	showingHelp=false;
        }
        
    }
}
