/*
 * Declares nine lowercase type names as enum constants, in this order.
 */
package crawler.common.jira.util;

public enum CustomFieldType {
  string, date, datetime, array, group, number, project, user, version

}
