package com.syravio.brillien.kernel.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Field filled with the shared object or presence named entityName (the field name when empty).
 * A field left null is an error unless nullAllowed is true.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Inject {

    public String entityName() default "";

    public boolean nullAllowed() default false;
}
