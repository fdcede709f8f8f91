package com.melmevel.api;

/**
 * A user signed in or signed up with the app server.
 */
public class EumakhUser {
	public String SESSION_KEY;
	public String NAME;
	public String FIRST_NAME;
	public String LAST_NAME;
	public String SIGNUP_DATE;
}
