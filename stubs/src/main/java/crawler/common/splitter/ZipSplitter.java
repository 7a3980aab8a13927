/*
 * Stand-in for the connector platform's zip splitter, which the host hands to a fetcher through
 * CrawlConfig.View.getSplitter() (the platform is not in this repository).
 */
package crawler.common.splitter;

import crawler.common.Content;
import crawler.common.EmbeddedContentContainer;
import crawler.common.config.CrawlConfig;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Splits a zip archive into one content per file entry, at url!/entry name, carrying the archive's metadata.
 */
public class ZipSplitter implements Splitter {

    @Override
    public boolean shouldSplit(String url, String contentType) {
        return (contentType != null && contentType.contains("zip")) || url.toLowerCase().endsWith(".zip");
    }

    @Override
    public EmbeddedContentContainer split(String url, String contentType, Callable<InputStream> input,
            CrawlConfig config, Map<String, Object> metadata) throws Exception {
        EmbeddedContentContainer container = new EmbeddedContentContainer();
        try (ZipInputStream zip = new ZipInputStream(input.call())) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                if (entry.isDirectory()) {
                    continue;
                }
                Content content = new Content(url + "!/" + entry.getName(), entry.getTime(), null, zip.readAllBytes());
                metadata.forEach((name, value) -> content.setField(new Content.Field(name, value, Object.class)));
                container.add(content);
            }
        }
        return container;
    }
}
