/*
 * Thrown by the HTTP client for status 400; message formatting comes from JiraException.
 */
package crawler.common.jira.exception;

import java.util.Map;
import java.util.Optional;

public class JiraBadRequestException extends JiraException {

    public JiraBadRequestException(String message, Optional<Map<String, Object>> response) {
        super(message, response);
    }
}
