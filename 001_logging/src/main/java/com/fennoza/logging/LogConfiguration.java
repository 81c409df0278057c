/*
 * Holds four process-wide identity values (application, site, group, tenant) that the JSON
 * extractor writes on every log line. Each is resolved once at class load from a system property,
 * then an environment variable, then a Logback context property, and the setters let code override
 * them. A getter that finds null asks refreshPropertyIfContextIsLoaded for another lookup and, if
 * that yields a value, stores it through the matching setter.
 */
package com.fennoza.logging;

import ch.qos.logback.classic.LoggerContext;

import java.util.Optional;

import org.slf4j.LoggerFactory;

/**
 * Class that can be used to set the relevant configuration properties. These
 * values will be configured for every log line generated. If a property is
 * missing in the logging configuration, the property will be looked for in the
 * following order: System.getProperty() -> System.getenv() ->
 * loggerContext.getProperty().
 */
public class LogConfiguration {

  private LogConfiguration() {
    // Prevent instantiation
  }

  /**
   * Declared before the property fields so it is already set when their initializers call
   * initProperty; static fields initialize in textual order, so moving it below them would make
   * those calls skip the context lookup.
   */
  private static LoggerContext loggerContext = (LoggerContext) LoggerFactory
      .getILoggerFactory();
  private static String applicationName = LogConfiguration.initProperty(
      "EVS_APP");
  private static String site = LogConfiguration.initProperty("EVS_SITE");
  private static String group = LogConfiguration.initProperty("EVS_GROUP");
  private static String tenant = LogConfiguration.initProperty("EVS_TENANT");

  public static String getApplicationName() {
    if (applicationName == null) {
      refreshPropertyIfContextIsLoaded("EVS_APP").ifPresent(
          LogConfiguration::setApplicationName);
    }
    return applicationName;
  }

  public static void setApplicationName(String applicationName) {
    LogConfiguration.applicationName = applicationName;
  }

  public static String getSite() {
    if (site == null) {
      refreshPropertyIfContextIsLoaded("EVS_SITE").ifPresent(
          LogConfiguration::setSite);
    }
    return site;
  }

  public static void setSite(String site) {
    LogConfiguration.site = site;
  }

  public static String getGroup() {
    if (group == null) {
      refreshPropertyIfContextIsLoaded("EVS_GROUP").ifPresent(
          LogConfiguration::setGroup);
    }
    return group;
  }

  public static void setGroup(String group) {
    LogConfiguration.group = group;
  }

  public static String getTenant() {
    if (tenant == null) {
      refreshPropertyIfContextIsLoaded("EVS_TENANT").ifPresent(
          LogConfiguration::setTenant);
    }
    return tenant;
  }

  public static void setTenant(String tenant) {
    LogConfiguration.tenant = tenant;
  }

  /**
   * Returns the first non-null of the three sources; for example, with both a -DEVS_SITE system
   * property and an EVS_SITE environment variable set, the system property wins. Returns null when
   * no source has the name.
   */
  private static String initProperty(final String propertyName) {
    if (System.getProperty(propertyName) != null) {
      return System.getProperty(propertyName);
    } else if (System.getenv(propertyName) != null) {
      return System.getenv(propertyName);
    } else if (loggerContext != null && loggerContext.getProperty(
        propertyName) != null) {
      return loggerContext.getProperty(propertyName);
    }
    return null;
  }

  private static Optional<String> refreshPropertyIfContextIsLoaded(
      final String propertyName) {
    // Looks again only while no context is stored: it then stores the factory's context and
    // repeats the lookup. Otherwise it returns empty, so the calling getter keeps its current
    // value.
    if (loggerContext == null && LoggerFactory.getILoggerFactory()
        != null) {
      loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
      return Optional.ofNullable(LogConfiguration.initProperty(propertyName));
    }
    return Optional.empty();
  }

}
