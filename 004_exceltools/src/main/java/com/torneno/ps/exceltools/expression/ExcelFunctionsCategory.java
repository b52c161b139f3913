/*
 * Marker annotation that puts a function class or method in the ExcelFunctionsCategory expression
 * category. Runtime retention and Inherited let the category be found by reflection, including on
 * subclasses of an annotated class.
 */
package com.torneno.ps.exceltools.expression;

import com.torneno.suiteapi.expression.annotations.Category;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Category({"ExcelFunctionsCategory"})
@Inherited
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface ExcelFunctionsCategory {

}
