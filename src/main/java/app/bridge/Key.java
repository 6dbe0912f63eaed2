package app.bridge;

/**
 * Cache key for a directory listing. Deleting anything clears every key that shares its root.
 */
public final class Key {
    public final String root;
    public final String path;

    public Key(String root, String path) {
        y3.i_2.e(root, "root");
        y3.i_2.e(path, "path");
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
        if (!y3.i_2.a(this.root, key.root)) {
            return false;
        }
        return y3.i_2.a(this.path, key.path);
    }

    public final int hashCode() {
        // Uses the same two fields as equals, so equal keys hash alike.
        return (this.root.hashCode() * 31) + this.path.hashCode();
    }

    public final String toString() {
        return "Key(root=" + this.root + ", path=" + this.path + ")";
    }
}
