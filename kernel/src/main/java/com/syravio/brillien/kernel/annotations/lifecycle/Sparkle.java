package com.syravio.brillien.kernel.annotations.lifecycle;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A new pooled instance of the presence per request; a dorky sparkle always lives in the services
 * flow.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Sparkle {

    public boolean dorky() default false;
}
