package crawler.common.jira.delegate;

import com.google.common.annotations.VisibleForTesting;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.config.CrawlConfigException;
import crawler.common.jira.signature.JiraIssuePageSignature;
import crawler.common.jira.signature.JiraIssueSignature;
import crawler.common.jira.signature.JiraSignature;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.function.Function;

/**
 * Jira operations used by the crawler: loading fields, permission schemes and projects, turning
 * URLs into signatures, and building Content for the root, projects, issues, comments, attachments
 * and work logs. Two lookups report absence with null rather than an exception, so callers must
 * check for null: getIssuePageSignature for the root URL, and getIssueSignature when no signature
 * can be extracted. getValueFromFields returns an Optional, which may be empty. Setup failures in
 * validateAndSetRestURL, loadIssueFields and loadPermissionSchemes are reported as
 * ComponentInitException. validateStartLinks reports CrawlConfigException instead. The create
 * methods for issues, comments, attachments and work logs take the issue key, the project key and
 * the project's updated timestamp along with the raw map. setAttachmentFunction replaces the
 * function that turns attachment bytes into a Callable yielding an InputStream, and is meant for
 * tests only. shutdown closes the HTTP client the delegate holds.
 */
public interface JiraDelegate {

    /**
     * Retrieves the value of the specified fields map for the given label.
     *
     * @param fieldMap
     * @param label
     * @return
     */
    Optional<String> getValueFromFields(Map<String, Object> fieldMap, String label);

    /**
     * Makes sure that the given rest URL is valid.
     *
     * @throws ComponentInitException
     */
    void validateAndSetRestURL() throws ComponentInitException;

    /**
     * Load the map of custom fields available in JIRA.
     *
     * @throws ComponentInitException
     */
    void loadIssueFields() throws ComponentInitException;

    /**
     * Sets the project links using the given project key from the JIRA REST API.
     *
     * @param content
     * @param startAt
     * @param signature
     * @throws UnsupportedEncodingException
     */
    void setProjectLinks(Content content, int startAt, JiraSignature signature) throws UnsupportedEncodingException;

    /**
     * Returns the hashmap with the project content.
     *
     * @param projectKey
     * @return
     * @throws Exception
     */
    Map<String, Object> getProject(String projectKey) throws Exception;

    /**
     * Sets the ACLs for the given JIRA signature.
     *
     * @param signature
     * @param project
     * @throws Exception
     */
    void setACLs(JiraSignature signature, Map<String, Object> project) throws Exception;

    /**
     * Returns the hashmap with the content for the given issue key from the JIRA REST API.
     *
     * @param issueKey
     * @param signature
     * @return
     * @throws Exception
     */
    Map<String, Object> getIssue(String issueKey, JiraIssueSignature signature) throws Exception;

    /**
     * Sets the issue links using the given issue key from the JIRA REST API.
     *
     * @param content
     * @param signature
     */
    void setIssueLinks(Content content, JiraIssueSignature signature);

    /**
     * Sets the issue attachments using the given issue key from the JIRA REST API.
     *
     * @param content
     * @param issueKey
     * @param signature
     * @throws Exception
     */
    void setIssueAttachments(Content content, String issueKey, JiraIssueSignature signature) throws Exception;

    /**
     * Sets the issue comments using the given issue key from the JIRA REST API.
     *
     * @param content
     * @param issueKey
     * @param signature
     * @throws Exception
     */
    void setIssueComments(Content content, String issueKey, JiraIssueSignature signature) throws Exception;

    /**
     * Sets the issue worklogs using the given issue key from the JIRA REST API.
     *
     * @param content
     * @param issueKey
     * @param signature
     * @throws Exception
     */
    void setIssueWorkLogs(Content content, String issueKey, JiraIssueSignature signature) throws Exception;

    /**
     * Returns the comment from the given signature.
     *
     * @param signature
     * @return
     * @throws Exception
     */
    Map<String, Object> getComment(JiraIssueSignature signature) throws Exception;

    /**
     * Returns the attachment from the given signature.
     *
     * @param signature
     */
    Map<String, Object> getAttachment(JiraIssueSignature signature) throws Exception;

    /**
     * Returns the workLog from the given signature.
     *
     * @param signature
     */
    Map<String, Object> getWorkLog(JiraIssueSignature signature) throws Exception;

    /**
     * Validates the start links configuration.
     *
     * @throws CrawlConfigException
     */
    void validateStartLinks() throws CrawlConfigException;

    /**
     * Sets metacontens and links of the root url.
     *
     * @param content
     * @throws Exception
     */
    void setRootLinks(Content content) throws Exception;

    /**
     * Returns the signature of the given URL. If the given URL is the root URL it returns NULL.
     *
     * @param url
     * @return
     */
    JiraIssuePageSignature getIssuePageSignature(String url);

    /**
     * Sets the issue page metadata and links.
     *
     * @param urlToUse
     * @param content
     * @param signature
     * @throws Exception
     */
    void setIssuePageLinks(String urlToUse, Content content, JiraIssuePageSignature signature) throws Exception;

    /**
     * Returns the signature for the given url. Null if the signature can't be extracted.
     *
     * @param url
     * @return
     */
    JiraIssueSignature getIssueSignature(String url);

    /**
     * Creates a content object for the given metadata for the root url.
     *
     * @param url
     * @return
     */
    Content createRootContent(String url);

    /**
     * Creates a content object to be later processed by another component such as setProjectLinks.
     *
     * @param url
     * @param projectKey
     * @param projectContent
     * @return
     */
    Content createProjectContent(String url, String projectKey, Map<String, Object> projectContent);

    /**
     * Creates a content object to be later processed by another component such as populateMetadata.
     *
     * @param url
     * @param issueKey
     * @param issueContent
     * @param projectUpdatedTimestamp
     * @param projectKey
     * @return
     * @throws Exception
     */
    Content createIssueContent(String url,
                               String issueKey,
                               Map<String, Object> issueContent,
                               long projectUpdatedTimestamp,
                               String projectKey) throws Exception;

    /**
     * Creates a content object to be later processed by another component such as populateMetadata.
     *
     * @param url
     * @param issueKey
     * @param commentContent
     * @param projectUpdatedTimestamp
     * @param projectKey
     * @return
     * @throws Exception
     */
    Content createCommentContent(String url,
                                 String issueKey,
                                 Map<String, Object> commentContent,
                                 long projectUpdatedTimestamp,
                                 String projectKey) throws Exception;

    /**
     * Overrides the attachment function Only use for testing purposes.
     *
     * @param attachmentFunction
     */
    @VisibleForTesting
    void setAttachmentFunction(Function<byte[], Callable<InputStream>> attachmentFunction);

    /**
     * Creates a content object to be later processed by another component such as populateMetadata.
     *
     * @param url
     * @param issueKey
     * @param attachmentContent
     * @param projectUpdatedTimestamp
     * @param projectKey
     * @return
     * @throws Exception
     */
    Content createAttachmentContent(String url,
                                    String issueKey,
                                    Map<String, Object> attachmentContent,
                                    long projectUpdatedTimestamp,
                                    String projectKey) throws Exception;

    /**
     * Creates a content object to be later processed by another component such as populateMetadata.
     *
     * @param url
     * @param issueKey
     * @param workLogContent
     * @param projectUpdatedTimestamp
     * @param projectKey
     * @return
     * @throws Exception
     */
    Content createWorkLogContent(String url,
                                 String issueKey,
                                 Map<String, Object> workLogContent,
                                 long projectUpdatedTimestamp,
                                 String projectKey) throws Exception;

    /**
     * Loads the available permission schemes and their associated grants in Jira.
     *
     * @throws ComponentInitException
     */
    void loadPermissionSchemes() throws ComponentInitException;

    /**
     * Return the project key for the given id.
     *
     * @param projectId
     */
    String getProjectKey(String projectId) throws Exception;

    /**
     * Returns the permission scheme id of the given project.
     *
     * @param projectKey
     * @return
     * @throws Exception
     */
    Integer getProjectPermissionSchemeId(String projectKey) throws Exception;

    /**
     * Returns the user for the given account id.
     *
     * @param accountId
     * @return
     * @throws Exception
     */
    Map<String, Object> getUser(String accountId) throws Exception;

    /**
     * Shutsdown the http client of the delegate.
     */
    void shutdown();
}
