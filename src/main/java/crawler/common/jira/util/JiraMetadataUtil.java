/*
 * Converts Jira REST JSON maps for projects, issues, comments, worklogs and attachments into typed
 * fields on a Content object, and builds browse URLs for those entities. setContentFromMetadata is
 * the entry point: it strips a few fixed keys, sets the ACL, then dispatches by type to handlers
 * that pull known sub-objects out of the map through setProperties. Whatever is still in the map
 * is then written through setPrimitiveProperty, which picks a field-name suffix (_s, _t, _i, _l,
 * _d, _dt) from the value's runtime type. Handlers mutate the input map, so anything removed
 * earlier is not written again as a primitive. setCustomFieldMap must be called before any issue
 * is processed, because setIssueMetadata reads the custom field map.
 */
package crawler.common.jira.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixsadex.connectors.anda.wrapper.CustomFieldWrapper;
import com.ixsadex.connectors.anda.wrapper.FieldWrapper;

import crawler.common.Content;
import crawler.fetch.impl.jira.JiraFetcher;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for Jira metadata processing 
 *
 */
public class JiraMetadataUtil {
    private Logger logger = LoggerFactory.getLogger(JiraMetadataUtil.class);
    private JiraContext context;
    private DateTimeFormatter dateFormatter;
    /**
     * Gson with pretty printing, used for diagnostic dumps and to serialize values of unsupported
     * types into text fields.
     */
    private Gson objectMapper;
    /**
     * Custom field descriptions keyed by the id under which the field appears in an issue's
     * "fields" map; it is null until setCustomFieldMap is called.
     */
    private Map<String, CustomFieldWrapper> wrappersByCustomFieldId;
    
    /**
     * dateFormatter must match the date strings Jira returns for the names isDateField accepts,
     * since setPrimitiveProperty parses them with it.
     */
    public JiraMetadataUtil(JiraContext context, DateTimeFormatter dateFormatter) {
        this.dateFormatter = dateFormatter;
        this.context = context;
        GsonBuilder gsonbuilder = new GsonBuilder();
        this.objectMapper = gsonbuilder.setPrettyPrinting().create();
    }

    /**
     * Maps each project's "self" URL to its key, skipping entries that lack either one; if two
     * projects share a self URL, the later key wins.
     */
    public Map<String, String> getProjectsKeys(List<Map<String, Object>> data) {
        Map<String, String> projectKeys = new HashMap<>();
        for (Map<String, Object> currentProject : data) {
            String selfURL = (String) currentProject.get("self");
            String key = (String) currentProject.get("key");
            if (selfURL != null && key != null) {
                projectKeys.put(selfURL, key);
            }
        }
        return projectKeys;
    }

    /**
     * Returns the raw "updated" string from an issue's nested "fields" map without parsing it, or
     * null when that map is absent.
     */
    public String getIssueLastModified(Map<String, Object> data) {
        Map<String, Object> fieldsMap = (Map<String, Object>) data.get("fields");
        return fieldsMap == null ? null : (String) fieldsMap.get("updated");
    }
    
    /**
     * A match here is made on the exact property name passed to setPrimitiveProperty, and only
     * matching string values become _dt fields.
     */
    private boolean isDateField(String fieldName) {
        return (fieldName.equals("created")
                || fieldName.equals("updated")
                || fieldName.equals("started")
                || fieldName.equals("resolution_date")
                || fieldName.equals("due_date")
                || fieldName.equals("lastViewed"));
    }

    /**
     * Stores the caller's map by reference and logs its contents as JSON in diagnostic mode.
     */
    public void setCustomFieldMap(Map<String, CustomFieldWrapper> wrappersByCustomFieldId) {
        this.wrappersByCustomFieldId = wrappersByCustomFieldId;
        if (context.isDiagnosticMode()) {
            logger.info("Custom fields found ({}):\n{}", wrappersByCustomFieldId.size(), objectMapper.toJson(wrappersByCustomFieldId));
        }            
    }


    /**
     * The data map is mutated: handlers remove the keys they index, and the loop at the end writes
     * every remaining top-level entry as a primitive property.
     */
    public void setContentFromMetadata(Map<String, Object> data, Content content, JiraFetcher.TYPE contentType) {
        if (context.isDiagnosticMode()) {
            logger.info("Processing {} data", contentType.name());
        }        
        // Removed so the generic loop below does not index these keys.
        data.remove("self");
        data.remove("expand");
        data.remove("avatarUrls");
        // The enum's toString value goes through the string branch, so for short values it becomes
        // jira_content_type_s.
        this.setPrimitiveProperty(content, "jira_content_type", contentType.toString());
        // acl_ss stays in the map, but setPrimitiveProperty skips that name, so the ACL is written
        // only here.
        this.setAcl(content, data);

        switch (contentType) {
            case PROJECT:
                this.setProjectMetadata(data, content);
                break;            
            case ISSUE:
                this.setIssueMetadata(data, content);
                break;
            case COMMENT:
                this.setAuthorAndUpdateAuthorMetadata(data, content, JiraFetcher.TYPE.COMMENT);
                break;
            case WORKLOG:
                this.setAuthorAndUpdateAuthorMetadata(data, content, JiraFetcher.TYPE.WORKLOG);
                break;
            case ATTACHMENT:
                this.setAuthorMetadata(data, content, JiraFetcher.TYPE.ATTACHMENT);
                break;
            default:
                break;
        }

        // For issues, "fields" has already been removed by setIssueMetadata, so only top-level
        // keys such as the issue key and id remain here.
        for (Map.Entry<String, Object> currentEntry : data.entrySet()) {
            this.setPrimitiveProperty(content, currentEntry.getKey(), currentEntry.getValue());
        }
        if (context.isDiagnosticMode()) {
            StringBuilder builder = new StringBuilder();
            builder.append("\n").append(contentType.name()).append(" properties:\n\n").append(content.toString());
            logger.info(builder.toString());            
        }
    }
    
    /**
     * Runs only when security trimming is on; the acl_ss value is set as a list field even when it
     * is absent and therefore null.
     */
    private void setAcl(Content content, Map<String, Object> data) {
        if (context.isSecurityTrimmingEnabled()) {
            List<String> acl = (List<String>) data.get("acl_ss");
            content.setField(new Content.Field("acl_ss", acl, List.class));
        }
    }    
    
    /**
     * Dispatches on the wrapper's valueType. ARRAY extracts propertyName from each element into a
     * multi-valued field named wrapper.name plus "_ss". OBJECT reads one property and lets
     * setPrimitiveProperty pick the suffix. PRIMITIVE writes the value directly under
     * wrapper.name.
     */
    private void setCustomField(Content content, String fieldName, Object fieldData) {
        CustomFieldWrapper wrapper = this.wrappersByCustomFieldId.get(fieldName);
        switch (wrapper.valueType) {
            case ARRAY: {
                List<Map<String, Object>> listData = (List<Map<String, Object>>) fieldData;
                this.fillPropertiesList(content, listData, new FieldWrapper(wrapper.propertyName, wrapper.name + "_ss"));
            }
                break;
            case OBJECT: {
                Map<String, Object> mapData = (Map<String, Object>) fieldData;
                this.fillProperty(content, mapData, new FieldWrapper(wrapper.propertyName, wrapper.name));
            }
                break;
            case PRIMITIVE:
                setPrimitiveProperty(content, wrapper.name, fieldData);
                break;
            case LABEL: {
                // Label fields are written only when the list is non-empty, as wrapper.name
                // normalized plus "_ss".
                List<String> labels = (List<String>) fieldData;
                if (labels != null && labels.size() > 0) {
                    content.setField(new Content.Field(normalizeName(wrapper.name) + "_ss", labels, List.class));
                }
            }
                break;
            // A cascading select is a parent option with an optional child, e.g.
            // {"value":"Hardware","child":{"value":"Disk"}} yields ["Hardware","Disk"], and a bare
            // parent yields ["Hardware"].
            case LIST_CASCADING: {
                Map<String, Object> mainMap = (Map<String, Object>) fieldData;
                Map<String, Object> childMap = (Map<String, Object>) mainMap.get("child");
                List<String> valuesList = new ArrayList<>();
                Object parentValue = mainMap.get("value");
                if (parentValue != null) {
                    valuesList.add(parentValue.toString());
                }
                // The child value is absent when only the parent option is selected
                Object childValue = childMap != null ? childMap.get("value") : null;
                if (childValue != null) {
                    valuesList.add(childValue.toString());
                }
                // If neither parent nor child has a value, no field is written and the empty case
                // is only logged.
                if (valuesList.size() > 0) {
                    content.setField(new Content.Field(normalizeName(wrapper.name) + "_ss", valuesList, List.class));
                } else {
                    if (context.isDiagnosticMode()) {
                        logger.info("Custom field: {}, does not have values", wrapper.name);
                    }
                }
            }
            break;
        }
    }    
    
    /**
     * Comments and worklogs carry both an author and an updateAuthor object. Each is mapped to an
     * id-style field and a display-name field.
     */
    private void setAuthorAndUpdateAuthorMetadata(Map<String, Object> data, Content content, JiraFetcher.TYPE type) {
        this.setAuthorMetadata(data, content, type);
        this.setProperties(content, data, "updateAuthor", JiraConstants.UPDATE_AUTHOR_WRAPPER, JiraConstants.UPDATE_AUTHOR_DISPLAYNAME_WRAPPER);        
    }
    
    /**
     * The three accepted types all use the same author wrapper. Any other type logs a warning and
     * writes nothing, leaving "author" in the map for the generic loop.
     */
    private void setAuthorMetadata(Map<String, Object> data, Content content, JiraFetcher.TYPE type) {
        FieldWrapper authorFieldWrapper = null;
        switch(type) {
            case COMMENT:
                authorFieldWrapper = JiraConstants.AUTHOR_WRAPPER;
                break;
            case WORKLOG:
                authorFieldWrapper = JiraConstants.AUTHOR_WRAPPER;
                break;
            case ATTACHMENT:
                authorFieldWrapper = JiraConstants.AUTHOR_WRAPPER;
                break;
            default:
                logger.warn("Author field is allowed for comments, worklogs and attachments");
                return;
        }
        this.setProperties(content, data, "author", authorFieldWrapper, JiraConstants.AUTHOR_DISPLAYNAME_WRAPPER);        
    }    

    /**
     * Each setProperties call removes its key from data, so lead, components, issue types,
     * versions, roles and category are not re-emitted by the generic loop.
     */
    private void setProjectMetadata(Map<String, Object> data, Content content) {
        this.setProperties(content, data, "lead",
                                 JiraConstants.LEAD_FIELD_WRAPPER,
                                 JiraConstants.LEAD_DISPLAYNAME_FIELD_WRAPPER);
        this.setProperties(content, data, "components", JiraConstants.COMPONENTS_WRAPPER);
        this.setProperties(content, data, "issueTypes", JiraConstants.ISSUE_TYPES_WRAPPER);
        this.setProperties(content, data, "versions", JiraConstants.VERSIONS_WRAPPER);
        // Only the role names (the map keys) are indexed. Removing "roles" here keeps the map out
        // of the generic loop.
        Map<String, String> rolesMap = (Map<String, String>) data.remove("roles");
        content.setField(new Content.Field("roles_ss", rolesMap.keySet(), Set.class));
        setProperties(content, data, "projectCategory", JiraConstants.PROJECT_CATEGORY_WRAPPER);
    }
    
    /**
     * Issue fields are nested under "fields". Removing that key keeps the whole nested map out of
     * the top-level generic loop in setContentFromMetadata.
     */
    private void setIssueMetadata(Map<String, Object> data, Content content) {
        Map<String, Object> fieldsData = (Map<String, Object>) data.remove("fields");
        if (fieldsData == null) {
            this.logger.info("No fields were found for Issue");
            return;
        }
        this.setProperties(content, fieldsData, "versions", JiraConstants.VERSIONS_WRAPPER);
        this.setProperties(content, fieldsData, "fixVersions", JiraConstants.FIX_VERSIONS_WRAPPER);
        this.setProperties(content, fieldsData, "issuetype", JiraConstants.ISSUE_TYPE_WRAPPER);
        this.setProperties(content, fieldsData, "priority", JiraConstants.PRIORITY_WRAPPER);
        this.setProperties(content, fieldsData, "project", JiraConstants.PROJECT_NAME_WRAPPER, JiraConstants.PROJECT_KEY_WRAPPER);
        this.setProperties(content, fieldsData, "components", JiraConstants.COMPONENTS_WRAPPER);
        this.setProperties(content, fieldsData, "status", JiraConstants.STATUS_WRAPPER);
        this.setProperties(content, fieldsData, "creator", JiraConstants.CREATOR_WRAPPER, JiraConstants.CREATOR_DISPLAYNAME_WRAPPER);
        // The reporter is also indexed as the issue author
        fieldsData.put("author", fieldsData.get("reporter"));
        this.setProperties(content, fieldsData, "author", JiraConstants.AUTHOR_WRAPPER, JiraConstants.AUTHOR_DISPLAYNAME_WRAPPER);
        this.setProperties(content, fieldsData, "reporter", JiraConstants.REPORTER_WRAPPER, JiraConstants.REPORTER_DISPLAYNAME_WRAPPER);
        this.setProperties(content, fieldsData, "reporter", JiraConstants.REPORTER_WRAPPER, JiraConstants.REPORTER_DISPLAYNAME_WRAPPER);
        this.setProperties(content, fieldsData, "assignee", JiraConstants.ASSIGNEE_WRAPPER, JiraConstants.ASSIGNEE_DISPLAYNAME_WRAPPER);
        this.setProperties(content, fieldsData, "watches", JiraConstants.WATCHES_WRAPPER);
        this.setProperties(content, fieldsData, "votes", JiraConstants.VOTES_WRAPPER);
        this.setProperties(content, fieldsData, "resolution", JiraConstants.RESOLUTION_WRAPPER);
        this.setProperties(content, fieldsData, "aggregateprogress", 
                                JiraConstants.AGGREGATE_PROGRESS_PROGRESS_WRAPPER, 
                                JiraConstants.AGGREGATE_PROGRESS_TOTAL_WRAPPER);
        // Labels are removed and written as a list field. Left in the map, a list would reach
        // setPrimitiveProperty's fallback branch and be stored as JSON text.
        List<String> labels = (List<String>) fieldsData.remove("labels");
        if (labels != null && labels.size()>0)
            content.setField(new Content.Field("labels_ss", labels, List.class));

        // These are written here and removed so the loop below does not write them a second time.
        // The suffix follows the runtime type, e.g. an Integer gives timeoriginalestimate_i.
        Object timeoriginalestimate = fieldsData.remove("timeoriginalestimate");
        setPrimitiveProperty(content, "timeoriginalestimate", timeoriginalestimate);
        Object aggregatetimespent = fieldsData.remove("aggregatetimespent");
        setPrimitiveProperty(content, "aggregatetimespent", aggregatetimespent);

        List<Map<String, Object>> issueLinkData = (List<Map<String, Object>>) fieldsData.remove("issuelinks");
        setIssueLinks(content, issueLinkData);
        
        // Every remaining entry is routed one of two ways. A known custom field id with non-null
        // data goes to setCustomField. Everything else, including null custom fields, goes to
        // setPrimitiveProperty, which ignores nulls.
        for (Map.Entry<String, Object> currentEntry : fieldsData.entrySet()) {
            String fieldName = currentEntry.getKey();
            Object fieldData = currentEntry.getValue();
            if ((this.wrappersByCustomFieldId.containsKey(fieldName) && fieldData != null)) {
                setCustomField(content, fieldName, fieldData);
            } else {
                this.setPrimitiveProperty(content, currentEntry.getKey(), currentEntry.getValue());
            }
        }
    }

    /**
     * Groups linked issue keys by relation name, producing one multi-valued field per relation.
     * For example, two links whose type has outward "blocks" give issuelink_blocks_ss = [A-1,
     * B-2], and an inward "is blocked by" gives issuelink_is_blocked_by_ss. A null link list
     * writes nothing.
     */
    private void setIssueLinks(Content content, List<Map<String, Object>> issueLinkData) {
        if (issueLinkData == null) {
            return;
        }
        Map<String, List<String>> issueKeysByRelationName = new HashMap<>();


        for (Map<String, Object> currentLink:issueLinkData) {
            Map.Entry<String, String> relationNameByIssueKey = getIssueLinkKey(currentLink);
            String relationName = this.getIssueLinkRelationName(currentLink, relationNameByIssueKey.getValue());
            List<String> values = issueKeysByRelationName.get(relationName);
            if (values == null) {
                issueKeysByRelationName.put(relationName, values = new ArrayList<>());
            }
            values.add(relationNameByIssueKey.getKey());
        }
        if (context.isDiagnosticMode()) {
            logger.info("Relations: {}", issueKeysByRelationName);            
        }
        for(Map.Entry<String, List<String>> currentEntry:issueKeysByRelationName.entrySet()) {
            String fieldName = "issuelink_" + currentEntry.getKey().replaceAll("\\s+", "_") +"_ss";
            if (context.isDiagnosticMode()) {
                logger.info("Adding field: {}, with values: {}", fieldName, currentEntry.getValue());            
            }
            content.setField(new Content.Field(normalizeName(fieldName), currentEntry.getValue(), List.class));
        }


    }

    /**
     * Returns the linked issue's key paired with "outward" or "inward", checking outwardIssue
     * first. The direction string is later used as the lookup key in the link's "type" map.
     */
    private Map.Entry<String, String> getIssueLinkKey(Map<String, Object> issueLinkData) {

        Map<String, Object> outwardIssue = (Map<String, Object>) issueLinkData.get("outwardIssue");
        if (outwardIssue != null) {
            return new AbstractMap.SimpleEntry<>((String)outwardIssue.get("key"), "outward");
        }
        Map<String, Object> inwardIssue = (Map<String, Object>) issueLinkData.get("inwardIssue");
        if (inwardIssue != null) {
            return new AbstractMap.SimpleEntry<>((String)inwardIssue.get("key"), "inward");
        }
        logger.warn("No outward or inward relation found in issue link data: {}", issueLinkData);
        return null;
    }
    
    /**
     * relation is the direction string from getIssueLinkKey, so this reads type.outward or
     * type.inward. A missing name is logged and returned as null.
     */
    private String getIssueLinkRelationName(Map<String, Object> issueLinkData, String relation) {
        Map<String, Object> type = (Map<String, Object>) issueLinkData.get("type");
        String relationName = (String)type.get(relation);
        if (relationName == null) {
            logger.warn("Relation name not found in issue link data: {}", issueLinkData);
        }
        return relationName;
    }
    
    /**
     * Removes fieldName from the map so the generic loops skip it. A list yields one multi-valued
     * field per wrapper, and a map yields one scalar field per wrapper. Null or other types write
     * nothing and are only logged in diagnostic mode.
     */
    private void setProperties(Content content,
                               Map<String, Object> fieldsData,
                               String fieldName,
                               FieldWrapper ... fieldWrappersList) {
        if (context.isDiagnosticMode()) {
            logger.info("Getting properties from field data [{}]", fieldName);
        }
        Object currentFieldData = fieldsData.remove(fieldName);
        if (currentFieldData == null) {
            if (context.isDiagnosticMode()) {
                logger.info("No data for field: {}", fieldName);
            }
            return;
        }
        if (currentFieldData instanceof List) {
            if (context.isDiagnosticMode()) {
                logger.info("Found list in {} data", fieldName);
            }
            List<Map<String, Object>> itemsList = (List<Map<String, Object>>)currentFieldData;
            this.fillPropertiesList(content, itemsList, fieldWrappersList);
        } else if (currentFieldData instanceof Map) {
            if (context.isDiagnosticMode()) {
                logger.info("Found Map in {} data", fieldName);
            }            
            Map<String, Object> itemsMap = (Map<String, Object>)currentFieldData;
            this.fillProperty(content, itemsMap, fieldWrappersList);            
        } else {
            if (context.isDiagnosticMode()) {
                logger.info("Invalid field data type: {}", currentFieldData.getClass().getName());
            }            
        }
    }

    /**
     * Each wrapper produces one list field named after its solrFieldName, even when no element has
     * the property and the list is empty.
     */
    private void fillPropertiesList(Content content,
                                    List<Map<String, Object>> listData,
                                    FieldWrapper ... fieldWarppersList) {
        for (FieldWrapper fieldWrapper : fieldWarppersList) {
            if (context.isDiagnosticMode()) {
                logger.info("processing property: {}", fieldWrapper.propertyName);
            }
            List<String> values = getPropertyValuesList(listData, fieldWrapper.propertyName);
            content.setField(new Content.Field(normalizeName(fieldWrapper.solrFieldName),
                                               values,
                                               List.class));
        }
    }

    /**
     * Elements whose property is missing or null are skipped, so the result can be shorter than
     * listData. Non-string values are converted with toString.
     */
    private List<String> getPropertyValuesList(List<Map<String, Object>> listData, String propertyName) {
        List<String> list = new ArrayList<>();
        for (Map<String, Object> currentEntry : listData) {
            Object value = currentEntry.get(propertyName);
            if (value != null) {
                list.add(value.toString());
            }
        }
        return list;
    }

    /**
     * solrFieldName is passed unnormalized. setPrimitiveProperty normalizes it and adds the type
     * suffix, and a missing property is simply not written.
     */
    private void fillProperty(Content content,
                                    Map<String, Object> mapData,
                                    FieldWrapper ... fieldWarppersList) {
        for (FieldWrapper fieldWrapper : fieldWarppersList) {
            if (context.isDiagnosticMode()) {
                logger.info("processing property: {}", fieldWrapper.propertyName);
            }
            Object value = mapData.get(fieldWrapper.propertyName);
            setPrimitiveProperty(content, fieldWrapper.solrFieldName, value);                        
        }
    }    
    
    /**
     * Chooses the field suffix from the value's runtime type. Strings become _dt for date names,
     * _t for description/summary, otherwise _s, or _t when longer than MAXIMUM_FIELD_SIZE.
     * Integer, Long and Double map to _i, _l and _d, nulls are skipped, and any other type is
     * written as JSON text with _t.
     */
    private void setPrimitiveProperty(Content content,
                                      String propertyName,
                                      Object value) {
        if (context.isDiagnosticMode()) {
            logger.info("Setting key: {}, value:{}", propertyName, value);
        }        
        // The ACL is set as a list by setAcl, so the same key reaching this method is ignored.
        if (propertyName.equals("acl_ss")) {
            if (context.isDiagnosticMode()) {
                logger.info("acl_ss field is added");
            }
            return;
        }
        if (value instanceof String) {
            if (isDateField(propertyName)) {
                // A string that does not match dateFormatter throws DateTimeParseException, which
                // propagates to the caller.
                OffsetDateTime dateTime = OffsetDateTime.parse((String)value, dateFormatter);
                Date date = Date.from(dateTime.toInstant());
                content.setField(new Content.Field(normalizeName(propertyName) +"_dt", date, Date.class));
            } else if (isText(propertyName)) {
                content.setString(normalizeName(propertyName) + "_t", (String)value);
            } else {
                String suffix = ((String)value).length()>JiraConstants.MAXIMUM_FIELD_SIZE ? "_t":"_s";
                content.setString(normalizeName(propertyName) + suffix, (String)value);
            }
        } else if (value instanceof Integer) {
            content.setInt(normalizeName(propertyName) + "_i", (Integer) value);
        } else if (value instanceof Long) {
            content.setLong(normalizeName(propertyName) + "_l", (Long) value);
        } else if (value instanceof Double) {
            content.setDouble(normalizeName(propertyName) + "_d", (Double) value);
        } else if (value == null) {
            if (context.isDiagnosticMode()) {
                logger.info("Null value for property [{}], it won't be added", propertyName);
            }
        } else {
            this.logger.warn("Found invalid value type for property {}: {}", propertyName, value.getClass().getName());
            content.setString(normalizeName(propertyName) + "_t", objectMapper.toJson(value));
        }
    }
    
    /**
     * Only these two names are always forced to text fields regardless of their length.
     */
    private boolean isText(String fieldName) {
        if ("description".equals(fieldName) || "summary".equals(fieldName))
            return true;
        return false;
    }
    
    /**
     * Replaces each run of whitespace with a single underscore, e.g. "Story  Points" becomes
     * "Story_Points".
     */
    public static String normalizeName(String name) {
        return name.replaceAll("\\s+", "_");
    }

    /**
     * Builds a link from the base URL. Projects and issues become /browse/KEY, and comments and
     * worklogs add a focusedCommentId or focusedWorklogId query on the issue. Attachments use
     * /secure/attachment/mainId/subId. subEntityIdOrKey is ignored for projects and issues, and a
     * type with no case returns null.
     */
    public String toJiraURL(String mainEntityIdOrKey, String subEntityIdOrKey, JiraFetcher.TYPE toType) throws Exception {
        if (mainEntityIdOrKey == null || mainEntityIdOrKey.isEmpty()) {
            throw new Exception("Invalid key or ID: " + mainEntityIdOrKey);
        }

        String jiraURL = null;

        switch(toType) {
            case PROJECT:
            case ISSUE:
                jiraURL = new StringBuilder().append(this.context.getBaseURL())
                        .append("/browse").append("/")
                        .append(mainEntityIdOrKey)
                        .toString();
                break;                
            case COMMENT:
            case WORKLOG:
                jiraURL = new StringBuilder().append(this.context.getBaseURL())
                        .append("/browse").append("/")
                        .append(mainEntityIdOrKey).append("?")
                        .append((toType == JiraFetcher.TYPE.COMMENT ?
                                        "focusedCommentId=" :
                                        "focusedWorklogId="))
                        .append(subEntityIdOrKey)
                        .toString();
                break;
            case ATTACHMENT:
                jiraURL = new StringBuilder().append(this.context.getBaseURL())
                        .append("/secure").append("/")
                        .append("attachment").append("/")
                        .append(mainEntityIdOrKey).append("/")
                        .append(subEntityIdOrKey).toString();
                break;
        }
        if (context.isDiagnosticMode()) {
            logger.info("Generated JIRA URL: {}", jiraURL);
        }
        return jiraURL;
    }
    
    /**
     * Only the key is normalized. The value is stored as given under that exact name, with no type
     * suffix.
     */
    public void addParentKey(Content content, String parentKey, String parentValue) {
        content.setString(normalizeName(parentKey), parentValue);
    }    
}
