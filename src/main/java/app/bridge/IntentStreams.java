/*
 * Reads the list of shared content Uris from an intent's standard stream extra, typed as Uri.
 */
package app.bridge;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

public abstract class IntentStreams {
    public static ArrayList getSharedStreams(Intent intent) {
        return intent.getParcelableArrayListExtra("android.intent.extra.STREAM", Uri.class);
    }
}
