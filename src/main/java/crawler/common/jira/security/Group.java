/*
 * Subclasses Holder without adding members, so Group carries only what Holder defines.
 */
package crawler.common.jira.security;

public class Group extends Holder {
}
