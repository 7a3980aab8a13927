/*
 * Extends JiraSignature with a mutable startAt integer, zero until set.
 */
package crawler.common.jira.signature;

public class JiraIssuePageSignature extends JiraSignature {

  private int startAt;

  public int getStartAt() {
    return startAt;
  }

  public void setStartAt(int startAt) {
    this.startAt = startAt;
  }
}
