package com.melmevel.events;

/**
 * This event is used when a share intent has been started.
 */
public class ShareCompleteEvent {

}
