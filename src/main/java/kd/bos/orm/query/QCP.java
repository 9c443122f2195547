/*
 * Names the comparison operators a query filter accepts as string constants, and checks whether a
 * given string is one of them.
 */
package kd.bos.orm.query;

import java.io.Serializable;

import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface QCP extends Serializable {

    String equals = "=";

    String large_than = ">";

    String less_than = "<";

    String large_equals = ">=";

    String less_equals = "<=";

    String not_equals = "!=";

    String not_equals2 = "<>";

    @SdkInternal
    String like = "like";

    @SdkInternal
    String not_like = "not like";

    String in = "in";

    String not_in = "not in";

    @SdkInternal
    String is_null = "is null";

    @SdkInternal
    String is_notnull = "is not null";

    @SdkInternal
    String match = "match";
    
    @SdkInternal
    String ftlike = "ftlike";
    
    @SdkInternal
    String NOT_EXISTS = "not exists";
    
    @SdkInternal
    String EXISTS = "exists";
    
    @SdkInternal
    String ILIKE = "ilike";
    
    @SdkInternal
    String NOT_ILIKE = "not ilike";
    
    /**
     * Narrows by length before comparing. Symbols must match exactly, while word operators ignore
     * case; for example, NOT IN has length 6 and matches not in. Any other length, such as 3 or
     * 10, reaches the last branch, where only not exists is accepted. A null argument throws
     * NullPointerException.
     */
    @SdkInternal
    default boolean isCP(String cp) {
        int len = cp.length();
        if(len == 1) {
            return cp.equals(QCP.equals) || cp.equals(QCP.large_than)|| cp.equals(QCP.less_than);
        } else if(len == 2) {
            return cp.equals(QCP.large_equals) || cp.equals(QCP.less_equals) || cp.equals(QCP.not_equals)
                    || cp.equals(QCP.not_equals2) || cp.equalsIgnoreCase(QCP.in);
        } else if(len == 4) {
            return cp.equalsIgnoreCase(QCP.like);
        } else if(len == 5) {
            // Lowercased before an exact comparison, so MATCH and ILike are both accepted.
            return cp.toLowerCase().equals(QCP.match) || cp.toLowerCase().equals(QCP.ILIKE);
        }else if(len == 6){
            return cp.equalsIgnoreCase(QCP.not_in) || cp.equalsIgnoreCase(QCP.ftlike) || EXISTS.equalsIgnoreCase(cp);
        } else if(len == 7){
            return cp.equalsIgnoreCase(QCP.is_null);
        } else if(len == 8) {
            return cp.equalsIgnoreCase(QCP.not_like);
        } else if(len == 9) {
            return cp.equalsIgnoreCase(QCP.NOT_ILIKE);
        } else if(len == 11) {
            return cp.equalsIgnoreCase(QCP.is_notnull);
        } else {
            if(NOT_EXISTS.equalsIgnoreCase(cp)) {
                return true;
            }
        }
        return false;
    }

}
