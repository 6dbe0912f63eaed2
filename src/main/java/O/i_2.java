package O;

public final class i_2 {
  // The index of an iterator state numbered from 1.
  public static int b(int state) {
    return state - 1;
  }
}
