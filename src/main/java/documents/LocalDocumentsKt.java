/*
 * Maps rows of a documents-provider query onto LocalDocument values. COLUMNS is the projection
 * that callers pass to the query, and fromCursor reads the cursor's current row by column name.
 */
package documents;

import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import app.bridge.LocalDocument;

public final class LocalDocumentsKt {
    public static final String[] COLUMNS = {"document_id", "_display_name", "mime_type", "_size", "last_modified"};

    /**
     * One row of COLUMNS as a LocalDocument whose uri is the document's uri inside tree.
     */
    public static LocalDocument fromCursor(Uri tree, Cursor cursor) {
        int sizeColumn = cursor.getColumnIndexOrThrow("_size");
        int modifiedColumn = cursor.getColumnIndexOrThrow("last_modified");
        // The document id is resolved inside tree, so the uri lies under the granted tree and is
        // not a bare document uri.
        Uri uri = DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(cursor.getColumnIndexOrThrow("document_id")));
        boolean isDirectory = "vnd.android.document/directory".equals(cursor.getString(cursor.getColumnIndexOrThrow("mime_type")));
        // A null size stays null, so an unknown size is kept apart from zero. A null last_modified
        // becomes 0.
        Long size = cursor.isNull(sizeColumn) ? null : cursor.getLong(sizeColumn);
        long modifiedTime = cursor.isNull(modifiedColumn) ? 0L : cursor.getLong(modifiedColumn);
        return new LocalDocument(uri, cursor.getString(cursor.getColumnIndexOrThrow("_display_name")), isDirectory, size, modifiedTime);
    }
}
