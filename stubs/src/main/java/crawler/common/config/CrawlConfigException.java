/*
 * Stand-in for the connector platform's class of the same name (the platform is not in this repository).
 */
package crawler.common.config;

import java.util.Map;
import java.util.stream.Collectors;

/**
 * A datasource's config is invalid: the message names each field in error, as "field: message".
 */
public class CrawlConfigException extends Exception {

    public CrawlConfigException(String field, String message) {
        super(field + ": " + message);
    }

    public CrawlConfigException(Map<String, String> messagesByField, Throwable cause) {
        super(messagesByField.entrySet().stream()
                .map(e -> e.getKey() + ": " + e.getValue())
                .collect(Collectors.joining("; ")), cause);
    }
}
