package text;

import B0.q_2;

import text.h_2;

/**
 * Memoizes like MemoizingSupplier. The delegate field doubles as the flag: replacing it with
 * ABSENT also drops the reference to the delegate after its single call.
 */
public final class SentinelMemoizingSupplier implements h_2 {
  public static final q_2 ABSENT = new q_2(3);
  public final Object lock = new Object();
  public volatile h_2 delegate;
  public Object value;

  public SentinelMemoizingSupplier(h_2 valueSupplier) {
    this.delegate = valueSupplier;
  }

  @Override
  public final Object get() {
    if (this.delegate != ABSENT) {
      synchronized (this.lock) {
        if (this.delegate != ABSENT) {
          Object obj = this.delegate.get();
          this.value = obj;
          // Set after value, so a reader that sees ABSENT through the volatile field also sees the
          // stored value.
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
