package kd.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a type as part of the public SDK.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface SdkPublic {
}
