package core;

public final class NotificationApi {
    // The notification classes need no loading step before their first use.
    public static void ensureLoaded() {
    }
}
