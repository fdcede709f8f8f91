package com.melmevel.activity;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.melmevel.EumakhApplication;
import com.melmevel.R;
import com.melmevel.api.EumakhApi;
import com.melmevel.api.TrackingProvider;
import com.melmevel.events.SignInSuccessEvent;
import com.melmevel.threading.ThreadPoolManager;
import com.melmevel.utils.UserAccount;
import com.segment.analytics.Properties;

import org.json.JSONObject;

import java.util.Arrays;

import de.greenrobot.event.EventBus;

/**
 * Signs the user in with a Google account of the device or with Facebook: the account's e-mail is
 * registered with the app server, which returns the user. Finishes with RESULT_OK once signed in.
 */
public class SignInActivity extends BaseActivity {
	public static final String EXTRA_SIGNIN_REFERER = "EXTRA_SIGNIN_REFERER";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_in_activity);
		setupButtons(this, findViewById(android.R.id.content), getIntent().getStringExtra(EXTRA_SIGNIN_REFERER),
				new Runnable() {
					@Override
					public void run() {
						setResult(RESULT_OK);
						finish();
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		onFacebookResult(this, requestCode, resultCode, data);
	}

	/**
	 * Makes the Google and Facebook buttons of the sign_in_activity layout in view sign in.
	 */
	public static void setupButtons(final Activity activity, View view, final String referer,
			final Runnable onSignedIn) {
		view.findViewById(R.id.google_login_bt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signInWithGoogle(activity, referer, onSignedIn);
			}
		});
		view.findViewById(R.id.facebook_login_bt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signInWithFacebook(activity, referer, onSignedIn);
			}
		});
	}

	/**
	 * Takes the device's Google account, asking which one when there are several, and signs in
	 * with its e-mail.
	 */
	public static void signInWithGoogle(final Activity activity, final String referer, final Runnable onSignedIn) {
		int accounts = AccountManager.get(activity).getAccountsByType("com.google").length;
		if (accounts == 0) {
			Toast.makeText(activity, R.string.no_google_account, Toast.LENGTH_LONG).show();
			return;
		}
		if (accounts > 1) {
			// the chosen account's e-mail is stored when the user confirms the choice; it is cleared
			// first so that choosing the same account again is seen, and the account is registered
			// once the store has returned and the e-mail is kept
			UserAccount.getInstance().updateUserEmail(null);
			final SharedPreferences prefs = EumakhApplication.getAppSharedPreferences();
			prefs.registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
				@Override
				public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
					if (UserAccount.PREF_KEY_USER_EMAIL.equals(key)) {
						prefs.unregisterOnSharedPreferenceChangeListener(this);
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								register(activity, "google", referer, onSignedIn);
							}
						});
					}
				}
			});
			UserAccount.getInstance().getUserGoogleAccount(activity);
		} else {
			UserAccount.getInstance().getUserGoogleAccount(activity);
			register(activity, "google", referer, onSignedIn);
		}
	}

	/**
	 * Opens a Facebook session asking for the e-mail, and signs in with it once it is open.
	 */
	public static void signInWithFacebook(final Activity activity, final String referer, final Runnable onSignedIn) {
		Session.openActiveSession(activity, true, Arrays.asList("email"), new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				if (session.isOpened()) {
					Request.newMeRequest(session, new Request.GraphUserCallback() {
						@Override
						public void onCompleted(GraphUser user, Response response) {
							Object email = user == null ? null : user.getProperty("email");
							if (email != null) {
								UserAccount.getInstance().updateUserEmail(email.toString());
								register(activity, "facebook", referer, onSignedIn);
							}
						}
					}).executeAsync();
				}
			}
		});
	}

	/**
	 * Passes an activity result on to the Facebook session that may wait for it.
	 */
	public static void onFacebookResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().onActivityResult(activity, requestCode, resultCode, data);
		}
	}

	/**
	 * Registers the stored e-mail with the app server and keeps the user it returns.
	 */
	private static void register(final Activity activity, final String method, final String referer,
			final Runnable onSignedIn) {
		final Handler handler = new Handler(Looper.getMainLooper());
		ThreadPoolManager.startApiRequestTask(new Runnable() {
			@Override
			public void run() {
				JSONObject user = null;
				try {
					user = new EumakhApi().postUser("").getJSONObject("user");
				} catch (Exception e) {
					e.printStackTrace();
				}
				final JSONObject result = user;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (result == null || result.optString("id", null) == null) {
							Toast.makeText(activity, R.string.loading_data_failed, Toast.LENGTH_LONG).show();
							return;
						}
						UserAccount.getInstance().saveUserInfo(result.optString("id"), result.optString("name", null),
								result.optString("image", null));
						Properties props = new Properties();
						props.put("referrer", referer);
						props.put("method", method);
						TrackingProvider.track("Signed in", props);
						EventBus.getDefault().post(new SignInSuccessEvent());
						onSignedIn.run();
					}
				});
			}
		});
	}
}
