/*
 * Stand-in for the connector platform's class of the same name (the platform is not in this repository).
 */
package crawler.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a fetch returns: a document (its data and fields), or a discarded item; either way with the links, and
 * their signatures, that the crawler follows next.
 */
public class Content {

    private final String url;
    private final long lastModified;
    private final String signature;
    private final byte[] data;
    private String discardMessage;
    private final Map<String, Field> fields = new LinkedHashMap<>();
    private final Map<String, String> links = new LinkedHashMap<>();
    private EmbeddedContentContainer embeddedContent;

    public Content(String url, long lastModified, String discardMessage) {
        this(url, lastModified, null, discardMessage);
    }

    public Content(String url, long lastModified, String signature, String discardMessage) {
        this(url, lastModified, signature, (byte[]) null);
        this.discardMessage = discardMessage;
    }

    public Content(String url, long lastModified, String signature, byte[] data) {
        this.url = url;
        this.lastModified = lastModified;
        this.signature = signature;
        this.data = data;
    }

    public boolean isDiscarded() {
        return discardMessage != null;
    }

    public void setDiscardMessage(String discardMessage) {
        this.discardMessage = discardMessage;
    }

    public void addLink(String url) {
        links.put(url, null);
    }

    public void addLinkMap(String url, String signature) {
        links.put(url, signature);
    }

    public void setEmbeddedContent(EmbeddedContentContainer embeddedContent) {
        this.embeddedContent = embeddedContent;
    }

    public void setField(Field field) {
        fields.put(field.name, field);
    }

    public void setString(String name, String value) {
        setField(new Field(name, value, String.class));
    }

    public void setInt(String name, int value) {
        setField(new Field(name, value, Integer.class));
    }

    public void setLong(String name, long value) {
        setField(new Field(name, value, Long.class));
    }

    public void setDouble(String name, double value) {
        setField(new Field(name, value, Double.class));
    }

    public String getUrl() {
        return url;
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getSignature() {
        return signature;
    }

    public byte[] getData() {
        return data;
    }

    public String getDiscardMessage() {
        return discardMessage;
    }

    public Map<String, Field> getFields() {
        return fields;
    }

    /** The links to follow, each with its signature (null for a plain link). */
    public Map<String, String> getLinks() {
        return links;
    }

    public EmbeddedContentContainer getEmbeddedContent() {
        return embeddedContent;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(url);
        fields.values().forEach(field -> builder.append("\n  ").append(field));
        return builder.toString();
    }

    /**
     * A named, typed field of a document.
     */
    public static class Field {

        private final String name;
        private final Object value;
        private final Class type;

        public Field(String name, Object value, Class type) {
            this.name = name;
            this.value = value;
            this.type = type;
        }

        public Object getValue() {
            return value;
        }

        @Override
        public String toString() {
            return name + " (" + type.getSimpleName() + ") = " + value;
        }
    }
}
