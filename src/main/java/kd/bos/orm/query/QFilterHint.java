/*
 * Common type for filter hints, exposing the shared like, not-like and full-text like hint
 * constants.
 */
package kd.bos.orm.query;

import java.io.Serializable;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface QFilterHint extends Serializable {

    LikeHint CONTAINS = LikeHint.CONTAINS;
    LikeHint STARTWITH = LikeHint.STARTWITH;
    LikeHint ENDWITH = LikeHint.ENDWITH;
    NotLikeHint NOT_CONTAINS = NotLikeHint.NOT_CONTAINS;
    FTLikeHint FTLIKE_CONTAINS = FTLikeHint.CONTAINS;
    FTLikeHint FTLIKE_STARTWITH = FTLikeHint.STARTWITH;

    /**
     * Each hint must define value equality.
     */
    @Override
    boolean equals(Object hint);
}
