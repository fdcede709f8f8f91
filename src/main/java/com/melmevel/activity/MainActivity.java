/*
 * Entry screen with no layout of its own. It initialises the InMobi SDK, records a first-seen
 * date, forwards at once to either the welcome screen or the category screen, and finishes. It
 * also implements the login and signup callbacks of EumakhAuthInterface. On success these store
 * the user's session and profile in the shared preference file and run the same forwarding. On
 * failure they show the message in a dialog. Every callback dismisses progressDialog, the dialog
 * that showLoading creates.
 */
package com.melmevel.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.melmevel.R;
import com.melmevel.api.EumakhAuthInterface;
import com.melmevel.api.EumakhUser;
import com.melmevel.api.TrackingProvider;
import com.melmevel.utils.UsageStatsUtils;
import com.inmobi.commons.InMobi;
import com.segment.analytics.Properties;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This Activity is simply the entry point into the app.
 */
public class MainActivity extends BaseActivity implements EumakhAuthInterface {

	private String userEmail;
	private String userSignupDate;

	private ProgressDialog progressDialog;
	private AlertDialog.Builder messageDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		InMobi.initialize(this, getResources().getString(R.string.inmobi_id));
		startApp();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onPause() {
        super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	/**
	 * Routes by the number of earlier launches. A count of 0 opens WelcomeActivity. Any other
	 * count, for example 3, opens CategoryActivity and tracks "Started app from menu" with
	 * launchTimes=3. finish() removes this activity, so back does not return to it.
	 */
	private void startApp() {
		sendLoginAnalytics();

		int startedAppTimes = UsageStatsUtils.getInstance().getFirstLaunchTimes();
		Intent intent;

		if (startedAppTimes == 0) {
			intent = new Intent(this, WelcomeActivity.class);

			// Start tracking
			TrackingProvider.track("Starting Welcome Page");

		} else {
			intent = new Intent(this, CategoryActivity.class);
			Bundle extras = new Bundle();
			intent.putExtras(extras);

			// Start tracking
			Properties props = new Properties();
			props.put("launchTimes", startedAppTimes);
			TrackingProvider.track("Started app from menu", props);
		}
		startActivity(intent);
		finish();

	}

	/**
	 * Keeps the first date the app was started, as yyyy-MM-dd in the preference file. The date is
	 * written only when no "userSignupDate" value is stored yet, and later starts read the stored
	 * value back unchanged.
	 */
	private void sendLoginAnalytics() {

		SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_name), MODE_PRIVATE);

		if (sharedPref != null) {
			userSignupDate = sharedPref.getString("userSignupDate", null);
		}

		if (userSignupDate == null) {

			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			userSignupDate = df.format(new Date());

			// Save to shared preference
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("userSignupDate", userSignupDate);
			editor.commit();

		}
	}

	private void showMessage(String msg) {
		messageDialog = new AlertDialog.Builder(this);
		messageDialog.setTitle("Oops!");
		messageDialog.setMessage(msg);
		messageDialog.setPositiveButton("Okay", null);
		messageDialog.setCancelable(false);
		messageDialog.create().show();
	}

	private void showLoading(String msg) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(msg);
		progressDialog.show();
	}

	/**
	 * The signup date written here comes from the server user and replaces any date saved by
	 * sendLoginAnalytics. userEmail is stored as this activity currently holds it.
	 */
	private void setLoginUser(EumakhUser user) {
		SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_name), MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("loggedIn", true);
		editor.putString("user_email", userEmail);
		editor.putString("eumakhSessionKey", user.SESSION_KEY);
		editor.putString("name", user.NAME);
		editor.putString("firstName", user.FIRST_NAME);
		editor.putString("lastName", user.LAST_NAME);

		// Save signup date to shared preference
		Log.d("Happy", "dialog user:" + user.SIGNUP_DATE);
		editor.putString("userSignupDate", user.SIGNUP_DATE);

		editor.commit();
	}

	@Override
	public void onLoginSuccess(EumakhUser user) {
		setLoginUser(user);
		progressDialog.dismiss();
		startApp();
	}

	@Override
	public void onLoginFail(String errorMsg) {
		progressDialog.dismiss();
		showMessage(errorMsg);
	}

	@Override
	public void onSignupSuccess(EumakhUser user) {
		setLoginUser(user);
		progressDialog.dismiss();
		startApp();
	}

	@Override
	public void onSignupFail(String errorMsg) {
		progressDialog.dismiss();
		showMessage(errorMsg);
	}

}
