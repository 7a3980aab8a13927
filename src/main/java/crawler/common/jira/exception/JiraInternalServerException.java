/*
 * Thrown by the HTTP client for status 500; message formatting comes from JiraException.
 */
package crawler.common.jira.exception;

import java.util.Map;
import java.util.Optional;

public class JiraInternalServerException extends JiraException {

    public JiraInternalServerException(String message, Optional<Map<String, Object>> response) {
        super(message, response);
    }
}
