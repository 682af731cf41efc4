package com.torderio.android.core.event;

/** The SDK's one event bus (greenrobot's), under each accessor and verb its callers use. */
public class EventBus extends de.greenrobot.event.EventBus {
    private static final EventBus BUS = new EventBus();

    public static EventBus getDefault() {
        return BUS;
    }

    public static EventBus getInstance() {
        return BUS;
    }

    public static EventBus a() {
        return BUS;
    }

    public void c(Object event) {
        post(event);
    }

    public void a(Object subscriber) {
        register(subscriber);
    }

    public void b(Object subscriber) {
        unregister(subscriber);
    }
}
