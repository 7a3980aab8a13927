/*
 * Crawls the JiraStandInServer once from its root, with the fetcher that JiraTestSupport builds.
 * It then checks the shared results: which URLs become documents, their fields and dates, ACLs,
 * zip attachments, and recrawl with recorded values. Separate tests cover validation against the
 * server, index flags, size limits and shutdown. The server, fetcher and crawled map are static
 * state that every test reads, so tests must not change them. Tests that need other settings build
 * their own fetcher and shut it down.
 */
package crawler.fetch.impl.jira;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import crawler.common.Content;
import crawler.common.config.CrawlConfigException;
import crawler.common.jira.delegate.impl.JiraDelegateImpl;
import crawler.common.jira.util.JiraContext;
import crawler.fetch.Fetcher;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import jira.standin.JiraStandInServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JiraFetcherCrawlTest {

    private static JiraStandInServer server;
    private static String root;
    private static Fetcher fetcher;
    /**
     * Every fetched and embedded content, discarded ones included, keyed by URL; it is filled once
     * and only read afterwards.
     */
    private static Map<String, Content> crawled;

    @BeforeAll
    static void crawlTheStandIn() throws Exception {
        server = JiraTestSupport.server();
        root = "http://localhost:" + server.getPort();
        fetcher = JiraTestSupport.fetcher(JiraTestSupport.datasource(root));
        crawled = JiraTestSupport.crawl(fetcher, root);
    }

    @AfterAll
    static void stop() {
        fetcher.shutdown();
        server.stop();
    }

    /**
     * Returns the value of the named field, or null when the document lacks that field; a URL that
     * was never crawled throws NullPointerException instead.
     */
    private static Object field(String url, String name) {
        Content.Field field = crawled.get(root + url).getFields().get(name);
        return field == null ? null : field.getValue();
    }

    /**
     * The ACL field as a set, so order does not matter; a document without acl_ss makes the
     * HashSet constructor throw NullPointerException.
     */
    private static Set<String> acl(String url) {
        return new HashSet<>((List<String>) field(url, "acl_ss"));
    }

    @Test
    void crawlFromTheRootGivesEveryItemAsADocument() {
        // Discarded contents, such as the zip container, are left out. URLs are made relative to
        // root, so the random port does not matter.
        Set<String> documents = crawled.values().stream().filter(c -> !c.isDiscarded())
                .map(c -> c.getUrl().substring(root.length())).collect(Collectors.toSet());
        // Projects, issues, comments, a worklog, a plain attachment and each entry of the zip are
        // documents. A zip entry is keyed by the archive URL, then !/, then the entry name.
        assertEquals(Set.of("/browse/DEMO", "/browse/OPS", "/browse/DEMO-1", "/browse/DEMO-2", "/browse/DEMO-3",
                "/browse/OPS-1", "/browse/DEMO-1?focusedCommentId=10200", "/browse/DEMO-1?focusedCommentId=10201",
                "/browse/DEMO-1?focusedWorklogId=10600", "/secure/attachment/10500/notes.txt",
                "/secure/attachment/10501/logs.zip!/server.log", "/secure/attachment/10501/logs.zip!/client.log"),
                documents);
        assertEquals("Checkout fails for large carts", field("/browse/DEMO-1", "summary_t"));
        assertEquals("Demo project", field("/browse/DEMO", "name_s"));
    }

    @Test
    void validationWithTheServer() throws Exception {
        Map<String, Object> ds = JiraTestSupport.datasource(root);
        ds.put("f.jira_password", "wrong");
        CrawlConfigException e = assertThrows(CrawlConfigException.class,
                () -> new JiraFetcher().validateConfig(JiraTestSupport.view(ds)));
        assertTrue(e.getMessage().startsWith("jira_username:"), e.getMessage());
        // Start links on two different base URLs are rejected.
        e = assertThrows(CrawlConfigException.class, () -> new JiraFetcher()
                .validateConfig(JiraTestSupport.view(JiraTestSupport.datasource(root, "http://jira.test/browse/DEMO"))));
        assertTrue(e.getMessage().contains("same base URL"), e.getMessage());
        // A single project link on the server's own base URL passes validation.
        new JiraFetcher().validateConfig(JiraTestSupport.view(JiraTestSupport.datasource(root + "/browse/OPS")));
    }

    @Test
    void documentFields() {
        // Custom fields are keyed by name, a numeric id and a type suffix: _s for one value, _ss
        // for a list, _d for a number.
        assertEquals("Payments", field("/browse/DEMO-1", "Team_10100_s"));
        assertEquals(List.of("Linux", "Windows"), field("/browse/DEMO-1", "Environments_10101_ss"));
        assertEquals("carol", field("/browse/DEMO-1", "Reviewer_10102_s"));
        assertEquals(List.of("perf", "db"), field("/browse/DEMO-1", "Tags_10103_ss"));
        assertEquals(3.5, field("/browse/DEMO-1", "Story_Points_10104_d"));
        // An issue link is indexed on both of its ends under the name of its direction: blocks on
        // DEMO-1, is_blocked_by on DEMO-2.
        assertEquals(List.of("DEMO-2"), field("/browse/DEMO-1", "issuelink_blocks_ss"));
        assertEquals(List.of("DEMO-1"), field("/browse/DEMO-2", "issuelink_is_blocked_by_ss"));
        assertEquals("DEMO", field("/browse/DEMO-1", "project"));
        // Comments, worklogs and attachments point back to their issue through parent_issue_key.
        assertEquals("DEMO-1", field("/browse/DEMO-1?focusedCommentId=10200", "parent_issue_key"));
        assertEquals("DEMO-1", field("/browse/DEMO-1?focusedWorklogId=10600", "parent_issue_key"));
        assertEquals("DEMO-1", field("/secure/attachment/10500/notes.txt", "parent_issue_key"));
        // Date fields hold java.util.Date values, while getLastModified holds epoch milliseconds.
        assertEquals(new Date(1705314030000L), field("/browse/DEMO-1", "created_dt"));
        assertEquals(new Date(1705496400000L), field("/browse/DEMO-1?focusedWorklogId=10600", "started_dt"));
        assertEquals(1705737600000L, crawled.get(root + "/browse/DEMO-1").getLastModified());
        // dates keep their offset: 08:45 at +0100
        assertEquals(1705563900000L, crawled.get(root + "/browse/DEMO-1?focusedCommentId=10201").getLastModified());
        assertEquals(new Date(1705563900000L), field("/browse/DEMO-1?focusedCommentId=10201", "updated_dt"));
        assertEquals(List.of("Backend", "Frontend"), field("/browse/DEMO", "components_ss"));
    }

    @Test
    void issueWithoutFieldsIsStillADocument() throws Exception {
        JiraContext context = new JiraContext();
        context.setIndexIssues(true);
        // createIssueContent is called directly with an issue map that holds only id and key. The
        // issue must still get its key_s field.
        Content issue = new JiraDelegateImpl(context, null, null, null).createIssueContent(root + "/browse/DEMO-9",
                null, new HashMap<>(Map.of("id", "10109", "key", "DEMO-9")), 0, "DEMO");
        assertEquals("DEMO-9", issue.getFields().get("key_s").getValue());
    }

    @Test
    void zipAttachmentIsAContainerOfItsEntries() {
        Content zip = crawled.get(root + "/secure/attachment/10501/logs.zip");
        // The zip itself is discarded with the message Container. Its entries arrive as embedded
        // contents, in the listed order, each with its own URL and data.
        assertEquals("Container", zip.getDiscardMessage());
        List<String> entries = zip.getEmbeddedContent().getContents().stream()
                .map(c -> c.getUrl().substring(c.getUrl().indexOf("!/") + 2) + "=" + new String(c.getData()))
                .collect(Collectors.toList());
        assertEquals(List.of("server.log=ERROR CheckoutService: cart too large", "client.log=POST /checkout 500"),
                entries);
    }

    @Test
    void recrawlWithTheRecordedLastModifiedIsUnmodified() throws Exception {
        // Fetching again with the lastModified and signature recorded in the crawl must give
        // Unmodified for an issue, a comment, a worklog and an attachment.
        for (String url : List.of("/browse/DEMO-1", "/browse/DEMO-1?focusedCommentId=10201",
                "/browse/DEMO-1?focusedWorklogId=10600", "/secure/attachment/10500/notes.txt")) {
            Content first = crawled.get(root + url);
            Content again = fetcher.fetch(first.getUrl(), first.getLastModified(), first.getSignature());
            assertEquals("Unmodified", again.getDiscardMessage(), url);
        }
    }

    @Test
    void aclsFromEachHolderKind() {
        // group, user, project role actors (a user and a group), project lead, application role; not CREATE_ISSUES
        Set<String> demo = Set.of("group_jira-developers", "user_carol", "user_bob", "user_alice", "logged_user");
        assertEquals(demo, acl("/browse/DEMO"));
        // DEMO-2 is unassigned and reported by bob
        assertEquals(demo, acl("/browse/DEMO-2"));
        // DEMO-3: assignee dave, reporter admin
        Set<String> demo3 = new HashSet<>(demo);
        demo3.addAll(Set.of("user_dave", "user_admin"));
        assertEquals(demo3, acl("/browse/DEMO-3"));
        assertEquals(demo, acl("/browse/DEMO-1?focusedCommentId=10200"));
        // anyone, a group, and the project's own actors of role 10003
        assertEquals(Set.of("anyone", "group_support-team", "user_dave"), acl("/browse/OPS-1"));
    }

    @Test
    void indexFlagsAndSizeLimits() throws Exception {
        Content issue = crawled.get(root + "/browse/DEMO-1");
        Map<String, Object> ds = JiraTestSupport.datasource(root);
        // With comments and projects switched off, the issue still links its worklog page but not
        // its comment page.
        ds.put("f.index_comments", false);
        ds.put("f.index_projects", false);
        Fetcher limited = JiraTestSupport.fetcher(ds);
        // Passing 0 rather than the recorded lastModified keeps the issue from coming back
        // Unmodified, so its links can be read.
        Set<String> links = limited.fetch(issue.getUrl(), 0, issue.getSignature()).getLinks().keySet();
        assertTrue(links.stream().anyMatch(link -> link.endsWith("/worklog")), links.toString());
        assertFalse(links.stream().anyMatch(link -> link.endsWith("/comment")), links.toString());
        // With projects off, the project page is discarded but still links its issue search from
        // startAt=0, so its issues are still reached.
        Content project = limited.fetch(root + "/browse/DEMO", 0, null);
        assertEquals("Discard project document", project.getDiscardMessage());
        assertTrue(project.getLinks().keySet().iterator().next().contains("/search?jql=project=%22DEMO%22&startAt=0"));
        limited.shutdown();

        ds = JiraTestSupport.datasource(root);
        // A 20-byte limit is below the issue's size, so the issue is discarded with the message "
        // Too large", leading space included.
        ds.put("f.maxSizeBytes", 20);
        Fetcher small = JiraTestSupport.fetcher(ds);
        assertEquals(" Too large", small.fetch(issue.getUrl(), 0, issue.getSignature()).getDiscardMessage());
        small.shutdown();
    }

    @Test
    void shutdownClosesTheHttpClient() throws Exception {
        // A separate fetcher is shut down here so the shared one stays usable; any fetch after
        // shutdown must throw.
        Fetcher closed = JiraTestSupport.fetcher(JiraTestSupport.datasource(root));
        closed.shutdown();
        assertThrows(Exception.class, () -> closed.fetch(root, 0, null));
    }
}
