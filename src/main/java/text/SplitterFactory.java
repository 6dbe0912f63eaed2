package text;

import com.google.common.base.CharMatcher;

/**
 * Holds the separator of the pieces.
 */
public final class SplitterFactory {
  public final CharMatcher separator;

  public SplitterFactory(CharMatcher separator) {
    this.separator = separator;
  }
}
