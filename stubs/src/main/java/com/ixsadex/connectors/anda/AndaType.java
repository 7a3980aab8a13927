/*
 * Stand-in for the connector platform's class of the same name (the platform is not in this repository).
 */
package com.ixsadex.connectors.anda;

import com.ixsadex.apollo.pipeline.schema.ObjectType;

import crawler.fetch.Fetcher;

import java.util.Map;

/**
 * A connector type that the host registers: its name, category, description, fetcher and config schema.
 */
public abstract class AndaType {

    private final String category;
    private final String description;
    private final String name;

    protected AndaType(String category, String description, String name) {
        this.category = category;
        this.description = description;
        this.name = name;
    }

    public String getCategory() {
        return category;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public abstract Class<? extends Fetcher> getFetcherClass();

    /** The fetcher's property names: the host hands the datasource's f.&lt;name&gt; values to the fetcher. */
    public abstract String[] getFetcherProperties();

    protected abstract String[] getLimitDocumentsProps();

    protected abstract String[] getRecrawlRulesProps();

    public abstract Map<String, Object> getGlobalStaticProperties();

    protected abstract boolean enableSecurityTrimming();

    public abstract ObjectType getSchema();

    public abstract boolean canHandleInput(String startLink);
}
