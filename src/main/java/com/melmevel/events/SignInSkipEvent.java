package com.melmevel.events;

/**
 * This event is used when the user skips sign in.
 */
public class SignInSkipEvent {

}
