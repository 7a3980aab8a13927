/*
 * Thrown by the HTTP client for status 404; message formatting comes from JiraException.
 */
package crawler.common.jira.exception;

import java.util.Map;
import java.util.Optional;

public class JiraNotFoundException extends JiraException {

    public JiraNotFoundException(String message, Optional<Map<String, Object>> response) {
        super(message, response);
    }
}
