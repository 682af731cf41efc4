// Stands in for the Facebook SDK 3.x LoggingBehavior.
package com.facebook;

/**
 * Only INCLUDE_ACCESS_TOKENS exists; the SDK enum also has REQUESTS, CACHE and other behaviours.
 */
public enum LoggingBehavior { INCLUDE_ACCESS_TOKENS }
