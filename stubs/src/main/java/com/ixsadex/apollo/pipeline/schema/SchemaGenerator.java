/*
 * Stand-in for the connector platform's class of the same name (the platform is not in this repository).
 */
package com.ixsadex.apollo.pipeline.schema;

import com.google.gson.Gson;
import com.ixsadex.apollo.pipeline.schema.Annotations.ArrayProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.BooleanProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.IntegerProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyOverride;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyOverrides;
import com.ixsadex.connectors.config.BaseConfig;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a config schema from a config class's annotations: its @Schema header, the @SchemaProperty fields of the
 * class and, for a BaseConfig, of its properties class, then the defaults its overrides set.
 */
public final class SchemaGenerator {

    private SchemaGenerator() {
    }

    public static ObjectType processObject(Class<?> clazz) {
        Map<String, Map<String, Object>> properties = new LinkedHashMap<>();
        addProperties(clazz, properties);
        if (BaseConfig.class.isAssignableFrom(clazz)) {
            try {
                addProperties(clazz.getMethod("getProperties").getReturnType(), properties);
            } catch (NoSuchMethodException e) {
                throw new IllegalStateException(e);
            }
        }
        SchemaPropertyOverrides overrides = clazz.getAnnotation(SchemaPropertyOverrides.class);
        if (overrides != null) {
            for (SchemaPropertyOverride override : overrides.values()) {
                properties.computeIfAbsent(override.field(), k -> new LinkedHashMap<>())
                        .put("default", override.defaultValue());
            }
        }
        Schema schema = clazz.getAnnotation(Schema.class);
        return new ObjectType(schema.type(), schema.title(), schema.description(), properties);
    }

    private static void addProperties(Class<?> clazz, Map<String, Map<String, Object>> properties) {
        for (Field field : clazz.getDeclaredFields()) {
            SchemaProperty annotation = field.getAnnotation(SchemaProperty.class);
            if (annotation == null) {
                continue;
            }
            Map<String, Object> property = new LinkedHashMap<>();
            property.put("title", annotation.title());
            property.put("description", annotation.description());
            String type = typeOf(field.getType());
            property.put("type", type);
            Object dflt = defaultOf(field, annotation.defaultValue(), type);
            if (dflt != null) {
                property.put("default", dflt);
            }
            IntegerProperty integer = field.getAnnotation(IntegerProperty.class);
            if (integer != null && integer.minimum() != Long.MIN_VALUE) {
                property.put("minimum", integer.minimum());
            }
            if (annotation.hints().length > 0) {
                property.put("hints", Arrays.asList(annotation.hints()));
            }
            properties.put(annotation.name().isEmpty() ? field.getName() : annotation.name(), property);
        }
    }

    private static String typeOf(Class<?> type) {
        if (type == Boolean.class || type == boolean.class) {
            return "boolean";
        } else if (type == Integer.class || type == int.class || type == Long.class || type == long.class) {
            return "integer";
        } else if (List.class.isAssignableFrom(type) || type.isArray()) {
            return "array";
        }
        return type == String.class ? "string" : "object";
    }

    private static Object defaultOf(Field field, String text, String type) {
        BooleanProperty bool = field.getAnnotation(BooleanProperty.class);
        ArrayProperty array = field.getAnnotation(ArrayProperty.class);
        if (bool != null) {
            return bool.defaultValue();
        } else if (array != null && !array.defaultValue().isEmpty()) {
            return new Gson().fromJson(array.defaultValue(), List.class);
        } else if (text.isEmpty()) {
            return null;
        }
        switch (type) {
            case "boolean":
                return Boolean.valueOf(text);
            case "integer":
                return Long.valueOf(text);
            default:
                return text;
        }
    }
}
