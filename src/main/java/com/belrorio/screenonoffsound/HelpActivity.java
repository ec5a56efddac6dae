/*
 * Shows a help screen without a title bar, filling its title, detail text and two link rows from
 * the launching intent's extras and hiding each one that Globals.isValidValue rejects. The
 * activity listens for clicks on three rows. Two of them open their stored links through Globals
 * with ACTION_VIEW, and the support row starts an email to Constants.SUPPORT_EMAIL with a subject
 * built by Globals. onDestroy then calls the releaseResources hook, which is empty.
 */
package com.belrorio.screenonoffsound;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.belrorio.screenonoffsound.util.Constants;
import com.belrorio.screenonoffsound.util.Globals;

public class HelpActivity extends Activity implements OnClickListener, ActivityDynamics {

	public static final String TAG = HelpActivity.class.getSimpleName();
	
	private Activity activity;
	Resources res;
	
	TextView tHelpTitle, tHelpDetail;
	View vHelpTroubleshooting, vHelpSupport, vHelpTutorials;
	
	String helpTitle, helpDetail, helpTroubleshootingLink, helpTutorialsPlaylistLink;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to come before setContentView, because window features cannot be requested once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_help);

		activity = this;
		res = this.getResources();
		
		// Views are bound before the intent and extras checks, so the click listeners are attached
		// even when the early returns below skip filling the views.
		initViews();
		
		Intent intent = getIntent();
		if (intent == null)
			return;
		
		Bundle bundle = intent.getExtras();
		if (bundle == null)
			return;
		
		// Absent keys fall back to the app name for the title and to empty strings for the detail
		// and both links.
		helpTitle = bundle.getString("HELP_TITLE", res.getString(R.string.app_name));
		helpDetail = bundle.getString("HELP_DETAIL", "");
		helpTroubleshootingLink = bundle.getString("HELP_TROUBLESHOOTING_LINK", "");
		helpTutorialsPlaylistLink = bundle.getString("HELP_TUTORIALS_PLAYLIST_LINK", "");
		
		tHelpDetail.setText(helpDetail);
		tHelpDetail.setVisibility(!Globals.isValidValue(helpDetail) ? View.GONE : View.VISIBLE);
		
		tHelpTitle.setText(helpTitle);
		tHelpTitle.setVisibility(!Globals.isValidValue(helpTitle) ? View.GONE : View.VISIBLE);
		
		// The support row has no matching check, so this method never hides it.
		vHelpTroubleshooting.setVisibility(!Globals.isValidValue(helpTroubleshootingLink) ? 
				View.GONE : View.VISIBLE);
		
		vHelpTutorials.setVisibility(!Globals.isValidValue(helpTutorialsPlaylistLink) ? 
				View.GONE : View.VISIBLE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseResources();
	}
	
	private void initViews() {
		tHelpTitle = findViewById(R.id.tHelpTitle);
		tHelpDetail = findViewById(R.id.tHelpDetail);
		
		vHelpTroubleshooting = findViewById(R.id.vHelpTroubleshooting);
		vHelpTroubleshooting.setOnClickListener(this);
		
		vHelpSupport = findViewById(R.id.vHelpSupport);
		vHelpSupport.setOnClickListener(this);
		
		vHelpTutorials = findViewById(R.id.vHelpTutorials);
		vHelpTutorials.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the three rows are registered with this listener; any other id falls through the
		// switch and does nothing.
		switch(v.getId()) {
		case R.id.vHelpTroubleshooting:
			Globals.startExternalActivity(helpTroubleshootingLink, 
					Intent.ACTION_VIEW, activity);
			break;
		case R.id.vHelpSupport:
			Globals.startEmailActivity(activity, new String[] {Constants.SUPPORT_EMAIL}, 
					Globals.getSupportEmailSubject(activity),"");
			break;
		case R.id.vHelpTutorials:
			Globals.startExternalActivity(helpTutorialsPlaylistLink, 
					Intent.ACTION_VIEW, activity);
			break;
		}
	}

	/**
	 * Left empty, so the call from onDestroy has no effect for this screen.
	 */
	@Override
	public void releaseResources() {
	}
	
}
