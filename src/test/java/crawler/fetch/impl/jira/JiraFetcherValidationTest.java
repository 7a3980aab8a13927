/*
 * Checks that validateConfig rejects bad start links and size limits with a message that starts
 * with the name of the offending setting. The root uses port 1 on localhost, where no server is
 * started.
 */
package crawler.fetch.impl.jira;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import crawler.common.config.CrawlConfigException;

import java.util.Map;

import org.junit.jupiter.api.Test;

class JiraFetcherValidationTest {

    private static final String ROOT = "http://localhost:1";

    private static void assertRejected(String field, Map<String, Object> ds) {
        CrawlConfigException e = assertThrows(CrawlConfigException.class,
                () -> new JiraFetcher().validateConfig(JiraTestSupport.view(ds)));
        assertTrue(e.getMessage().startsWith(field + ":"), e.getMessage());
    }

    @Test
    void rejectsBadSettingsBeforeAnyRequest() throws Exception {
        // Rejected with an empty start link list, and again with the key removed altogether.
        assertRejected("startLinks", JiraTestSupport.datasource());
        Map<String, Object> noLinks = JiraTestSupport.datasource();
        noLinks.remove("startLinks");
        assertRejected("startLinks", noLinks);
        // Also rejected: a root beside an issue link, a link with a trailing space, and a project
        // link beside the root.
        assertRejected("startLinks", JiraTestSupport.datasource(ROOT, ROOT + "/browse/DEMO-1"));
        assertRejected("startLinks", JiraTestSupport.datasource(ROOT + "/browse/DEMO", ROOT + "/browse/DEMO "));
        assertRejected("startLinks", JiraTestSupport.datasource(ROOT + "/browse/DEMO", ROOT));
        Map<String, Object> ds = JiraTestSupport.datasource(ROOT);
        ds.put("f.maxSizeBytes", 0);
        assertRejected("maxSizeBytes", ds);
        ds = JiraTestSupport.datasource(ROOT);
        ds.put("f.minSizeBytes", -1);
        assertRejected("minSizeBytes", ds);
    }
}
