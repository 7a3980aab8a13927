package crawler.common.jira.security;

/**
 * Group / User pojo
 */
public class User extends Holder {
}
