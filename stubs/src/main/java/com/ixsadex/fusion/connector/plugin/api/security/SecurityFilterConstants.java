/*
 * Stand-in for the connector platform's class of the same name (the platform is not in this repository).
 */
package com.ixsadex.fusion.connector.plugin.api.security;

public final class SecurityFilterConstants {

    /** One lucene term: the field name, then the value, already escaped. */
    public static final String FIELD_FORMAT = "%s:%s";

    private SecurityFilterConstants() {
    }
}
