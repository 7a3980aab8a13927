/*
 * Holds the settings for one custom field: a name, its CustomFieldType, an optional property to
 * extract and a ValueType, kept in public mutable fields set by the constructor, plus a toString
 * that lays them out as a tab-indented multi-line block.
 */
package com.ixsadex.connectors.anda.wrapper;

import crawler.common.jira.util.CustomFieldType;
import crawler.common.jira.util.ValueType;

public class CustomFieldWrapper {

    public String name;
    public CustomFieldType customFieldType;
    public String propertyName;
    public ValueType valueType;

    public CustomFieldWrapper(String name, CustomFieldType customFieldType, String propertyName, ValueType valueType){
        this.name = name;
        this.customFieldType = customFieldType;
        this.propertyName = propertyName;
        this.valueType = valueType;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        // customFieldType and valueType are rendered through name(), so a null in either throws a
        // NullPointerException, while a null propertyName prints as "-".
        stringBuilder.append("\nCustomField:")
                .append("\n\tname: ").append(name)
                .append("\n\tcustomFieldType: ").append(customFieldType.name())
                .append("\n\tproperty to extract: ");
        if (propertyName != null) {
            stringBuilder.append(propertyName);
        }else{
            stringBuilder.append("-");
        }
        stringBuilder.append("\n\tvalue type: ").append(valueType.name());
        return stringBuilder.toString();
    }
}
