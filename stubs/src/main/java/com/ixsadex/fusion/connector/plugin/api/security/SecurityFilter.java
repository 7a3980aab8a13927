/*
 * Stand-in for the connector platform's class of the same name (the platform is not in this repository).
 */
package com.ixsadex.fusion.connector.plugin.api.security;

/**
 * The Solr filter query that restricts a user's results to the documents they may see.
 */
public class SecurityFilter {

    private final String query;

    public SecurityFilter(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }
}
