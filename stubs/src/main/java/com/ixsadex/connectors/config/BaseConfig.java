/*
 * Stand-in for the connector platform's class of the same name (the platform is not in this repository).
 */
package com.ixsadex.connectors.config;

/**
 * A connector's config: the schema generator reads the @SchemaProperty fields of getProperties()'s class.
 */
public abstract class BaseConfig {

    public abstract Object getProperties();
}
