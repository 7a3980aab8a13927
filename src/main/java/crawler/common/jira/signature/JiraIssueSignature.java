/*
 * Extends JiraSignature with four mutable strings, a REST URL, an issue key, an assignee and a
 * reporter, each held in a private field that is null until its setter is called and read back
 * unchanged by its getter.
 */
package crawler.common.jira.signature;

public class JiraIssueSignature extends JiraSignature {

  private String restUrl;
  private String issueKey;
  private String assignee;
  private String reporter;

  public String getRestUrl() {
    return restUrl;
  }

  public void setRestUrl(String restUrl) {
    this.restUrl = restUrl;
  }

  public String getIssueKey() {
    return issueKey;
  }

  public void setIssueKey(String issueKey) {
    this.issueKey = issueKey;
  }

  public String getAssignee() {
    return assignee;
  }

  public void setAssignee(String assignee) {
    this.assignee = assignee;
  }

  public String getReporter() {
    return reporter;
  }

  public void setReporter(String reporter) {
    this.reporter = reporter;
  }
}
