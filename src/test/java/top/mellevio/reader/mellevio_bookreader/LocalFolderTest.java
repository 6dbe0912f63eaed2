/*
 * Exercises the local_folder channel, which lets Dart browse and read a folder the user picks,
 * addressed by the returned tree URI plus a slash path inside it. Each test first picks a
 * temporary books folder holding a.txt and Novels/b.txt. It then calls list, info, existence,
 * read, range, copy and delete methods with rootUri and path arguments. Failures come back as
 * error codes such as NOT_DIRECTORY or FILE_NOT_FOUND. The activity keeps a directory lookup
 * cache: listing refreshes it, deletion clears it, and it expires by itself after a few seconds.
 */
package top.mellevio.reader.mellevio_bookreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalFolderTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final Host host = new Host();
    private File folder;
    private String root;

    /**
     * The first pickFolder stays open until the picker returns. A second call meanwhile is refused
     * at once with PICKER_BUSY. The reply then carries the folder's tree URI and name.
     */
    @Before
    public void pickFolder() throws Exception {
        folder = temp.newFolder("books");
        new File(folder, "Novels").mkdir();
        Files.write(new File(folder, "a.txt").toPath(), "Hello".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, "Novels/b.txt").toPath(), "0123456789".getBytes(StandardCharsets.UTF_8));
        host.start(null);
        Host.Reply pick = host.call("local_folder", "pickFolder", null);
        assertEquals("PICKER_BUSY", host.call("local_folder", "pickFolder", null).code);
        host.pick(folder);
        root = host.serve(folder).toString();
        assertEquals("success {rootUri: \"" + root + "\", name: \"books\"}", pick.toString());
    }

    /**
     * Builds arguments from rootUri, path and key-value pairs, so "start", 2, "end", 5L adds
     * start=2 and end=5L. An odd number of extras throws ArrayIndexOutOfBoundsException.
     */
    private Host.Reply call(String method, String path, Object... more) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("rootUri", root);
        arguments.put("path", path);
        for (int i = 0; i < more.length; i += 2) {
            arguments.put((String) more[i], more[i + 1]);
        }
        return host.call("local_folder", method, arguments);
    }

    @Test
    public void cancelledOrUnavailablePicker() {
        Host.Reply cancelled = host.call("local_folder", "pickFolder", null);
        // A null pick, the user backing out, is answered with null rather than an error.
        host.pick(null);
        assertEquals("success null", cancelled.toString());
        // Checking activities makes the picker intent unresolvable, so the call fails with
        // PICKER_UNAVAILABLE and leaves no pending result behind.
        shadowOf(host.activity.getApplication()).checkActivities(true);
        Host.Reply unavailable = host.call("local_folder", "pickFolder", null);
        assertEquals("PICKER_UNAVAILABLE", unavailable.code);
        assertEquals(null, host.activity.pendingPickResult);
    }

    @Test
    public void listsFoldersAndRefusesFiles() {
        List<?> children = (List<?>) call("listFiles", "/").value;
        // Folder paths end with a slash and carry a null size. modifiedTime equals
        // File.lastModified.
        assertEquals("[{name: \"Novels\", path: \"/Novels/\", isDir: true, size: null, modifiedTime: "
                + new File(folder, "Novels").lastModified() + "}, {name: \"a.txt\", path: \"/a.txt\", isDir: false, size: 5, modifiedTime: "
                + new File(folder, "a.txt").lastModified() + "}]", Host.show(children));
        // A path without its leading slash is accepted, and child paths start at the root: Novels
        // gives /Novels/b.txt.
        assertEquals("[\"/Novels/b.txt\"]", Host.show(((List<?>) call("listFiles", "Novels").value).stream()
                .map(entry -> ((Map<?, ?>) entry).get("path")).collect(java.util.stream.Collectors.toList())));
        assertEquals("NOT_DIRECTORY", call("listFiles", "/a.txt").code);
        // A missing path also reports NOT_DIRECTORY, not FILE_NOT_FOUND.
        assertEquals("NOT_DIRECTORY", call("listFiles", "/missing").code);
    }

    @Test
    public void describesAndChecksPaths() {
        assertEquals("/", ((Map<?, ?>) call("getFileInfo", "/").value).get("path"));
        assertEquals("{name: \"b.txt\", path: \"/Novels/b.txt\", isDir: false, size: 10, modifiedTime: "
                + new File(folder, "Novels/b.txt").lastModified() + "}", Host.show(call("getFileInfo", "Novels/b.txt").value));
        // A missing file gives a null value, not an error.
        assertEquals("success null", call("getFileInfo", "/missing.txt").toString());
        assertEquals(true, call("checkFileExist", "/Novels/b.txt").value);
        assertEquals(false, call("checkFileExist", "/Novels/c.txt").value);
        // A tree URI that no provider serves makes the existence check fail with EXIST_FAILED
        // instead of answering false.
        root = "content://nowhere/tree/x";
        assertEquals("EXIST_FAILED", call("checkFileExist", "/a").code);
    }

    @Test
    public void downloadsWholeFilesOnly() {
        assertArrayEquals("Hello".getBytes(StandardCharsets.UTF_8), (byte[]) call("downloadFileToBytes", "/a.txt").value);
        assertEquals("FILE_NOT_FOUND", call("downloadFileToBytes", "/missing.txt").code);
        // A directory counts as not found for a whole-file download.
        assertEquals("FILE_NOT_FOUND", call("downloadFileToBytes", "/Novels").code);
    }

    @Test
    public void readsInclusiveRanges() {
        // end is inclusive: start 2 and end 5 read bytes 2 to 5, "2345". end may be an Integer or
        // a Long.
        assertEquals("2345", new String((byte[]) call("readFileRange", "/Novels/b.txt", "start", 2, "end", 5L).value));
        // An end past the 10-byte file is cut to its last byte, giving "89".
        assertEquals("89", new String((byte[]) call("readFileRange", "/Novels/b.txt", "start", 8, "end", 20).value));
        // An end before start gives an empty array, not an error.
        assertEquals(0, ((byte[]) call("readFileRange", "/Novels/b.txt", "start", 5, "end", 2).value).length);
    }

    @Test
    public void copiesIntoNewFoldersOverwriting() throws Exception {
        // The target starts longer than the source, so the check below proves the copy truncates
        // instead of writing over the start.
        File target = new File(temp.getRoot(), "out/deep/b.txt");
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), "old contents that are longer".getBytes(StandardCharsets.UTF_8));
        assertEquals("success null", call("copyFile", "/Novels/b.txt", "filePath", target.getPath()).toString());
        assertEquals("0123456789", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        // new/dir does not exist yet, and the copy creates it.
        File fresh = new File(temp.getRoot(), "new/dir/a.txt");
        call("copyFile", "/a.txt", "filePath", fresh.getPath());
        assertEquals("Hello", new String(Files.readAllBytes(fresh.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void deletesFilesButNotTheRoot() {
        // Listing first fills the directory cache, so the size check below proves deletion clears
        // it.
        call("listFiles", "/Novels/");
        // The root itself cannot be deleted.
        assertEquals("DELETE_FAILED", call("deleteFile", "/").code);
        assertEquals("FILE_NOT_FOUND", call("deleteFile", "/missing.txt").code);
        assertEquals("success null", call("deleteFile", "/Novels/b.txt").toString());
        assertFalse(new File(folder, "Novels/b.txt").exists());
        assertEquals(0, host.activity.directoryCache.entries.size());
        assertEquals(false, call("checkFileExist", "/Novels/b.txt").value);
    }

    @Test
    public void listingRefreshesTheCachedLookup() throws Exception {
        // This miss makes the activity remember Novels without new.txt. The listing below
        // refreshes that, so new.txt is then found.
        assertEquals("FILE_NOT_FOUND", call("downloadFileToBytes", "/Novels/new.txt").code);
        Files.write(new File(folder, "Novels/new.txt").toPath(), "new".getBytes(StandardCharsets.UTF_8));
        assertEquals(2, ((List<?>) call("listFiles", "/Novels/").value).size());
        assertEquals("new", new String((byte[]) call("downloadFileToBytes", "/Novels/new.txt").value));
        // later.txt appears after the refresh and stays unseen until six seconds of main-looper
        // time pass, so the cached lookup expires on its own.
        Files.write(new File(folder, "Novels/later.txt").toPath(), "later".getBytes(StandardCharsets.UTF_8));
        assertEquals("FILE_NOT_FOUND", call("downloadFileToBytes", "/Novels/later.txt").code);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        assertEquals("later", new String((byte[]) call("downloadFileToBytes", "/Novels/later.txt").value));
    }
}
