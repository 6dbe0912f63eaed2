package B0;

import text.h_2;

/**
 * The ABSENT sentinel of SentinelMemoizingSupplier; it is compared, never asked for a value.
 */
public final class q_2 implements h_2 {
  public final int kind;

  public q_2(int kind) {
    this.kind = kind;
  }

  @Override
  public final Object get() {
    throw new IllegalStateException();
  }
}
