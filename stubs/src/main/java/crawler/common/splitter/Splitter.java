/*
 * Stand-in for the connector platform's class of the same name (the platform is not in this repository).
 */
package crawler.common.splitter;

import crawler.common.EmbeddedContentContainer;
import crawler.common.config.CrawlConfig;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Splits one fetched item, such as an archive, into the contents embedded in it.
 */
public interface Splitter {

    boolean shouldSplit(String url, String contentType);

    EmbeddedContentContainer split(String url, String contentType, Callable<InputStream> input, CrawlConfig config,
            Map<String, Object> metadata) throws Exception;
}
