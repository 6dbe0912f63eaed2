package recycler;

/**
 * One prefetch request, as EntryOrderComparator orders them.
 */
public final class PrefetchTask {
    public Object view;
    public boolean immediate;
    public int viewVelocity;
    public int distanceToItem;
}
