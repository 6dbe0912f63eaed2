/*
 * Wraps Context.startForegroundService, a call that exists only from API 26 on.
 */
package compat;

import android.content.Context;
import android.content.Intent;

public final class ContextCompatApi26 {
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
