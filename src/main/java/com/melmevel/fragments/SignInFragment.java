package com.melmevel.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melmevel.R;
import com.melmevel.activity.SignInActivity;
import com.melmevel.api.TrackingProvider;
import com.melmevel.events.ActivityResultEvent;
import com.melmevel.events.SignInSkipEvent;

import de.greenrobot.event.EventBus;

/**
 * The sign-in page of the first-run flow. Signing in posts SignInSuccessEvent and skipping posts
 * SignInSkipEvent, which the welcome screen turns into its next step.
 */
public class SignInFragment extends Fragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sign_in_fragment, container, false);
		final String referer = getArguments() != null
				? getArguments().getString(SignInActivity.EXTRA_SIGNIN_REFERER) : null;
		SignInActivity.setupButtons(getActivity(), view, referer, new Runnable() {
			@Override
			public void run() {
			}
		});
		view.findViewById(R.id.btnSkip).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TrackingProvider.track("Skipped sign in");
				EventBus.getDefault().post(new SignInSkipEvent());
			}
		});
		return view;
	}

	/**
	 * The host re-posts its activity results, which the Facebook login waits for.
	 */
	public void onEvent(ActivityResultEvent event) {
		if (getActivity() != null) {
			SignInActivity.onFacebookResult(getActivity(), event.requestCode, event.resultCode, event.data);
		}
	}
}
