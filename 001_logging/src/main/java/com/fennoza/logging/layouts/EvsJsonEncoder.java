/*
 * Encodes each Logback event as one JSON object followed by a line separator, with empty header
 * and footer, so the output holds one JSON document per line. encode asks a
 * LoggingEventFieldExtractor for each standard field, adds only non-empty values under the keys
 * from StandardJsonFields, then copies the thread's MDC entries whose keys are not standard keys.
 * The extractor is created lazily unless a subclass has already set the protected field.
 */
package com.fennoza.logging.layouts;

import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.encoder.EncoderBase;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import org.slf4j.MDC;

public class EvsJsonEncoder extends EncoderBase<LoggingEvent> {

  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
  private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
  protected LoggingEventFieldExtractor loggingEventFieldExtractor;

  protected LoggingEventFieldExtractor getLoggingEventFieldExtractor() {
    // A subclass may assign loggingEventFieldExtractor beforehand to supply different values;
    // every step of encode reads the extractor through this getter.
    if (loggingEventFieldExtractor == null) {
      loggingEventFieldExtractor = new SimpleLoggingEventFieldExtractor();
    }
    return loggingEventFieldExtractor;
  }

  private ObjectNode addToNodeIfNotNullNorEmpty(final ObjectNode jsonNode,
      final StandardJsonFields key, final String value) {
    return addToNodeIfNotNullNorEmpty(jsonNode, key.getField(), value);
  }

  private ObjectNode addToNodeIfNotNullNorEmpty(final ObjectNode jsonNode,
      final String key, final String value) {
    // Null and empty strings both drop the key instead of writing null or "", so, for instance, an
    // event without a throwable, whose stack trace is "", gets no exception field.
    if (value != null && !value.isEmpty()) {
      jsonNode.put(key, value);
    }
    return jsonNode;
  }

  @Override
  public byte[] headerBytes() {
    return EMPTY_BYTE_ARRAY;
  }

  @Override
  public byte[] encode(LoggingEvent event) {
    // Keys are added in this order and a Jackson ObjectNode keeps insertion order, so each line
    // lists the standard fields in this sequence, followed by the MDC keys.
    final ObjectNode jsonNodes = OBJECT_MAPPER.createObjectNode();
    addToNodeIfNotNullNorEmpty(jsonNodes, StandardJsonFields.TIMESTAMP,
        getLoggingEventFieldExtractor().getTimestamp(event));
    addToNodeIfNotNullNorEmpty(jsonNodes, StandardJsonFields.SEVERITY,
        getLoggingEventFieldExtractor().getSeverity(event));
    addToNodeIfNotNullNorEmpty(jsonNodes, StandardJsonFields.CATEGORY,
        getLoggingEventFieldExtractor().getCategory(event));
    addToNodeIfNotNullNorEmpty(jsonNodes, StandardJsonFields.MESSAGE,
        getLoggingEventFieldExtractor().getMsg(event));

    addToNodeIfNotNullNorEmpty(jsonNodes, StandardJsonFields.CORRELATION_ID,
        getLoggingEventFieldExtractor().getCorrid(event));
    addToNodeIfNotNullNorEmpty(jsonNodes, StandardJsonFields.REQUEST_ID,
        getLoggingEventFieldExtractor().getReqid(event));
    addToNodeIfNotNullNorEmpty(jsonNodes, StandardJsonFields.DISCUSSION_ID,
        getLoggingEventFieldExtractor().getDid(event));

    addToNodeIfNotNullNorEmpty(jsonNodes, StandardJsonFields.SITE,
        getLoggingEventFieldExtractor().getSite());
    addToNodeIfNotNullNorEmpty(jsonNodes, StandardJsonFields.TENANT,
        getLoggingEventFieldExtractor().getTenant());
    addToNodeIfNotNullNorEmpty(jsonNodes, StandardJsonFields.GROUP,
        getLoggingEventFieldExtractor().getGroup());
    addToNodeIfNotNullNorEmpty(jsonNodes, StandardJsonFields.HOST,
        getLoggingEventFieldExtractor().getHost());

    addToNodeIfNotNullNorEmpty(jsonNodes, StandardJsonFields.USER_ID,
        getLoggingEventFieldExtractor().getUserId(event));
    addToNodeIfNotNullNorEmpty(jsonNodes, StandardJsonFields.USER_NAME,
        getLoggingEventFieldExtractor().getUserName(event));

    addToNodeIfNotNullNorEmpty(jsonNodes, StandardJsonFields.APPLICATION,
        getLoggingEventFieldExtractor().getApp());
    addToNodeIfNotNullNorEmpty(jsonNodes, StandardJsonFields.ITEM,
        getLoggingEventFieldExtractor().getItem(event));

    addToNodeIfNotNullNorEmpty(jsonNodes, StandardJsonFields.PROCESS_ID,
        getLoggingEventFieldExtractor().getProcid());
    addToNodeIfNotNullNorEmpty(jsonNodes, StandardJsonFields.THREAD_ID,
        getLoggingEventFieldExtractor().getThreadid(event));

    addToNodeIfNotNullNorEmpty(jsonNodes, StandardJsonFields.EXCEPTION,
        getLoggingEventFieldExtractor().getStacktrace(event));
    addAllNodesFromMDC(jsonNodes);

    // String.getBytes() without a charset argument uses the platform default encoding.
    return (jsonNodes.toString()
        + getLoggingEventFieldExtractor().getLineSeparator()).getBytes();
  }

  private void addAllNodesFromMDC(ObjectNode jsonNodes) {
    Map<String, String> contextMap = Optional.ofNullable(
            MDC.getCopyOfContextMap())
        .orElseGet(Collections::emptyMap);
    // MDC entries never override the standard fields
    for (Map.Entry<String, String> entry : contextMap.entrySet()) {
      // For example, an MDC key "msg" maps to MESSAGE and is skipped, while "tx" maps to nothing
      // and is added if its value is non-empty.
      if (StandardJsonFields.get(entry.getKey()) == null) {
        addToNodeIfNotNullNorEmpty(jsonNodes, entry.getKey(), entry.getValue());
      }
    }
  }

  @Override
  public byte[] footerBytes() {
    return EMPTY_BYTE_ARRAY;
  }

}
