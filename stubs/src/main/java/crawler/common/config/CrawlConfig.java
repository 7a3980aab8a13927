/*
 * Stand-in for the connector platform's class of the same name (the platform is not in this repository).
 */
package crawler.common.config;

import crawler.common.splitter.Splitter;

import java.util.List;
import java.util.Map;

/**
 * A datasource's whole config: its top-level keys as stored (startLinks, fetchThreads, f.jira_username, ...), and
 * the splitter that the host hands to its fetcher.
 */
public class CrawlConfig {

    private final Map<String, Object> properties;
    private final Splitter splitter;

    public CrawlConfig(Map<String, Object> properties, Splitter splitter) {
        this.properties = properties;
        this.splitter = splitter;
    }

    /** The fetcher's view: each fetcher property is read from the datasource's f.&lt;name&gt; key. */
    public View getView() {
        return new View();
    }

    private static Object read(Map<String, Object> map, String name, Object dflt) {
        Object value = map.get(name);
        return value != null ? value : dflt;
    }

    private static String[] toStringArray(Object value) {
        if (value instanceof List) {
            return ((List<?>) value).stream().map(String::valueOf).toArray(String[]::new);
        }
        return value instanceof String ? new String[] {(String) value} : (String[]) value;
    }

    private static Integer toInteger(Object value) {
        return value instanceof Number ? Integer.valueOf(((Number) value).intValue())
                : value == null ? null : Integer.valueOf(value.toString().trim());
    }

    public class View {

        private Object fetcherValue(String name, Object dflt) {
            return read(properties, "f." + name, dflt);
        }

        public Integer getInteger(String name) {
            return toInteger(fetcherValue(name, null));
        }

        public Long getLong(String name, Long dflt) {
            Integer value = toInteger(fetcherValue(name, null));
            return value != null ? Long.valueOf(value) : dflt;
        }

        public boolean getBoolean(String name, boolean dflt) {
            return Boolean.parseBoolean(String.valueOf(fetcherValue(name, dflt)));
        }

        public String getString(String name) {
            Object value = fetcherValue(name, null);
            return value != null ? value.toString() : null;
        }

        public String[] getStringArray(String name, String[] dflt) {
            return toStringArray(fetcherValue(name, dflt));
        }

        public Object getGlobal(String name) {
            return properties.get(name);
        }

        public boolean getGlobalBoolean(String name) {
            return Boolean.parseBoolean(String.valueOf(properties.get(name)));
        }

        public String[] getGlobalStringArray(String name, String[] dflt) {
            return toStringArray(read(properties, name, dflt));
        }

        public int getThreadCount() {
            Integer threads = toInteger(properties.get("fetchThreads"));
            return threads != null ? threads : 1;
        }

        public Splitter getSplitter() {
            return splitter;
        }

        public CrawlConfig getFullConfig() {
            return CrawlConfig.this;
        }
    }
}
