// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers: marks a value that holds group ids.
package com.torneno.suiteapi.personalization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.PARAMETER })
public @interface GroupDataType {
}
