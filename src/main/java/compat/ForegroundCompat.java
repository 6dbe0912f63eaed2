package compat;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public final class ForegroundCompat {
    // API 29+: the service's foreground type is given with its notification.
    public static void startForeground(Service service, Notification notification) {
        service.startForeground(9402, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
}
