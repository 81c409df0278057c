/*
 * Makes the inherited JSON encoder read logging-event fields through a
 * SpringLoggingEventFieldExtractor.
 */
package com.fennoza.logging.spring.layouts;

import com.fennoza.logging.layouts.EvsJsonEncoder;
import com.fennoza.logging.layouts.LoggingEventFieldExtractor;

public class EvsSpringJsonEncoder extends EvsJsonEncoder {

    @Override
    protected LoggingEventFieldExtractor getLoggingEventFieldExtractor(){
        // The extractor is created on the first call, and later calls return that same instance.
        if(loggingEventFieldExtractor == null){
            loggingEventFieldExtractor = new SpringLoggingEventFieldExtractor();
        }
        return loggingEventFieldExtractor;
    }
}
