/*
 * Collects the string keys, REST path pieces, query-string fragments, Solr field suffixes and
 * renamed field names used to call the Jira REST API and turn its JSON into index fields. Several
 * constants are built from others at class load, so a key or suffix changed in one place flows
 * into every name derived from it. The Type constants describe the generic shapes of decoded JSON.
 * The FieldWrapper constants pair a source key with a target field name.
 */
package crawler.common.jira.util;

import com.google.common.reflect.TypeToken;
import com.ixsadex.connectors.anda.wrapper.FieldWrapper;

import crawler.common.jira.signature.JiraIssuePageSignature;
import crawler.common.jira.signature.JiraIssueSignature;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

public class JiraConstants {

  /**
   * Private so the class cannot be instantiated; every member is static and reached through the
   * class name.
   */
  private JiraConstants() {
  }

  /* JSON TYPES */
  public static final Type LIST_TYPE = new TypeToken<List<Map<String, Object>>>() {
  }.getType();
  /**
   * Each token is an anonymous TypeToken subclass, which keeps the generic argument past erasure;
   * getType then returns the full parameterized type, here Map<String, Object>, which a plain
   * class literal cannot express.
   */
  public static final Type MAP_TYPE = new TypeToken<Map<String, Object>>() {
  }.getType();
  /**
   * The two signature classes are not generic, yet they are still exposed as Type values, matching
   * the two map and list types above.
   */
  public static final Type ISSUE_PAGE_SIGNATURE_TYPE = new TypeToken<JiraIssuePageSignature>() {
  }.getType();
  public static final Type ISSUE_SIGNATURE_TYPE = new TypeToken<JiraIssueSignature>() {
  }.getType();

  /* STRINGS */
  public static final String UNDERSCORE = "_";
  /**
   * EQUAL, AMPERSAND and INTERROGATION are the separators of a query string, as in path + "?" +
   * "startAt=0" + "&" + "maxResults=50".
   */
  public static final String EQUAL = "=";
  public static final String AMPERSAND = "&";
  public static final String INTERROGATION = "?";
  public static final String SLASH = "/";
  public static final String DOUBLE_QUOTE = "\"";
  /**
   * Percent-encoded form of DOUBLE_QUOTE, for places where a quote has to appear inside a URL.
   */
  public static final String DOUBLE_QUOTE_ENCODED = "%22";
  public static final String COMMA = ",";
  public static final String EMPTY = "";

  /* FIELD-NAMES */
  public static final String FILENAME = "filename";
  /**
   * Field names below are literal key text, so case and spelling matter exactly as written.
   */
  public static final String ID = "id";
  public static final String BODY = "body";
  public static final String CONTENT = "content";
  public static final String KEY = "key";
  public static final String CREATED = "created";
  public static final String UPDATED = "updated";
  public static final String STARTED = "started";
  /**
   * Unlike camelCase keys such as lastViewed and displayName, RESOLUTION_DATE and DUE_DATE use
   * underscores; each must be used exactly as spelled.
   */
  public static final String RESOLUTION_DATE = "resolution_date";
  public static final String DUE_DATE = "due_date";
  public static final String LAST_VIEWED = "lastViewed";
  public static final String FIELDS = "fields";
  public static final String VALUE = "value";
  public static final String SELF = "self";
  public static final String DESCRIPTION = "description";
  public static final String NAME = "name";
  public static final String DISPLAY_NAME = "displayName";
  public static final String ISSUES = "issues";
  public static final String WATCH_COUNT = "watchCount";
  public static final String SUMMARY = "summary";
  public static final String TOTAL = "total";
  /**
   * COMMENT and COMMENTS, like WORKLOG and WORKLOGS, differ only by a trailing s and are distinct
   * keys, so swapping one for the other changes which key is used.
   */
  public static final String COMMENT = "comment";
  public static final String COMMENTS ="comments";
  public static final String WORKLOG = "worklog";
  public static final String WORKLOGS = "worklogs";
  /**
   * Holds the same text as ATTACHMENT_TYPE, so the two compare equal by value though declared
   * apart.
   */
  public static final String ATTACHMEMNT = "attachment";
  public static final String VERSIONS = "versions";
  public static final String FIX_VERSIONS = "fixVersions";
  /**
   * ISSUE_TYPE_FIELD is the all-lowercase issuetype while ISSUE_TYPES is camelCase and plural;
   * they are separate keys.
   */
  public static final String ISSUE_TYPE_FIELD = "issuetype";
  public static final String ISSUE_TYPES = "issueTypes";
  public static final String PRIORITY = "priority";
  public static final String PROJECT = "project";
  /**
   * PROJECT is the plain key; PROJECT_KEY and PROJECT_NAME are underscored target names, paired
   * with key and name by PROJECT_KEY_WRAPPER and PROJECT_NAME_WRAPPER.
   */
  public static final String PROJECT_KEY = "project_key";
  public static final String PROJECT_NAME = "project_name";
  public static final String COMPONENTS = "components";
  public static final String STATUS = "status";
  public static final String CREATOR = "creator";
  public static final String REPORTER = "reporter";
  public static final String ASSIGNEE = "assignee";
  public static final String VOTES = "votes";
  public static final String WATCHES = "watches";
  public static final String RESOLUTION = "resolution";
  public static final String LABELS = "labels";
  public static final String AGGREGATE_PROGRESS = "aggregateprogress";
  public static final String PROGRESS = "progress";
  public static final String TIME_ORIGINAL_ESTIMATE = "timeoriginalestimate";
  public static final String AGGREGATE_TIMESPENT = "aggregatetimespent";
  /**
   * The link keys come in pairs, one for each direction, alongside ISSUE_LINKS and TYPE.
   */
  public static final String OUTWARD_ISSUE = "outwardIssue";
  public static final String INWARD_ISSUE = "inwardIssue";
  public static final String OUTWARD = "outward";
  public static final String INWARD = "inward";
  public static final String TYPE = "type";
  public static final String ISSUE_LINKS = "issuelinks";
  /**
   * EXPAND is the bare key, whereas EXPAND_ALL and EXPAND_GROUPS carry a whole key=value pair
   * ready to drop into a query string.
   */
  public static final String EXPAND = "expand";
  public static final String AVATAR_URLS = "avatarUrls";
  public static final String LEAD = "lead";
  public static final String ROLES = "roles";
  public static final String PROJECT_CATEGORY = "projectCategory";
  public static final String AUTHOR = "author";
  public static final String UPDATE_AUTHOR = "updateAuthor";
  public static final String ISSUE_LINK = "issuelink";
  public static final String SCHEMA = "schema";
  public static final String CUSTOM = "custom";
  public static final String CUSTOM_ID = "customId";
  public static final String NONE = "none";
  public static final String CHILD = "child";
  public static final String PARENT_ISSUE_KEY = "parent_issue_key";

  /* HTTP HEADERS */
  public static final String UNMODIFIED = "Unmodified";
  public static final String CONTENT_TYPE = "Content-Type";

  /* PERMISSIONS */
  public static final String BROWSE_PROJECTS = "BROWSE_PROJECTS";

  /* SECURITY FIELDS*/
  public static final String PERMISSION_SCHEMES = "permissionSchemes";
  public static final String PERMISSION = "permission";
  public static final String PERMISSIONS = "permissions";
  public static final String HOLDER = "holder";
  /**
   * UTF_8 is a charset name rather than a JSON key; it fits any API taking a charset name string,
   * such as URLEncoder.encode(value, UTF_8).
   */
  public static final String UTF_8 = "UTF-8";
  public static final String ALL = "all";
  public static final String GROUP = "group";
  public static final String GROUPS = "groups";
  public static final String PROJECT_ROLE = "projectRole";
  public static final String USER = "user";
  public static final String PARAMETER = "parameter";
  public static final String DISCARD_BASE_URL="Discard base URL";
  public static final String CONTAINER="Container";
  public static final String ACTORS="actors";
  public static final String ITEMS = "items";

  /* SECURITY VALUES*/
  public static final String ANYONE = "anyone";
  public static final String APPLICATION_ROLE = "applicationRole";
  public static final String LOGGED_USER = "logged_user";
  public static final String PROJECT_LEAD = "projectLead";

  /* PATHS */
  public static final String API_PATH = "/rest/api/2";
  /**
   * A full path on its own, since it starts with /rest itself and is not appended to API_PATH.
   */
  public static final String AUTHENTICATION_PATH = "/rest/auth/1/session";
  /**
   * The paths below start with a slash and have no trailing slash, so they append straight after
   * API_PATH, e.g. API_PATH + SEARCH_PATH gives /rest/api/2/search.
   */
  public static final String SERVER_INFO_PATH = "/serverInfo";
  public static final String PROJECT_PATH = "/project";
  public static final String SEARCH_PATH = "/search";
  public static final String SECURE_PATH = "/secure";
  public static final String BROWSE = "/browse";
  /**
   * Prefix constants already end in '=', so a value appends directly, e.g. JQL_PREFIX + text gives
   * jql=text; START_AT and MAX_RESULTS keep the bare name alone.
   */
  public static final String JQL_PREFIX = "jql=";
  public static final String START_AT = "startAt";
  /**
   * START_AT_PREFIX + 100 gives startAt=100; MAX_RESULTS_PREFIX works the same way.
   */
  public static final String START_AT_PREFIX = "startAt=";
  public static final String MAX_RESULTS = "maxResults";
  public static final String MAX_RESULTS_PREFIX = "maxResults=";
  public static final String FIELDS_PREFIX = "fields=";
  /**
   * These also end in '=', e.g. FOCUSED_COMMENT_ID + 10001 gives focusedCommentId=10001.
   */
  public static final String FOCUSED_COMMENT_ID= "focusedCommentId=";
  public static final String FOCUSED_WORKLOG_ID= "focusedWorklogId=";
  public static final String FIELD_PATH = "/field";
  public static final String PERMISSION_SCHEME_PATH = "/permissionscheme";
  public static final String EXPAND_ALL = "expand=all";
  /**
   * Unlike the other query pieces, FIELDS_ATTACHMENT begins with '?', so it appends directly to a
   * path and must not follow another '?'.
   */
  public static final String FIELDS_ATTACHMENT = "?fields=attachment";
  public static final String ROLE_PATH = "/role";
  public static final String USER_PATH = "/user";
  public static final String USERNAME_EQUALS = "username=";
  public static final String EXPAND_GROUPS = "expand=groups";
  /**
   * Built at class load from the two pieces above; it is a String.format template whose %s takes
   * the username, e.g. format(USER_QUERY_PARAMETERS, "someuser") gives
   * username=someuser&expand=groups.
   */
  public static final String USER_QUERY_PARAMETERS = USERNAME_EQUALS + "%s" + AMPERSAND + EXPAND_GROUPS;

  /* SOLR TYPES */
  public static final String JIRA_CONTENT_TYPE = "jira_content_type";
  /**
   * Same text as PROJECT, so the two compare equal though declared for different uses.
   */
  public static final String PROJECT_TYPE = "project";
  public static final String ATTACHMENT_TYPE = "attachment";
  /**
   * Suffixes follow Solr's dynamic field naming: _s string, _ss multi-valued string, _l long, _d
   * double, _dt date, _i int, _t text, so appending one to a name picks the field type, e.g.
   * components + _ss gives components_ss.
   */
  public static final String SOLR_STRING_SUFFIX = "_s";
  public static final String SOLR_STRING_ARRAY_SUFFIX = "_ss";
  public static final String SOLR_LONG_SUFFIX = "_l";
  public static final String SOLR_DOUBLE_SUFFIX = "_d";
  public static final String SOLR_DATE_SUFFIX = "_dt";
  public static final String SOLR_INTEGER_SUFFIX = "_i";
  public static final String SOLR_TEXT_SUFFIX = "_t";
  /**
   * Uses Java date pattern letters: quoted 'T' is a literal, SSS is milliseconds and Z a numeric
   * zone offset.
   */
  public static final String JIRA_DATE_FORMAT = "yyy-MM-dd'T'HH:mm:ss.SSSZ";

  /**
   * The _ss suffix is written into the literal here rather than built from
   * SOLR_STRING_ARRAY_SUFFIX, so a change to that suffix would not reach it.
   */
  public static final String ACL_SS = "acl_ss";

  /* Binary content limits */
  public static final int MAXIMUM_FIELD_SIZE = 1024 * 32;
  /**
   * Both begin with a space so they can be appended to another string as is; MAXIMUM_FIELD_SIZE
   * above works out to 1024 * 32 = 32768.
   */
  public static final String TOO_LARGE = " Too large";
  public static final String TOO_SMALL = " Too small";

  /* Renaming fields from lucid to SOLR conventions */
  public static final String VERSIONS_STRING_ARRAY = "versions" + SOLR_STRING_ARRAY_SUFFIX;
  /**
   * Built at class load from a base name plus SOLR_STRING_ARRAY_SUFFIX, e.g. fixVersions + _ss
   * gives fixVersions_ss; each holds the same text as the matching wrapper target below.
   */
  public static final String FIX_VERSIONS_STRING_ARRAY = "fixVersions" + SOLR_STRING_ARRAY_SUFFIX;
  public static final String COMPONENTS_STRING_ARRAY = "components" + SOLR_STRING_ARRAY_SUFFIX;
  /**
   * Display-name targets join the person key and displayName with an underscore, e.g.
   * creator_displayName, and the matching wrappers pair DISPLAY_NAME with them.
   */
  public static final String CREATOR_DISPLAYNAME = "creator_displayName";
  public static final String REPORTER_DISPLAYNAME = "reporter_displayName";
  public static final String ASSIGNEE_DISPLAYNAME = "assignee_displayName";
  /**
   * Both keep the aggregateprogress prefix so they stay distinct from the plain PROGRESS and TOTAL
   * keys.
   */
  public static final String AGGREGATE_PROGRESS_PROGRESS = "aggregateprogress_progress";
  public static final String AGGREGATE_PROGRESS_TOTAL = "aggregateprogress_total";
  public static final String LEAD_DISPLAYNAME = "lead_displayName";
  public static final String ISSUE_TYPES_STRING_ARRAY = "issueTypes" + SOLR_STRING_ARRAY_SUFFIX;
  public static final String ROLES_STRING_ARRAY = "roles" + SOLR_STRING_ARRAY_SUFFIX;
  public static final String AUTHOR_DISPLAYNAME = "author_displayName";
  public static final String UPDATE_AUTHOR_DISPLAYNAME = "updateAuthor_displayName";

  /**
   * String.format template for a JSON body with two %s slots filled in order, username first and
   * password second, e.g. format(AUTHENTICATION_TEMPLATE, "u", "p") gives {"username":"u",
   * "password":"p"}.
   */
  public static final String AUTHENTICATION_TEMPLATE = "{\"username\":\"%s\", \"password\":\"%s\"}";

  public static final String UNASSIGNED = "Unassigned";

  /* For the AnDa FieldWrapper, we map the "fields" block ito Json Element using i specific field, and then rename the field */
  public static final FieldWrapper LEAD_FIELD_WRAPPER = new FieldWrapper(NAME, LEAD);
  /**
   * The two lead wrappers take name and displayName from one object and give the targets lead and
   * lead_displayName, so a single object yields two fields.
   */
  public static final FieldWrapper LEAD_DISPLAYNAME_FIELD_WRAPPER = new FieldWrapper(DISPLAY_NAME, LEAD_DISPLAYNAME);
  /**
   * Targets ending in _ss are built from SOLR_STRING_ARRAY_SUFFIX, matching the STRING_ARRAY
   * constants above.
   */
  public static final FieldWrapper COMPONENTS_WRAPPER = new FieldWrapper(NAME, COMPONENTS + SOLR_STRING_ARRAY_SUFFIX);
  public static final FieldWrapper ISSUE_TYPES_WRAPPER = new FieldWrapper(NAME, ISSUE_TYPES + SOLR_STRING_ARRAY_SUFFIX);
  public static final FieldWrapper VERSIONS_WRAPPER = new FieldWrapper(NAME, VERSIONS + SOLR_STRING_ARRAY_SUFFIX);
  public static final FieldWrapper PROJECT_CATEGORY_WRAPPER = new FieldWrapper(NAME, PROJECT_CATEGORY);
  public static final FieldWrapper FIX_VERSIONS_WRAPPER = new FieldWrapper(NAME, FIX_VERSIONS + SOLR_STRING_ARRAY_SUFFIX);
  public static final FieldWrapper ISSUE_TYPE_WRAPPER = new FieldWrapper(NAME, ISSUE_TYPE_FIELD);
  public static final FieldWrapper PRIORITY_WRAPPER = new FieldWrapper(NAME, PRIORITY);
  public static final FieldWrapper PROJECT_NAME_WRAPPER = new FieldWrapper(NAME, PROJECT_NAME);
  /**
   * The only wrapper whose first argument is key; every other one uses name, displayName,
   * progress, total, watchCount or votes.
   */
  public static final FieldWrapper PROJECT_KEY_WRAPPER = new FieldWrapper(KEY, PROJECT_KEY);
  public static final FieldWrapper STATUS_WRAPPER = new FieldWrapper(NAME, STATUS);
  public static final FieldWrapper CREATOR_WRAPPER = new FieldWrapper(NAME, CREATOR);
  public static final FieldWrapper CREATOR_DISPLAYNAME_WRAPPER = new FieldWrapper(DISPLAY_NAME, CREATOR_DISPLAYNAME);
  public static final FieldWrapper REPORTER_WRAPPER = new FieldWrapper(NAME, REPORTER);
  public static final FieldWrapper REPORTER_DISPLAYNAME_WRAPPER = new FieldWrapper(DISPLAY_NAME, REPORTER_DISPLAYNAME);
  public static final FieldWrapper ASSIGNEE_WRAPPER = new FieldWrapper(NAME, ASSIGNEE);
  public static final FieldWrapper ASSIGNEE_DISPLAYNAME_WRAPPER = new FieldWrapper(DISPLAY_NAME, ASSIGNEE_DISPLAYNAME);
  /**
   * WATCHES_WRAPPER and VOTES_WRAPPER pass the same string for both arguments, so the name they
   * give is the source key itself.
   */
  public static final FieldWrapper WATCHES_WRAPPER = new FieldWrapper(WATCH_COUNT, WATCH_COUNT);
  public static final FieldWrapper VOTES_WRAPPER = new FieldWrapper(VOTES,VOTES);
  public static final FieldWrapper RESOLUTION_WRAPPER = new FieldWrapper(NAME, RESOLUTION);
  /**
   * Draws progress and total from one object and names them by AGGREGATE_PROGRESS_PROGRESS and
   * AGGREGATE_PROGRESS_TOTAL.
   */
  public static final FieldWrapper AGGREGATE_PROGRESS_PROGRESS_WRAPPER = new FieldWrapper(PROGRESS, AGGREGATE_PROGRESS_PROGRESS);
  public static final FieldWrapper AGGREGATE_PROGRESS_TOTAL_WRAPPER = new FieldWrapper(TOTAL, AGGREGATE_PROGRESS_TOTAL);
  /**
   * The author and update-author wrappers use the same name and displayName pairing as creator,
   * reporter and assignee.
   */
  public static final FieldWrapper UPDATE_AUTHOR_WRAPPER = new FieldWrapper(NAME, UPDATE_AUTHOR);
  public static final FieldWrapper UPDATE_AUTHOR_DISPLAYNAME_WRAPPER = new FieldWrapper(DISPLAY_NAME, UPDATE_AUTHOR_DISPLAYNAME);
  public static final FieldWrapper AUTHOR_WRAPPER = new FieldWrapper(NAME, AUTHOR);
  public static final FieldWrapper AUTHOR_DISPLAYNAME_WRAPPER = new FieldWrapper(DISPLAY_NAME, AUTHOR_DISPLAYNAME);
}
