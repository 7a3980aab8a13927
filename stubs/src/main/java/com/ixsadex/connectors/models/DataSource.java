/*
 * Stand-in for the connector platform's class of the same name (the platform is not in this repository).
 */
package com.ixsadex.connectors.models;

import java.util.Map;

/**
 * A datasource as the host stores it: its keys as stored (startLinks, fetchThreads, f.jira_username, ...).
 */
public class DataSource {

    private final Map<String, Object> properties;

    public DataSource(Map<String, Object> properties) {
        this.properties = properties;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public String getString(String name) {
        Object value = properties.get(name);
        return value != null ? value.toString() : null;
    }

    public int getInt(String name) {
        Object value = properties.get(name);
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value).trim());
    }

    public Long getLong(String name, Long dflt) {
        return properties.get(name) != null ? Long.valueOf(getInt(name)) : dflt;
    }
}
