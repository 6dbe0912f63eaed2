/*
 * Immutable pair of a creation time and a children map with value semantics: two entries are equal
 * only when both fields match, and hashCode and toString are built from the same two fields.
 */
package app.bridge;

import java.util.Map;

public final class Entry {
    public final long created;
    public final Map children;

    public Entry(long created, Map children) {
        this.created = created;
        this.children = children;
    }

    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Entry)) return false;
        
        Entry other = (Entry) o;
        if (this.created != other.created) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.children, other.children)) return false;
        return true;
    }

    public final int hashCode() {
        // Computes the children hash plus 31 times the hash of created, so entries equal under
        // equals hash alike.
        return this.children.hashCode() + (Long.hashCode(this.created) * 31);
    }

    public final String toString() {
        return "Entry(created=" + this.created + ", children=" + this.children + ")";
    }
}
