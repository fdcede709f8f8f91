package com.melmevel.events;

/**
 * This event is used when sign in success.
 * 
 */
public class SignInSuccessEvent {
	
}
