package com.melmevel.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melmevel.R;
import com.melmevel.activity.WelcomeActivity;

/**
 * The first page of the first-run flow: the app's name, and a button that goes on.
 */
public class WelcomeSplashScreenFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.welcome_splash_screen_fragment, container, false);
		view.findViewById(R.id.btnStart).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((WelcomeActivity) getActivity()).nextPage();
			}
		});
		return view;
	}
}
