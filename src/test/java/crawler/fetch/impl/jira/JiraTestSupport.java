package crawler.fetch.impl.jira;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import crawler.common.config.CrawlConfig;
import crawler.common.splitter.ZipSplitter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

/**
 * Test helper: the example datasource from stubs/, with the given start links, joined as the host joins it.
 */
public final class JiraTestSupport {

    private JiraTestSupport() {
    }

    public static Map<String, Object> datasource(String... startLinks) throws IOException {
        Map<String, Object> ds = new Gson().fromJson(Files.readString(Paths.get("stubs/datasource.json")),
                new TypeToken<Map<String, Object>>() {
                }.getType());
        ds.put("startLinks", Arrays.asList(startLinks));
        return ds;
    }

    public static CrawlConfig.View view(Map<String, Object> ds) {
        return new CrawlConfig(ds, new ZipSplitter()).getView();
    }
}
