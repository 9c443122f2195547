/*
 * Immutable flags for a like filter: whether a percent wildcard is added on the left, whether one
 * is added on the right, and whether the value is escaped.
 */
package kd.bos.orm.query;

public class LikeHint implements QFilterHint {
  private static final long serialVersionUID = -5988883867390653842L;

  private final boolean appendLeftPercent;
  private final boolean appendRightPercent;
  private final boolean escape;

  /**
   * CONTAINS wraps both sides, STARTWITH adds the wildcard only on the right and ENDWITH only on
   * the left; all three escape.
   */
  public static LikeHint CONTAINS = new LikeHint(true, true, true);
  public static LikeHint STARTWITH = new LikeHint(false, true, true);
  public static LikeHint ENDWITH = new LikeHint(true, false, true);

  private LikeHint(boolean appendLeftPercent, boolean appendRightPercent, boolean escape) {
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
   * Value equality over the three flags, with an identity shortcut first.
   */
  @Override
  public boolean equals(Object hint) {
    if (this == hint) {
      return true;
    } else if (hint instanceof LikeHint) {
      return ((LikeHint) hint).appendLeftPercent == this.appendLeftPercent
          && ((LikeHint) hint).appendRightPercent == this.appendRightPercent
          && ((LikeHint) hint).escape == this.escape;
    }
    return false;
  }
}
