/*
 * Talks to a Jira server's REST API v2 through JiraHttpClient to turn start links into a crawl of
 * projects, paged issue searches, and each issue's attachments, comments and worklogs. Every link
 * it emits is paired with a JSON signature that carries the project key, permission scheme id,
 * lead and, for issue children, assignee and reporter to the next step, where getIssueSignature or
 * getIssuePageSignature read it back. The create*Content methods turn fetched JSON into Content,
 * applying size limits and skipping items whose timestamp equals the previous crawl's. setACLs
 * builds access strings from permission schemes cached by loadPermissionSchemes and from project
 * role members. validateAndSetRestURL stores the base and REST URLs in the shared context, and
 * every request builder here reads the REST URL from there.
 */
package crawler.common.jira.delegate.impl;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.EmbeddedContentContainer;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.jira.delegate.JiraDelegate;
import crawler.common.jira.exception.JiraException;
import crawler.common.jira.exception.JiraUnauthorizedException;
import crawler.common.jira.http.JiraHttpClient;
import crawler.common.jira.security.Group;
import crawler.common.jira.security.Holder;
import crawler.common.jira.security.ProjectRole;
import crawler.common.jira.security.User;
import crawler.common.jira.signature.JiraIssuePageSignature;
import crawler.common.jira.signature.JiraIssueSignature;
import crawler.common.jira.signature.JiraSignature;
import crawler.common.jira.util.JiraConstants;
import crawler.common.jira.util.JiraContext;
import crawler.common.jira.util.JiraCustomFieldUtil;
import crawler.common.jira.util.JiraMetadataUtil;
import crawler.common.splitter.Splitter;
import crawler.common.util.LRUCache;
import crawler.fetch.impl.jira.JiraFetcher;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.function.Function;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only issuesCache is wrapped for synchronized access; the permission scheme and project role
 * caches are plain HashMaps.
 */
public class JiraDelegateImpl implements JiraDelegate {

    private Logger logger = LoggerFactory.getLogger(JiraDelegateImpl.class);

    /**
     * Maps a permission scheme id to the holders of each kept permission key;
     * loadPermissionSchemes fills it and setACLs reads it.
     */
    private Map<Integer,Map<String,List<Holder>>> permissionsSchemeCache;

    /**
     * Role responses are keyed by the full role REST URL, which embeds both project key and role
     * id, so the same role id in two projects is fetched once per project.
     */
    private Map<String,Map<String,Object>> projectRoleCache;

    /**
     * Permission keys kept while reading schemes; processPermission drops holders listed under any
     * other key.
     */
    private Set<String> requiredPermissions;

    // Cache for REST results of get issue calls. Filled while paging the issues
    // of a project
    private Map<String,Map<String,Object>> issuesCache;

    /**
     * Shared crawl settings; this class also writes the base URL, REST URL and sorted start links
     * back into it.
     */
    private JiraContext context;

    private JiraHttpClient httpClient;

    /**
     * Serializes signatures into the JSON strings passed alongside links and parses them back;
     * pretty printing only changes the layout of those strings.
     */
    private Gson objectMapper;

    private JiraMetadataUtil metadataUtil;

    private JiraCustomFieldUtil customFieldUtil;

    /**
     * Used by stringDateToLong and handed to metadataUtil; the Z letter parses an offset written
     * in the +0000 form, without a colon.
     */
    private DateTimeFormatter dateFormatter;

    private CrawlConfig config;

    private Splitter splitter;

    /**
     * Turns downloaded attachment bytes into the Callable the splitter reads; the default builds a
     * fresh ByteArrayInputStream on each call, and setAttachmentFunction can replace it.
     */
    private Function<byte[],Callable<InputStream>> attachmentFunction;

    public JiraDelegateImpl(JiraContext context,CrawlConfig config,Splitter splitter,JiraHttpClient httpClient) {
        this.context = context;
        this.config = config;
        this.splitter = splitter;
        this.httpClient = httpClient;
        // The cache is built with ten times the page size, e.g. 500 for a page size of 50, and
        // wrapped with synchronizedMap so each put and remove runs under one lock.
        issuesCache = Collections.synchronizedMap(new LRUCache(context.getPageSize() * 10));
        final GsonBuilder gsonbuilder = new GsonBuilder();
        objectMapper = gsonbuilder.setPrettyPrinting().create();
        dateFormatter = DateTimeFormatter.ofPattern("yyy-MM-dd'T'HH:mm:ss.SSSZ");
        metadataUtil = new JiraMetadataUtil(context,dateFormatter);
        customFieldUtil = new JiraCustomFieldUtil(context.isDiagnosticMode());
        permissionsSchemeCache = new HashMap<>();
        requiredPermissions = new HashSet<String>() {
            {
                add("BROWSE_PROJECTS");
            }
        };
        projectRoleCache = new HashMap<>();
        attachmentFunction = bytes -> () -> new ByteArrayInputStream(bytes);
    }

    @Override
    public void shutdown() {
        // Only the HTTP client is shut down; the caches keep their entries.
        httpClient.shutdown();
    }

    @Override
    public Optional<String> getValueFromFields(Map<String,Object> data,String key) {
        // Reads data.fields[key].name; e.g. fields {"status": {"name": "Open"}} with key "status"
        // gives Optional.of("Open"), while a missing fields map, a missing key, a null value or a
        // value without name gives empty. The value under the key is cast without a check, so it
        // must be a map or null.
        if (!data.containsKey("fields")) {
            return Optional.empty();
        }
        final Map<String,Object> fields = (Map)data.get("fields");
        if (!fields.containsKey(key)) {
            return Optional.empty();
        }
        final Map<String,Object> value = (Map)fields.get(key);
        return value != null && value.containsKey("name") ? Optional.of((String)value.get("name"))
                : Optional.empty();
    }

    private String getLinkBaseUrl(final String link) throws Exception {
        // The root pattern is tried first, so a link matching both patterns uses the root
        // matcher's groups.
        Matcher matcherRoot = JiraFetcher.validatePattern(JiraFetcher.ROOT_PATTERN,link);
        Matcher matcherProject = JiraFetcher.validatePattern(JiraFetcher.PROJECT_PATTERN,link);
        if (matcherRoot == null && matcherProject == null) {
            throw new Exception("Invalid link: " + link);
        }
        final Matcher matcher = matcherRoot != null ? matcherRoot : matcherProject;
        // At least two capture groups are needed; groups 1 and 2 joined give the base URL that all
        // start links are compared on.
        if (matcher.groupCount() > 1) {
            // Base URL is built from the first two groups
            return matcher.group(1) + matcher.group(2);
        }
        throw new Exception("Invalid number of groups");
    }

    private String validateAndGetBaseUrl() throws Exception {
        List<String> startLinks = context.getStartLinks();
        Iterator<String> iterator = startLinks.iterator();
        // The first link sets the reference base URL; an empty list makes next() throw
        // NoSuchElementException, which validateAndSetRestURL turns into a ComponentInitException.
        String baseLink = iterator.next();
        String baseUrl = getLinkBaseUrl(baseLink);
        while (iterator.hasNext()) {
            final String currentBaseLink = iterator.next();
            final String currentBaseUrl = getLinkBaseUrl(currentBaseLink);
            // Every further link must derive the same base URL, so start links on two different
            // hosts fail here.
            if (!baseUrl.equals(currentBaseUrl)) {
                throw new Exception("Start links must have the same base URL");
            }
            baseUrl = currentBaseUrl;
        }
        return baseUrl;
    }

    private void authenticate() throws Exception {
        // The login request body is a JSON object with username and password, posted to the
        // session endpoint under the base URL.
        final JsonObject credentials = new JsonObject();
        credentials.addProperty("username",context.getUsername());
        credentials.addProperty("password",context.getPassword());
        final String data = objectMapper.toJson(credentials);
        final String authenticationURL = context.getBaseURL() + "/rest/auth/1/session";
        try {
            httpClient.doPost(authenticationURL,data);
        } catch (Throwable t) {
            throw new JiraUnauthorizedException("Can not authenticate user against URL: " + authenticationURL,t);
        }
    }

    @Override
    public void validateAndSetRestURL() throws ComponentInitException {
        try {
            // The base URL is stored before the REST URL is derived from it, and both come before
            // authenticate and the checks below, which read them from context.
            context.setBaseURL(validateAndGetBaseUrl());
            context.setJiraRestURL(context.getBaseURL() + "/rest/api/2");
            // Authenticate against Jira base REST URL if user was provided
            if (!Strings.isNullOrEmpty(context.getUsername())
                    && !Strings.isNullOrEmpty(context.getPassword())) {
                // Login runs only when both username and password are non-empty, and it precedes
                // the validation GETs below.
                authenticate();
            }
            // This validates start links
            for (String startLink : context.getStartLinks()) {
                String url;
                // A root link is checked by fetching serverInfo and a project link by fetching
                // that project, e.g. key ABC gives the REST URL plus /project/ABC, so an unknown
                // project or unreachable server fails startup.
                if (JiraFetcher.validatePattern(JiraFetcher.ROOT_PATTERN,startLink) != null) {
                    url = context.getJiraRestURL() + "/serverInfo";
                } else {
                    final Matcher matcher;
                    if ((matcher = JiraFetcher.validatePattern(JiraFetcher.PROJECT_PATTERN,startLink)) == null) {
                        throw new Exception("Invalid start link: " + startLink);
                    }
                    // Third group holds the project key
                    url = new StringBuilder().append(context.getJiraRestURL()).append("/project").append("/")
                            .append(matcher.group(3)).toString();
                }
                if (context.isDiagnosticMode()) {
                    logger.info("Validating URL: {}",url);
                }
                // The response body is ignored; only whether the GET succeeds matters.
                httpClient.doGet(url);
            }
        } catch (Throwable t) {
            logger.error("Error when validating links",t);
            // The ComponentInitException keeps just the message; the full cause appears only in
            // the log line above.
            throw new ComponentInitException(t.getMessage());
        }
    }

    @Override
    public void validateStartLinks() throws CrawlConfigException {
        final List<String> startLinks = context.getStartLinks();
        // With a single link the method returns at once, without trimming it or checking its
        // format here.
        if (startLinks.size() == 1) {
            // Single start link is already validated
            return;
        }
        // A TreeSet both detects duplicates and sorts the links lexicographically, which the
        // containment check below relies on.
        Set<String> linksSet = new TreeSet<>();
        // Sort links to check base URLs at the beginning of the set
        for (String startLink : startLinks) {
            // Trimming before the duplicate check makes a link and the same link with surrounding
            // spaces count as duplicates.
            startLink = startLink.trim();
            if (JiraFetcher.validatePattern(JiraFetcher.ROOT_PATTERN,startLink) == null
                    && JiraFetcher.validatePattern(JiraFetcher.PROJECT_PATTERN,startLink) == null) {
                throw new CrawlConfigException("startLinks",
                        "Just root Jira URL or Jira project URLs are allowed as start links");
            } else if (linksSet.contains(startLink)) {
                throw new CrawlConfigException("startLinks","Duplicated start link: " + startLink);
            }
            linksSet.add(startLink);
        }
        // Store the trimmed and sorted links
        context.setStartLinks(Arrays.asList(linksSet.toArray(new String[0])));
        // Compare link N with N+1 to check containment. Given iterator is ordered
        Iterator<String> linksIterator = linksSet.iterator();
        // In sorted order, if link A is a prefix of a later link C, every link between them also
        // starts with A, so checking adjacent pairs finds every containment; e.g. a root URL
        // followed by a project URL under it fails as contained.
        String baseLink = linksIterator.next();
        while (linksIterator.hasNext()) {
            final String currentStartLink = linksIterator.next();
            if (currentStartLink.startsWith(baseLink)) {
                throw new CrawlConfigException("startLinks",currentStartLink + " is contained in " + baseLink);
            }
            baseLink = currentStartLink;
        }
    }

    @Override
    public void setRootLinks(Content content) throws Exception {
        // Projects come from GET /project; each value in the key map from metadataUtil becomes a
        // project browse URL added as a plain link.
        final List<Map<String,Object>> entityList = getProjects();
        Map<String,String> projectKeys = metadataUtil.getProjectsKeys(entityList);
        // Add a link for each project
        for (Map.Entry<String,String> entry : projectKeys.entrySet()) {
            String url = metadataUtil.toJiraURL(entry.getValue(),null,JiraFetcher.TYPE.PROJECT);
            content.addLink(url);
        }
    }

    private String buildIssuePageSignature(String projectKey,int startAt,int projectPermissionSchemeId,String lead) {
        // Paging state is encoded as JSON so setIssuePageLinks, after getIssuePageSignature reads
        // it back, can build the next page URL and signature.
        JiraIssuePageSignature signature = new JiraIssuePageSignature();
        signature.setProjectKey(projectKey);
        signature.setStartAt(startAt);
        signature.setPermissionSchemeId(projectPermissionSchemeId);
        signature.setLead(lead);
        return objectMapper.toJson(signature);
    }

    private String processProjectName(String projectName) throws UnsupportedEncodingException {
        // A value already wrapped in %22 is returned unchanged, so calling this twice does not
        // encode twice.
        if (projectName.startsWith("%22")
                && projectName.endsWith("%22")) {
            // Check if it was encoded
            return projectName;
        }
        // %22<encoded projectName>%22
        String response = "\"" + projectName + "\"";
        try {
            // Quoting then URL encoding turns My Project into %22My+Project%22, since URLEncoder
            // writes a space as + and a double quote as %22.
            response = URLEncoder.encode(response,"UTF-8");
            return response;
        } catch (Exception e) {
            logger.error("Error when encoding project name: " + projectName,e);
            // The exception is logged and rethrown unchanged to the caller.
            throw e;
        }
    }

    private String buildSearchParameters(final String projectName,final int startAt) throws UnsupportedEncodingException {
        final StringBuilder parameters = new StringBuilder();
        // E.g. key ABC, startAt 100 and page size 50 give
        // jql=project=%22ABC%22&startAt=100&maxResults=50.
        parameters.append("jql=").append("project").append("=").append(processProjectName(projectName))
                .append("&").append("startAt=").append(startAt).append("&")
                .append("maxResults=").append(context.getPageSize());
        final String[] issueFields = context.getIssueFields();
        // A null or empty field list adds no fields parameter; otherwise the names are joined with
        // commas and no trailing comma, e.g. summary and status give &fields=summary,status.
        if (issueFields != null && issueFields.length > 0) {
            parameters.append("&").append("fields=");
            // Concatenate all issue fields using commas
            for (int counter = 0; counter < issueFields.length - 1; counter++) {
                parameters.append(issueFields[counter]).append(",");
            }
            parameters.append(issueFields[issueFields.length - 1]);
        }
        return parameters.toString();
    }

    private String getProjectIssuePage(String projectKey,int startAt) throws UnsupportedEncodingException {
        // The project key is what gets quoted into the JQL, and the search endpoint is the REST
        // URL plus /search.
        final String parameters = buildSearchParameters(projectKey,startAt);
        return new StringBuilder().append(context.getJiraRestURL()).append("/search")
                .append("?").append(parameters).toString();
    }

    @Override
    public void setProjectLinks(final Content content,final int startAt,final JiraSignature jiraSignature)
            throws UnsupportedEncodingException {
        // The first page starts at the given offset; its page signature copies scheme id and lead
        // from the project signature.
        String url = getProjectIssuePage(jiraSignature.getProjectKey(),startAt);
        String signature = buildIssuePageSignature(jiraSignature.getProjectKey(),startAt,
                jiraSignature.getPermissionSchemeId(),jiraSignature.getLead());
        content.addLinkMap(url,signature);
    }

    /**
     * Fields shared by parent and child issue signatures; assignee and reporter stay unset here.
     */
    private JiraIssueSignature buildIssueSignature(String restUrl,String projectKey,int permissionSchemeId,
            String issueKey,String lead) {
        JiraIssueSignature jiraIssueSignature = new JiraIssueSignature();
        jiraIssueSignature.setRestUrl(restUrl);
        jiraIssueSignature.setProjectKey(projectKey);
        jiraIssueSignature.setPermissionSchemeId(permissionSchemeId);
        jiraIssueSignature.setIssueKey(issueKey);
        jiraIssueSignature.setLead(lead);
        return jiraIssueSignature;
    }

    private String buildIssueSignatureParent(String restUrl,String projectKey,int permissionSchemeId,String issueKey,
            String lead) {
        final JiraIssueSignature jiraIssueSignature = buildIssueSignature(restUrl,projectKey,permissionSchemeId,
                issueKey,lead);
        return objectMapper.toJson(jiraIssueSignature);
    }

    /**
     * Children also carry assignee and reporter, which setACLs needs to resolve assignee and
     * reporter holders.
     */
    private String buildIssueSignatureChild(String restUrl,String projectKey,int permissionSchemeId,String issueKey,
            String assignee,String lead,String reporter) {
        final JiraIssueSignature jiraIssueSignature = buildIssueSignature(restUrl,projectKey,permissionSchemeId,
                issueKey,lead);
        jiraIssueSignature.setAssignee(assignee);
        jiraIssueSignature.setReporter(reporter);
        return objectMapper.toJson(jiraIssueSignature);
    }

    private void processIssues(List<Map<String,Object>> issues,Content content,JiraIssuePageSignature pageSignature)
            throws Exception {
        for (Map<String,Object> issue : issues) {
            // The issue key gives the browse URL used as the link, and self is the REST URL kept
            // in the signature so getIssue can fetch the issue on a cache miss.
            final String key = (String)issue.get("key");
            final String url = metadataUtil.toJiraURL(key,null,JiraFetcher.TYPE.ISSUE);
            final String restUrl = (String)issue.get("self");
            final String signature = buildIssueSignatureParent(restUrl,pageSignature.getProjectKey(),
                    pageSignature.getPermissionSchemeId(),key,pageSignature.getLead());
            // The raw issue is cached under the same browse URL, so a later getIssue call with
            // that URL skips the request.
            content.addLinkMap(url,signature);
            // store actual result to avoid another get call in getIssue method
            issuesCache.put(url,issue);
        }
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public void setIssuePageLinks(String url,Content content,JiraIssuePageSignature signature) throws Exception {
        // keepPaging stays false for an empty page, so paging a project ends at the first page
        // with no issues.
        boolean keepPaging = false;
        int numberOfIssues = 0;
        try {
            // Any failure here, a response without an issues list included, is rethrown with the
            // page URL in the message.
            Map<String,Object> response = (Map<String,Object>)httpClient.doGet(url,JiraConstants.MAP_TYPE);
            List<Map<String,Object>> issues = (List<Map<String,Object>>)response.get("issues");
            // Populate links and cache issues REST API call
            processIssues(issues,content,signature);
            if (!issues.isEmpty()) {
                keepPaging = true;
                numberOfIssues = issues.size();
            }
        } catch (Exception e) {
            throw new Exception("Error when requesting: " + url,e);
        }
        if (!keepPaging) {
            return;
        }
        // The next offset adds the number of issues actually returned, e.g. startAt 50 with 50
        // issues gives 100 and with 20 gives 70. Paging ends only on an empty page, so the last
        // non-empty page still leads to one more request.
        int newStartAt = signature.getStartAt() + numberOfIssues;
        String nextUrl = getProjectIssuePage(signature.getProjectKey(),newStartAt);
        String issuePageSignature = buildIssuePageSignature(signature.getProjectKey(),newStartAt,
                signature.getPermissionSchemeId(),signature.getLead());
        content.addLinkMap(nextUrl,issuePageSignature);
    }

    @SuppressWarnings({"unchecked"})
    private List<Map<String,Object>> getProjects() throws Exception {
        String projectsURL = context.getJiraRestURL() + "/project";
        if (context.isDiagnosticMode()) {
            logger.info("Calling getProjects: {}",projectsURL);
        }
        return (List<Map<String,Object>>)httpClient.doGet(projectsURL,JiraConstants.LIST_TYPE);
    }

    @Override
    public String getProjectKey(String url) throws Exception {
        // matches() requires the whole URL to fit the pattern; group 3 is the project key, as in
        // validateAndSetRestURL.
        Matcher matcher = JiraFetcher.PROJECT_PATTERN.matcher(url);
        if (matcher.matches() && matcher.groupCount() > 2) {
            // Project key is the third group
            return matcher.group(3);
        }
        throw new Exception("Wrong project URL format" + url);
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public Map<String,Object> getProject(String key) throws Exception {
        // E.g. key ABC gives the REST URL plus /project/ABC.
        String url = new StringBuilder().append(context.getJiraRestURL()).append("/project")
                .append("/").append(key).toString();
        if (context.isDiagnosticMode()) {
            logger.info("calling getProject: {}",url);
        }
        return (Map<String,Object>)httpClient.doGet(url,JiraConstants.MAP_TYPE);
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public Map<String,Object> getIssue(String url,JiraIssueSignature signature) throws Exception {
        // Unlike the other fetches here, this log line is written even outside diagnostic mode.
        logger.info("Calling getIssue: {}",url);
        // remove rather than get: a cached issue is served once, so a second call for the same URL
        // goes to the network using the REST URL in the signature.
        Map<String,Object> response = issuesCache.remove(url);
        if (response != null) {
            logger.info("Issue data was found in cache for URL: {}",url);
        } else {
            response = (Map<String,Object>)httpClient.doGet(signature.getRestUrl(),JiraConstants.MAP_TYPE);
        }
        return response;
    }

    @Override
    public JiraIssueSignature getIssueSignature(String signature) {
        // Reverses the serialization done by buildIssueSignatureParent and
        // buildIssueSignatureChild.
        return objectMapper.fromJson(signature,JiraConstants.ISSUE_SIGNATURE_TYPE);
    }

    @Override
    public JiraIssuePageSignature getIssuePageSignature(String signature) {
        return objectMapper.fromJson(signature,JiraConstants.ISSUE_PAGE_SIGNATURE_TYPE);
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public void loadPermissionSchemes() throws ComponentInitException {
        try {
            // Each listed scheme's id and self URL go to processPermissionScheme, and any failure
            // aborts with a ComponentInitException that keeps the cause.
            final String url = context.getJiraRestURL() + "/permissionscheme";
            final Map<String,List<Map<String,Object>>> response = (Map<String,List<Map<String,Object>>>)httpClient
                    .doGet(url,JiraConstants.MAP_TYPE,true);
            final List<Map<String,Object>> schemes = response.get("permissionSchemes");
            for (Map<String,Object> scheme : schemes) {
                // Ids arrive as Double in the parsed map and are narrowed with intValue, e.g.
                // 10000.0 becomes 10000.
                final Double id = (Double)scheme.get("id");
                final String schemeUrl = (String)scheme.get("self");
                processPermissionScheme(id.intValue(),schemeUrl);
            }
        } catch (Exception e) {
            throw new ComponentInitException(e.getMessage(),e);
        }
    }

    @SuppressWarnings({"unchecked"})
    private void processPermissionScheme(final int id,final String url) throws Exception {
        final Map<String,List<Holder>> permissionsMap = new HashMap<>();
        // The scheme is fetched with expand=all, so holder entries can include the nested detail
        // objects processPermission reads.
        final Map<String,Object> response = (Map<String,Object>)httpClient.doGet(url,JiraConstants.MAP_TYPE,
                "expand=all",true);
        final List<Map<String,Object>> permissions = (List<Map<String,Object>>)response.get("permissions");
        for (Map<String,Object> permission : permissions) {
            processPermission(permission,permissionsMap);
        }
        // A scheme with no kept permissions still gets an empty map, so setACLs finds it and adds
        // no ACLs for it.
        permissionsSchemeCache.put(id,permissionsMap);
    }

    @SuppressWarnings({"unchecked"})
    private void processPermission(Map<String,Object> permission,Map<String,List<Holder>> permissionsMap)
            throws Exception {
        final String permissionKey = (String)permission.get("permission");
        // Filter to include just BROWSE_PROJECTS holders
        if (!requiredPermissions.contains(permissionKey)) {
            return;
        }
        final Map<String,Object> holderMap = (Map<String,Object>)permission.get("holder");
        final String type = (String)holderMap.get("type");
        final Holder holder;
        // A detail object is present when the holder map has a key equal to its type, e.g.
        // {"type":"group","group":{"name":"devs"}} yields a Group named devs; a projectRole also
        // keeps its numeric id for handleProjectRole.
        if (holderMap.containsKey(type)) {
            Map<String,Object> typeDetail = (Map<String,Object>)holderMap.get(type);
            if (type.equals("group")) {
                holder = new Group();
            } else if (type.equals("user")) {
                holder = new User();
            } else if (type.equals("projectRole")) {
                holder = new ProjectRole();
                Double projectRoleId = (Double)typeDetail.get("id");
                ((ProjectRole)holder).setId(projectRoleId.intValue());
            } else {
                // A detailed holder of any other type aborts reading the whole scheme.
                throw new Exception("Unsupported type: " + type);
            }
            holder.setName((String)typeDetail.get("name"));
        } else if (type.equals("user")) {
            // Without user details the name is in 'parameter' property
            holder = new User();
            holder.setName((String)holderMap.get("parameter"));
        } else {
            // Other kind of simple types: assignee, reporter, etc ...
            holder = new Holder();
            // The type becomes the name, which setACLs matches against assignee, reporter,
            // applicationRole and projectLead.
            holder.setName(type);
        }
        // Holders pile up per permission key in reading order; duplicates are kept here, and the
        // ACL set in setACLs removes repeated strings.
        if (!permissionsMap.containsKey(permissionKey)) {
            permissionsMap.put(permissionKey,new ArrayList<>());
        }
        permissionsMap.get(permissionKey).add(holder);
    }

    @Override
    public void setIssueLinks(Content content,JiraIssueSignature signature) {
        // The child signature has a null REST URL and is shared by all three links; the
        // attachment, comment and worklog steps later set each item's own REST URL.
        String stringSignature = buildIssueSignatureChild(null,signature.getProjectKey(),
                signature.getPermissionSchemeId(),signature.getIssueKey(),signature.getAssignee(),signature.getLead(),
                signature.getReporter());
        // Each enabled flag adds one link off the issue REST URL: ?fields=attachment, /comment or
        // /worklog.
        if (context.isIndexAttachments()) {
            // Request just the attachment field of the issue
            content.addLinkMap(signature.getRestUrl() + "?fields=attachment",stringSignature);
        }
        if (context.isIndexComments()) {
            content.addLinkMap(new StringBuilder().append(signature.getRestUrl()).append("/").append("comment")
                    .toString(),stringSignature);
        }
        if (context.isIndexWorklogs()) {
            content.addLinkMap(new StringBuilder().append(signature.getRestUrl()).append("/").append("worklog")
                    .toString(),stringSignature);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setIssueAttachments(Content content,String issueRestUrl,JiraIssueSignature signature) throws Exception {
        // issueRestUrl requests the attachment field, which brings attachment metadata fields
        Map<String,Object> response = (Map<String,Object>)httpClient.doGet(issueRestUrl,JiraConstants.MAP_TYPE);
        // The response must contain a fields map; without an attachment key no links are added.
        Map<String,Object> fields = (Map<String,Object>)response.get("fields");
        if (fields.containsKey("attachment")) {
            List<Map<String,Object>> attachments = (List<Map<String,Object>>)fields.get("attachment");
            for (Map<String,Object> attachment : attachments) {
                // The link is the attachment's content URL, while self goes into the signature as
                // the REST URL that getAttachment fetches.
                String url = (String)attachment.get("content");
                String restUrl = (String)attachment.get("self");
                String attachmentSignature = buildIssueSignatureChild(restUrl,signature.getProjectKey(),
                        signature.getPermissionSchemeId(),signature.getIssueKey(),signature.getAssignee(),
                        signature.getLead(),signature.getReporter());
                content.addLinkMap(url,attachmentSignature);
            }
        }
    }

    @Override
    public void setIssueComments(Content content,String issueRestUrl,JiraIssueSignature signature) throws Exception {
        // Each entry doGetPageable yields for the comments key becomes a comment browse URL built
        // from issue key and comment id.
        Iterable<Map<String,Object>> comments = httpClient.doGetPageable(issueRestUrl,"comments");
        for (Map<String,Object> comment : comments) {
            String commentId = (String)comment.get("id");
            String url = metadataUtil.toJiraURL(signature.getIssueKey(),commentId,JiraFetcher.TYPE.COMMENT);
            String restUrl = (String)comment.get("self");
            String commentSignature = buildIssueSignatureChild(restUrl,signature.getProjectKey(),
                    signature.getPermissionSchemeId(),signature.getIssueKey(),signature.getAssignee(),
                    signature.getLead(),signature.getReporter());
            content.addLinkMap(url,commentSignature);
        }
    }

    @Override
    public void setIssueWorkLogs(Content content,String issueRestUrl,JiraIssueSignature signature) throws Exception {
        final Iterable<Map<String,Object>> workLogs = httpClient.doGetPageable(issueRestUrl,"worklogs");
        for (Map<String,Object> workLog : workLogs) {
            // Worklogs follow the same steps as comments, with the worklogs key and the worklog
            // id.
            final String workLogId = (String)workLog.get("id");
            final String url = metadataUtil.toJiraURL(signature.getIssueKey(),workLogId,JiraFetcher.TYPE.WORKLOG);
            final String restUrl = (String)workLog.get("self");
            final String workLogSignature = buildIssueSignatureChild(restUrl,signature.getProjectKey(),
                    signature.getPermissionSchemeId(),signature.getIssueKey(),signature.getAssignee(),signature.getLead(),
                    signature.getReporter());
            content.addLinkMap(url,workLogSignature);
        }
    }

    @Override
    public Map<String,Object> getComment(JiraIssueSignature signature) throws Exception {
        // Comments, attachments and worklogs are all fetched the same way and returned as raw JSON
        // maps.
        return baseGetIssueComponent(signature);
    }

    @Override
    public Map<String,Object> getAttachment(JiraIssueSignature signature) throws Exception {
        return baseGetIssueComponent(signature);
    }

    @Override
    public Map<String,Object> getWorkLog(JiraIssueSignature signature) throws Exception {
        return baseGetIssueComponent(signature);
    }

    @SuppressWarnings({"unchecked"})
    private Map<String,Object> baseGetIssueComponent(JiraIssueSignature signature) throws Exception {
        if (context.isDiagnosticMode()) {
            logger.info("Getting issue component: {}",signature.getRestUrl());
        }
        // The REST URL comes from the child signature, so it must be one built in
        // setIssueAttachments, setIssueComments or setIssueWorkLogs; those from setIssueLinks hold
        // null.
        return (Map<String,Object>)httpClient.doGet(signature.getRestUrl(),JiraConstants.MAP_TYPE);
    }

    @SuppressWarnings("unchecked")
    private List<Map<String,Object>> getCustomFields() throws Exception {
        // The field list from GET /field is what loadIssueFields hands to customFieldUtil.
        String url = context.getJiraRestURL() + "/field";
        return (List<Map<String,Object>>)httpClient.doGet(url,JiraConstants.LIST_TYPE);
    }

    private long stringDateToLong(String value) throws JiraException {
        // A null date gives the current time, which will almost always differ from
        // oldLastModified, so such items are rebuilt on each crawl.
        if (value == null) {
            // Missing date: use the current time
            return getCurrentTime();
        }
        try {
            // Parsed with the shared pattern and converted to epoch milliseconds; a parse failure
            // is rethrown as JiraException keeping only the message.
            OffsetDateTime dateTime = OffsetDateTime.parse(value,dateFormatter);
            Date date = Date.from(dateTime.toInstant());
            return date.getTime();
        } catch (Throwable t) {
            throw new JiraException(t.getMessage());
        }
    }

    private Content createContent(String url,long lastModified,String signature,byte[] body) {
        final int length = body.length;
        final Content content;
        // The upper limit applies only when positive, so 0 disables it, while the lower limit
        // always applies; e.g. max 1000 and min 10 turn a 1500 byte body into a Too large discard,
        // 5 bytes into Too small, and keep 500 bytes.
        if (length > context.getMaxSizeBytes() && context.getMaxSizeBytes() > 0) {
            content = new Content(url,lastModified,signature," Too large");
        } else if (length < context.getMinSizeBytes()) {
            content = new Content(url,lastModified,signature," Too small");
        } else {
            content = new Content(url,lastModified,signature,body);
        }
        return content;
    }

    private Content createContent(String url,long lastModified,String signature,String discardMessage) {
        // This overload builds a Content carrying a discard message instead of a body.
        return new Content(url,lastModified,signature,discardMessage);
    }

    private long getCurrentTime() {
        // Converting the local time through the system zone yields the current epoch milliseconds.
        LocalDateTime currentTime = LocalDateTime.now();
        Date date = Date.from(currentTime.atZone(ZoneId.systemDefault()).toInstant());
        return date.getTime();
    }

    @Override
    public Content createRootContent(String url) {
        long defaultTime = getCurrentTime();
        // The root URL is never indexed; it becomes a discard entry with no signature.
        return createContent(url,defaultTime,null,"Discard base URL");
    }

    @Override
    public Content createProjectContent(String url,String signature,Map<String,Object> data) {
        final long defaultTime = getCurrentTime();
        // A project without description keeps an empty body, which createContent marks Too small
        // whenever minSizeBytes is above 0.
        byte[] body = new byte[0];
        if (data.containsKey("description")) {
            // getBytes() uses the platform default charset.
            body = ((String)data.get("description")).getBytes();
        }
        final Content content = createContent(url,defaultTime,signature,body);
        // Metadata is copied only when project indexing is on, but the Content is returned either
        // way.
        if (context.isIndexProjects()) {
            metadataUtil.setContentFromMetadata(data,content,JiraFetcher.TYPE.PROJECT);
        }
        return content;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Content createIssueContent(String url,String signature,Map<String,Object> data,long oldLastModified,
            String projectKey) throws Exception {
        // The issue's update time comes from metadataUtil and drives change detection below.
        final String updatedDate = metadataUtil.getIssueLastModified(data);
        final long lastModified = stringDateToLong(updatedDate);
        byte[] body = new byte[0];
        final Map<String,Object> fieldsMap = (Map<String,Object>)data.get("fields");
        if (fieldsMap != null && fieldsMap.containsKey("description")) {
            final String description = (String)fieldsMap.get("description");
            if (description != null) {
                body = description.getBytes();
            }
        }
        // An issue whose update time equals the previous crawl's value becomes an Unmodified
        // discard without body or metadata.
        if (lastModified != oldLastModified) {
            final Content content = createContent(url,lastModified,signature,body);
            if (context.isIndexIssues()) {
                metadataUtil.setContentFromMetadata(data,content,JiraFetcher.TYPE.ISSUE);
                // The project key is recorded as the issue's parent under the name project.
                metadataUtil.addParentKey(content,"project",projectKey);
            }
            return content;
        }
        return createContent(url,lastModified,signature,"Unmodified");
    }

    @Override
    public Content createCommentContent(String url,String signature,Map<String,Object> data,long oldLastModified,
            String issueKey) throws Exception {
        // Comments use their updated field for change detection.
        String updated = (String)data.get("updated");
        final long lastModified = stringDateToLong(updated);
        byte[] body = new byte[0];
        if (data.containsKey("body")) {
            body = ((String)data.get("body")).getBytes();
        }
        // Unlike issues, comment metadata and the parent issue key are always set, with no index
        // flag.
        if (lastModified != oldLastModified) {
            Content content = createContent(url,lastModified,signature,body);
            metadataUtil.setContentFromMetadata(data,content,JiraFetcher.TYPE.COMMENT);
            metadataUtil.addParentKey(content,"parent_issue_key",issueKey);
            return content;
        }
        return createContent(url,lastModified,signature,"Unmodified");
    }

    private boolean doSplit(String url,String contentType) {
        return splitter != null && splitter.shouldSplit(url,contentType);
    }

    @Override
    public void setAttachmentFunction(Function<byte[],Callable<InputStream>> attachmentFunction) {
        this.attachmentFunction = attachmentFunction;
    }

    @Override
    public Content createAttachmentContent(String url,String signature,Map<String,Object> data,long oldLastModified,
            String issueKey) throws Exception {
        // Attachments use their created time, as they are compared by creation rather than update.
        final String created = (String)data.get("created");
        final long lastModified = stringDateToLong(created);
        final String attachmentContentURL = (String)data.get("content");
        // The content URL check runs first, then the unmodified check, so an unchanged attachment
        // is never downloaded.
        if (attachmentContentURL == null) {
            throw new Exception("Attachment does not contain content URL: " + data.toString());
        } else if (lastModified == oldLastModified) {
            return createContent(url,lastModified,signature,"Unmodified");
        }
        final Map<String,String> responseHeaders = new HashMap<>();
        // The headers map is filled by the download so the Content-Type can be read after it; with
        // no such header the type passed on is null.
        final byte[] response = httpClient.doGet(attachmentContentURL,responseHeaders);
        final String contentType = responseHeaders.containsKey("Content-Type")
                ? responseHeaders.get("Content-Type") : null;
        final Content content;
        // When the splitter accepts the file, the Content becomes a Container whose embedded
        // content comes from the splitter, and no metadata is set on the container itself.
        if (doSplit(url,contentType)) {
            content = createContent(url,lastModified,signature,"Container");
            // Leverage splitter callable
            final Callable<InputStream> callable = attachmentFunction.apply(response);
            // Use EmbeddedContentContainer to store embedded content
            EmbeddedContentContainer embeddedContent = splitter.split(url,contentType,callable,config,data);
            content.setEmbeddedContent(embeddedContent);
        } else {
            // Unsplit attachments keep their raw bytes, subject to the size limits, plus metadata
            // and the parent issue key.
            content = createContent(url,lastModified,signature,response);
            metadataUtil.setContentFromMetadata(data,content,JiraFetcher.TYPE.ATTACHMENT);
            metadataUtil.addParentKey(content,"parent_issue_key",issueKey);
        }
        return content;
    }

    @Override
    public Content createWorkLogContent(String url,String signature,Map<String,Object> data,long oldLastModified,
            String issueKey) throws Exception {
        final String updated = (String)data.get("updated");
        final long lastModified = stringDateToLong(updated);
        byte[] body = new byte[0];
        // A worklog's body is its comment text, and its updated field drives change detection.
        if (data.containsKey("comment")) {
            body = ((String)data.get("comment")).getBytes();
        }
        if (lastModified != oldLastModified) {
            Content content = createContent(url,lastModified,signature,body);
            metadataUtil.setContentFromMetadata(data,content,JiraFetcher.TYPE.WORKLOG);
            metadataUtil.addParentKey(content,"parent_issue_key",issueKey);
            return content;
        }
        return createContent(url,lastModified,signature,"Unmodified");
    }

    @Override
    public void loadIssueFields() throws ComponentInitException {
        try {
            List<Map<String,Object>> fieldsData = getCustomFields();
            // The processed field list becomes metadataUtil's custom field map; any failure is
            // wrapped in ComponentInitException with the cause.
            metadataUtil.setCustomFieldMap(customFieldUtil.processFields(fieldsData));
        } catch (Throwable t) {
            throw new ComponentInitException(t.getMessage(),t);
        }
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public Integer getProjectPermissionSchemeId(String projectKey) throws Exception {
        String url = new StringBuilder().append(context.getJiraRestURL()).append("/project")
                .append("/").append(projectKey).append("/permissionscheme").toString();
        Map<String,Object> response = (Map<String,Object>)httpClient.doGet(url,JiraConstants.MAP_TYPE);
        // The id arrives as Double and is narrowed to int; it is the key setACLs uses to find the
        // scheme in permissionsSchemeCache.
        Double id = (Double)response.get("id");
        return id.intValue();
    }

    @SuppressWarnings({"unchecked"})
    private void handleProjectRole(Set<String> acls,ProjectRole projectRole,JiraSignature signature) throws Exception {
        // E.g. project ABC and role id 10002 give the REST URL plus /project/ABC/role/10002.
        final String url = new StringBuilder().append(context.getJiraRestURL()).append("/project")
                .append("/").append(signature.getProjectKey()).append("/role").append("/")
                .append(projectRole.getId()).toString();
        final Map<String,Object> response;
        if (projectRoleCache.containsKey(url)) {
            response = projectRoleCache.get(url);
        } else {
            response = (Map<String,Object>)httpClient.doGet(url,JiraConstants.MAP_TYPE);
            projectRoleCache.put(url,response);
        }
        final List<Map<String,Object>> actors = (List<Map<String,Object>>)response.get("actors");
        for (Map<String,Object> actor : actors) {
            final String type = (String)actor.get("type");
            final String name = (String)actor.get("name");
            final StringBuilder acl = new StringBuilder();
            // Types are matched by substring, user before group: a type containing user gives
            // user_ plus the actor name, one containing group gives group_ plus the name, and
            // anything else aborts setACLs.
            if (type.contains("user")) {
                acl.append("user").append("_").append(name);
            } else if (type.contains("group")) {
                acl.append("group").append("_").append(name);
            } else {
                throw new Exception("Unsupported actor: " + name);
            }
            // Actors go straight into the caller's set, so repeats across roles collapse.
            acls.add(acl.toString());
        }
    }

    @Override
    public void setACLs(JiraSignature signature,Map<String,Object> data) throws Exception {
        // The signature's scheme must already be loaded by loadPermissionSchemes; an unknown id
        // leaves permissions null.
        final Map<String,List<Holder>> permissions = permissionsSchemeCache.get(signature.getPermissionSchemeId());
        final Set<String> acls = new HashSet<>();
        for (Map.Entry<String,List<Holder>> permission : permissions.entrySet()) {
            final List<Holder> holders = permission.getValue();
            // Each holder yields at most one string, e.g. a Group named devs gives group_devs and
            // a User gives user_ plus the name.
            for (Holder holder : holders) {
                StringBuilder acl = new StringBuilder();
                if (holder instanceof Group) {
                    acl.append("group").append("_").append(holder.getName());
                } else if (holder instanceof User) {
                    acl.append("user").append("_").append(holder.getName());
                } else if (holder instanceof ProjectRole) {
                    // Project roles add their actors directly, so the shared add below is skipped.
                    handleProjectRole(acls,(ProjectRole)holder,signature);
                    continue;
                } else if (holder.getName().equals("assignee") || holder.getName().equals("reporter")) {
                    // Assignee and reporter only apply to issue signatures
                    if (!(signature instanceof JiraIssueSignature)) {
                        continue;
                    }
                    final JiraIssueSignature issueSignature = (JiraIssueSignature)signature;
                    final String name;
                    // The assignee or reporter name from the issue signature is used unless it is
                    // Unassigned; those cases are only logged and add nothing.
                    if (holder.getName().equals("assignee") && !issueSignature.getAssignee().equals("Unassigned")) {
                        name = issueSignature.getAssignee();
                    } else if (holder.getName().equals("reporter")
                            && !issueSignature.getReporter().equals("Unassigned")) {
                        name = issueSignature.getReporter();
                    } else {
                        logger.warn("Unsupported holder: " + holder.getName());
                        continue;
                    }
                    acl.append("user").append("_").append(name);
                } else if (holder.getName().equals("applicationRole")) {
                    // Any logged user
                    acl.append("logged_user");
                } else if (holder.getName().equals("projectLead")) {
                    // projectLead maps to user_ plus the lead from the signature.
                    acl.append("user").append("_").append(signature.getLead());
                } else {
                    // Any other simple holder type is added by its name as is.
                    acl.append(holder.getName());
                }
                acls.add(acl.toString());
            }
        }
        // The ACLs are stored as a list under acl_ss; their order follows HashSet iteration and is
        // not fixed.
        data.put("acl_ss",new ArrayList<>(acls));
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String,Object> getUser(String user) throws Exception {
        // The user name is placed into the query as given, with expand=groups so the response
        // includes the user's groups.
        String parameters = String.format("username=%s&expand=groups",user);
        return (Map<String,Object>)httpClient.doGet(context.getJiraRestURL() + "/user",JiraConstants.MAP_TYPE,
                parameters,true);
    }
}
