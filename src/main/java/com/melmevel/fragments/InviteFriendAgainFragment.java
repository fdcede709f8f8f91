package com.melmevel.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * The onboarding page that asks again to invite friends, once the invite page was put off
 * (isShown).
 */
public class InviteFriendAgainFragment extends Fragment {
	private static InviteFriendAgainFragment instance;

	public boolean isShown = false;

	public static InviteFriendAgainFragment getInstance() {
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
	}
}
