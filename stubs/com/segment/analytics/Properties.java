/*
 * Stand-in for Segment's analytics-android Properties (com.segment.analytics). The served 4.x
 * library does not fit the app's older calls, so this keeps the event properties in a map.
 */
package com.segment.analytics;

import java.util.LinkedHashMap;

public class Properties extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = 1L;
}
