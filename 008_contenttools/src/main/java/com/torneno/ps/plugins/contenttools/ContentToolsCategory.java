package com.torneno.ps.plugins.contenttools;

import com.torneno.suiteapi.expression.annotations.Category;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Identifies the custom {@link Category} that the content tools functions belong to.
 */
@Category("contentToolsCategory")
@Inherited
@Documented
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = { ElementType.METHOD, ElementType.TYPE })
public @interface ContentToolsCategory {
}
