/*
 * Stand-in for the connector platform's class of the same name (the platform is not in this repository).
 */
package com.ixsadex.connectors.suggester;

import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Suggests datasource types for a link that a user types.
 */
public class Suggester {

    /**
     * Does a typed link look like a link of the given kind.
     */
    public enum DataSourceSuggestionChecker implements Predicate<String> {
        /** A Jira server (its host or path names jira, or a cloud host) or a Jira project or issue (.../browse/KEY[-N]). */
        JIRA("https?://([^/\\s]*(jira|atlassian\\.net)[^/\\s]*(/\\S*)?|[^/\\s]+(/\\S*)?/browse/[A-Za-z][A-Za-z0-9_]*(-[0-9]+)?/?)");

        private final Pattern pattern;

        DataSourceSuggestionChecker(String regex) {
            this.pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        }

        @Override
        public boolean test(String link) {
            return link != null && pattern.matcher(link.trim()).matches();
        }
    }
}
