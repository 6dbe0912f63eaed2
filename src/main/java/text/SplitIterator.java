/*
 * Lazily splits a character sequence into trimmed pieces, one per hasNext/next pair, driven by a
 * small state machine. State 1 means a piece is ready in current, 2 means the next piece must be
 * computed, 3 means the input is exhausted, and 4 marks a computation in progress. hasNext finds
 * the next separator from offset, trims both ends with the trimmer, and applies the piece limit.
 * For example, "a, b" split on ',' with a whitespace trimmer gives "a", then "b" (the leading
 * space is trimmed), then false once offset is -1.
 */
package text;

import com.google.common.base.CharMatcher;

import com.google.common.base.Preconditions;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class SplitIterator implements Iterator {
  public String current;
  public int state;
  public int limit;
  public int offset;
  public final SplitterFactory splitterFactory;
  public final CharSequence toSplit;
  public final CharMatcher trimmer;

  public SplitIterator(SplitterFactory splitter, SplitterConfig splitterConfig, CharSequence charSequence) {
    this.splitterFactory = splitter;
    // Start as "not computed" so the first hasNext scans from offset 0.
    this.state = 2;
    this.offset = 0;
    this.trimmer = splitterConfig.trimmer;
    this.limit = splitterConfig.limit;
    this.toSplit = charSequence;
  }

  @Override
  public final boolean hasNext() {
    int currentState = this.state;
    // State 4 remains if a previous scan threw before finishing, so the iterator refuses to
    // continue from a broken position.
    if (currentState == 4) {
      throw new IllegalStateException();
    }
    // State 1 returns true without rescanning; state 3 returns false.
    int stateIndex = currentState - 1;
    if (stateIndex != 0) {
      if (stateIndex != 2) {
        this.state = 4;
        int start = this.offset;
        String substring;
        while (true) {
          int end = this.offset;
          if (end == -1) {
            this.state = 3;
            substring = null;
            break;
          }
          CharMatcher separator = this.splitterFactory.separator;
          CharSequence charSequence = this.toSplit;
          int length = charSequence.length();
          // The check allows end equal to length, which is the case for input ending in a
          // separator.
          Preconditions.checkPositionIndex(end, length);
          // find the next separator at or after the current offset
          while (true) {
            if (end >= length) {
              end = -1;
              break;
            }
            if (separator.matches(charSequence.charAt(end))) {
              break;
            }
            end++;
          }
          // No separator found, so the piece runs to the end and offset -1 marks it as the last
          // one.
          if (end == -1) {
            end = charSequence.length();
            this.offset = -1;
          } else {
            this.offset = end + 1;
          }
          int nextOffset = this.offset;
          // If offset did not move past the start, step one further so the loop cannot stall on
          // the same position.
          if (nextOffset == start) {
            nextOffset++;
            this.offset = nextOffset;
            if (nextOffset > charSequence.length()) {
              this.offset = -1;
            }
            continue;
          }
          CharMatcher trimmer;
          while (true) {
            trimmer = this.trimmer;
            if (start >= end || !trimmer.matches(charSequence.charAt(start))) {
              break;
            }
            start++;
          }
          for (; end > start && trimmer.matches(charSequence.charAt(end - 1)); end--) {
          }
          // The limit counts down per piece; with a limit of 2 on "a,b,c", the first piece is "a"
          // and the second takes "b,c" whole.
          int remaining = this.limit;
          if (remaining == 1) {
            // last allowed piece takes the rest of the input
            end = charSequence.length();
            this.offset = -1;
            for (; end > start && trimmer.matches(charSequence.charAt(end - 1)); end--) {
            }
          } else {
            this.limit = remaining - 1;
          }
          substring = charSequence.subSequence(start, end).toString();
          break;
        }
        this.current = substring;
        if (this.state != 3) {
          this.state = 1;
          return true;
        }
        return false;
      }
      return false;
    }
    return true;
  }

  @Override
  public final Object next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    // Resetting to state 2 makes the following hasNext compute a fresh piece.
    this.state = 2;
    Object obj = this.current;
    this.current = null;
    return obj;
  }

  @Override
  public final void remove() {
    throw new UnsupportedOperationException();
  }
}
