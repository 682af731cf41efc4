// Stands in for the Facebook SDK 3.x FacebookOperationCanceledException.
package com.facebook;

/**
 * Only the no-argument constructor exists; the SDK class also takes a message or a cause.
 */
public class FacebookOperationCanceledException extends FacebookException { }
