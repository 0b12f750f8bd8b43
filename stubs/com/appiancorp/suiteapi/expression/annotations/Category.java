// Stand-in for Appian's plug-in SDK: names the function category that a function belongs to.
package com.appiancorp.suiteapi.expression.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.ANNOTATION_TYPE)
public @interface Category {
  /**
   * @return the key of the function category
   */
  String value();
}
