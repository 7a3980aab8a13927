/*
 * Exercises DefaultJiraHttpClientImpl against a JiraStandInServer: how error statuses map to
 * exceptions, that 201 and 204 pass evaluateResponse, that POSTs with UTF-8 bodies and a session
 * login go through, and how doGetPageable pages through comments. The page size of 1 puts each
 * comment on its own page, so the paging loop is crossed. A short retry delay keeps failing
 * requests quick.
 */
package crawler.common.jira.http.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import crawler.common.jira.exception.JiraNotFoundException;
import crawler.common.jira.exception.JiraUnauthorizedException;
import crawler.common.jira.util.JiraContext;
import crawler.fetch.impl.jira.JiraTestSupport;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jira.standin.JiraStandInServer;

import org.junit.jupiter.api.Test;

class DefaultJiraHttpClientImplTest {

    @Test
    void errorStatusesAndPaging() throws Exception {
        JiraStandInServer server = JiraTestSupport.server();
        JiraContext context = new JiraContext();
        context.setUsername("admin");
        context.setPassword("admin-secret");
        context.setThreadCount(1);
        context.setTimeoutMillis(5000);
        context.setRetryDelay(100);
        context.setStopRetry(1);
        context.setPageSize(1);
        DefaultJiraHttpClientImpl client = new DefaultJiraHttpClientImpl(context);
        String rest = "http://localhost:" + server.getPort() + "/rest/api/2";
        try {
            // This must run before the session POST below, because from then on the session cookie
            // would authenticate the request.
            assertThrows(JiraUnauthorizedException.class, () -> client.doGet(rest + "/project"));
            // A project key the server does not know gives JiraNotFoundException.
            assertThrows(JiraNotFoundException.class, () -> client.doGet(rest + "/project/NOPE", true));
            // Both success statuses with empty bodies must return without throwing.
            client.evaluateResponse(201, rest, new byte[0]);
            client.evaluateResponse(204, rest, new byte[0]);
            // the JSON body goes out in UTF-8
            client.doPost(rest.replace("/api/2", "/auth/1/session"), "{\"username\":\"zoe\",\"password\":\"zoë-€-secret\"}");
            // the session cookie authenticates the requests that send no authorization header
            client.doPost(rest.replace("/api/2", "/auth/1/session"), "{\"username\":\"admin\",\"password\":\"admin-secret\"}");
            // With a page size of 1, the two comments come from two pages, and their order is
            // kept.
            List<String> ids = new ArrayList<>();
            for (Map<String, Object> comment : client.<Map<String, Object>>doGetPageable(rest + "/issue/10100/comment",
                    "comments")) {
                ids.add((String) comment.get("id"));
            }
            assertEquals(List.of("10200", "10201"), ids);
            // asking twice before reading skips nothing
            Iterator<Map<String, Object>> comments = client.<Map<String, Object>>doGetPageable(
                    rest + "/issue/10100/comment", "comments").iterator();
            assertTrue(comments.hasNext() && comments.hasNext());
            assertEquals("10200", comments.next().get("id"));
            // a page that fails ends the iteration with an error, not as if it were the last
            assertThrows(RuntimeException.class,
                    () -> client.doGetPageable(rest + "/issue/99999/comment", "comments").iterator().hasNext());
        } finally {
            client.shutdown();
            server.stop();
        }
    }
}
