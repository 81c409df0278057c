/*
 * Reads the user id and login for a logging event from its log context, and reports "Unknown" for
 * both when no context is found.
 */
package com.fennoza.logging.spring.layouts;

import ch.qos.logback.classic.spi.LoggingEvent;

import com.fennoza.logging.LogContext;
import com.fennoza.logging.layouts.SimpleLoggingEventFieldExtractor;

public class SpringLoggingEventFieldExtractor extends SimpleLoggingEventFieldExtractor {

    @Override
    public String getUserId(LoggingEvent loggingEvent){
        // orElse evaluates its argument eagerly, so a placeholder context is built on every
        // lookup, even when a real context exists.
        return getLogContext(loggingEvent).orElse(getUnknownContextLogin()).getUserId();
    }

    @Override
    public String getUserName(LoggingEvent loggingEvent) {
        return getLogContext(loggingEvent).orElse(getUnknownContextLogin()).getUserLogin();
    }

    private LogContext getUnknownContextLogin(){
        LogContext ctx = new LogContext();
        ctx.setUserId("Unknown");
        ctx.setUserLogin("Unknown");
        return ctx;
    }
}
