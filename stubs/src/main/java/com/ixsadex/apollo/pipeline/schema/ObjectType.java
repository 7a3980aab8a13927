/*
 * Stand-in for the connector platform's class of the same name (the platform is not in this repository).
 */
package com.ixsadex.apollo.pipeline.schema;

import com.google.gson.GsonBuilder;

import java.util.Map;

/**
 * A config schema: its header, and each property by name (title, description, type, default, hints).
 */
public class ObjectType {

    private final String type;
    private final String title;
    private final String description;
    private final Map<String, Map<String, Object>> properties;

    public ObjectType(String type, String title, String description, Map<String, Map<String, Object>> properties) {
        this.type = type;
        this.title = title;
        this.description = description;
        this.properties = properties;
    }

    public String getType() {
        return type;
    }

    public Map<String, Map<String, Object>> getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return new GsonBuilder().setPrettyPrinting().serializeNulls().create().toJson(this);
    }
}
