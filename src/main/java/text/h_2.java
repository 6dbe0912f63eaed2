package text;

/**
 * A supplier of one value.
 */
public interface h_2 {
  Object get();
}
