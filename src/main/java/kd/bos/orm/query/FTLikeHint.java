/*
 * Immutable flags for a full-text like filter: whether a percent wildcard is added on the left,
 * whether one is added on the right, and whether the value is escaped.
 */
package kd.bos.orm.query;

public class FTLikeHint implements QFilterHint {
  private static final long serialVersionUID = -6793765403199235371L;

  private final boolean appendLeftPercent;
  private final boolean appendRightPercent;
  private final boolean escape;

  /**
   * CONTAINS wraps the value on both sides and STARTWITH only on the right; both escape.
   */
  public static FTLikeHint CONTAINS = new FTLikeHint(true, true, true);
  public static FTLikeHint STARTWITH = new FTLikeHint(false, true, true);

  private FTLikeHint(boolean appendLeftPercent, boolean appendRightPercent, boolean escape) {
    this.appendLeftPercent = appendLeftPercent;
    this.appendRightPercent = appendRightPercent;
    this.escape = escape;
  }

  public boolean isAppendLeftPercent() {
    return appendLeftPercent;
  }

  public boolean isAppendRightPercent() {
    return appendRightPercent;
  }

  public boolean isEscape() {
    return escape;
  }

  /**
   * Compares the three flags, so equal settings match even across different instances.
   */
  @Override
  public boolean equals(Object hint) {
    if (this == hint) {
      return true;
    } else if (hint instanceof FTLikeHint) {
      return ((FTLikeHint) hint).appendLeftPercent == this.appendLeftPercent
          && ((FTLikeHint) hint).appendRightPercent == this.appendRightPercent
          && ((FTLikeHint) hint).escape == this.escape;
    }
    return false;
  }
}
