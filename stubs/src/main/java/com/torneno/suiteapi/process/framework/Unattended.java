// Stand-in for the host: marks a smart service that runs without a user's task.
package com.torneno.suiteapi.process.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Unattended {
}
