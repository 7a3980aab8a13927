/*
 * Mutable bean holding a project key, a lead and a permission scheme id, set and read back through
 * plain setters and getters.
 */
package crawler.common.jira.signature;

public class JiraSignature {

  private String projectKey;
  /**
   * Starts at -1 rather than Java's default 0 until setPermissionSchemeId runs.
   */
  private int permissionSchemeId = -1;
  private String lead;

  public String getProjectKey() {
    return projectKey;
  }

  public void setProjectKey(String projectKey) {
    this.projectKey = projectKey;
  }

  public int getPermissionSchemeId() {
    return permissionSchemeId;
  }

  public void setPermissionSchemeId(int permissionSchemeId) {
    this.permissionSchemeId = permissionSchemeId;
  }

  public String getLead() {
    return lead;
  }

  public void setLead(String lead) {
    this.lead = lead;
  }
}
