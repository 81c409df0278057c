/*
 * Ties each log category to an SLF4J marker fetched by name; the JSON extractor later checks an
 * event's marker name with isACategoryMarker to fill the category field.
 */
package com.fennoza.logging;

import java.util.Arrays;

import org.slf4j.Marker;

public enum LogCategory {
  DEFAULT(org.slf4j.MarkerFactory.getMarker("Default")),
  PERFORMANCE(org.slf4j.MarkerFactory.getMarker("perf")),
  SECURITY(org.slf4j.MarkerFactory.getMarker("sec")),
  CONFIGURATION(org.slf4j.MarkerFactory.getMarker("config")),
  INSTALLATION(org.slf4j.MarkerFactory.getMarker("install")),
  VERSION(org.slf4j.MarkerFactory.getMarker("version")),
  BUSINESS(org.slf4j.MarkerFactory.getMarker("biz"));

  private Marker marker;

  LogCategory(Marker marker) {
    this.marker = marker;
  }

  public Marker getMarker() {
    return marker;
  }

  /**
   * The names listed here are the seven marker names above, so a new constant needs its name added
   * to this list too.
   */
  public static boolean isACategoryMarker(String name) {
    return name != null && Arrays.asList("Default", "perf", "sec", "biz",
        "config", "install", "version").contains(name);
  }
}
