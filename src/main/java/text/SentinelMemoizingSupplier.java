/*
 * Memoizes a supplier's result by swapping the volatile delegate for the shared ABSENT sentinel
 * once the value is computed. The sentinel doubles as the "done" flag, and dropping the delegate
 * lets it be collected after use. Readers compare by identity without locking, and only the caller
 * that still sees a real delegate under the lock calls it.
 */
package text;

import com.google.common.base.Supplier;

public final class SentinelMemoizingSupplier implements Supplier {
  /**
   * Used only as an identity marker; calling it throws, so it is never meant to supply a value.
   */
  public static final Supplier ABSENT = () -> {
    throw new IllegalStateException();
  };
  public final Object lock = new Object();
  public volatile Supplier delegate;
  public Object value;

  public SentinelMemoizingSupplier(Supplier valueSupplier) {
    this.delegate = valueSupplier;
  }

  @Override
  public final Object get() {
    if (this.delegate != ABSENT) {
      synchronized (this.lock) {
        if (this.delegate != ABSENT) {
          Object obj = this.delegate.get();
          this.value = obj;
          // The value is stored before the volatile delegate write, so a reader that sees ABSENT
          // also sees the value.
          this.delegate = ABSENT;
          return obj;
        }
      }
    }
    return this.value;
  }

  @Override
  public final String toString() {
    StringBuilder sb = new StringBuilder("Suppliers.memoize(");
    Object obj = this.delegate;
    if (obj == ABSENT) {
      StringBuilder sb2 = new StringBuilder("<supplier that returned ");
      sb2.append(this.value);
      sb2.append(">");
      obj = sb2.toString();
    }
    sb.append(obj);
    sb.append(")");
    return sb.toString();
  }
}
