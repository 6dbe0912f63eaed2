/*
 * Holds one document-tree entry as a value: URI, display name, directory flag, optional size and
 * modified time, with equality and hash taken over all five. listChildren asks the content
 * resolver for the direct children of the document behind treeUri and turns each cursor row into a
 * list element through fromCursor.
 */
package app.bridge;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.util.ArrayList;

import kotlin.io.CloseableKt;

import documents.LocalDocumentsKt;

import kotlin.jvm.internal.Intrinsics;

public final class LocalDocument {
    public final boolean isDirectory;
    public final long modifiedTime;
    public final String name;
    /**
     * Null when the size is unknown. Equality treats null as its own value, and the hash counts it
     * as 0.
     */
    public final Long size;
    public final Uri treeUri;

    public LocalDocument(Uri uri, String str, boolean z, Long l, long j) {
        this.treeUri = uri;
        this.name = str;
        this.isDirectory = z;
        this.size = l;
        this.modifiedTime = j;
    }

    public final ArrayList listChildren(Context context) {
        Uri uri = this.treeUri;
        // The child listing URI is built from treeUri and the document id it carries, so treeUri
        // must be a document URI inside a tree.
        Uri uriBuildChildDocumentsUriUsingTree = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
        ArrayList arrayList = new ArrayList();
        String[] strArr = {"document_id", "_display_name", "mime_type", "_size", "last_modified"};
        Cursor cursorQuery = context.getContentResolver().query(uriBuildChildDocumentsUriUsingTree, strArr, null, null, null);
        if (cursorQuery == null) {
            // A null cursor means the provider could not be queried. It is turned into an
            // exception that names the URI.
            throw new IllegalStateException("Unable to query local directory: ".concat(uri.toString()).toString());
        }
        try {
            while (cursorQuery.moveToNext()) {
                arrayList.add(LocalDocumentsKt.fromCursor(uri, cursorQuery));
            }
        } catch (Throwable th) {
            // If reading a row throws, the cursor is closed while the original throwable is kept
            // as the primary one, and then it is rethrown. On success the cursor is closed below.
            try {
                throw th;
            } finally {
                CloseableKt.closeFinally(cursorQuery, th);
            }
        }
        cursorQuery.close();
        return arrayList;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LocalDocument)) {
            return false;
        }
        LocalDocument localDocument = (LocalDocument) obj;
        return Intrinsics.areEqual(this.treeUri, localDocument.treeUri) && Intrinsics.areEqual(this.name, localDocument.name) && this.isDirectory == localDocument.isDirectory && Intrinsics.areEqual(this.size, localDocument.size) && this.modifiedTime == localDocument.modifiedTime;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Each field is mixed in with a factor of 31, in the same fields and order that equals
        // checks, so equal entries hash alike.
        int iHashCode = this.treeUri.hashCode() * 31;
        String str = this.name;
        int iHashCode2 = (iHashCode + (str == null ? 0 : str.hashCode())) * 31;
        int i3 = (Boolean.hashCode(this.isDirectory) + iHashCode2) * 31;
        Long l = this.size;
        int i4 = (i3 + (l != null ? l.hashCode() : 0)) * 31;
        return Long.hashCode(this.modifiedTime) + i4;
    }

    @Override // java.lang.Object
    public final String toString() {
        return "LocalDocument(uri=" + this.treeUri + ", name=" + this.name + ", isDirectory=" + this.isDirectory + ", size=" + this.size + ", modifiedTime=" + this.modifiedTime + ")";
    }
}
