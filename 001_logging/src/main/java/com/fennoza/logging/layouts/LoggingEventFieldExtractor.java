/*
 * Defines the values the JSON encoder writes for each log line: methods that take a LoggingEvent
 * derive per-event data, the others return values that are fixed for the process or its
 * configuration. A null or empty result makes the encoder leave that field out.
 */
package com.fennoza.logging.layouts;

import ch.qos.logback.classic.spi.LoggingEvent;

public interface LoggingEventFieldExtractor {

  String getHost();

  String getLineSeparator();

  String getApp();

  String getProcid();

  String getStacktrace(LoggingEvent loggingEvent);

  String getTimestamp(LoggingEvent loggingEvent);

  String getSeverity(LoggingEvent loggingEvent);

  String getMsg(LoggingEvent loggingEvent);

  String getItem(LoggingEvent loggingEvent);

  String getCategory(LoggingEvent loggingEvent);

  String getUserId(LoggingEvent loggingEvent);

  String getUserName(LoggingEvent loggingEvent);

  String getCorrid(LoggingEvent loggingEvent);

  String getThreadid(LoggingEvent loggingEvent);

  String getSite();

  String getTenant();

  String getGroup();

  String getReqid(LoggingEvent loggingEvent);

  String getDid(LoggingEvent loggingEvent);
}
