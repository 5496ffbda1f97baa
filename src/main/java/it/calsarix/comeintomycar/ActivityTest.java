/*
 * Acts as a start gate for the main screen. onCreate first checks Google Play services: when they
 * are unavailable it shows an error text and hides the accept and decline buttons. Otherwise, if
 * the user settings still ask for the disclaimer, it shows the disclaimer text and hides the close
 * button. In any other case it goes straight to Principale. Accepting clears that setting, so the
 * same check in onCreate skips the disclaimer on later launches.
 */
package it.calsarix.comeintomycar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class ActivityTest extends Activity {
	
	protected UserData m_paramUser = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test);
		
		if(m_paramUser == null)
			m_paramUser = new UserData(this);
		
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
		if(status != ConnectionResult.SUCCESS) {
			TextView wndError = (TextView) findViewById(R.id.lblMessage);
			String strError = getString(R.string.GooglePlayMissing);
			wndError.setText(strError);
			Button wndAccept = (Button) findViewById(R.id.btnAccept);
			Button wndDecline = (Button) findViewById(R.id.btnDecline);
			// Leaves only the close button visible, so without Play services this screen never
			// reaches startMain.
			wndAccept.setVisibility(View.INVISIBLE);
			wndDecline.setVisibility(View.INVISIBLE);
		}
		else if(m_paramUser.getVisualDisclaimer()) {
			TextView wndError = (TextView) findViewById(R.id.lblMessage);
			String strError = getString(R.string.lbl_disclaimer);
			wndError.setText(strError);
			Button wndClose = (Button) findViewById(R.id.btnClose);
			wndClose.setVisibility(View.INVISIBLE);
		}
		else
			startMain();
	}
	
	public void startMain() {
		Intent mainIntent = new Intent(this, Principale.class);
		startActivity(mainIntent);
		finish();
	}
	
	public void onCloseBtnClick(View view) {
		System.exit(0);
	}
	
	public void onDeclineBtnClick(View view) {
		System.exit(0);
	}
	
	public void onAcceptBtnClick(View view) {
		m_paramUser.setVisualDisclaimer(false);
		startMain();
	}
}
