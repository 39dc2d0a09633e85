// Stand-in for the SDK's annotation SdkInternal: a marker with no behaviour here.
package kd.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SdkInternal {
}
