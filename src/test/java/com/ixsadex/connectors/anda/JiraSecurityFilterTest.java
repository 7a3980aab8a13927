/*
 * Checks the Lucene query that JiraSecurityFilter builds against a JiraStandInServer on a free
 * port, for a user who holds permissions and for one who holds none. Stopping the server in
 * finally frees the port even when an assertion fails.
 */
package com.ixsadex.connectors.anda;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.models.DataSource;

import crawler.fetch.impl.jira.JiraTestSupport;

import jira.standin.JiraStandInServer;

import org.junit.jupiter.api.Test;

class JiraSecurityFilterTest {

    @Test
    void filterForAKnownAndAnUnknownUser() throws Exception {
        JiraStandInServer server = JiraTestSupport.server();
        try {
            DataSource ds = new DataSource(JiraTestSupport.datasource("http://localhost:" + server.getPort()));
            // The terms are OR-ed, and the hyphens in group names come back escaped.
            assertEquals("{!lucene q.op=OR} acl_ss:anyone acl_ss:group_jira\\-developers acl_ss:group_jira\\-users "
                    + "acl_ss:logged_user acl_ss:user_alice",
                    new JiraSecurityFilter().buildSecurityFilter(ds, new Subject("alice"), null).getQuery());
            // An unknown user keeps only the anyone term, followed by a trailing space.
            assertEquals("{!lucene q.op=OR} acl_ss:anyone ",
                    new JiraSecurityFilter().buildSecurityFilter(ds, new Subject("nobody"), null).getQuery());
        } finally {
            server.stop();
        }
    }
}
