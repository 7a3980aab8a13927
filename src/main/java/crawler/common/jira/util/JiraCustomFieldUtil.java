/*
 * Turns a list of field descriptions, each a map with name, id, custom and schema entries, into
 * CustomFieldWrapper objects keyed by field id. processFields hands each entry to addWrapper,
 * which checks the schema and maps its custom class string through two switch lookups: one gives
 * the property to read from a value, the other gives the value's shape. Any field that fails a
 * check is skipped, not reported to the caller. The class keys below are the only ones the lookups
 * accept.
 */
package crawler.common.jira.util;

import com.ixsadex.connectors.anda.wrapper.CustomFieldWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraCustomFieldUtil {
  private Logger logger = LoggerFactory.getLogger(JiraCustomFieldUtil.class);

  public static final String MULTI_GROUP_PICKER = "com.atlassian.jira.plugin.system.customfieldtypes:multigrouppicker";
  public static final String GROUP_PICKER = "com.atlassian.jira.plugin.system.customfieldtypes:grouppicker";

  public static final String MULTI_USER_PICKER = "com.atlassian.jira.plugin.system.customfieldtypes:multiuserpicker";
  public static final String USER_PICKER = "com.atlassian.jira.plugin.system.customfieldtypes:userpicker";

  public static final String MULTI_VERSION = "com.atlassian.jira.plugin.system.customfieldtypes:multiversion";
  public static final String VERSION = "com.atlassian.jira.plugin.system.customfieldtypes:version";

  public static final String PROJECT = "com.atlassian.jira.plugin.system.customfieldtypes:project";

  public static final String RADIO_BUTTONS = "com.atlassian.jira.plugin.system.customfieldtypes:radiobuttons";

  public static final String MULTI_SELECT = "com.atlassian.jira.plugin.system.customfieldtypes:multiselect";
  public static final String SELECT = "com.atlassian.jira.plugin.system.customfieldtypes:select";
  public static final String MULTI_CHECKBOXES = "com.atlassian.jira.plugin.system.customfieldtypes:multicheckboxes";

  //types that are stored as primitive values
  public static final String TEXT_FIELD = "com.atlassian.jira.plugin.system.customfieldtypes:textfield";
  public static final String DATE_PICKER = "com.atlassian.jira.plugin.system.customfieldtypes:datepicker";
  public static final String DATE_TIME = "com.atlassian.jira.plugin.system.customfieldtypes:datetime";
  public static final String JOB_CHECKBOX = "com.atlassian.jirafisheyeplugin:jobcheckbox";
  public static final String FLOAT = "com.atlassian.jira.plugin.system.customfieldtypes:float";
  public static final String TEXTAREA = "com.atlassian.jira.plugin.system.customfieldtypes:textarea";
  public static final String URL = "com.atlassian.jira.plugin.system.customfieldtypes:url";

  public static final String LABELS = "com.atlassian.jira.plugin.system.customfieldtypes:labels";

  public static final String CASCADING_SELECT = "com.atlassian.jira.plugin.system.customfieldtypes:cascadingselect";

  /**
   * Gates the info-level trace messages in processFields and addWrapper; warnings and errors are
   * logged whatever its value.
   */
  private boolean diagnosticMode = false;

  public JiraCustomFieldUtil(boolean diagnosticMode) {
    this.diagnosticMode = diagnosticMode;
  }

  /**
   * Builds a fresh map on each call, so an empty list gives an empty map; if two entries share an
   * id, the later one replaces the earlier.
   */
  public Map<String, CustomFieldWrapper> processFields(List<Map<String, Object>> fieldsData) {
    if (diagnosticMode) {
      logger.info("Processing fields");
    }

    Map<String, CustomFieldWrapper> wrappersMap = new HashMap<>();
    for (Map<String, Object> currentField : fieldsData) {
      addWrapper(currentField, wrappersMap);
    }
    return wrappersMap;
  }

  private void addWrapper(Map<String, Object> fieldData, Map<String, CustomFieldWrapper> wrappersMap) {
    String customFieldName = (String) fieldData.get("name");
    String customFieldId = (String) fieldData.get("id");

    // Entries with no schema map, or with no custom class in it, are dropped and leave no entry in
    // the map.
    Map<String, Object> schemaMap = (Map<String, Object>) fieldData.get("schema");
    if (schemaMap == null) {
      if (diagnosticMode) {
        logger.info("Schema data not found for field: {}", customFieldName);
      }
      return;
    }

    String customFieldClass = (String) schemaMap.get("custom");
    if (customFieldClass == null) {
      if (diagnosticMode) {
        logger.info("Schema custom data not found for field: {}", customFieldName);
      }
      return;
    }

    CustomFieldType customFieldType = null;
    // The schema type must match a CustomFieldType constant name exactly, case included; any other
    // text drops the field with a warning.
    String type = (String) schemaMap.get("type");
    try {
      customFieldType = CustomFieldType.valueOf(type);
    } catch (IllegalArgumentException e) {
      logger.warn("Invalid custom type: {}", type);
      return;
    }

    String propertyName = getPropertyToExtract(customFieldClass);
    if (propertyName == null) {
      if (diagnosticMode) {
        logger.info("Invalid custom field class: {}", customFieldClass);
      }
      return;
    }
    // The "none" marker becomes a null property on the wrapper, meaning the raw value is used as
    // it stands.
    if (propertyName.equals("none")) {
      propertyName = null;
    }

    // Both switches list the same twenty classes, so this check only fails if the two lists fall
    // out of step.
    ValueType valueType = getValueType(customFieldClass);
    if (valueType == null) {
      if (diagnosticMode) {
        logger.info("Invalid value type for custom field class: {}", customFieldClass);
      }
      return;
    }

    try {
      // A missing custom flag or customId throws inside the try and drops the field. customId goes
      // through Double because it may arrive as a decimal number: name "Team" with customId
      // 10201.0 becomes "Team_10201", so custom fields sharing a display name stay distinct.
      if (Boolean.parseBoolean(fieldData.get("custom").toString())) {
        customFieldName = customFieldName + "_" + Double.valueOf(schemaMap.get("customId").toString()).intValue();
      }
    } catch (Exception e) {
      logger.error("Exception at parsing 'custom' or 'customId' ", e);
      return;
    }
    CustomFieldWrapper wrapper = new CustomFieldWrapper(customFieldName, customFieldType, propertyName, valueType);
    // Keyed by id, not by the name that may carry the suffix.
    wrappersMap.put(customFieldId, wrapper);
  }

  /**
   * Returns the property that has to be extracted from this value,
   * "none" if the value is used as is, or null for an unknown class.
   */
  private String getPropertyToExtract(String customFieldClass) {
    // The caller has already rejected a null class, which this switch could not take. Pickers and
    // versions yield "name", projects "key", option-style fields "value", and the rest "none".
    switch (customFieldClass) {
      case MULTI_GROUP_PICKER:
      case GROUP_PICKER:
      case MULTI_USER_PICKER:
      case USER_PICKER:
      case MULTI_VERSION:
      case VERSION:
        return "name";

      case PROJECT:
        return "key";

      case RADIO_BUTTONS:
      case MULTI_SELECT:
      case SELECT:
      case MULTI_CHECKBOXES:
        return "value";

      case TEXT_FIELD:
      case DATE_PICKER:
      case DATE_TIME:
      case JOB_CHECKBOX:
      case FLOAT:
      case TEXTAREA:
      case URL:
      case LABELS:
      case CASCADING_SELECT:
        return "none";
      default:
        // This message is logged even when diagnosticMode is off.
        logger.info("Invalid custom field class: {}", customFieldClass);
        return null;
    }
  }

  /**
   * Returns the value's shape: multi-value classes give ARRAY, single pickers and options give
   * OBJECT, scalar text, date, number and URL fields give PRIMITIVE, and labels and cascading
   * selects each have their own type. An unknown class gives null.
   */
  private ValueType getValueType(String customFieldClass) {
    switch (customFieldClass) {
      case MULTI_GROUP_PICKER:
      case MULTI_SELECT:
      case MULTI_USER_PICKER:
      case MULTI_VERSION:
      case MULTI_CHECKBOXES:
        return ValueType.ARRAY;

      case GROUP_PICKER:
      case PROJECT:
      case RADIO_BUTTONS:
      case SELECT:
      case USER_PICKER:
      case VERSION:
        return ValueType.OBJECT;

      case TEXT_FIELD:
      case DATE_PICKER:
      case DATE_TIME:
      case JOB_CHECKBOX:
      case FLOAT:
      case TEXTAREA:
      case URL:
        return ValueType.PRIMITIVE;

      case LABELS:
        return ValueType.LABEL;

      case CASCADING_SELECT:
        return ValueType.LIST_CASCADING;
      default:
        return null;
    }
  }
}
