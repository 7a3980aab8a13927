/*
 * Stand-in for the connector platform's class of the same name (the platform is not in this repository).
 */
package com.ixsadex.apollo.security;

/**
 * The user a query is run for.
 */
public class Subject {

    private final String principal;

    public Subject(String principal) {
        this.principal = principal;
    }

    public String getPrincipal() {
        return principal;
    }
}
