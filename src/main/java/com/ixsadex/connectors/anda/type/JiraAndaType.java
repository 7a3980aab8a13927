/*
 * Registers the JIRA connector type. The constructor hands JiraConfig's category and description
 * to AndaType. The overrides name the fetcher class and the property names for the fetcher and for
 * the Limit Documents and Recrawl Rules sections. They also supply fixed global values and build
 * the schema from JiraConfig. canHandleInput lets the suggester's JIRA check decide whether a
 * start link fits this type.
 */
package com.ixsadex.connectors.anda.type;

import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.connectors.anda.AndaType;
import com.ixsadex.connectors.suggester.Suggester;

import crawler.fetch.Fetcher;
import crawler.fetch.impl.jira.JiraFetcher;

import java.util.HashMap;
import java.util.Map;

public class JiraAndaType extends AndaType {
    public JiraAndaType() {
        super(
            JiraConfig.CATEGORY, 
            JiraConfig.DESCRIPTION, 
            "JIRA"
        );
    }

    @Override
    public Class<? extends Fetcher> getFetcherClass() {
        return JiraFetcher.class;
    }

    @Override
    public String[] getFetcherProperties() {
        // Each name here is a property that JiraConfig declares with the "f." prefix, listed
        // without it; a new fetcher setting in JiraConfig needs its bare name added here as well.
        return new String[] {
            "jira_username",
            "jira_password",
            "maxSizeBytes",
            "minSizeBytes",
            "maxResults",
            "index_projects",
            "index_issues",
            "index_comments",
            "index_attachments",
            "index_worklogs",
            "timeoutMS",
            "cacheSize",
            "retryDelay",
            "stopRetry",
            "issueFieldsToIndex"
        };
    }

    @Override
    protected String[] getLimitDocumentsProps() {
        // Same names as JiraConfig's Limit Documents group with the "f." prefixes dropped, so the
        // two lists must be edited together.
        return new String[] {
            "maxSizeBytes",
            "minSizeBytes",
            "maxResults",
            "index_projects",
            "index_issues",
            "index_comments",
            "index_attachments",
            "index_worklogs",
            "depth",
            "maxItems",
            "includeExtensions",
            "includeRegexes",
            "excludeExtensions",
            "excludeRegexes",
            "delete",
            "deleteErrorsAfter",
            "issueFieldsToIndex"
        };
    }

    @Override
    protected String[] getRecrawlRulesProps() {
        // Matches JiraConfig's Recrawl Rules group once "f." is removed from timeoutMS and
        // cacheSize.
        return new String[] {
            "timeoutMS",
            "cacheSize",
            "refreshAll",
            "refreshStartLinks",
            "refreshErrors",
            "refreshOlderThan",
            "refreshIDPrefixes",
            "refreshIDRegexes",
            "refreshScript",
            "forceRefresh",
            "forceRefreshClearSignatures"
        };
    }

    @Override
    public Map<String, Object> getGlobalStaticProperties() {
        // Double-brace initialization builds a new anonymous HashMap subclass on every call, and
        // HashMap accepts the null stored for the ignored host prefixes.
        return new HashMap<String, Object>() {{
            put("restrictToTree", false);
            put("restrictToTreeAllowSubdomains", false);
            put("restrictToTreeUseHostAndPath", false);
            put("restrictToTreeIgnoredHostPrefixes", null);
            put("trackEmbeddedIDs", false);
        }};
    }

    @Override
    protected boolean enableSecurityTrimming() {
        return true;
    }
    
    @Override
    public ObjectType getSchema() {
        return SchemaGenerator.processObject(JiraConfig.class);
    }    

    @Override
    public boolean canHandleInput(String startLink) {
        return Suggester.DataSourceSuggestionChecker.JIRA.test(startLink);
    }             
}
