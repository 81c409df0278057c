/*
 * Starts a Spring context with aspect proxying, registers two test beans that carry @Monitor on a
 * method or on the class, and checks the JSON lines logged when their methods run. captureLines
 * swaps System.out for a buffer during the calls, restores it in finally and parses each output
 * line as JSON, so every test sees only the lines its own calls produced. The context is built
 * once before all tests and closed after them, so all tests share the same proxied beans. The last
 * test logs directly and checks uid and uname with and without a LogContext.
 */
package com.fennoza.logging.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fennoza.logging.LogContext;
import com.fennoza.logging.spring.monitoring.Monitor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Import;

/**
 * Runs a Spring context that finds MonitorAspect by scanning its package, and reads back the JSON
 * lines that EvsSpringJsonEncoder writes to the console (see logback-test.xml).
 */
class SpringLoggingTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static AnnotationConfigApplicationContext context;

    @Configuration
    @EnableAspectJAutoProxy
    @ComponentScan("com.fennoza.logging.spring.monitoring")
    @Import({MethodMonitored.class, ClassMonitored.class})
    static class TestApplication {
    }

    public static class MethodMonitored {

        /**
         * Every output flag, WARN level and SpringLoggingTest as logger class: the test expects
         * four lines, all under that logger name.
         */
        @Monitor(showArguments = true, showReturn = true, logOutgoing = true, logExecutionTime = true,
                logLevel = Monitor.LogLevel.WARN, loggerClass = SpringLoggingTest.class)
        public String join(int number, String text) {
            // int plus String concatenates, so join(7, "x") returns "7x".
            return number + text;
        }
    }

    /**
     * Class-level monitor for methods without their own; with no loggerClass, lines are expected
     * under MonitorAspect's name.
     */
    @Monitor(logOutgoing = true, logLevel = Monitor.LogLevel.INFO)
    public static class ClassMonitored {

        public void fromClass() {
        }

        /**
         * The method's own monitor replaces the class one completely: logOutgoing is not set here,
         * so only an ERROR entry line is expected.
         */
        @Monitor(logLevel = Monitor.LogLevel.ERROR)
        public void ownMonitor() {
        }

        /**
         * The expected DEBUG level, not the class monitor's INFO, shows this monitor's default
         * level applies when logLevel is not given.
         */
        @Monitor(logIncoming = false, logOutgoing = true)
        public void noIncoming() {
        }
    }

    @BeforeAll
    static void startContext() {
        context = new AnnotationConfigApplicationContext(TestApplication.class);
    }

    @AfterAll
    static void closeContext() {
        context.close();
    }

    private static List<JsonNode> captureLines(Runnable calls) throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            calls.run();
        } finally {
            System.setOut(console);
        }
        List<JsonNode> lines = new ArrayList<>();
        // Every console line written during the calls must be one JSON document, or readTree
        // throws and the test fails.
        for (String line : out.toString().split(System.lineSeparator())) {
            lines.add(MAPPER.readTree(line));
        }
        return lines;
    }

    /**
     * Every monitor line is expected with ctag perf; msgPattern must match the whole msg, since
     * matches is a full-string regex match.
     */
    private static void assertLine(JsonNode line, String level, String item, String msgPattern) {
        assertEquals(level, line.get("level").asText(), line.toString());
        assertEquals("perf", line.get("ctag").asText(), line.toString());
        assertEquals(item, line.get("item").asText(), line.toString());
        assertTrue(line.get("msg").asText().matches(msgPattern), line.toString());
    }

    @Test
    void methodMonitorWithEveryFlagLogsFourLinesAtItsLevelThroughItsLoggerClass() throws Exception {
        // getBean returns the AOP proxy, so the call goes through MonitorAspect.
        List<JsonNode> lines = captureLines(() -> context.getBean(MethodMonitored.class).join(7, "x"));
        String item = SpringLoggingTest.class.getName();
        assertEquals(4, lines.size(), lines.toString());
        assertLine(lines.get(0), "WARN", item, "entering MethodMonitored\\.join\\(7,x\\)");
        assertLine(lines.get(1), "WARN", item, "method MethodMonitored\\.join has returned value 7x");
        assertLine(lines.get(2), "WARN", item, "exiting MethodMonitored\\.join");
        // The duration varies, hence \d+ms; this line repeats the arguments as the entry line
        // does.
        assertLine(lines.get(3), "WARN", item, "Execution time \\d+ms - MethodMonitored\\.join\\(7,x\\)");
    }

    @Test
    void classMonitorCoversItsMethodsAndAMethodsOwnMonitorWins() throws Exception {
        ClassMonitored bean = context.getBean(ClassMonitored.class);
        // Neither monitor on this class sets loggerClass, so the aspect's own class is the
        // expected logger name.
        String item = "com.fennoza.logging.spring.monitoring.MonitorAspect";

        List<JsonNode> fromClass = captureLines(bean::fromClass);
        assertEquals(2, fromClass.size(), fromClass.toString());
        assertLine(fromClass.get(0), "INFO", item, "entering ClassMonitored\\.fromClass\\(\\)");
        assertLine(fromClass.get(1), "INFO", item, "exiting ClassMonitored\\.fromClass");

        List<JsonNode> ownMonitor = captureLines(bean::ownMonitor);
        assertEquals(1, ownMonitor.size(), ownMonitor.toString());
        assertLine(ownMonitor.get(0), "ERROR", item, "entering ClassMonitored\\.ownMonitor\\(\\)");
    }

    @Test
    void logIncomingFalseLogsNoEntryLine() throws Exception {
        List<JsonNode> lines = captureLines(context.getBean(ClassMonitored.class)::noIncoming);
        assertEquals(1, lines.size(), lines.toString());
        assertLine(lines.get(0), "DEBUG", "com.fennoza.logging.spring.monitoring.MonitorAspect",
                "exiting ClassMonitored\\.noIncoming");
    }

    @Test
    void springEncoderWritesUnknownUserWithoutLogContextAndTheContextsValuesWithOne() throws Exception {
        LogContext logContext = new LogContext();
        logContext.setUserId("42");
        logContext.setUserLogin("jdoe");
        List<JsonNode> lines = captureLines(() -> {
            LoggerFactory.getLogger(SpringLoggingTest.class).info("without context");
            LoggerFactory.getLogger(SpringLoggingTest.class).info("with context", logContext);
        });
        // Unlike the plain encoder test, where these keys are absent without a LogContext, this
        // console encoder is expected to write Unknown.
        assertEquals("Unknown", lines.get(0).get("uid").asText());
        assertEquals("Unknown", lines.get(0).get("uname").asText());
        assertEquals("42", lines.get(1).get("uid").asText());
        assertEquals("jdoe", lines.get(1).get("uname").asText());
    }
}
