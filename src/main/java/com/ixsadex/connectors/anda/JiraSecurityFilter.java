package com.ixsadex.connectors.anda;

import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.anda.type.JiraConfig;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilterConstants;

import crawler.common.jira.delegate.JiraDelegate;
import crawler.common.jira.delegate.impl.JiraDelegateImpl;
import crawler.common.jira.http.JiraHttpClient;
import crawler.common.jira.http.impl.DefaultJiraHttpClientImpl;
import crawler.common.jira.util.JiraContext;

import java.util.List;
import java.util.Map;

import javax.cache.Cache;

import org.apache.solr.client.solrj.util.ClientUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a Solr filter for the requesting user: a lucene query whose acl_ss terms are ORed, so
 * matching any one of them lets a document through.
 */
public class JiraSecurityFilter implements AndaSecurityFilter {
    private transient Logger LOG = LoggerFactory.getLogger(JiraSecurityFilter.class);

    private JiraHttpClient httpClient;

    public JiraSecurityFilter() {}

    public JiraSecurityFilter(JiraHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    @Override
    public SecurityFilter buildSecurityFilter(DataSource ds, Subject subject, Cache<String, SecurityFilter> cache)  {
        String user = subject.getPrincipal();

        JiraContext context = new JiraContext();
        List<String> startLinks = (List<String>)ds.getProperty("startLinks");
        context.setStartLinks(startLinks);
        // Keys prefixed "f." are the Jira fetcher properties declared in JiraConfig; fetchThreads
        // has no prefix because it is a common crawl property.
        context.setUsername(ds.getString("f.jira_username"));
        context.setPassword(ds.getString("f.jira_password"));
        context.setThreadCount(ds.getInt("fetchThreads"));
        context.setTimeoutMillis(ds.getInt("f.timeoutMS"));
        // Only the retry delay gets a fallback here, so RETRY_DELAY_DEFAULT must stay a string
        // Long.valueOf can parse.
        context.setRetryDelay(ds.getLong("f.retryDelay", Long.valueOf(JiraConfig.RETRY_DELAY_DEFAULT)));
        context.setPageSize(ds.getInt("f.maxResults"));
        context.setStopRetry(ds.getInt("f.stopRetry"));

        // The client is built from the context of the first call and kept; later calls reuse it,
        // and a client passed to the constructor is never replaced.
        if (this.httpClient == null) {
            this.httpClient = new DefaultJiraHttpClientImpl(context);
        }
        JiraDelegate jiraDelegate = new JiraDelegateImpl(context, null, null, this.httpClient);

        StringBuilder filter = new StringBuilder();
        filter.append("{!lucene q.op=OR} ");
        // Added before the try, so the filter always matches documents open to anyone, even when
        // the Jira lookups below fail.
        filter.append(fieldFilter("acl_ss", "anyone")).append(" ");

        // JIRA Security Filter
        try {
            jiraDelegate.validateAndSetRestURL();

            Map<String, Object> userInfo = jiraDelegate.getUser(user);

            // A user without a "groups" entry gets only the anyone, logged_user and user_ terms.
            if (userInfo.containsKey("groups")) {
                Map<String, Object> groups = (Map<String, Object>) userInfo.get("groups");
                List<Map<String, String>> items = (List<Map<String, String>>) groups.get("items");
                for (Map<String, String> item : items) {
                    // Group names are stored with a "group_" prefix, e.g. Jira group "dev" matches
                    // acl_ss value group_dev.
                    String group = "group_" + item.get("name");
                    filter.append(fieldFilter("acl_ss", group)).append(" ");
                }
            }

            // A known user also sees documents open to any logged-in user, plus their own
            filter.append(fieldFilter("acl_ss", "logged_user")).append(" ");
            filter.append(fieldFilter("acl_ss", "user_" + user));
        } catch (Throwable t) {
            LOG.error("Error when creating security filter", t);
        }

        LOG.info("Security filter for user: " + user + " = " + filter.toString());
        return new SecurityFilter(filter.toString());
    }

    /**
     * The value is escaped so characters such as ':' or spaces in user or group names cannot alter
     * the query syntax.
     */
    public static String fieldFilter(String fname, String value) {
        return String.format(SecurityFilterConstants.FIELD_FORMAT, fname, ClientUtils.escapeQueryChars(value));
    }

    public String getTypeName() {
        return "jira";
    }
}
