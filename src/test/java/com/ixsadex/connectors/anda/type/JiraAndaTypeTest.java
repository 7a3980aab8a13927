/*
 * Checks how JiraAndaType presents the connector to the host: its registration values and fetcher
 * class, the schema generated from JiraConfig with its defaults, types and hints, and which start
 * links it accepts.
 */
package com.ixsadex.connectors.anda.type;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixsadex.apollo.pipeline.schema.ObjectType;

import crawler.fetch.impl.jira.JiraFetcher;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JiraAndaTypeTest {

    private final JiraAndaType type = new JiraAndaType();

    @Test
    void registersTheConnectorType() {
        assertEquals("JIRA", type.getName());
        assertEquals("Repository", type.getCategory());
        assertEquals(JiraConfig.DESCRIPTION, type.getDescription());
        assertEquals(JiraFetcher.class, type.getFetcherClass());
        // containsAll rather than equality, so the fetcher can declare further properties without
        // breaking this check.
        assertTrue(Arrays.asList(type.getFetcherProperties()).containsAll(List.of("jira_username", "jira_password",
                "maxResults", "index_worklogs", "stopRetry", "issueFieldsToIndex")));
    }

    @Test
    void schemaFromJiraConfig() {
        ObjectType schema = type.getSchema();
        assertEquals("Jira-connector", schema.getType());
        Map<String, Map<String, Object>> properties = schema.getProperties();
        // Property keys carry the f. prefix, the same prefix under which the datasource passes
        // fetcher settings.
        assertEquals(List.of("secret"), properties.get("f.jira_password").get("hints"));
        assertEquals(false, properties.get("f.index_projects").get("default"));
        assertEquals("boolean", properties.get("f.index_projects").get("type"));
        // The schema holds integer defaults as Long, so the expected value must be 32000L; an
        // Integer 32000 would not be equal.
        assertEquals(32000L, properties.get("f.maxSizeBytes").get("default"));
        assertTrue(((List<?>) properties.get("f.issueFieldsToIndex").get("default")).contains("summary"));
        assertEquals("Repository", properties.get("category").get("default"));
    }

    @Test
    void handlesJiraStartLinks() {
        assertTrue(type.canHandleInput("https://jira.example.com"));
        assertTrue(type.canHandleInput("http://localhost:8089/browse/DEMO"));
        assertFalse(type.canHandleInput("https://www.example.com/docs"));
    }
}
