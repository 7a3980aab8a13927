/*
 * Stand-in for the connector platform's class of the same name (the platform is not in this repository).
 */
package com.ixsadex.connectors.anda.config;

/**
 * The platform's common properties, which connector configs extend or refer to with @SchemaPropertyRef.
 */
public class AndaCommonProps {
}
