/*
 * Checks the JSON lines that EvsJsonEncoder writes for Logback events: field order, values from
 * LogConfiguration, a LogContext argument, category markers, MDC entries, exception traces and the
 * host name. Each test goes through log, which attaches a fresh OutputStreamAppender with the
 * encoder to the "test.json" logger, captures its bytes and detaches it again. logOne also
 * requires exactly one line ending in a separator and parses it. The lookup order of configured
 * fields is checked in a child JVM running ConfiguredFieldsMain.
 */
package com.fennoza.logging.layouts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.OutputStreamAppender;
import ch.qos.logback.core.encoder.Encoder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fennoza.logging.LogCategory;
import com.fennoza.logging.LogConfiguration;
import com.fennoza.logging.LogContext;
import com.fennoza.logging.MarkerFactory;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

class EvsJsonEncoderTest {

  private static final ObjectMapper MAPPER = new ObjectMapper();

  /**
   * MDC values are bound to the test thread, so clearing them keeps one test's keys out of the
   * next test's lines.
   */
  @AfterEach
  void clearMdc() {
    MDC.clear();
  }

  /** Logs through a Logback logger whose only appender writes with the given encoder. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private static String log(EvsJsonEncoder encoder, Consumer<Logger> calls) {
    // The cast succeeds only when Logback is the bound SLF4J implementation; the appender and the
    // logger both belong to this one context.
    LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    OutputStreamAppender<ILoggingEvent> appender = new OutputStreamAppender<>();
    appender.setContext(context);
    appender.setEncoder((Encoder) encoder);
    appender.setOutputStream(out);
    // Logback appenders ignore events until started, so start must come before any logging call.
    appender.start();
    Logger logger = context.getLogger("test.json");
    // With additivity off, events skip the root appenders, so out holds only this encoder's
    // output.
    logger.setAdditive(false);
    logger.addAppender(appender);
    try {
      calls.accept(logger);
    } finally {
      // Detaching in finally stops appenders from piling up on the shared "test.json" logger when
      // a call throws or a later test reuses the logger.
      logger.detachAppender(appender);
      appender.stop();
    }
    return out.toString();
  }

  private static JsonNode logOne(Consumer<Logger> calls) throws Exception {
    String line = log(new EvsJsonEncoder(), calls);
    // The line must end with the platform separator; split on "\n" drops the trailing empty piece,
    // so a single CRLF- or LF-ended line still gives length 1.
    assertTrue(line.endsWith(System.lineSeparator()), line);
    assertEquals(1, line.split("\n").length, line);
    return MAPPER.readTree(line);
  }

  /**
   * Jackson object nodes keep fields in the order they were parsed, which the field-order test
   * relies on.
   */
  private static List<String> keys(JsonNode node) {
    List<String> keys = new ArrayList<>();
    node.fieldNames().forEachRemaining(keys::add);
    return keys;
  }

  private static LogContext context() {
    LogContext ctx = new LogContext();
    ctx.setUserId("u1");
    ctx.setUserLogin("jdoe");
    ctx.setCorrelationId("c1");
    ctx.setRequestId("r1");
    ctx.setDiscussionId("d1");
    return ctx;
  }

  @Test
  void writesEachEventAsOneJsonLineWithTheStandardFieldsInOrder() throws Exception {
    // These setters are static and nothing here resets them, so later tests in this JVM see the
    // same values.
    LogConfiguration.setApplicationName("app1");
    LogConfiguration.setSite("site1");
    LogConfiguration.setGroup("group1");
    LogConfiguration.setTenant("tenant1");
    MDC.put("extra", "x");
    // One placeholder and three arguments: "world" fills it, the LogContext is expected to supply
    // uid, uname, corrid, reqid and did, and the trailing Throwable becomes the event's exception.
    JsonNode json = logOne(logger -> logger.info(LogCategory.BUSINESS.getMarker(),
        "hello {}", "world", context(), new IllegalStateException("boom")));

    // Standard fields come first in this exact order, and the MDC key extra comes last, after
    // exception.
    assertEquals(Arrays.asList("ts", "level", "ctag", "msg", "corrid", "reqid", "did", "site",
        "tenant", "group", "host", "uid", "uname", "app", "item", "pid", "tid", "exception",
        "extra"), keys(json));
    assertEquals("INFO", json.get("level").asText());
    assertEquals("biz", json.get("ctag").asText());
    assertEquals("hello world", json.get("msg").asText());
    assertEquals("app1", json.get("app").asText());
    assertEquals("site1", json.get("site").asText());
    assertEquals("group1", json.get("group").asText());
    assertEquals("tenant1", json.get("tenant").asText());
    assertEquals("test.json", json.get("item").asText());
    assertEquals(Thread.currentThread().getName(), json.get("tid").asText());
    // Expects an ISO date and time with a comma before three-digit milliseconds, then Z or a
    // ±hh:mm offset.
    assertTrue(json.get("ts").asText().matches(
        "\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d,\\d{3}(Z|[+-]\\d\\d:\\d\\d)"));
  }

  @Test
  void logContextArgumentFillsUserAndIdsAndNoContextLeavesThemOut() throws Exception {
    // The message has no placeholder, so the LogContext argument does not change msg.
    JsonNode json = logOne(logger -> logger.info("with context", context()));
    assertEquals("u1", json.get("uid").asText());
    assertEquals("jdoe", json.get("uname").asText());
    assertEquals("c1", json.get("corrid").asText());
    assertEquals("r1", json.get("reqid").asText());
    assertEquals("d1", json.get("did").asText());
    assertEquals("with context", json.get("msg").asText());

    // Without a LogContext, marker or throwable, these keys are expected to be absent rather than
    // written empty.
    JsonNode without = logOne(logger -> logger.info("plain {}", "arg"));
    for (String key : new String[] {"uid", "uname", "corrid", "reqid", "did", "ctag",
        "exception"}) {
      assertFalse(without.has(key), key);
    }
  }

  @Test
  void categoryMarkersGiveCtagAndOtherMarkersNone() throws Exception {
    // Each category's marker from MarkerFactory.of must yield that marker's own name as ctag; a
    // marker made by SLF4J's own factory yields no ctag.
    for (LogCategory category : LogCategory.values()) {
      JsonNode json = logOne(logger -> logger.warn(MarkerFactory.of(category), "m"));
      assertEquals(category.getMarker().getName(), json.get("ctag").asText());
    }
    JsonNode other = logOne(logger -> logger.warn(
        org.slf4j.MarkerFactory.getMarker("custom"), "m"));
    assertNull(other.get("ctag"));
  }

  @Test
  void mdcEntriesBecomeKeysButNeverReplaceStandardFields() throws Exception {
    MDC.put("orderId", "42");
    // An MDC key named like a standard field must not replace it, and an MDC entry with an empty
    // value is expected to be left out.
    MDC.put("msg", "from mdc");
    MDC.put("empty", "");
    JsonNode json = logOne(logger -> logger.info("real message"));
    assertEquals("42", json.get("orderId").asText());
    assertEquals("real message", json.get("msg").asText());
    assertFalse(json.has("empty"));
  }

  @Test
  void exceptionGivesTheWholeStackTrace() throws Exception {
    Exception cause = new IllegalArgumentException("root cause");
    // The exception as last argument of error becomes the event's throwable, so the field holds
    // the whole trace, including the Caused by section and frames from this test class.
    JsonNode json = logOne(logger -> logger.error("failed", new RuntimeException("outer", cause)));
    String trace = json.get("exception").asText();
    assertTrue(trace.startsWith("java.lang.RuntimeException: outer"), trace);
    assertTrue(trace.contains("Caused by: java.lang.IllegalArgumentException: root cause"), trace);
    assertTrue(trace.contains("at " + getClass().getName()), trace);
  }

  @Test
  void hostIsTheAddressWhenHostnamePropertyNamesLocalhost() throws Exception {
    try {
      // With HOSTNAME naming a localhost, host is expected to be the local IP address; after the
      // property is cleared in finally, the local host name.
      System.setProperty("HOSTNAME", "localhost.localdomain");
      JsonNode json = MAPPER.readTree(log(new EvsJsonEncoder(), logger -> logger.info("m")));
      assertEquals(InetAddress.getLocalHost().getHostAddress(), json.get("host").asText());
    } finally {
      System.clearProperty("HOSTNAME");
    }
    JsonNode json = MAPPER.readTree(log(new EvsJsonEncoder(), logger -> logger.info("m")));
    assertEquals(InetAddress.getLocalHost().getHostName(), json.get("host").asText());
  }

  /**
   * LogConfiguration reads its properties once per JVM, so the lookup order is checked in a JVM
   * of its own: system property, then environment variable, then Logback context property.
   */
  @Test
  void configuredFieldsAreLookedUpInPropertyThenEnvironmentThenContextOrder() throws Exception {
    // Runs the same java binary with the current class path and EVS_APP set as a system property,
    // so app must come from the property even though environment and context also set it.
    ProcessBuilder builder = new ProcessBuilder(
        Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-DEVS_APP=sysApp", "-cp", System.getProperty("java.class.path"),
        ConfiguredFieldsMain.class.getName());
    // Dropping inherited EVS_ variables makes the result independent of the machine: site is set
    // only by environment and context, group only by context, tenant by nothing.
    builder.environment().keySet().removeIf(name -> name.startsWith("EVS_"));
    builder.environment().put("EVS_APP", "envApp");
    builder.environment().put("EVS_SITE", "envSite");
    // One merged stream is read to the end before waitFor, so the child cannot block on an unread
    // error pipe, and the assertion message shows all its output.
    builder.redirectErrorStream(true);
    Process process = builder.start();
    String output = new String(process.getInputStream().readAllBytes());
    assertEquals(0, process.waitFor(), output);
    // Text printed before the JSON line, such as Logback status messages, is skipped by parsing
    // from the last "{"ts"".
    JsonNode json = MAPPER.readTree(output.substring(output.lastIndexOf("{\"ts\"")));

    // Trace: app sysApp beats envApp and ctxApp, site envSite beats ctxSite, group has only
    // ctxGroup, and tenant has no source at all.
    assertEquals("sysApp", json.get("app").asText());
    assertEquals("envSite", json.get("site").asText());
    assertEquals("ctxGroup", json.get("group").asText());
    assertFalse(json.has("tenant"));
  }

  /** Runs in the child JVM: sets context properties as logback.xml would, then logs a line. */
  public static class ConfiguredFieldsMain {
    public static void main(String[] args) {
      // These context properties are the lowest-priority source; the parent process sets EVS_APP
      // and EVS_SITE higher up.
      LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
      context.putProperty("EVS_APP", "ctxApp");
      context.putProperty("EVS_SITE", "ctxSite");
      context.putProperty("EVS_GROUP", "ctxGroup");
      // print, not println, so stdout ends with exactly the encoder's own line and separator.
      System.out.print(log(new EvsJsonEncoder(), logger -> logger.info("configured")));
    }
  }
}
