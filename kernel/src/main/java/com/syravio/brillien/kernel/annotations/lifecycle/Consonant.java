package com.syravio.brillien.kernel.annotations.lifecycle;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * One instance of the presence per flow; flowIDPrefix names the flow type it lives in.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Consonant {

    public String flowIDPrefix() default "";
}
