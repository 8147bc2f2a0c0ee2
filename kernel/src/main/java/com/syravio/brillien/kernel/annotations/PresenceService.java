package com.syravio.brillien.kernel.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Required on every presence class. logLevel is the name of a java.util.logging.Level field; the
 * constants below hold those names. timeMeasure and messageExpiration are milliseconds, -1 meaning
 * none. datePattern is a cron pattern ("minute hour day-of-month month day-of-week") for
 * residents; stateDivision and presenceManager are class/presence names, empty meaning none.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PresenceService {

    public static final String SEVERE = "SEVERE";
    public static final String WARNING = "WARNING";
    public static final String INFO = "INFO";
    public static final String CONFIG = "CONFIG";
    public static final String FINE = "FINE";
    public static final String FINER = "FINER";
    public static final String FINEST = "FINEST";

    public String name() default "";

    public String logLevel() default INFO;

    public int logType() default 1;

    public long timeMeasure() default -1L;

    public String datePattern() default "";

    public boolean periodical() default false;

    public long messageExpiration() default -1L;

    public boolean strait() default true;

    public String stateDivision() default "";

    public String presenceManager() default "";
}
