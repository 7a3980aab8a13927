/*
 * Thrown by the HTTP client for status 415; message formatting comes from JiraException.
 */
package crawler.common.jira.exception;

import java.util.Map;
import java.util.Optional;

public class JiraUnsupportedMediaType extends JiraException {

    public JiraUnsupportedMediaType(String message, Optional<Map<String, Object>> response) {
        super(message, response);
    }
}
