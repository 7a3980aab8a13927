/*
 * Holds crawl run settings in one mutable bean: base and REST URLs, start links, credentials,
 * timeout, retry timing, paging, thread and cache counts, which content kinds to index, issue
 * field names, size bounds and the security-trimming switch. Each field is set and read only
 * through its plain setter and getter, with no validation and no defaults beyond Java's 0, false
 * and null.
 */
package crawler.common.jira.util;

import java.util.List;

public class JiraContext {

  /**
   * The unit comes from the name only; the setter stores any int unchanged, including zero or
   * negative values.
   */
  private int timeoutMillis;
  private int threadCount;
  private boolean diagnosticMode;
  private int cacheSize;
  private String baseURL;
  /**
   * No unit is fixed in this class; retryDelay and stopRetry are longs, while timeoutMillis is an
   * int.
   */
  private long retryDelay;
  private int pageSize;
  /**
   * The five index switches are independent of one another, and each is false until its setter
   * runs, so a fresh context has every one off.
   */
  private boolean indexProjects;
  private boolean indexIssues;
  private boolean indexComments;
  private boolean indexAttachments;
  private boolean indexWorklogs;
  /**
   * The array reference itself is stored and returned, so edits a caller makes to it after
   * setIssueFields, or through getIssueFields, change the value held here.
   */
  private String[] issueFields;
  /**
   * Nothing keeps minSizeBytes at or below maxSizeBytes, and both start at 0.
   */
  private int maxSizeBytes;
  private int minSizeBytes;
  private boolean securityTrimmingEnabled;
  private String jiraRestURL;
  /**
   * Kept as the same List instance that was passed in, with no copy, so changes made outside show
   * through getStartLinks.
   */
  private List<String> startLinks;
  private String username;
  /**
   * Stored as a plain String and returned as is by getPassword.
   */
  private String password;
  private long stopRetry;

  public int getTimeoutMillis() {
    return timeoutMillis;
  }

  public void setTimeoutMillis(int timeoutMillis) {
    this.timeoutMillis = timeoutMillis;
  }

  public int getThreadCount() {
    return threadCount;
  }

  public void setThreadCount(int threadCount) {
    this.threadCount = threadCount;
  }

  public boolean isDiagnosticMode() {
    return diagnosticMode;
  }

  public void setDiagnosticMode(boolean diagnosticMode) {
    this.diagnosticMode = diagnosticMode;
  }

  public int getCacheSize() {
    return cacheSize;
  }

  public void setCacheSize(int cacheSize) {
    this.cacheSize = cacheSize;
  }

  public String getBaseURL() {
    return baseURL;
  }

  public void setBaseURL(String baseURL) {
    this.baseURL = baseURL;
  }

  public long getRetryDelay() {
    return retryDelay;
  }

  public void setRetryDelay(long retryDelay) {
    this.retryDelay = retryDelay;
  }

  public int getPageSize() {
    return pageSize;
  }

  public void setPageSize(int pageSize) {
    this.pageSize = pageSize;
  }

  public boolean isIndexProjects() {
    return indexProjects;
  }

  public void setIndexProjects(boolean indexProjects) {
    this.indexProjects = indexProjects;
  }

  public boolean isIndexIssues() {
    return indexIssues;
  }

  public void setIndexIssues(boolean indexIssues) {
    this.indexIssues = indexIssues;
  }

  public boolean isIndexComments() {
    return indexComments;
  }

  public void setIndexComments(boolean indexComments) {
    this.indexComments = indexComments;
  }

  public boolean isIndexAttachments() {
    return indexAttachments;
  }

  public void setIndexAttachments(boolean indexAttachments) {
    this.indexAttachments = indexAttachments;
  }

  public boolean isIndexWorklogs() {
    return indexWorklogs;
  }

  public void setIndexWorklogs(boolean indexWorklogs) {
    this.indexWorklogs = indexWorklogs;
  }

  public String[] getIssueFields() {
    return issueFields;
  }

  public void setIssueFields(String[] issueFields) {
    this.issueFields = issueFields;
  }

  public int getMaxSizeBytes() {
    return maxSizeBytes;
  }

  public void setMaxSizeBytes(int maxSizeBytes) {
    this.maxSizeBytes = maxSizeBytes;
  }

  public int getMinSizeBytes() {
    return minSizeBytes;
  }

  public void setMinSizeBytes(int minSizeBytes) {
    this.minSizeBytes = minSizeBytes;
  }

  public boolean isSecurityTrimmingEnabled() {
    return securityTrimmingEnabled;
  }

  public void setSecurityTrimmingEnabled(boolean securityTrimmingEnabled) {
    this.securityTrimmingEnabled = securityTrimmingEnabled;
  }

  public String getJiraRestURL() {
    return jiraRestURL;
  }

  public void setJiraRestURL(String jiraRestURL) {
    this.jiraRestURL = jiraRestURL;
  }

  public List<String> getStartLinks() {
    return startLinks;
  }

  public void setStartLinks(List<String> startLinks) {
    this.startLinks = startLinks;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public long getStopRetry() {
    return stopRetry;
  }

  public void setStopRetry(long stopRetry) {
    this.stopRetry = stopRetry;
  }
}
