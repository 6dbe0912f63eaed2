/*
 * Routes Flutter method-channel calls to the activity, with one handler instance per channel
 * chosen by the integer given at construction. Folder operations are handed to the activity's
 * runAsync as small task objects, and the integer passed to DocumentCallHandler selects which
 * operation it runs. Picker, volume-key, share and return calls read or write activity fields
 * directly, then either answer at once or park the result to be answered later. Sync-session calls
 * keep at most one session id and its result in static fields on the service, and those fields are
 * cleared by the end call or by a failed start.
 */
package app.bridge;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;

import compat.ContextCompatApi26;

import kotlin.jvm.internal.Intrinsics;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

import top.mellevio.reader.mellevio_bookreader.MainActivity;
import top.mellevio.reader.mellevio_bookreader.SyncBackgroundService;

public final class ChannelCallHandler implements MethodChannel.MethodCallHandler {
    /**
     * Fixed at construction and switched on for every call, so a single class can serve several
     * channels with separate instances.
     */
    public final int kind;
    public final MainActivity activity;

    public ChannelCallHandler(MainActivity mainActivity, int i) {
        this.kind = i;
        this.activity = mainActivity;
    }

    // kind selects the channel served: 0 engines, 1 local folder, 2 volume keys,
    // 3 shared files, 4 return launch, otherwise background sync sessions
    @Override // io.flutter.plugin.common.MethodChannel.MethodCallHandler
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0:
                if (Intrinsics.areEqual(call.method, "getEngines")) {
                    try {
                        // Any exception while listing engines is swallowed and answered as an
                        // empty list, so this call never reports an error to Dart.
                        result.success(mainActivity.listTtsEngines());
                    } catch (Exception e) {
                        result.success(EmptyList.INSTANCE);
                    }
                } else {
                    result.notImplemented();
                }
                return;
            case 1: {
                String method = call.method;
                if (method != null) {
                    switch (method) {
                        case "listFiles": {
                            String rootUri = (String) call.argument("rootUri");
                            String path = (String) call.argument("path");
                            // A missing rootUri becomes an empty string and a missing path becomes
                            // "/". The trailing integer picks the operation: 0 is used here, 1 for
                            // getFileInfo, 2 for checkFileExist, 3 for downloadFileToBytes and 4
                            // for deleteFile.
                            mainActivity.runAsync(result, new DocumentCallHandler(mainActivity, rootUri != null ? rootUri : "", path != null ? path : "/", 0));
                            return;
                        }
                        case "downloadFileToBytes": {
                            String rootUri = (String) call.argument("rootUri");
                            String path = (String) call.argument("path");
                            mainActivity.runAsync(result, new DocumentCallHandler(mainActivity, rootUri != null ? rootUri : "", path != null ? path : "/", 3));
                            return;
                        }
                        case "copyFile": {
                            String rootUri = (String) call.argument("rootUri");
                            String path = (String) call.argument("path");
                            String filePath = (String) call.argument("filePath");
                            // A missing filePath falls back to an empty string, so the call does
                            // not fail here and is still handed to CopyHandler.
                            mainActivity.runAsync(result, new CopyHandler(mainActivity, rootUri != null ? rootUri : "", path != null ? path : "/", filePath != null ? filePath : ""));
                            return;
                        }
                        case "checkFileExist": {
                            String rootUri = (String) call.argument("rootUri");
                            String path = (String) call.argument("path");
                            mainActivity.runAsync(result, new DocumentCallHandler(mainActivity, rootUri != null ? rootUri : "", path != null ? path : "/", 2));
                            return;
                        }
                        case "readFileRange": {
                            String rootUri = (String) call.argument("rootUri");
                            String path = (String) call.argument("path");
                            String pathValue = path != null ? path : "/";
                            Number start = (Number) call.argument("start");
                            // Both bounds are read as Number and widened to long, so Dart ints of
                            // any size are accepted. A missing start becomes 0 and a missing end
                            // becomes -1.
                            long startValue = start != null ? start.longValue() : 0L;
                            Number end = (Number) call.argument("end");
                            long endValue = end != null ? end.longValue() : -1L;
                            mainActivity.runAsync(result, new RangeReadHandler(mainActivity, rootUri != null ? rootUri : "", pathValue, startValue, endValue));
                            return;
                        }
                        case "getFileInfo": {
                            String rootUri = (String) call.argument("rootUri");
                            String path = (String) call.argument("path");
                            mainActivity.runAsync(result, new DocumentCallHandler(mainActivity, rootUri != null ? rootUri : "", path != null ? path : "/", 1));
                            return;
                        }
                        case "deleteFile": {
                            String rootUri = (String) call.argument("rootUri");
                            String path = (String) call.argument("path");
                            mainActivity.runAsync(result, new DocumentCallHandler(mainActivity, rootUri != null ? rootUri : "", path != null ? path : "/", 4));
                            return;
                        }
                        case "pickFolder": {
                            // Only one picker can be open at a time because the activity holds a
                            // single pending result. A second call is rejected instead of
                            // overwriting the result that is already waiting.
                            if (mainActivity.pendingPickResult != null) {
                                result.error("PICKER_BUSY", "Local folder picker is already open", null);
                                return;
                            }
                            Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                            intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                            // The result is stored before the launch. If no activity can handle
                            // the intent, the slot is cleared again so that later picks are not
                            // refused as busy.
                            mainActivity.pendingPickResult = result;
                            try {
                                mainActivity.startActivityForResult(intent, mainActivity.pickRequestCode);
                            } catch (ActivityNotFoundException e) {
                                mainActivity.pendingPickResult = null;
                                result.error("PICKER_UNAVAILABLE", e.getMessage(), null);
                            }
                            return;
                        }
                        default:
                            break;
                    }
                }
                // Unknown method names and a null method name both end here.
                result.notImplemented();
                return;
            }
            case 2:
                if (Intrinsics.areEqual(call.method, "setEnabled")) {
                    Object arguments = call.arguments;
                    // An argument that is absent or not a Boolean turns listening off.
                    Boolean enabled = arguments instanceof Boolean ? (Boolean) arguments : null;
                    mainActivity.listening = enabled != null ? enabled.booleanValue() : false;
                    mainActivity.updateVolumeKeyState();
                    result.success(null);
                } else {
                    result.notImplemented();
                }
                return;
            case 3:
                if (Intrinsics.areEqual(call.method, "getInitialSharedFiles")) {
                    mainActivity.sharedFilesRequested = true;
                    if (mainActivity.pendingShareCount > 0) {
                        // Shares are still being read; answer once they are ready
                        MethodChannel.Result previous = mainActivity.pendingOpenResult;
                        if (previous != null) {
                            // A result left waiting by an earlier call is answered with null so it
                            // does not stay open. Only the newest call waits.
                            previous.success(null);
                        }
                        mainActivity.pendingOpenResult = result;
                    } else {
                        List files = null;
                        ArrayList sharedFiles = mainActivity.pendingEntries;
                        if (!sharedFiles.isEmpty()) {
                            // The entries are copied before the queue is cleared, so the reply
                            // keeps them. An empty queue answers null, not an empty list.
                            files = CollectionsKt.toList(sharedFiles);
                            sharedFiles.clear();
                        }
                        result.success(files);
                    }
                } else {
                    result.notImplemented();
                }
                return;
            case 4:
                if (Intrinsics.areEqual(call.method, "getInitialReturn")) {
                    // The return flag is sent and then reset, so only the first call after it was
                    // set receives true.
                    mainActivity.engineReady = true;
                    result.success(mainActivity.pendingOAuthReturn);
                    mainActivity.pendingOAuthReturn = false;
                } else {
                    result.notImplemented();
                }
                return;
            default: {
                // The id is checked before the method name. A call with no id therefore gets
                // invalid_session even when its method is unknown.
                String id = (String) call.argument("id");
                if (id == null) {
                    result.error("invalid_session", "Missing sync session", null);
                    return;
                }
                String method = call.method;
                if (Intrinsics.areEqual(method, "begin")) {
                    // Any pending id blocks a new begin, including a begin with the same id.
                    if (SyncBackgroundService.pendingId != null) {
                        result.error("sync_busy", "Sync session already active", null);
                    } else {
                        // The service answers the pending result when the session finishes
                        SyncBackgroundService.pendingId = id;
                        SyncBackgroundService.pendingResult = result;
                        Intent intent = new Intent(mainActivity, SyncBackgroundService.class).putExtra("id", id)
                                .putExtra("label", (String) call.argument("label"));
                        try {
                            // From API level 26, a service started while the app may be in the
                            // background must be started as a foreground service, so the compat
                            // helper is used there.
                            if (Build.VERSION.SDK_INT >= 26) {
                                ContextCompatApi26.startForegroundService(mainActivity, intent);
                            } else {
                                mainActivity.startService(intent);
                            }
                        } catch (Exception e) {
                            // Both static fields are cleared on failure so that a later begin is
                            // not refused as busy.
                            SyncBackgroundService.pendingId = null;
                            SyncBackgroundService.pendingResult = null;
                            result.error("background_start_denied", e.getMessage(), null);
                        }
                    }
                } else if (Intrinsics.areEqual(method, "end")) {
                    // An end with a different or stale id leaves the session alone but still
                    // succeeds. A matching id fails the waiting begin result with sync_cancelled
                    // and stops the service.
                    if (Intrinsics.areEqual(SyncBackgroundService.pendingId, id)) {
                        SyncBackgroundService.pendingId = null;
                        MethodChannel.Result sessionResult = SyncBackgroundService.pendingResult;
                        if (sessionResult != null) {
                            sessionResult.error("sync_cancelled", "Sync session ended", null);
                        }
                        SyncBackgroundService.pendingResult = null;
                        mainActivity.stopService(new Intent(mainActivity, SyncBackgroundService.class));
                    }
                    result.success(null);
                } else {
                    result.notImplemented();
                }
                return;
            }
        }
    }
}
