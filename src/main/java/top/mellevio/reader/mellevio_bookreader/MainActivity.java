/*
 * Hosts the Flutter UI and bridges it to Android: configureFlutterEngine registers method and
 * event channels whose handlers call back into this activity, and cleanUpFlutterEngine detaches
 * them and cancels any pending background-sync start. Each incoming intent is checked as an OAuth
 * return first; otherwise its shared file URIs are collected and queued on a single-thread
 * executor. Folder access uses document tree URIs, with resolveEntry walking path segments through
 * a DirectoryCache of child-name maps, and runAsync sending channel work to a five-thread pool.
 * Volume key presses become Flutter events when a sink is attached and listening is on.
 */
package top.mellevio.reader.mellevio_bookreader;

import kotlin.text.StringsKt;

import io.flutter.embedding.android.FlutterActivity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.KeyEvent;

import cache.DirectoryCache;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Pair;

import kotlin.collections.MapsKt;

import app.bridge.ChannelCallHandler;
import app.bridge.EntryOrderComparator;
import app.bridge.EventStreamHandler;
import app.bridge.IntentStreams;
import app.bridge.LocalIdHandler;
import app.bridge.LocalDocument;
import app.bridge.NameOrderComparator;
import app.bridge.NativeSpeech;
import app.bridge.SharedFilesTask;

import storage.DocumentResolver;

import tasks.AsyncCall;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

public final class MainActivity extends FlutterActivity {
  /**
   * Replaced on each engine configuration and closed before replacement and in onDestroy.
   */
  public NativeSpeech nativeSpeech;
  public EventChannel.EventSink volumeEventSink;
  /**
   * Derived by updateVolumeKeyState; onKeyDown reads only this flag.
   */
  public boolean volumeKeysEnabled;
  public MethodChannel oauthChannel;
  public boolean engineReady;
  /**
   * Set when the OAuth completion link arrives before the engine is ready.
   */
  public boolean pendingOAuthReturn;
  public MethodChannel sharedFilesChannel;
  /**
   * Answered once by onActivityResult for pickRequestCode, then cleared.
   */
  public MethodChannel.Result pendingPickResult;
  public MethodChannel.Result pendingOpenResult;
  /**
   * Incremented once for each share task queued in handleShareIntent.
   */
  public int pendingShareCount;
  public boolean sharedFilesRequested;
  public final int pickRequestCode = 9401;
  public boolean listening = true;
  public final ArrayList pendingEntries = new ArrayList();
  /**
   * Runs runAsync tasks, at most five at a time; shut down in onDestroy.
   */
  public final ExecutorService ioExecutor = Executors.newFixedThreadPool(5);
  /**
   * Holds, per tree URI and directory path, the name-to-document map of that directory's children.
   */
  public final DirectoryCache directoryCache = new DirectoryCache(5, false);
  /**
   * A single thread, so share tasks run one at a time in the order they were queued.
   */
  public final ExecutorService shareExecutor = Executors.newSingleThreadExecutor();

  /**
   * Builds the map sent to Flutter: a null name becomes "", and size is null for directories.
   */
  public static Map entryToMap(LocalDocument entry, String path, boolean isDir) {
    String name = entry.name;
    return MapsKt.mapOf(
        new Pair("name", name == null ? "" : name),
        new Pair("path", normalizePath(path, isDir)),
        new Pair("isDir", isDir),
        new Pair("size", isDir ? null : entry.size),
        new Pair("modifiedTime", entry.modifiedTime));
  }

  // Returns the path with a single leading slash, and a trailing slash for directories.
  public static String normalizePath(String value, boolean isDir) {
    // Example: " \\books\\a.epub/ " trims to "\\books\\a.epub/", becomes "/books/a.epub/", loses
    // its outer slashes as "books/a.epub", and returns "/books/a.epub", or "/books/a.epub/" for a
    // directory.
    String trimmed = StringsKt.trim(StringsKt.replace(StringsKt.trim((CharSequence) value).toString(), "\\", "/", false), '/');
    if (trimmed.length() == 0) {
      // Blank or slash-only input gives the root "/" whether or not it is a directory.
      return "/";
    }
    String normalized = "/".concat(trimmed);
    return isDir && !StringsKt.endsWith(normalized, "/", false) ? normalized.concat("/") : normalized;
  }

  @Override
  public final void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
    // Clearing this first makes an OAuth return arriving during teardown set pendingOAuthReturn
    // instead of using a channel that is being detached.
    this.engineReady = false;
    MethodChannel oauthChannel = this.oauthChannel;
    if (oauthChannel != null) {
      oauthChannel.setMethodCallHandler(null);
    }

    this.oauthChannel = null;
    // pendingId is cleared before the service is stopped, so the service's onDestroy no longer
    // matches its session and does not send "expired"; the waiting call gets sync_cancelled
    // instead.
    SyncBackgroundService.pendingId = null;
    MethodChannel.Result pendingResult = SyncBackgroundService.pendingResult;
    if (pendingResult != null) {
      pendingResult.error("sync_cancelled", "Flutter engine stopped", null);
    }

    SyncBackgroundService.pendingResult = null;
    this.stopService(new Intent(this, SyncBackgroundService.class));
    MethodChannel backgroundChannel = SyncBackgroundService.backgroundChannel;
    if (backgroundChannel != null) {
      backgroundChannel.setMethodCallHandler(null);
    }

    SyncBackgroundService.backgroundChannel = null;
    super.cleanUpFlutterEngine(flutterEngine);
  }

  @Override
  public final void configureFlutterEngine(FlutterEngine flutterEngine) {
    super.configureFlutterEngine(flutterEngine);
    String pendingId = SyncBackgroundService.pendingId;
    BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
    MethodChannel syncChannel = new MethodChannel(messenger, "top.mellevio.reader/sync_background");
    syncChannel.setMethodCallHandler(new ChannelCallHandler(this, 5));
    // Stored statically so SyncBackgroundService can report "expired" on it.
    SyncBackgroundService.backgroundChannel = syncChannel;
    NativeSpeech previousBridge = this.nativeSpeech;
    if (previousBridge != null) {
      previousBridge.close();
    }

    Context applicationContext = this.getApplicationContext();
    BinaryMessenger bridgeMessenger = flutterEngine.getDartExecutor().getBinaryMessenger();
    this.nativeSpeech = new NativeSpeech(bridgeMessenger, applicationContext);
    messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
    (new MethodChannel(messenger, "top.mellevio.reader/get_local_id")).setMethodCallHandler(new LocalIdHandler());
    messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
    (new MethodChannel(messenger, "top.mellevio.reader/tts_engines")).setMethodCallHandler(new ChannelCallHandler(this, 0));
    messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
    (new MethodChannel(messenger, "top.mellevio.reader/local_folder")).setMethodCallHandler(new ChannelCallHandler(this, 1));
    messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
    (new EventChannel(messenger, "top.mellevio.reader/volume_key")).setStreamHandler(new EventStreamHandler(this));
    messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
    (new MethodChannel(messenger, "top.mellevio.reader/volume_key_control")).setMethodCallHandler(new ChannelCallHandler(this, 2));
    messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
    this.sharedFilesChannel = new MethodChannel(messenger, "top.mellevio.reader/shared_files");
    this.sharedFilesChannel.setMethodCallHandler(new ChannelCallHandler(this, 3));
    messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
    this.oauthChannel = new MethodChannel(messenger, "top.mellevio.reader/oauth_return");
    this.oauthChannel.setMethodCallHandler(new ChannelCallHandler(this, 4));

    // The launch intent is handled after all channels exist; shares found here pass notifyFlutter
    // false, unlike onNewIntent.
    if (!this.handleOAuthIntent(this.getIntent())) {
      Intent launchIntent = this.getIntent();
      this.handleShareIntent(launchIntent, false);
    }
  }

  /**
   * Returns true for any URI with the app's scheme, so such intents never reach share handling;
   * only the exact completion link triggers onOAuthReturn or sets pendingOAuthReturn.
   */
  public final boolean handleOAuthIntent(Intent intent) {
    if (intent != null) {
      Uri data = intent.getData();
      if (data != null && Intrinsics.areEqual(data.getScheme(), "mellevio-reader-mobile")) {
        if (Intrinsics.areEqual(data.toString(), "mellevio-reader-mobile://oauth/complete")) {
          if (this.engineReady) {
            MethodChannel oauthChannel = this.oauthChannel;
            if (oauthChannel != null) {
              oauthChannel.invokeMethod("onOAuthReturn", null);
              return true;
            }
          } else {
            // delivered once the engine is ready
            this.pendingOAuthReturn = true;
          }
        }
        return true;
      }
    }
    return false;
  }

  /**
   * VIEW takes the intent data, SEND takes the stream extra with the data as fallback, and
   * SEND_MULTIPLE takes the stream list; other actions are ignored.
   */
  public final void handleShareIntent(Intent intent, boolean notifyFlutter) {
    String action = intent.getAction();
    if (action != null && (action.equals("android.intent.action.VIEW")
        || action.equals("android.intent.action.SEND") || action.equals("android.intent.action.SEND_MULTIPLE"))) {
      ArrayList uris = new ArrayList();
      int hash = action.hashCode();
      // Each hash branch is confirmed with equals, so only the exact action string selects its
      // branch.
      if (hash != -1173264947) {
        if (hash != -1173171990) {
          if (hash == -58484670 && action.equals("android.intent.action.SEND_MULTIPLE")) {
            if (Build.VERSION.SDK_INT >= 33) {
              ArrayList streams = IntentStreams.getSharedStreams(intent);
              if (streams != null) {
                uris.addAll(streams);
              }
            } else {
              ArrayList streams = intent.getParcelableArrayListExtra("android.intent.extra.STREAM");
              if (streams != null) {
                uris.addAll(streams);
              }
            }
          }
        } else if (action.equals("android.intent.action.VIEW")) {
          Uri data = intent.getData();
          if (data != null) {
            uris.add(data);
          }
        }
      } else if (action.equals("android.intent.action.SEND")) {
        // From API 33 the typed extra lookup is used; older versions use the untyped call with a
        // cast.
        if (Build.VERSION.SDK_INT >= 33) {
          Uri stream = intent.getParcelableExtra("android.intent.extra.STREAM", Uri.class);
          if (stream != null) {
            uris.add(stream);
          }
        } else {
          Uri stream = (Uri) intent.getParcelableExtra("android.intent.extra.STREAM");
          if (stream != null) {
            uris.add(stream);
          }
        }

        if (uris.isEmpty()) {
          Uri data = intent.getData();
          if (data != null) {
            uris.add(data);
          }
        }
      }

      // Nothing is queued when no URI was found.
      if (!uris.isEmpty()) {
        ++this.pendingShareCount;
        SharedFilesTask shareTask = new SharedFilesTask(uris, this, notifyFlutter);
        this.shareExecutor.execute(shareTask);
      }
    }
  }

  /**
   * Lists installed TTS services as id, name and isDefault maps, where isDefault compares the
   * package with the system default engine setting.
   */
  public final List listTtsEngines() {
    String defaultEngine = Settings.Secure.getString(this.getContentResolver(), "tts_default_synth");
    if (defaultEngine == null) {
      defaultEngine = "";
    }

    Iterable services = this.getPackageManager().queryIntentServices(new Intent("android.intent.action.TTS_SERVICE"), 0);
    ArrayList engines = new ArrayList();
    for (ResolveInfo info : (Iterable<ResolveInfo>) services) {
      ServiceInfo serviceInfo = info.serviceInfo;
      Map engine = null;
      if (serviceInfo != null) {
        String packageName = serviceInfo.packageName;
        if (packageName != null) {
          // Entries with a blank package name are dropped.
          if (StringsKt.isBlank(packageName)) {
            packageName = null;
          }
          if (packageName != null) {
            Pair idPair = new Pair("id", packageName);
            CharSequence label = info.loadLabel(this.getPackageManager());
            Object name = null;
            if (label != null) {
              String labelText = label.toString();
              if (labelText != null && !StringsKt.isBlank(labelText)) {
                name = labelText;
              }
            }
            // A missing or blank label falls back to the package name.
            if (name == null) {
              name = packageName;
            }
            engine = MapsKt.mapOf(idPair, new Pair("name", name), new Pair("isDefault", packageName.equals(defaultEngine)));
          }
        }
      }
      if (engine != null) {
        engines.add(engine);
      }
    }

    // keep the first entry for each engine id
    HashSet seenIds = new HashSet();
    ArrayList uniqueEngines = new ArrayList();
    int size = engines.size();
    int index = 0;
    while (index < size) {
      Object engine = engines.get(index);
      index++;
      Object id = ((Map) engine).get("id");
      String key;
      // A missing id is keyed as "", so at most one such entry survives.
      if (id == null || (key = id.toString()) == null) {
        key = "";
      }
      if (seenIds.add(key)) {
        uniqueEngines.add(engine);
      }
    }

    NameOrderComparator comparator = new NameOrderComparator(new EntryOrderComparator(0));
    if (uniqueEngines.size() <= 1) {
      // Zero or one engine is returned without sorting.
      return kotlin.collections.CollectionsKt.toList(uniqueEngines);
    }
    Object[] sorted = uniqueEngines.toArray(new Object[0]);
    if (sorted.length > 1) {
      Arrays.sort(sorted, comparator);
    }
    return kotlin.collections.ArraysKt.asList(sorted);
  }

  /**
   * Resolves a relative path under a tree URI to a document, or null if any segment is missing.
   * With the cache on, a cached listing of the parent directory answers directly; otherwise the
   * tree root is resolved and each segment is looked up in its directory's name map, listing and
   * caching that directory when needed. For "books/a.epub" this checks the cached "books" listing
   * for "a.epub", else lists the root, finds "books", lists "books" and finds "a.epub".
   */
  public final LocalDocument resolveEntry(String treeUri, String relativePath, boolean useCache) {
    String trimmedPath = StringsKt.trim(StringsKt.replace(StringsKt.trim((CharSequence) relativePath).toString(), "\\", "/", false), '/');
    DirectoryCache cache = this.directoryCache;
    if (useCache && trimmedPath.length() > 0) {
      int lastSlash = trimmedPath.lastIndexOf('/');
      String parentPath;
      if (lastSlash == -1) {
        parentPath = "";
      } else {
        parentPath = trimmedPath.substring(0, lastSlash);
      }
      Map siblings = cache.get(treeUri, parentPath);
      if (siblings != null) {
        // With no slash the whole path is the name, looked up in the root listing under "".
        LocalDocument cached = (LocalDocument) siblings.get(StringsKt.substringAfterLast(trimmedPath, '/', trimmedPath));
        if (cached != null) {
          return cached;
        }
      }
    }

    Uri uri = Uri.parse(treeUri);
    LocalDocument entry = DocumentResolver.resolve(this, uri);
    if (trimmedPath.length() == 0) {
      return entry;
    }

    String dirPath = "";
    for (String part : (List<String>) StringsKt.split(trimmedPath, new String[]{"/"}, false, 0)) {
      // Empty segments, as in "a//b", are skipped.
      if (part.length() == 0) {
        continue;
      }

      Map childMap;
      if (useCache) {
        childMap = cache.get(treeUri, dirPath);
      } else {
        childMap = null;
      }

      if (childMap == null) {
        ArrayList children = entry.listChildren(this);
        // Sized from the child count with a floor of 16.
        int capacity = MapsKt.mapCapacity(kotlin.collections.CollectionsKt.collectionSizeOrDefault(children, 10));
        if (capacity < 16) {
          capacity = 16;
        }
        LinkedHashMap childrenByName = new LinkedHashMap(capacity);
        int count = children.size();
        int childIndex = 0;
        while (childIndex < count) {
          Object child = children.get(childIndex);
          childIndex++;
          String childName = ((LocalDocument) child).name;
          if (childName == null) {
            childName = "";
          }
          // If two children share a name, the later one replaces the earlier one.
          childrenByName.put(childName, child);
        }
        // Listings are cached even when useCache is false, so later cached lookups can reuse them.
        cache.put(treeUri, dirPath, childrenByName);
        childMap = childrenByName;
      }

      entry = (LocalDocument) childMap.get(part);
      if (entry == null) {
        return null;
      }

      if (dirPath.length() == 0) {
        dirPath = part;
        continue;
      }
      dirPath = dirPath + "/" + part;
    }

    return entry;
  }

  /**
   * A missing entry or a directory replies FILE_NOT_FOUND with the path as message and returns
   * null, so callers must stop on null without replying again.
   */
  public final LocalDocument requireEntry(String treeUri, String relativePath, MethodChannel.Result result) {
    LocalDocument entry = this.resolveEntry(treeUri, relativePath, true);
    if (entry != null && !entry.isDirectory) {
      return entry;
    }
    result.error("FILE_NOT_FOUND", relativePath, null);
    return null;
  }

  /**
   * The AsyncCall gets the action, this activity and the result, and runs on the I/O pool.
   */
  public final void runAsync(MethodChannel.Result result, Function1 action) {
    AsyncCall task = new AsyncCall(action, this, result);
    this.ioExecutor.execute(task);
  }

  public final void updateVolumeKeyState() {
    this.volumeKeysEnabled = this.volumeEventSink != null && this.listening;
  }

  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    if (requestCode == this.pickRequestCode) {
      MethodChannel.Result pickResult = this.pendingPickResult;
      // Cleared before replying, so the same result is never answered twice.
      this.pendingPickResult = null;
      if (pickResult != null) {
        // A cancelled or empty pick replies with null instead of an error.
        if (resultCode == RESULT_OK && (intent != null ? intent.getData() : null) != null) {
          Uri treeUri = intent.getData();
          // keep only the read/write grant flags
          int grantFlags = intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

          try {
            this.getContentResolver().takePersistableUriPermission(treeUri, grantFlags);
          } catch (SecurityException e) {
            // the folder stays usable for this session without a persisted grant
          }

          // The reply carries the tree URI string and the root's name, or "" when the name is
          // null.
          LocalDocument root = DocumentResolver.resolve(this, treeUri);
          Pair rootUriPair = new Pair("rootUri", treeUri.toString());
          String rootName = root.name;
          pickResult.success(MapsKt.mapOf(rootUriPair, new Pair("name", rootName == null ? "" : rootName)));
          return;
        }

        pickResult.success(null);
      }
    }
  }

  @Override
  public final void onDestroy() {
    NativeSpeech bridge = this.nativeSpeech;
    if (bridge != null) {
      bridge.close();
    }

    // shutdownNow interrupts running work and drops queued tasks, including shares not yet
    // started.
    this.ioExecutor.shutdownNow();
    this.shareExecutor.shutdownNow();
    super.onDestroy();
  }

  @Override
  public final boolean onKeyDown(int keyCode, KeyEvent event) {
    if (this.volumeKeysEnabled) {
      // Returning true consumes a volume key, so the
      // system volume does not change while Flutter handles it.
      if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
        EventChannel.EventSink sink = this.volumeEventSink;
        if (sink != null) {
          sink.success("volume_up");
        }
        return true;
      }

      if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
        EventChannel.EventSink sink = this.volumeEventSink;
        if (sink != null) {
          sink.success("volume_down");
        }
        return true;
      }
    }

    // Any other key, or any key while volume handling is off, goes to the default handling.
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public final void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replacing the stored intent makes getIntent return this latest one.
    this.setIntent(intent);
    if (!this.handleOAuthIntent(intent)) {
      this.handleShareIntent(intent, true);
    }
  }
}
