/*
 * Helpers the Jira tests share: a JiraStandInServer on a free port, a datasource map with the
 * given start links, the fetcher's view built by ExampleHost, and a ready fetcher. crawl walks
 * links breadth first and returns every content by URL. The paths are relative, so tests must run
 * from the project root.
 */
package crawler.fetch.impl.jira;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixsadex.connectors.anda.AndaType;
import com.ixsadex.connectors.anda.ExampleHost;
import com.ixsadex.connectors.anda.type.JiraAndaType;

import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.fetch.Fetcher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

import jira.standin.JiraStandInServer;

/**
 * Test helper: the example datasource from stubs/ with the given start links, the Jira stand-in on a free port, and
 * the fetcher joined and driven as the host does it.
 */
public final class JiraTestSupport {

    private JiraTestSupport() {
    }

    public static JiraStandInServer server() throws IOException {
        // Port 0 lets the server choose a free port, which callers read back with getPort.
        return new JiraStandInServer(0, Paths.get("stubs/jira-data.json"));
    }

    public static Map<String, Object> datasource(String... startLinks) throws IOException {
        // The file is parsed anew on every call, so a test can change its copy without affecting
        // the others.
        Map<String, Object> ds = new Gson().fromJson(Files.readString(Paths.get("stubs/datasource.json")),
                new TypeToken<Map<String, Object>>() {
                }.getType());
        // With no arguments this is an empty list, which validation rejects.
        ds.put("startLinks", Arrays.asList(startLinks));
        return ds;
    }

    public static CrawlConfig.View view(Map<String, Object> ds) {
        return ExampleHost.view(new JiraAndaType(), ds);
    }

    public static Fetcher fetcher(Map<String, Object> ds) throws Exception {
        AndaType type = new JiraAndaType();
        // The fetcher is created with the no-argument constructor of the type's fetcher class, and
        // validateConfig runs before init, as the host does it.
        Fetcher fetcher = type.getFetcherClass().getDeclaredConstructor().newInstance();
        fetcher.validateConfig(view(ds));
        fetcher.init(view(ds));
        return fetcher;
    }

    /** Fetches from the start links, following every link with its signature; each content, embedded too, by URL. */
    public static Map<String, Content> crawl(Fetcher fetcher, String... startLinks) throws Exception {
        Map<String, Content> contents = new LinkedHashMap<>();
        Map<String, String> signatures = new LinkedHashMap<>();
        Arrays.stream(startLinks).forEach(link -> signatures.put(link, null));
        Deque<String> queue = new ArrayDeque<>(signatures.keySet());
        while (!queue.isEmpty()) {
            String url = queue.poll();
            // Each URL is fetched once, with lastModified 0 and the signature its link came with;
            // start links have a null signature.
            Content content = fetcher.fetch(url, 0, signatures.get(url));
            contents.put(url, content);
            if (content.getEmbeddedContent() != null) {
                // Embedded contents, such as zip entries, are stored under their own URL but are
                // not fetched or followed.
                content.getEmbeddedContent().getContents().forEach(embedded -> contents.put(embedded.getUrl(), embedded));
            }
            content.getLinks().forEach((link, signature) -> {
                // The first signature seen for a link is kept, and later duplicates are ignored.
                if (!signatures.containsKey(link)) {
                    signatures.put(link, signature);
                    queue.add(link);
                }
            });
        }
        return contents;
    }
}
