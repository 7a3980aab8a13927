/*
 * Stand-in for the connector platform's class of the same name (the platform is not in this repository).
 */
package com.ixsadex.apollo.pipeline.schema;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotations that describe a connector's config schema; SchemaGenerator reads them.
 */
public final class Annotations {

    private Annotations() {
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface Schema {
        String type();

        String title();

        String description() default "";
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface SchemaProperty {
        String title();

        String name() default "";

        String description() default "";

        String defaultValue() default "";

        String[] hints() default {};
    }

    /** The property is described by the field of the same name in clazz. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface SchemaPropertyRef {
        Class<?> clazz();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface SchemaPropertyGroup {
        String label();

        String[] properties();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface SchemaPropertyGroups {
        SchemaPropertyGroup[] value();
    }

    /** Sets the default of an inherited property. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface SchemaPropertyOverride {
        String field();

        String defaultValue();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface SchemaPropertyOverrides {
        SchemaPropertyOverride[] values();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface BooleanProperty {
        boolean defaultValue();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface IntegerProperty {
        long minimum() default Long.MIN_VALUE;
    }

    /** defaultValue is a JSON array. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface ArrayProperty {
        String defaultValue() default "";
    }
}
