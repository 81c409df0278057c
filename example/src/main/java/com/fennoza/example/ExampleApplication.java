/*
 * Logs a business-category line with a LogContext before any Spring context exists, then starts a
 * context that scans the monitoring package for the aspect and this package for two beans. It
 * calls each bean once and prints the results; try-with-resources closes the context after both
 * calls. Greeter's monitor sits on the method and logs arguments, return value, exit and timing at
 * INFO; Calculator's sits on the class and covers add.
 */
package com.fennoza.example;

import com.fennoza.logging.LogCategory;
import com.fennoza.logging.LogContext;
import com.fennoza.logging.MarkerFactory;
import com.fennoza.logging.spring.monitoring.Monitor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.stereotype.Component;

/**
 * Logs one line with a category and a log context, then calls two monitored beans
 */
@Configuration
@EnableAspectJAutoProxy
@ComponentScan({"com.fennoza.logging.spring.monitoring", "com.fennoza.example"})
public class ExampleApplication {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExampleApplication.class);

    public static void main(String[] args) {
        LogContext logContext = new LogContext();
        logContext.setUserId("42");
        logContext.setUserLogin("jdoe");
        logContext.setCorrelationId("corr-1");
        // The LogContext is the only argument and the message has no placeholder, so the text
        // stays unchanged; request and discussion ids are left null.
        LOGGER.info(MarkerFactory.of(LogCategory.BUSINESS), "example started", logContext);

        try (AnnotationConfigApplicationContext context =
                     new AnnotationConfigApplicationContext(ExampleApplication.class)) {
            // getBean returns the proxy, so the monitor's lines are logged before the result is
            // printed.
            System.out.println(context.getBean(Greeter.class).greet("world"));
            System.out.println(context.getBean(Calculator.class).add(2, 3));
        }
    }

    @Component
    public static class Greeter {

        @Monitor(showArguments = true, showReturn = true, logOutgoing = true, logExecutionTime = true,
                logLevel = Monitor.LogLevel.INFO)
        public String greet(String name) {
            return "Hello, " + name;
        }
    }

    @Component
    @Monitor(showArguments = true, logLevel = Monitor.LogLevel.INFO)
    public static class Calculator {

        public int add(int a, int b) {
            return a + b;
        }
    }
}
