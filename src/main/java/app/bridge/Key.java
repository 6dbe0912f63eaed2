/*
 * Value key of a root and a path, both checked non-null on construction, with equality and hashing
 * over both fields; the delete handler matches keys on root alone to drop every cached listing of
 * one root.
 */
package app.bridge;

public final class Key {
    public final String root;
    public final String path;

    public Key(String root, String path) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(root, "root");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(path, "path");
        this.root = root;
        this.path = path;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Key)) {
            return false;
        }
        Key key = (Key) obj;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.root, key.root)) {
            return false;
        }
        return kotlin.jvm.internal.Intrinsics.areEqual(this.path, key.path);
    }

    public final int hashCode() {
        // Computes 31 times the root hash plus the path hash, consistent with equals over the same
        // two fields.
        return (this.root.hashCode() * 31) + this.path.hashCode();
    }

    public final String toString() {
        return "Key(root=" + this.root + ", path=" + this.path + ")";
    }
}
