/*
 * Stand-in for the connector platform's class of the same name (the platform is not in this repository).
 */
package crawler.fetch;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;

/**
 * What the host's crawler calls on a connector's fetcher.
 */
public interface Fetcher {

    void init(CrawlConfig.View config) throws ComponentInitException;

    void validateConfig(CrawlConfig.View config) throws CrawlConfigException;

    Content fetch(String url, long lastModified, String signature) throws Exception;

    void shutdown();
}
