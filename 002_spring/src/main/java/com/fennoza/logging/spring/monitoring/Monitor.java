package com.fennoza.logging.spring.monitoring;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Simple annotation to annotate a method/class which should be monitored/logged
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Monitor {


    /**
     * Scheme of enum for all log levels
     */
    enum LogLevel {

        /**
         * Each level selects the matching SLF4J call in MonitorAspect.doLog. Putting Monitor on a
         * class applies its settings to methods of that class. An annotation on the method itself
         * takes precedence over the class one and is not merged with it.
         */
        TRACE, DEBUG, INFO, WARN, ERROR

    }

    /**
     * Flag to indicate if the arguments should be displayed in the log
     * @return
     */
    boolean showArguments() default false;

    /**
     * Flag to indicate if the return value of the method should be displayed in the log
     * @return
     */
    boolean showReturn() default false;

    /**
     * Flag to indicate if the method should log when the method was called
     * @return
     */
    boolean logIncoming() default true;

    /**
     * Flag to indicate if the method should log when the method was exited
     * @return
     */
    boolean logOutgoing() default false;

    /**
     * Flag to indicate if the method should log the execution time of the method
     * @return
     */
    boolean logExecutionTime() default false;

    /**
     * Log level with which the methods should be logged
     * @return
     */
    LogLevel logLevel() default LogLevel.DEBUG;

    /**
     * Class which should get used for the logging
     * @return
     */
    Class<?> loggerClass() default MonitorAspect.class;
}
