/*
 * Describes the JIRA connector's settings so that SchemaGenerator can turn them into a schema. The
 * class-level annotations set the schema's type, title and description, and the defaults for
 * category and type_description. The nested Properties class carries one annotated field per
 * setting. Connector-specific settings use an "f." prefix and take their titles, descriptions and
 * defaults from the string constants. Shared settings refer to AndaCommonProps or
 * CommonSchemaPropertyMetadata instead. Property groups sort these names into labelled sections,
 * and JiraAndaType repeats several of the same names in its own lists.
 */
package com.ixsadex.connectors.anda.type;

import com.ixsadex.apollo.pipeline.schema.Annotations.ArrayProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.BooleanProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.IntegerProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyGroup;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyGroups;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyOverride;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyOverrides;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyRef;
import com.ixsadex.connectors.anda.config.AndaBaseProps;
import com.ixsadex.connectors.anda.config.AndaCommonProps;
import com.ixsadex.connectors.config.BaseConfig;
import com.ixsadex.connectors.config.CommonSchemaPropertyMetadata;

import java.util.List;

/**
 * The overrides below give the inherited category and type_description fields JIRA-specific
 * defaults without redeclaring them; CATEGORY is the same constant JiraAndaType passes to its
 * superclass.
 */
@Schema(
    type = JiraConfig.TYPE, 
    title = JiraConfig.TITLE, 
    description = JiraConfig.DESCRIPTION
)
@SchemaPropertyOverrides(values = {
    @SchemaPropertyOverride(
        field = "category",
        defaultValue = JiraConfig.CATEGORY
    ),
    @SchemaPropertyOverride(
        field = "type_description",
        defaultValue = JiraConfig.TYPE_DESCRIPTION
    )
})
public class JiraConfig extends BaseConfig {

    // Every value is a compile-time constant so it can appear as an annotation attribute below,
    // which Java allows only for constant expressions; defaults are strings such as "10000" and
    // "true" because they feed the string defaultValue of @SchemaProperty.
    public static final String TYPE = "Jira-connector";
    public static final String CATEGORY = "Repository";
    public static final String TITLE = "Jira";
    public static final String DESCRIPTION = "Atlassian JIRA connector to retrieve issues, comments, worklogs and attachments.";    
    public static final String TYPE_DESCRIPTION = "Atlassian JIRA connector to retrieve issues, comments, worklogs and attachments.";

    // The *_PROP values are bare keys; the fields below prepend "f." to them, and JiraAndaType
    // lists the same bare keys as fetcher properties.
    public static final String JIRA_USERNAME_PROP = "jira_username";
    public static final String JIRA_USERNAME_TITLE = "JIRA username";
    public static final String JIRA_USERNAME_DESC = "Username for accessing the JIRA REST API. This user must be a project-level administrator to index single projects, or a global or system-level administrator to index all projects. Leave empty if your JIRA system does not require authentication to see projects, issues, comments and attachments.";
    public static final String JIRA_USERNAME_DEFAULT = "";

    public static final String JIRA_PASSWORD_PROP = "jira_password";
    public static final String JIRA_PASSWORD_TITLE = "JIRA password";
    public static final String JIRA_PASSWORD_DESC = "Password for the adminstrator user, if required.";
    public static final String JIRA_PASSWORD_DEFAULT = "";

    // Unlike the other index_* settings there is no INDEX_PROJECTS_DEFAULT string, so the field's
    // default comes only from its @BooleanProperty.
    public static final String INDEX_PROJECTS_PROP = "index_projects";
    public static final String INDEX_PROJECTS_TITLE = "Index Projects";
    public static final String INDEX_PROJECTS_DESC = "Select to index project-level information.";

    
    public static final String INDEX_ISSUES_PROP = "index_issues";
    public static final String INDEX_ISSUES_TITLE = "Index Documents";
    public static final String INDEX_ISSUES_DESC = "Select to index issues.";
    public static final String INDEX_ISSUES_DEFAULT = "true";

    public static final String INDEX_COMMENTS_PROP = "index_comments";
    public static final String INDEX_COMMENTS_TITLE = "Index Comments";
    public static final String INDEX_COMMENTS_DESC = "Select to index comments on issues.";
    public static final String INDEX_COMMENTS_DEFAULT = "true";

    
    public static final String INDEX_ATTACHMENTS_PROP = "index_attachments";
    public static final String INDEX_ATTACHMENTS_TITLE = "Index Attachments";
    public static final String INDEX_ATTACHMENTS_DESC = "Select to index attachments on issues.";
    public static final String INDEX_ATTACHMENTS_DEFAULT = "true";

    public static final String INDEX_WORKLOGS_PROP = "index_worklogs";
    public static final String INDEX_WORKLOGS_TITLE = "Index Worklogs";
    public static final String INDEX_WORKLOGS_DESC = "Select to index worklogs on issues.";
    // Besides projects, worklogs are the only index_* option that starts off; this string and the
    // field's @BooleanProperty default are both false.
    public static final String INDEX_WORKLOGS_DEFAULT = "false";

    public static final String TIMEOUT_MS_PROP = "timeoutMS";
    public static final String TIMEOUT_MS_TITLE = "Connection timeout (ms)";
    public static final String TIMEOUT_MS_DESC = "Time in milliseconds to wait for server response.";
    public static final String TIMEOUT_MS_DEFAULT = "10000";

    public static final String CACHE_SIZE_PROP = "cacheSize";
    public static final String CACHE_SIZE_TITLE = "Cache size (number of entries)";
    public static final String CACHE_SIZE_DESC = "Number of entries to cache when making REST requests.";
    public static final String CACHE_SIZE_DEFAULT = "2000";

    public static final String MAX_SIZE_BYTES_PROP = "maxSizeBytes";
    public static final String MAX_SIZE_BYTES_TITLE = "Maximum file size (bytes)";
    public static final String MAX_SIZE_BYTES_DESC = "Maximum size, in bytes, of a project description, issue description, worklog, issue comment, or attachment.";
    public static final String MAX_SIZE_BYTES_DEFAULT = "32000";

    public static final String MIN_SIZE_BYTES_PROP = "minSizeBytes";
    public static final String MIN_SIZE_TITLE = "Minimum file size (bytes)";
    public static final String MIN_SIZE_DESC = "Minimum size, in bytes, of a project description, issue description, worklog, issue comment, or attachment.";
    public static final String MIN_SIZE_DEFAULT = "0";
    
    public static final String MAX_RESULTS_PROP = "maxResults";
    public static final String MAX_RESULTS_TITLE = "Max results per page";
    public static final String MAX_RESULTS_DESC = "The number of items to retrieve with each request.";
    public static final String MAX_RESULTS_DEFAULT = "100";

    public static final String RETRY_DELAY_PROP = "retryDelay";
    public static final String RETRY_DELAY_TITLE = "Retry delay(in ms)";
    public static final String RETRY_DELAY_DESC = "The milliseconds to wait until repeat a failed request.";
    public static final String RETRY_DELAY_DEFAULT = "100";

    public static final String STOP_RETRY_PROP = "stopRetry";
    public static final String STOP_RETRY_TITLE = "Stop retry after a given delay";
    public static final String STOP_RETRY_DESC = "The minutes to wait until stop retry.";
    public static final String STOP_RETRY_DEFAULT = "5";

    public static final String ISSUE_FIELDS_TO_INDEX_PROP = "issueFieldsToIndex";
    public static final String ISSUE_FIELDS_TO_INDEX_TITLE = "Issue fields to index";
    public static final String ISSUE_FIELDS_TO_INDEX_DESC = "A list of fields to be indexed for JIRA issues";
    // A JSON-style array literal of eight issue field names, handed to @ArrayProperty as its
    // default rather than to @SchemaProperty.
    public static final String ISSUE_FIELDS_TO_INDEX_DEFAULT = "[\"assignee\", \"issuetype\", \"priority\", \"project\", \"reporter\", \"status\", \"summary\", \"updated\"]";

    // @SchemaPropertyRef points at CommonSchemaPropertyMetadata, so this field declares no title
    // or description of its own.
    @SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
    private String parserId;
    
    // Returns the stored Properties object as is; no code in this class assigns the field.
    @Override
    public Properties getProperties() {
        return properties;
    }

    @SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
    private Properties properties;    

    // Group entries are property names, not Java field names. Connector settings must be written
    // with their "f." prefix and shared ones as plain names such as depth. A renamed PROP constant
    // must therefore be changed here too, as the issueFieldsToIndex entry shows by building its
    // name from the constant. The Limit Documents and Recrawl Rules groups hold the same names
    // JiraAndaType returns from getLimitDocumentsProps and getRecrawlRulesProps, apart from the
    // prefix.
    @SchemaPropertyGroups({
        // JiraAndaType.enableSecurityTrimming returns true for this connector type, and the last
        // field of Properties refers to the shared AndaCommonProps definition.
        @SchemaPropertyGroup(label = "Security Trimming", properties = { "enable_security_trimming" }),
        @SchemaPropertyGroup(label = "Limit Documents", properties = {
            "f.maxSizeBytes", "f.minSizeBytes", "f.maxResults",
            "f.index_projects", "f.index_issues", "f.index_comments", "f.index_attachments" , "f.index_worklogs",
            "f." + ISSUE_FIELDS_TO_INDEX_PROP,
            "depth", "maxItems",  "includeExtensions", "includeRegexes", "excludeExtensions", "excludeRegexes", "delete", "deleteErrorsAfter"
        }),
        @SchemaPropertyGroup(label = "Crawl Performance", properties = {
            "chunkSize", "fetchThreads", "fetchDelayMS", "fetchDelayMSPerHost", "emitThreads", "retryEmit", "failFastOnStartLinkFailure"
        }),
        @SchemaPropertyGroup(label = "Dedupe", properties = {
            "dedupe", "dedupeSaveSignature", "dedupeField", "dedupeScript"
        }),
        @SchemaPropertyGroup(label = "Recrawl Rules", properties = {
            "f.timeoutMS", "f.cacheSize", "refreshAll", "refreshStartLinks", "refreshErrors", "refreshOlderThan", "refreshIDPrefixes", "refreshIDRegexes", "refreshScript", "forceRefresh", "forceRefreshClearSignatures"
        }),
        @SchemaPropertyGroup(label = "Crawl History", properties = {
            "retainOutlinks", "aliasExpiration", "crawlDBType", "commitAfterItems", "indexCrawlDBToSolr", "reevaluateCrawlDBOnStart"
        }),
        @SchemaPropertyGroup(label = "Field Mapping", properties = {"initial_mapping"})
    })
    private static class Properties extends AndaBaseProps {

        // These four filter lists reuse AndaCommonProps definitions and sit in the Limit Documents
        // group beside the JIRA-specific limits.
        @SchemaPropertyRef(clazz = AndaCommonProps.class)    
        private List<String> excludeExtensions; 

        @SchemaPropertyRef(clazz = AndaCommonProps.class)
        private List<String> excludeRegexes; 

        @SchemaPropertyRef(clazz = AndaCommonProps.class)       
        private List<String> includeExtensions;  

        @SchemaPropertyRef(clazz = AndaCommonProps.class)
        private List<String> includeRegexes;


        // ***********************
        //  Fetcher Properties
        // ***********************
        
        @SchemaProperty(title = JIRA_USERNAME_TITLE, name="f." + JIRA_USERNAME_PROP, description = JIRA_USERNAME_DESC, defaultValue = JIRA_USERNAME_DEFAULT)
        private String jiraUsername;

        
        // Only the password carries the "secret" hint; the username above is declared the same way
        // without it.
        @SchemaProperty(title = JIRA_PASSWORD_TITLE, name="f." + JIRA_PASSWORD_PROP, description = JIRA_PASSWORD_DESC, defaultValue = JIRA_PASSWORD_DEFAULT, hints = {"secret"})
        private String jiraPassword;

            
        @SchemaPropertyRef(clazz = AndaCommonProps.class)    
        private String rewriteLinkScript; 


        
        @SchemaPropertyRef(clazz = AndaCommonProps.class)    
        private Boolean diagnosticMode; 


        // fetchDelayMSPerHost is listed under Crawl Performance, and retainOutlinks,
        // aliasExpiration and reevaluateCrawlDBOnStart are listed under Crawl History.
        @SchemaPropertyRef(clazz = AndaCommonProps.class)    
        private Boolean fetchDelayMSPerHost; 

        @SchemaPropertyRef(clazz = AndaCommonProps.class)    
        private List<String> legalURISchemes;

        @SchemaPropertyRef(clazz = AndaCommonProps.class)    
        private Boolean retainOutlinks; 

        @SchemaPropertyRef(clazz = AndaCommonProps.class)    
        private Integer aliasExpiration; 

        @SchemaPropertyRef(clazz = AndaCommonProps.class)    
        private Boolean reevaluateCrawlDBOnStart;


        // ***********************
        //  Jira Properties
        // ***********************
        
        @SchemaProperty(title = INDEX_PROJECTS_TITLE, name="f." + INDEX_PROJECTS_PROP, description = INDEX_PROJECTS_DESC)
        @BooleanProperty(defaultValue = false)    
        private Boolean indexProjects; 

        
        // Each of these index flags has two defaults, the string on @SchemaProperty and the
        // boolean on @BooleanProperty; they agree here (true) and must be changed together.
        @SchemaProperty(title = INDEX_ISSUES_TITLE, name="f." + INDEX_ISSUES_PROP, description = INDEX_ISSUES_DESC, defaultValue = INDEX_ISSUES_DEFAULT)        
        @BooleanProperty(defaultValue = true)    
        private Boolean indexIssues; 


        @SchemaProperty(title = INDEX_COMMENTS_TITLE, name="f." + INDEX_COMMENTS_PROP, description = INDEX_COMMENTS_DESC, defaultValue = INDEX_COMMENTS_DEFAULT)
        @BooleanProperty(defaultValue = true)    
        private Boolean indexComments; 

        
        @SchemaProperty(title = INDEX_ATTACHMENTS_TITLE, name="f." + INDEX_ATTACHMENTS_PROP, description = INDEX_ATTACHMENTS_DESC, defaultValue = INDEX_ATTACHMENTS_DEFAULT)
        @BooleanProperty(defaultValue = true)    
        private Boolean indexAttachments;


        @SchemaProperty(title = INDEX_WORKLOGS_TITLE, name="f." + INDEX_WORKLOGS_PROP, description = INDEX_WORKLOGS_DESC, defaultValue = INDEX_WORKLOGS_DEFAULT)
        @BooleanProperty(defaultValue = false)    
        private Boolean indexWorklogs;


        // The Java field is timeoutMs but the property name is timeoutMS, taken from
        // TIMEOUT_MS_PROP; groups and JiraAndaType use the property name.
        @SchemaProperty(title = TIMEOUT_MS_TITLE, name="f." + TIMEOUT_MS_PROP, description = TIMEOUT_MS_DESC, defaultValue = TIMEOUT_MS_DEFAULT)
        @IntegerProperty
        private Integer timeoutMs;

         
        // Counts cache entries, not bytes, and is grouped under Recrawl Rules together with
        // timeoutMS rather than under Crawl Performance.
        @SchemaProperty(title = CACHE_SIZE_TITLE, name="f." + CACHE_SIZE_PROP, description = CACHE_SIZE_DESC, defaultValue = CACHE_SIZE_DEFAULT)
        @IntegerProperty
        private Integer cacheSize;


        // Per their descriptions, the size limits apply separately to each project description,
        // issue description, worklog, comment or attachment; the defaults span 0 to 32000 bytes.
        @SchemaProperty(title = MAX_SIZE_BYTES_TITLE, defaultValue = MAX_SIZE_BYTES_DEFAULT, name="f." + MAX_SIZE_BYTES_PROP, description = MAX_SIZE_BYTES_DESC)
        @IntegerProperty
        private Integer maxSizeBytes;


        @SchemaProperty(title = MIN_SIZE_TITLE, name="f." + MIN_SIZE_BYTES_PROP, description = MIN_SIZE_DESC, defaultValue = MIN_SIZE_DEFAULT)
        @IntegerProperty
        private Integer minSizeBytes;   

        
        // Page size for each request, defaulting to 100; unlike retryDelay and stopRetry it has no
        // minimum.
        @SchemaProperty(title = MAX_RESULTS_TITLE, name="f." + MAX_RESULTS_PROP, description = MAX_RESULTS_DESC, defaultValue = MAX_RESULTS_DEFAULT)
        @IntegerProperty
        private Integer maxResults;


        // The minimum of 100 equals the default, so the schema accepts no delay shorter than the
        // shipped value.
        @SchemaProperty(title = RETRY_DELAY_TITLE, name="f." + RETRY_DELAY_PROP, description = RETRY_DELAY_DESC, defaultValue = RETRY_DELAY_DEFAULT)
        @IntegerProperty(minimum = 100L)
        private Integer retryDelay;


        // Measured in minutes while retryDelay is in milliseconds, per the two descriptions; the
        // minimum of 1 rules out zero.
        @SchemaProperty(title = STOP_RETRY_TITLE, name="f." + STOP_RETRY_PROP, description = STOP_RETRY_DESC, defaultValue = STOP_RETRY_DEFAULT)
        @IntegerProperty(minimum = 1L)
        private Integer stopRetry;

        // Unlike the other "f." settings, this one takes its default from @ArrayProperty, and its
        // @SchemaProperty carries no defaultValue.
        @SchemaProperty(title = ISSUE_FIELDS_TO_INDEX_TITLE, name="f." + ISSUE_FIELDS_TO_INDEX_PROP, description = ISSUE_FIELDS_TO_INDEX_DESC)
        @ArrayProperty(defaultValue = ISSUE_FIELDS_TO_INDEX_DEFAULT)
        private List<String> issueFieldsToIndex;

        // Typed as Object rather than Boolean, with its definition taken from AndaCommonProps
        // through @SchemaPropertyRef like the other shared fields.
        @SchemaPropertyRef(clazz = AndaCommonProps.class)   
        private Object enableSecurityTrimming; 
    }
}
