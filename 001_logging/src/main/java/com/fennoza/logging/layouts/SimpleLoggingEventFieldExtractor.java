/*
 * Supplies the JSON encoder's field values from a Logback event, the running process and
 * LogConfiguration. Host, process id and line separator are computed once per instance; site,
 * tenant, group and application are read from LogConfiguration on each call. User, correlation,
 * request and discussion ids come from the first LogContext passed among the log call's arguments,
 * and a newly constructed LogContext is queried when there is none.
 */
package com.fennoza.logging.layouts;

import ch.qos.logback.classic.pattern.ThrowableProxyConverter;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.LoggingEvent;

import com.fennoza.logging.LogCategory;
import com.fennoza.logging.LogConfiguration;
import com.fennoza.logging.LogContext;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Optional;

import org.slf4j.LoggerFactory;

public class SimpleLoggingEventFieldExtractor implements
    LoggingEventFieldExtractor {

  private final String LINE_SEPARATOR = System.getProperty("line.separator");
  private final String HOST = getHostOrIp();
  /**
   * Takes the text before the first '@' of the runtime name, which on common JVMs is the process
   * id.
   */
  private final String PROCID = ManagementFactory.getRuntimeMXBean().getName()
      .split("@")[0];

  @Override
  public String getHost() {
    return HOST;
  }

  @Override
  public String getLineSeparator() {
    return LINE_SEPARATOR;
  }

  @Override
  public String getApp() {
    return LogConfiguration.getApplicationName();
  }

  @Override
  public String getProcid() {
    return PROCID;
  }

  @Override
  public String getStacktrace(LoggingEvent loggingEvent) {
    return createStacktraceString(loggingEvent);
  }

  @Override
  public String getTimestamp(LoggingEvent loggingEvent) {
    // A new formatter is made per call because SimpleDateFormat is not thread-safe; the pattern
    // puts milliseconds after a comma and ends with an ISO offset such as +02:00, or Z for zero
    // offset.
    return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss,SSSXXX")
        .format(new Date(loggingEvent.getTimeStamp()));
  }

  @Override
  public String getSeverity(LoggingEvent loggingEvent) {
    return loggingEvent.getLevel().toString();
  }

  @Override
  public String getMsg(LoggingEvent loggingEvent) {
    return loggingEvent.getFormattedMessage();
  }

  @Override
  public String getItem(LoggingEvent loggingEvent) {
    return loggingEvent.getLoggerName();
  }

  @Override
  public String getCategory(LoggingEvent loggingEvent) {
    return getLogCategory(loggingEvent);
  }

  @Override
  public String getUserId(LoggingEvent loggingEvent) {
    // Without a LogContext argument the result comes from a freshly constructed LogContext; the
    // same fallback applies to the other id getters below.
    return getLogContext(loggingEvent).orElseGet(LogContext::new).getUserId();
  }

  @Override
  public String getUserName(LoggingEvent loggingEvent) {
    return getLogContext(loggingEvent).orElseGet(LogContext::new)
        .getUserLogin();
  }

  @Override
  public String getCorrid(LoggingEvent loggingEvent) {
    return getLogContext(loggingEvent).orElseGet(LogContext::new)
        .getCorrelationId();
  }

  @Override
  public String getThreadid(LoggingEvent loggingEvent) {
    return loggingEvent.getThreadName();
  }

  @Override
  public String getSite() {
    return LogConfiguration.getSite();
  }

  @Override
  public String getTenant() {
    return LogConfiguration.getTenant();
  }

  @Override
  public String getGroup() {
    return LogConfiguration.getGroup();
  }

  @Override
  public String getReqid(LoggingEvent loggingEvent) {
    return getLogContext(loggingEvent).orElseGet(LogContext::new)
        .getRequestId();
  }

  @Override
  public String getDid(LoggingEvent loggingEvent) {
    return getLogContext(loggingEvent).orElseGet(LogContext::new)
        .getDiscussionId();
  }

  private String getLogCategory(LoggingEvent loggingEvent) {
    // Only a marker whose name is one of the category names counts; any other marker, or none,
    // yields null, which drops the category field.
    if (loggingEvent.getMarker() != null
        && LogCategory.isACategoryMarker(loggingEvent.getMarker().getName())) {
      return loggingEvent.getMarker().getName();
    }
    return null;
  }

  private String getHostOrIp() {
    try {
      String hostname = System.getProperty("HOSTNAME");
      // When the HOSTNAME system property contains "localhost", the local IP address is returned
      // in place of a name; otherwise the resolved host name is returned. A resolution failure is
      // logged and yields a fixed text value.
      if (hostname != null && hostname.contains("localhost")) {
        return InetAddress.getLocalHost().getHostAddress();
      } else {
        return InetAddress.getLocalHost().getHostName();
      }
    } catch (UnknownHostException e) {
      LoggerFactory.getLogger(SimpleLoggingEventFieldExtractor.class)
          .error("Error when trying to fetch the hostname.", e);
      return "unkown";
    }
  }

  private String createStacktraceString(LoggingEvent loggingEvent) {
    final IThrowableProxy tp = loggingEvent.getThrowableProxy();
    // No throwable yields "", which the encoder treats as an absent field.
    if (tp == null) {
      return "";
    }
    final ThrowableProxyConverter tpc = new ThrowableProxyConverter();
    // The "full" option makes the converter print every stack frame, and start() must run before
    // convert is called.
    tpc.setOptionList(Collections.singletonList("full"));
    tpc.start();
    return tpc.convert(loggingEvent);
  }

  // The first LogContext among the log call's arguments, if any
  protected Optional<LogContext> getLogContext(final LoggingEvent loggingEvent) {
    // A null or empty argument array returns empty at once; otherwise arguments that are not a
    // LogContext are skipped.
    if (loggingEvent.getArgumentArray() != null
        && loggingEvent.getArgumentArray().length > 0) {
      return Optional.ofNullable(
          (LogContext) Arrays.stream(loggingEvent.getArgumentArray())
              .filter(o -> o instanceof LogContext)
              .findFirst().orElse(null));
    }
    return Optional.empty();
  }
}
