/*
 * Subclasses greenrobot's EventBus only so that both accessors hand every caller the same
 * instance, which is created when the class loads.
 */
package com.torderio.android.core.event;

/** The SDK's one event bus (greenrobot's), under both accessors its callers use. */
public class EventBus extends de.greenrobot.event.EventBus {
    private static final EventBus BUS = new EventBus();

    public static EventBus getDefault() {
        return BUS;
    }

    public static EventBus getInstance() {
        return BUS;
    }
}
