package kd.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a member as internal to the platform.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface SdkInternal {
}
