/*
 * Thrown by the HTTP client for status 403; message formatting comes from JiraException.
 */
package crawler.common.jira.exception;

import java.util.Map;
import java.util.Optional;

public class JiraForbiddenException extends JiraException {

    public JiraForbiddenException(String message, Optional<Map<String, Object>> response) {
        super(message, response);
    }
}
