/*
 * Maps each standard field to the JSON key the encoder writes, and back from key to constant, so
 * the encoder can tell whether an MDC key would clash with a standard field.
 */
package com.fennoza.logging.layouts;

import java.util.HashMap;
import java.util.Map;

/**
 * Enum containing the names of the standard fields that will be
 * written to each log line.
 */
enum StandardJsonFields {
  TIMESTAMP("ts"),
  SEVERITY("level"),
  CATEGORY("ctag"),
  MESSAGE("msg"),
  CORRELATION_ID("corrid"),
  REQUEST_ID("reqid"),
  DISCUSSION_ID("did"),
  SITE("site"),
  TENANT("tenant"),
  GROUP("group"),
  HOST("host"),
  USER_ID("uid"),
  USER_NAME("uname"),
  APPLICATION("app"),
  ITEM("item"),
  PROCESS_ID("pid"),
  THREAD_ID("tid"),
  EXCEPTION("exception");

  private static final Map<String, StandardJsonFields> LOOKUP = new HashMap<>();

  static {
    // Keys must stay distinct, since a repeated key would overwrite the earlier entry; get returns
    // null for any key not listed here.
    for (StandardJsonFields value : StandardJsonFields.values()) {
      LOOKUP.put(value.getField(), value);
    }
  }

  private final String field;

  StandardJsonFields(String field) {
    this.field = field;
  }

  public String getField() {
    return field;
  }

  public static StandardJsonFields get(final String field) {
    return LOOKUP.get(field);
  }
}
