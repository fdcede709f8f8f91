package com.melmevel.utils;

import com.google.android.gms.analytics.ExceptionParser;

/**
 * Reports a crash to Google Analytics as the exception, its message and the first place in the
 * trace.
 */
public class AnalyticsExceptionParser implements ExceptionParser {

	@Override
	public String getDescription(String threadName, Throwable t) {
		StringBuilder sb = new StringBuilder();
		sb.append(t.getClass().getName());
		if (t.getMessage() != null) {
			sb.append(": ").append(t.getMessage());
		}
		StackTraceElement[] trace = t.getStackTrace();
		if (trace != null && trace.length > 0) {
			sb.append(" at ").append(trace[0].toString());
		}
		sb.append(" (thread ").append(threadName).append(")");
		return sb.toString();
	}
}
