package text;

/**
 * Tells which characters separate the pieces.
 */
public interface b_2 {
  boolean a(char c);
}
