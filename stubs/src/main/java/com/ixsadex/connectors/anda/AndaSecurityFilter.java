/*
 * Stand-in for the connector platform's class of the same name (the platform is not in this repository).
 */
package com.ixsadex.connectors.anda;

import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import javax.cache.Cache;

/**
 * Builds, at query time, the filter that a connector's security trimming needs for one user.
 */
public interface AndaSecurityFilter {

    SecurityFilter buildSecurityFilter(DataSource ds, Subject subject, Cache<String, SecurityFilter> cache);
}
