package crawler.fetch.impl.jira;

import com.google.common.annotations.VisibleForTesting;
import com.ixsadex.connectors.anda.type.JiraConfig;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.jira.delegate.JiraDelegate;
import crawler.common.jira.delegate.impl.JiraDelegateImpl;
import crawler.common.jira.http.JiraHttpClient;
import crawler.common.jira.http.impl.DefaultJiraHttpClientImpl;
import crawler.common.jira.signature.JiraIssuePageSignature;
import crawler.common.jira.signature.JiraIssueSignature;
import crawler.common.jira.signature.JiraSignature;
import crawler.common.jira.util.JiraContext;
import crawler.common.splitter.Splitter;
import crawler.fetch.Fetcher;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The fetcher implementation responsible to fetch from jira REST API.
 */

public class JiraFetcher implements Fetcher {

    /**
     * the logger
     */
    private Logger logger = LoggerFactory.getLogger(JiraFetcher.class);

    /**
     * The core context object.
     */
    private JiraContext context;

    /**
     * the core delegate to fetch from JIRA rest API.
     */
    private JiraDelegate jiraDelegate;

    /**
     * the client library for Web access
     */
    private JiraHttpClient httpClient;

    /**
     * The different types of URLs for JIRA content.
     */
    public enum TYPE {
        /**
         * UNKNOWN makes fetch throw, INITIAL_URL goes to fetchRoot, and every other value maps to
         * exactly one fetch method. Declaration order has no effect; getType fixes the matching
         * order.
         */
        INITIAL_URL, PROJECT, ISSUE, COMMENT, WORKLOG, ATTACHMENT, UNKNOWN, ATTACHMENT_PAGE, COMMENT_PAGE, WORKLOG_PAGE, ISSUE_PAGE
    }

    /**
     * HTTP URL prefix Pattern
     */
    public static String BASE_PATTERN = "(http://|https://)(.*)/browse/([a-zA-Z0-9]+)";

    /**
     * Regex pattern for JIRA root
     */
    public static final Pattern ROOT_PATTERN = Pattern.compile("(http://|https://)([^/]+)/?$");

    /**
     * Regex pattern for JIRA project (.../browse/PROJECTKEY)
     */
    public static final Pattern PROJECT_PATTERN = Pattern.compile(BASE_PATTERN);

    /**
     * Regex pattern for JIRA Issues
     */
    public static final Pattern ISSUES_PATTERN = Pattern.compile(BASE_PATTERN + "-[a-zA-Z0-9]+");

    /**
     * Regex pattern for JIRA Comments
     */
    public static final Pattern COMMENT_PATTERN = Pattern.compile(BASE_PATTERN + "-[a-zA-Z0-9]+\\?focusedCommentId=[0-9]+");

    /**
     * Regex pattern for JIRA work logs
     */
    public static final Pattern WORK_LOG_PATTERN = Pattern.compile(BASE_PATTERN + "-[a-zA-Z0-9]+\\?focusedWorklogId=[0-9]+");

    /**
     * Regex pattern for JIRA Attachments
     */
    public static final Pattern ATTACHMENT_PATTERN = Pattern.compile("^.*/secure/attachment/[0-9]+/(.)+");

    /**
     * Regex pattern for JIRA issue pages (/search?jql=...&amp;startAt=...&amp;maxResults=...)
     */
    public static final Pattern ISSUES_PAGE_PATTERN = Pattern.compile(".*/search\\?jql=.*startAt=.*maxResults=.*");

    /**
     * Regex pattern for JIRA attachment page (.../issue/[0-9]+?fields=attachment)
     */
    public static final Pattern ATTACHMENT_PAGE_PATTERN = Pattern.compile(".*/issue/[0-9]+\\?fields=attachment");

    /**
     * Regex pattern for JIRA comment pages (.../issue/[0-9]+/comment)
     */
    public static final Pattern COMMENT_PAGE_PATTERN = Pattern.compile(".*/issue/[0-9]+/comment");

    /**
     * Regex pattern for JIRA worklog pages (.../issue/[0-9]+/worklog)
     */
    public static final Pattern WORK_LOG_PAGE_PATTERN = Pattern.compile(".*/issue/[0-9]+/worklog");

    /**
     * default constructor
     */
    public JiraFetcher() {
    }

    /**
     * Creates a fetcher using the given HTTP client.
     */
    public JiraFetcher(JiraHttpClient httpClient) {
        // With a client injected here, buildDelegate never builds the default one.
        this.httpClient = httpClient;
    }

    /**
     * the configuration API splitter setting
     */
    private Splitter splitter;

    /**
     * build the context object
     * 
     * @param config
     * @return context
     */
    private JiraContext buildContext(CrawlConfig.View config) {
        JiraContext context = new JiraContext();
        context.setTimeoutMillis(config.getInteger("timeoutMS"));
        context.setThreadCount(config.getThreadCount());
        // diagnosticMode, the trimming switch and startLinks come from global settings. Everything
        // else comes from this component's view.
        context.setDiagnosticMode(config.getGlobalBoolean("diagnosticMode"));
        context.setCacheSize(config.getInteger("cacheSize"));
        // If retryDelay is not configured, it falls back to JiraConfig.RETRY_DELAY_DEFAULT.
        context.setRetryDelay(config.getLong("retryDelay", Long.valueOf(JiraConfig.RETRY_DELAY_DEFAULT)));
        context.setPageSize(config.getInteger("maxResults"));
        // Index flag defaults: projects off; issues, comments and attachments on; worklogs off.
        context.setIndexProjects(config.getBoolean("index_projects", false));
        context.setIndexIssues(config.getBoolean("index_issues", true));
        context.setIndexComments(config.getBoolean("index_comments", true));
        context.setIndexAttachments(config.getBoolean("index_attachments", true));
        context.setIndexWorklogs(config.getBoolean("index_worklogs", false));
        context.setIssueFields(config.getStringArray("issueFieldsToIndex", new String[]{}));
        context.setMinSizeBytes(config.getInteger("minSizeBytes"));
        context.setMaxSizeBytes(config.getInteger("maxSizeBytes"));
        // Trimming is on whenever the global key exists at all. Its value is never read, so even a
        // value of false turns trimming on.
        context.setSecurityTrimmingEnabled(config.getGlobal("enable_security_trimming") != null);
        context.setUsername(config.getString("jira_username"));
        context.setPassword(config.getString("jira_password"));
        context.setStartLinks(Arrays.asList(config.getGlobalStringArray("startLinks", new String[]{})));
        context.setStopRetry(config.getInteger("stopRetry"));
        return context;
    }

    /**
     * build the delegate for jira rest API calls.
     */
    private JiraDelegate buildDelegate(JiraContext context, CrawlConfig config) {
        // use the httpClient passed to the constructor, if any
        if (httpClient == null) {
            // build the httpClient if not set yet
            httpClient = new DefaultJiraHttpClientImpl(context);
        }
        // The client is built at most once per fetcher, from the context of the first call, and
        // every later delegate reuses it. An injected client is never replaced.
        return new JiraDelegateImpl(context, config, splitter, httpClient);
    }

    @Override
    public void init(CrawlConfig.View config) throws ComponentInitException {
        // The splitter must be read before buildDelegate, which hands it to the new delegate.
        splitter = config.getSplitter();
        context = buildContext(config);
        jiraDelegate = buildDelegate(context, config.getFullConfig());
        // The REST URL is validated and set before issue fields or permission schemes are loaded.
        // Permission schemes are loaded only when security trimming is on.
        jiraDelegate.validateAndSetRestURL();
        jiraDelegate.loadIssueFields();
        if (context.isSecurityTrimmingEnabled()) {
            jiraDelegate.loadPermissionSchemes();
        }
        logger.info("JiraFetcher created successfully");
    }

    @Override
    public void validateConfig(CrawlConfig.View config) throws CrawlConfigException {
        // The context is rebuilt on every call, but an existing delegate is reused as is. Calling
        // this before init leaves a delegate behind, and init always replaces it.
        context = buildContext(config);
        // create the delegate if not set yet
        if (jiraDelegate == null) {
            jiraDelegate = buildDelegate(context, config.getFullConfig());
        }
        // When startLinks is not configured, buildContext stores an empty list, so this check
        // rejects it.
        if (context.getStartLinks() == null || context.getStartLinks().size() == 0) {
            throw new CrawlConfigException("startLinks", "At least one link is required");
        }
        jiraDelegate.validateStartLinks();
        int maxSizeBytes = config.getInteger("maxSizeBytes");
        // Accepted values are -1 or any positive number. Zero and other negatives are rejected,
        // while minSizeBytes below accepts 0.
        if (maxSizeBytes <= 0 && maxSizeBytes != -1) {
            throw new CrawlConfigException("maxSizeBytes", "maxSizeBytes must be either -1 or > 0");
        }
        int minSizeBytes = config.getInteger("minSizeBytes");
        if (minSizeBytes < 0) {
            throw new CrawlConfigException("minSizeBytes", "minSizeBytes must be >= 0");
        }
        // Any ComponentInitException from this call is reported against the jira_username field as
        // a credential error, with the cause attached.
        try {
            jiraDelegate.validateAndSetRestURL();
        } catch (ComponentInitException e) {
            throw new CrawlConfigException(new HashMap<String, String>() {
                {
                    // This runs in the initializer of an anonymous map subclass. The message names
                    // the configured username.
                    String errorMessage = String.format("Invalid credentials for username '%s', error message: %s", context.getUsername(),
                            e.getMessage());
                    put("jira_username", errorMessage);
                }
            }, e);
        }
    }

    /**
     * Matches the whole URL against the given pattern.
     * 
     * @param pattern
     *        the Pattern to check
     * @param url
     *        the URL in which the pattern will be applied for the check
     * @return Matcher for further conditional checks, or null if the URL does not match
     */
    public static Matcher validatePattern(Pattern pattern, String url) {
        Matcher matcher = pattern.matcher(url);
        return matcher.matches() ? matcher : null;
    }

    /**
     * Evaluate a URL to get it type.
     * 
     * @param url
     *        address to check
     * @return TYPE
     */
    private TYPE getType(String url) {
        if (context.isDiagnosticMode()) {
            logger.info("Getting type of url {}", url);
        }
        if (validatePattern(ROOT_PATTERN, url) != null) {
            return TYPE.INITIAL_URL;
        }
        if (validatePattern(PROJECT_PATTERN, url) != null) {
            return TYPE.PROJECT;
        }
        if (validatePattern(ISSUES_PATTERN, url) != null) {
            return TYPE.ISSUE;
        }
        if (validatePattern(COMMENT_PATTERN, url) != null) {
            return TYPE.COMMENT;
        }
        // Attachments are tested before every page pattern. Any URL with "/secure/attachment/"
        // followed by digits, a slash and a name is an attachment, whatever text comes after.
        if (validatePattern(ATTACHMENT_PATTERN, url) != null) {
            return TYPE.ATTACHMENT;
        }
        if (validatePattern(WORK_LOG_PATTERN, url) != null) {
            return TYPE.WORKLOG;
        }
        // startAt must appear before maxResults in the URL. With the two swapped, a search URL is
        // not treated as an issue page.
        if (validatePattern(ISSUES_PAGE_PATTERN, url) != null) {
            return TYPE.ISSUE_PAGE;
        }
        // The three page patterns below need a numeric issue id and an exact ending.
        // "/issue/10001/comment" matches, but "/issue/ABC-1/comment" does not, and neither does a
        // URL with anything appended.
        if (validatePattern(ATTACHMENT_PAGE_PATTERN, url) != null) {
            return TYPE.ATTACHMENT_PAGE;
        }
        if (validatePattern(COMMENT_PAGE_PATTERN, url) != null) {
            return TYPE.COMMENT_PAGE;
        }
        if (validatePattern(WORK_LOG_PAGE_PATTERN, url) != null) {
            return TYPE.WORKLOG_PAGE;
        }
        return TYPE.UNKNOWN;
    }

    @Override
    public Content fetch(String originalURL, long lastModified, String signature) throws Exception {
        Content content = new Content(originalURL, 0, "Invalid content");
        // Only init or validateConfig sets context, so one of them must run before fetch.
        TYPE urlType = getType(originalURL);
        if (context.isDiagnosticMode()) {
            logger.info("URL: {}, type: {}, signature: {}", originalURL, urlType.name(), signature);
        }
        // An unknown URL throws instead of returning the placeholder content built above.
        if (urlType == TYPE.UNKNOWN) {
            throw new IllegalArgumentException("Invalid JIRA URL: " + originalURL);
        } else if (urlType == TYPE.INITIAL_URL) {
            return fetchRoot(originalURL);
        } else {
            switch (urlType) {
                case PROJECT:
                    return fetchProject(originalURL);
                case ISSUE:
                    return fetchIssue(originalURL, signature, lastModified);
                case COMMENT:
                    return fetchComment(originalURL, signature, lastModified);
                case ATTACHMENT:
                    return fetchAttachment(originalURL, signature, lastModified);
                case WORKLOG:
                    return fetchWorkLog(originalURL, signature, lastModified);
                case ISSUE_PAGE:
                    return fetchIssuePage(originalURL, signature);
                case ATTACHMENT_PAGE:
                    return fetchAttachmentPage(originalURL, signature);
                case COMMENT_PAGE:
                    return fetchCommentPage(originalURL, signature);
                case WORKLOG_PAGE:
                    return fetchWorkLogPage(originalURL, signature);
                default:
                    logger.info("Unknown URL type: {}", signature);
            }
        }
        return content;
    }

    /**
     * Fetching the JIRA Root.
     * 
     * @param rootURL
     *        - The root URL to fetch.
     * @return Content
     * @throws Exception
     *         on any HTTP error
     */
    private Content fetchRoot(String rootURL) throws Exception {
        logger.info("Fetching root: {}", rootURL);
        Content content = jiraDelegate.createRootContent(rootURL);
        jiraDelegate.setRootLinks(content);
        return content;
    }

    /**
     * Fetching a JIRA Project.
     * 
     * @param projectURL
     *        The Project URL to fetch.
     * @return Content
     * @throws Exception
     *         on any HTTP error
     */
    @SuppressWarnings("unchecked")
    private Content fetchProject(String projectURL) throws Exception {
        logger.info("Fetching project: {}", projectURL);
        JiraSignature jiraSignature = new JiraSignature();
        jiraSignature.setProjectKey(jiraDelegate.getProjectKey(projectURL));
        Map<String, Object> data = jiraDelegate.getProject(jiraSignature.getProjectKey());
        // The project response is expected to hold a "lead" map, whose "name" becomes the
        // signature's lead.
        Map<String, Object> lead = (Map<String, Object>) data.get("lead");
        jiraSignature.setLead((String) lead.get("name"));
        if (context.isSecurityTrimmingEnabled()) {
            jiraSignature.setPermissionSchemeId(jiraDelegate.getProjectPermissionSchemeId(jiraSignature.getProjectKey()));
            jiraDelegate.setACLs(jiraSignature, data);
        }
        Content content = jiraDelegate.createProjectContent(projectURL, null, data);
        // Links are added before the index_projects flag is checked. With the flag off, the
        // project document is dropped, but its links still feed the crawl. Links are skipped only
        // when content creation has already discarded the document.
        if (!content.isDiscarded()) {
            jiraDelegate.setProjectLinks(content, 0, jiraSignature);
        }
        if (!context.isIndexProjects()) {
            content.setDiscardMessage("Discard project document");
        }
        return content;
    }

    /**
     * Fetching a JIRA issue pages.
     * 
     * @param issuePageURL
     *        The JIRA issue page url to fetch.
     * @param pageSignature
     *        The page signature containing secondary crawl link information.
     * @return Content
     * @throws Exception
     *         on any HTTP error
     */
    private Content fetchIssuePage(String issuePageURL, String pageSignature) throws Exception {
        logger.info("Fetching issue page: {}, signature: {}", issuePageURL, pageSignature);
        // The incoming signature is stored unchanged on the page content and is also parsed to
        // drive the links set below.
        Content content = new Content(issuePageURL, 0, pageSignature, "issue_page");
        JiraIssuePageSignature jiraIssuePageSignature = jiraDelegate.getIssuePageSignature(pageSignature);
        jiraDelegate.setIssuePageLinks(issuePageURL, content, jiraIssuePageSignature);
        return content;
    }

    /**
     * Fetching JIRA issue attachment pages.
     *
     * @param attachmentsURL
     *        The JIRA attachments url to fetch.
     * @param signature
     *        The page signature containing secondary crawl link information.
     * @return Content
     * @throws Exception
     *         on any HTTP error
     */
    private Content fetchAttachmentPage(String attachmentsURL, String signature) throws Exception {
        logger.info("Fetching attachment page: {}, signature: {}", attachmentsURL, signature);
        Content content = new Content(attachmentsURL, 0, signature, "attachment_page");
        JiraIssueSignature issueSignature = jiraDelegate.getIssueSignature(signature);
        jiraDelegate.setIssueAttachments(content, attachmentsURL, issueSignature);
        return content;
    }

    /**
     * Fetching JIRA issue comment pages.
     *
     * @param commentsURL
     *        The JIRA comments url to fetch.
     * @param signature
     *        The page signature containing secondary crawl link information.
     * @return Content
     * @throws Exception
     *         on any HTTP error
     */
    private Content fetchCommentPage(String commentsURL, String signature) throws Exception {
        logger.info("Fetching comment page: {}, signature: {}", commentsURL, signature);
        Content content = new Content(commentsURL, 0, signature, "comment_page");
        JiraIssueSignature issueSignature = jiraDelegate.getIssueSignature(signature);
        jiraDelegate.setIssueComments(content, commentsURL, issueSignature);
        return content;
    }

    /**
     * Fetching JIRA issue worklog pages.
     *
     * @param workLogURL
     *        The JIRA work logs url to fetch.
     * @param signature
     *        The page signature containing secondary crawl link information.
     * @return Content
     * @throws Exception
     *         on any HTTP error
     */
    private Content fetchWorkLogPage(String workLogURL, String signature) throws Exception {
        logger.info("Fetching work log page: {}, signature: {}", workLogURL, signature);
        Content content = new Content(workLogURL, 0, signature, "work_log_page");
        JiraIssueSignature issueSignature = jiraDelegate.getIssueSignature(signature);
        jiraDelegate.setIssueWorkLogs(content, workLogURL, issueSignature);
        return content;
    }

    /**
     * Fetching a JIRA Issue.
     * 
     * @param issueURL
     *        the JIRA issue url to fetch.
     * @param signature
     *        the issue signature
     * @param oldLastModified
     *        the last update for this element
     * @return Content
     * @throws Exception
     *         on any HTTP error
     */
    private Content fetchIssue(String issueURL, String signature, long oldLastModified) throws Exception {
        logger.info("Fetching issue: {}, signature: {}", issueURL, signature);
        JiraIssueSignature issueSignature = jiraDelegate.getIssueSignature(signature);
        Map<String, Object> data = jiraDelegate.getIssue(issueURL, issueSignature);
        // An issue with no assignee or reporter gets "Unassigned". Both values are set on the
        // signature before setACLs receives it.
        issueSignature.setAssignee(jiraDelegate.getValueFromFields(data, "assignee").orElse("Unassigned"));
        issueSignature.setReporter(jiraDelegate.getValueFromFields(data, "reporter").orElse("Unassigned"));
        if (context.isSecurityTrimmingEnabled()) {
            jiraDelegate.setACLs(issueSignature, data);
        }
        Content content = jiraDelegate.createIssueContent(issueURL, signature, data, oldLastModified, issueSignature.getProjectKey());
        // Links are added before the index_issues flag is checked, so turning the flag off drops
        // the issue document but keeps its links.
        if (!content.isDiscarded()) {
            jiraDelegate.setIssueLinks(content, issueSignature);
        }
        if (!context.isIndexIssues()) {
            content.setDiscardMessage("Discard issue document");
        }
        return content;
    }

    /**
     * Fetching a JIRA Comment.
     * 
     * @param commentURL
     *        the JIRA comment url to fetch.
     * @param signature
     *        the comment signature
     * @param oldLastModified
     *        the last update for this element
     * @return Content
     * @throws Exception
     *         on any HTTP error
     */
    private Content fetchComment(String commentURL, String signature, long oldLastModified) throws Exception {
        logger.info("Fetching comment: {}, signature: {}", commentURL, signature);
        JiraIssueSignature jiraSignature = jiraDelegate.getIssueSignature(signature);
        Map<String, Object> data = jiraDelegate.getComment(jiraSignature);
        if (context.isSecurityTrimmingEnabled()) {
            jiraDelegate.setACLs(jiraSignature, data);
        }
        return jiraDelegate.createCommentContent(commentURL, signature, data, oldLastModified, jiraSignature.getIssueKey());
    }

    /**
     * Fetching a JIRA Attachment.
     * 
     * @param attachmentURL
     *        the JIRA attachment url to fetch.
     * @param signature
     *        the attachment signature
     * @param oldLastModified
     *        the last update for this element
     * @return Content
     * @throws Exception
     *         on any HTTP error
     */
    private Content fetchAttachment(String attachmentURL, String signature, long oldLastModified) throws Exception {
        logger.info("Fetching attachment: {}, signature: {}", attachmentURL, signature);
        JiraIssueSignature jiraSignature = jiraDelegate.getIssueSignature(signature);
        Map<String, Object> data = jiraDelegate.getAttachment(jiraSignature);
        if (context.isSecurityTrimmingEnabled()) {
            jiraDelegate.setACLs(jiraSignature, data);
        }
        return jiraDelegate.createAttachmentContent(attachmentURL, signature, data, oldLastModified, jiraSignature.getIssueKey());
    }

    /**
     * Fetching a JIRA Work Log.
     * 
     * @param workLogURL
     *        the JIRA work log url to fetch.
     * @param signature
     *        the work log signature
     * @param oldLastModified
     *        the last update for this element
     * @return Content
     * @throws Exception
     *         on any HTTP error
     */
    private Content fetchWorkLog(String workLogURL, String signature, long oldLastModified) throws Exception {
        logger.info("Fetching work Log: {}, signature: {}", workLogURL, signature);
        JiraIssueSignature jiraSignature = jiraDelegate.getIssueSignature(signature);
        Map<String, Object> data = jiraDelegate.getWorkLog(jiraSignature);
        if (context.isSecurityTrimmingEnabled()) {
            jiraDelegate.setACLs(jiraSignature, data);
        }
        return jiraDelegate.createWorkLogContent(workLogURL, signature, data, oldLastModified, jiraSignature.getIssueKey());
    }

    @Override
    public void shutdown() {
        // This needs init to have run, since context and jiraDelegate are read without null
        // checks.
        if (context.isDiagnosticMode()) {
            logger.info("Calling shutdown on JiraFetcher");
        }
        jiraDelegate.shutdown();
    }

    @VisibleForTesting
    JiraDelegate getDelegate() {
        return jiraDelegate;
    }
}
