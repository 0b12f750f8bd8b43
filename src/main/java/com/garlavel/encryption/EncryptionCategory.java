package com.garlavel.encryption;

import com.appiancorp.suiteapi.expression.annotations.Category;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Default category annotation to apply to all functions calls in this plugin. Change for your
 * own plugin!
 */
@Category("encryptionCategory")
@Inherited
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface EncryptionCategory {}
