/*
 * Logs method entry, exit, return values and execution time for methods annotated with @Monitor or
 * declared in a @Monitor class. All four advices share one pointcut. Each resolves the effective
 * annotation through getMonitorAnnotation and logs only if its own flag is set. Every message goes
 * through doLog, which takes the logger from loggerClass and the level from logLevel, and tags the
 * message with the performance marker. The around advice always proceeds with the call, and it
 * times the call only when logExecutionTime is true.
 */
package com.fennoza.logging.spring.monitoring;

import com.fennoza.logging.LogCategory;

import java.time.Duration;
import java.time.Instant;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * AOP implementation for the {@link Monitor} logging capability
 */
@Aspect
@Component
public class MonitorAspect {

    /**
     * Log information before the method is called
     * @param joinPoint the annotated method
     */
    @Before("@annotation(Monitor) || within(@Monitor *)")
    public void beforeMethod(JoinPoint joinPoint) {
        Monitor monitorAnnotation = getMonitorAnnotation(joinPoint);
        if(monitorAnnotation != null && monitorAnnotation.logIncoming()){
            if(monitorAnnotation.showArguments()){
                // Arguments are joined with their toString values and no spaces, so arguments (42,
                // "abc") on Foo.bar log as "entering Foo.bar(42,abc)".
                doLog(monitorAnnotation.loggerClass(), monitorAnnotation.logLevel(), "entering {}.{}({})",
                        joinPoint.getSignature().getDeclaringType().getSimpleName(),
                        joinPoint.getSignature().getName(),
                        StringUtils.arrayToCommaDelimitedString(joinPoint.getArgs()));
            }else {
                doLog(monitorAnnotation.loggerClass(), monitorAnnotation.logLevel(), "entering {}.{}()",
                        joinPoint.getSignature().getDeclaringType().getSimpleName(),
                        joinPoint.getSignature().getName());
            }
        }
    }

    @After("@annotation(Monitor) || within(@Monitor *)")
    public void afterMethod(JoinPoint joinPoint) {
        Monitor monitorAnnotation = getMonitorAnnotation(joinPoint);
        if(monitorAnnotation != null && monitorAnnotation.logOutgoing()){
            doLog(monitorAnnotation.loggerClass(), monitorAnnotation.logLevel(), "exiting {}.{}",
                    joinPoint.getSignature().getDeclaringType().getSimpleName(),
                    joinPoint.getSignature().getName());
        }

    }

    @AfterReturning(value = "@annotation(Monitor) || within(@Monitor *)",
            returning = "returningValue")
    public void afterReturningMethod(JoinPoint joinPoint, Object returningValue) {
        Monitor monitorAnnotation = getMonitorAnnotation(joinPoint);
        if(monitorAnnotation == null){
            monitorAnnotation = ((MethodSignature) joinPoint.getSignature()).getMethod()
                    .getAnnotation(Monitor.class);
        }
        // This advice runs only on a normal return, so nothing is logged when the method throws;
        // for void methods returningValue is null.
        if(monitorAnnotation != null && monitorAnnotation.showReturn()){
            doLog(monitorAnnotation.loggerClass(),
                    monitorAnnotation.logLevel(), "method {}.{} has returned value {}",
                    joinPoint.getSignature().getDeclaringType().getSimpleName(),
                    joinPoint.getSignature().getName(),
                    returningValue);
        }
    }

    @Around("@annotation(Monitor) || within(@Monitor *)")
    public Object logAroundAllMethods(ProceedingJoinPoint proceedingJoinPoint) throws Throwable {
        Monitor monitorAnnotation = getMonitorAnnotation(proceedingJoinPoint);
        // When timing is off, the call proceeds untouched. When timing is on, an exception from
        // proceed skips the timing log, because the log comes after the call.
        if(monitorAnnotation != null && monitorAnnotation.logExecutionTime()){
            Instant beforeProceed = Instant.now();
            Object result = proceedingJoinPoint.proceed();
            Instant afterProceed = Instant.now();
            doLog(monitorAnnotation.loggerClass(), monitorAnnotation.logLevel(),
                    "Execution time {}ms - {}.{}({})",
                    Duration.between(beforeProceed, afterProceed).toMillis(),
                    proceedingJoinPoint.getSignature().getDeclaringType().getSimpleName(),
                    proceedingJoinPoint.getSignature().getName(),
                    StringUtils.arrayToCommaDelimitedString(proceedingJoinPoint.getArgs()));
            return result;
        }else{
            return proceedingJoinPoint.proceed();
        }
    }

    // Utility Methods

    private Monitor getMonitorAnnotation(JoinPoint joinPoint){
        Monitor monitorAnnotation = ((MethodSignature) joinPoint.getSignature())
                .getMethod().getAnnotation(Monitor.class);
        // A method-level @Monitor replaces the class-level one completely. The two are never
        // merged, so attributes left unset on the method take their defaults, not the class
        // values.
        if(monitorAnnotation==null){
            monitorAnnotation = (Monitor) joinPoint.getSignature()
                    .getDeclaringType().getAnnotation(Monitor.class);
        }
        return monitorAnnotation;
    }

    private void doLog(Class<?> loggerClass, Monitor.LogLevel level, String message, Object... args){
        // The args array is passed as SLF4J varargs, which fill the {} placeholders in order; for
        // example, "exiting {}.{}" with ("Foo", "bar") becomes "exiting Foo.bar".
        switch (level){
            case TRACE:
                // A logger is looked up on each call and is named after loggerClass, which is
                // MonitorAspect unless the annotation sets another class.
                LoggerFactory.getLogger(loggerClass).trace(LogCategory.PERFORMANCE.getMarker(), message, args);
                break;
            case DEBUG:
                LoggerFactory.getLogger(loggerClass).debug(LogCategory.PERFORMANCE.getMarker(), message, args);
                break;
            case INFO:
                LoggerFactory.getLogger(loggerClass).info(LogCategory.PERFORMANCE.getMarker(), message, args);
                break;
            case WARN:
                LoggerFactory.getLogger(loggerClass).warn(LogCategory.PERFORMANCE.getMarker(), message, args);
                break;
            case ERROR:
                LoggerFactory.getLogger(loggerClass).error(LogCategory.PERFORMANCE.getMarker(), message, args);
                break;
            default:
        }
    }

}
