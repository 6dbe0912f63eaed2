/*
 * Compares items in one of two orders chosen by kind: maps by their isDefault flag, or prefetch
 * tasks by view presence, urgency, velocity and distance.
 */
package app.bridge;

import java.util.Comparator;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import recycler.PrefetchTask;

public final class EntryOrderComparator implements Comparator {
    public final int kind;

    public EntryOrderComparator(int i) {
        this.kind = i;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                // Entries flagged "isDefault" sort first
                Map map = (Map) obj2;
                Boolean bool = Boolean.TRUE;
                Boolean otherDefault = Intrinsics.areEqual(map.get("isDefault"), bool);
                Boolean isDefault = Intrinsics.areEqual(((Map) obj).get("isDefault"), bool);
                // The second item's flag is compared against the first item's flag, which puts
                // true before false. For example, if obj is default and obj2 is not,
                // false.compareTo(true) gives -1, so obj comes first.
                return otherDefault == isDefault ? 0 : otherDefault.compareTo(isDefault);
            default:
                PrefetchTask task = (PrefetchTask) obj;
                PrefetchTask otherTask = (PrefetchTask) obj2;
                // Tasks with a view come first. Among equal tasks, immediate ones come next, then
                // higher viewVelocity, then smaller distanceToItem. For example, velocities 5 and
                // 2 give 2 - 5 = -3, so the faster task sorts first.
                if ((task.view == null) == (otherTask.view == null)) {
                    boolean z = task.immediate;
                    if (z != otherTask.immediate) {
                        return z ? -1 : 1;
                    }
                    int i = otherTask.viewVelocity - task.viewVelocity;
                    return i != 0 ? i : task.distanceToItem - otherTask.distanceToItem;
                }
                return task.view != null ? -1 : 1;
        }
    }
}
