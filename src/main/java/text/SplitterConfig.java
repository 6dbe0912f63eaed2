package text;

import com.google.common.base.CharMatcher;

/**
 * Splitter settings: the trimmer of each piece and the most pieces to yield.
 */
public final class SplitterConfig {
  public final CharMatcher trimmer;
  public final int limit;

  public SplitterConfig(CharMatcher trimmer, int limit) {
    this.trimmer = trimmer;
    this.limit = limit;
  }
}
