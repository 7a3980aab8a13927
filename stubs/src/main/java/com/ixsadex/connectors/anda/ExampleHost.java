/*
 * Stand-in for the connector platform, which loads this plug-in (the platform is not in this repository): an
 * example host that does the host's part, and no more, against the Jira stand-in. It registers JiraAndaType, builds
 * the fetcher and its view from a datasource file, validates, crawls from the start links, recrawls, builds the
 * security filter for a user, and shuts the fetcher down.
 * Run: ExampleHost <datasource file> [user name]
 */
package com.ixsadex.connectors.anda;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.anda.type.JiraAndaType;
import com.ixsadex.connectors.models.DataSource;

import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.splitter.ZipSplitter;
import crawler.fetch.Fetcher;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ExampleHost {

    /** A fetched URL, with the signature it came with and the lastModified it came back with. */
    private record Fetched(String url, String signature, long lastModified) {
    }

    /** The fetcher's view of a datasource: its top-level keys as globals, and f.&lt;name&gt; of each fetcher property. */
    public static CrawlConfig.View view(AndaType type, Map<String, Object> ds) {
        Map<String, Object> config = new HashMap<>();
        ds.forEach((key, value) -> {
            if (!key.startsWith("f.")) {
                config.put(key, value);
            }
        });
        for (String name : type.getFetcherProperties()) {
            if (ds.containsKey("f." + name)) {
                config.put("f." + name, ds.get("f." + name));
            }
        }
        return new CrawlConfig(config, new ZipSplitter()).getView();
    }

    public static void main(String[] args) throws Exception {
        System.getProperties().putIfAbsent("org.slf4j.simpleLogger.defaultLogLevel", "warn");
        Map<String, Object> ds = new Gson().fromJson(Files.readString(Paths.get(args[0])),
                new TypeToken<Map<String, Object>>() {
                }.getType());
        List<String> startLinks = (List<String>) ds.get("startLinks");

        AndaType type = new JiraAndaType();
        System.out.println("== Connector type: " + type.getName() + ", category: " + type.getCategory());
        System.out.println("   " + type.getDescription());
        for (String link : startLinks) {
            System.out.println("   canHandleInput(" + link + ") = " + type.canHandleInput(link));
        }
        System.out.println("== Schema\n" + type.getSchema());

        Fetcher fetcher = type.getFetcherClass().getDeclaredConstructor().newInstance();
        CrawlConfig.View view = view(type, ds);
        try {
            fetcher.validateConfig(view);
        } catch (CrawlConfigException e) {
            System.out.println("== Invalid datasource: " + e.getMessage());
            System.exit(1);
        }
        fetcher.init(view);

        System.out.println("== Crawl");
        List<Fetched> fetched = new ArrayList<>();
        Deque<Fetched> queue = new ArrayDeque<>();
        Set<String> seen = new HashSet<>(startLinks);
        startLinks.forEach(link -> queue.add(new Fetched(link, null, 0)));
        int documents = 0;
        while (!queue.isEmpty()) {
            Fetched next = queue.poll();
            Content content;
            try {
                content = fetcher.fetch(next.url(), next.lastModified(), next.signature());
            } catch (Exception e) {
                System.out.println("ERROR " + next.url() + ": " + e);
                continue;
            }
            fetched.add(new Fetched(next.url(), next.signature(), content.getLastModified()));
            documents += print(content, "");
            content.getLinks().forEach((link, signature) -> {
                if (seen.add(link)) {
                    queue.add(new Fetched(link, signature, 0));
                }
            });
        }
        System.out.println("== Crawled " + fetched.size() + " URLs: " + documents + " documents");

        System.out.println("== Recrawl");
        for (Fetched item : fetched) {
            Content content = fetcher.fetch(item.url(), item.lastModified(), item.signature());
            System.out.println(item.url() + ": " + (content.isDiscarded() ? content.getDiscardMessage() : "modified"));
        }

        if (type.enableSecurityTrimming() && args.length > 1) {
            System.out.println("== Security filter for " + args[1]);
            System.out.println(new JiraSecurityFilter()
                    .buildSecurityFilter(new DataSource(ds), new Subject(args[1]), null).getQuery());
        }
        fetcher.shutdown();
    }

    /** Prints a document, or one line for a discarded content, then its embedded contents; counts the documents. */
    private static int print(Content content, String indent) {
        int documents = 0;
        if (content.isDiscarded()) {
            System.out.println(indent + "DISCARDED " + content.getUrl() + ": " + content.getDiscardMessage());
        } else {
            documents++;
            System.out.println(indent + "DOCUMENT " + content.getUrl() + " lastModified=" + content.getLastModified()
                    + " bytes=" + (content.getData() == null ? 0 : content.getData().length));
            new TreeMap<>(content.getFields()).values().forEach(field -> System.out.println(indent + "  " + field));
        }
        if (content.getEmbeddedContent() != null) {
            for (Content embedded : content.getEmbeddedContent().getContents()) {
                documents += print(embedded, indent + "    ");
            }
        }
        return documents;
    }
}
