package g2;

/**
 * Holds the separator (a text.b_2) in l.
 */
public final class l_2 {
  public final Object l;

  public l_2(Object separator) {
    this.l = separator;
  }
}
