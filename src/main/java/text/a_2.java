package text;

/**
 * Tells which characters are trimmed from each piece.
 */
public interface a_2 {
  boolean a(char c);
}
