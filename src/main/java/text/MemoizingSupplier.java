/*
 * Caches the result of a wrapped supplier so the delegate is called at most once per successful
 * computation, using double-checked locking. The volatile initialized flag is read without the
 * lock, and only a caller that still finds it false while holding the lock calls the delegate and
 * stores the value. If the delegate throws, the flag stays false and the next get tries again.
 * Serialization keeps only the delegate, so a deserialized copy starts uninitialized and
 * recomputes.
 */
package text;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import com.google.common.base.Supplier;

public final class MemoizingSupplier implements Supplier, Serializable {
  public transient Object lock = new Object();
  public volatile transient boolean initialized;
  public final Supplier delegate;
  public transient Object value;

  public MemoizingSupplier(Supplier valueSupplier) {
    this.delegate = valueSupplier;
  }

  @Override
  public final Object get() {
    if (!this.initialized) {
      synchronized (this.lock) {
        if (!this.initialized) {
          Object obj = this.delegate.get();
          this.value = obj;
          // The value is written before the volatile flag, so any reader that sees true also sees
          // the stored value.
          this.initialized = true;
          return obj;
        }
      }
    }
    return this.value;
  }

  // The lock is not serialized; a deserialized copy gets a new one.
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    this.lock = new Object();
  }

  @Override
  public final String toString() {
    StringBuilder sb = new StringBuilder("Suppliers.memoize(");
    // Before the first successful get this shows the delegate; afterwards it shows the cached
    // value.
    Object obj = this.initialized;
    Object obj2 = this.delegate;
    if (!((boolean) obj)) {
      obj = obj2;
    } else {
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
