/*
 * Thrown by the HTTP client for status 405; the message and response body are formatted by
 * JiraException.
 */
package crawler.common.jira.exception;

import java.util.Map;
import java.util.Optional;

public class JiraMethodNotAllowedException extends JiraException {

    public JiraMethodNotAllowedException(String message, Optional<Map<String, Object>> response) {
        super(message, response);
    }
}
