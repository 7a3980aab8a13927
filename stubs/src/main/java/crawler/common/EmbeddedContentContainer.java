/*
 * Stand-in for the connector platform's class of the same name (the platform is not in this repository).
 */
package crawler.common;

import java.util.ArrayList;
import java.util.List;

/**
 * What a splitter returns: the contents embedded in one fetched item.
 */
public class EmbeddedContentContainer {

    private final List<Content> contents = new ArrayList<>();

    public void add(Content content) {
        contents.add(content);
    }

    public List<Content> getContents() {
        return contents;
    }
}
