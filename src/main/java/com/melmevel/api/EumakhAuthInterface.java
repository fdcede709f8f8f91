package com.melmevel.api;

/**
 * Told how a sign in or a sign up with the app server ended.
 */
public interface EumakhAuthInterface {
	void onLoginSuccess(EumakhUser user);

	void onLoginFail(String errorMsg);

	void onSignupSuccess(EumakhUser user);

	void onSignupFail(String errorMsg);
}
