package a;

public final class a_2 {
  // Checks a position inside a sequence of the given size; size itself is allowed.
  public static void f(int index, int size) {
    if (index < 0 || index > size) {
      throw new IndexOutOfBoundsException("index " + index + " out of range for size " + size);
    }
  }
}
