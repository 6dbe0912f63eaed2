package B0;

/**
 * Splitter settings: m is the trimmer (a text.a_2), l the most pieces to yield.
 */
public final class e_2 {
  public final Object m;
  public final int l;

  public e_2(Object trimmer, int limit) {
    this.m = trimmer;
    this.l = limit;
  }
}
