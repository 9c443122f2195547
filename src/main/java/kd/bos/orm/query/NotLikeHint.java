/*
 * Immutable flags for a not-like filter: whether a percent wildcard is added on the left, whether
 * one is added on the right, and whether the value is escaped.
 */
package kd.bos.orm.query;

public class NotLikeHint implements QFilterHint {
  private static final long serialVersionUID = -3374114861889076812L;

  private final boolean appendLeftPercent;
  private final boolean appendRightPercent;
  private final boolean escape;

  /**
   * Wildcards on both sides, with escaping.
   */
  public static NotLikeHint NOT_CONTAINS = new NotLikeHint(true, true, true);

  private NotLikeHint(boolean appendLeftPercent, boolean appendRightPercent, boolean escape) {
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

  @Override
  public boolean equals(Object hint) {
    if (this == hint) {
      return true;
    } else if (hint instanceof NotLikeHint) {
      return ((NotLikeHint) hint).appendLeftPercent == this.appendLeftPercent
          && ((NotLikeHint) hint).appendRightPercent == this.appendRightPercent
          && ((NotLikeHint) hint).escape == this.escape;
    }
    return false;
  }

  /**
   * Returns the shared like CONTAINS hint, whatever this hint's flags are.
   */
  public LikeHint reverse() {
    return QFilterHint.CONTAINS;
  }
}
