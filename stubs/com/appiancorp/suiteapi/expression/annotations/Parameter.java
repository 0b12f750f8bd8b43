// Stand-in for Appian's plug-in SDK: marks a function parameter that expressions pass.
package com.appiancorp.suiteapi.expression.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Parameter {
  /**
   * @return whether the caller must pass the parameter
   */
  boolean required() default true;
}
