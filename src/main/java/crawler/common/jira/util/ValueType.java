/*
 * Shapes of custom field values, selecting how setCustomField indexes each one.
 */
package crawler.common.jira.util;

public enum ValueType {
    PRIMITIVE,
    ARRAY,
    OBJECT,
    LABEL,
    LIST_CASCADING;
}
