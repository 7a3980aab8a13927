package crawler.common.jira.security;

/**
 * A holder of a permission: a group, a user, a project role, or a simple type such as assignee or anyone
 */
public class Holder {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
