/*
 * Orders map entries first by the wrapped comparator and breaks ties by the string form of each
 * "name" value. A missing name counts as empty, so it sorts before any named entry.
 */
package app.bridge;

import java.util.Comparator;
import java.util.Map;

public final class NameOrderComparator implements Comparator {
    public final EntryOrderComparator primary;

    public NameOrderComparator(EntryOrderComparator entryOrderComparator) {
        this.primary = entryOrderComparator;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        String string;
        int iCompare = this.primary.compare(obj, obj2);
        if (iCompare != 0) {
            return iCompare;
        }
        Map map = (Map) obj;
        Object obj3 = map.get("name");
        if (obj3 == null || (string = obj3.toString()) == null) {
            string = "";
        }
        Map map2 = (Map) obj2;
        Object obj4 = map2.get("name");
        String string2;
        if (obj4 == null || (string2 = obj4.toString()) == null) {
            string2 = "";
        }
        // The comparison is case-sensitive, so "Zeta" sorts before "alpha".
        if (string == string2) {
            return 0;
        }
        return string.compareTo(string2);
    }
}
