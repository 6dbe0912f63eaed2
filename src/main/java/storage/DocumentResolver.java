/*
 * Looks up the root document of a tree uri through the content resolver and turns its row into a
 * LocalDocument. It throws IllegalStateException when the provider returns no cursor or no row.
 */
package storage;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import app.bridge.LocalDocument;

import documents.LocalDocumentsKt;

public final class DocumentResolver {
    /**
     * The root document of a picked tree, as the provider describes it.
     */
    public static LocalDocument resolve(Context context, Uri tree) {
        // The tree's own document id names its root, so the query asks for that single document.
        Uri uri = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
        Cursor cursor = context.getContentResolver().query(uri, LocalDocumentsKt.COLUMNS, null, null, null);
        if (cursor == null) {
            throw new IllegalStateException("Unable to query local directory: " + tree);
        }
        try {
            if (!cursor.moveToFirst()) {
                throw new IllegalStateException("Local directory not found: " + tree);
            }
            return LocalDocumentsKt.fromCursor(tree, cursor);
        } finally {
            // The finally closes the cursor on both the return and the not-found throw.
            cursor.close();
        }
    }
}
