/*
 * Thrown for status 401 with the parsed response; the second constructor instead wraps a cause and
 * skips the response formatting.
 */
package crawler.common.jira.exception;

import java.util.Map;
import java.util.Optional;

public class JiraUnauthorizedException extends JiraException {

    public JiraUnauthorizedException(String message, Optional<Map<String, Object>> response) {
        super(message, response);
    }

    public JiraUnauthorizedException(String message, Throwable cause) {
        super(message, cause);
    }
}
