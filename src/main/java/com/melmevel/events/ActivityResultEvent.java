package com.melmevel.events;

import android.content.Intent;

/**
 * Carries an activity result to the fragments that listen on the EventBus.
 */
public class ActivityResultEvent {
	public final int requestCode;
	public final int resultCode;
	public final Intent data;

	public ActivityResultEvent(int requestCode, int resultCode, Intent data) {
		this.requestCode = requestCode;
		this.resultCode = resultCode;
		this.data = data;
	}
}
