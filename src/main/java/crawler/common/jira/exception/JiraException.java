/*
 * Base checked exception for failed requests; the status-specific subclasses only pass through to
 * its constructors. The Optional-response constructor builds a multi-line message that starts with
 * a "- Message: <message>" line.
 */
package crawler.common.jira.exception;

import java.util.Map;
import java.util.Optional;

public class JiraException extends Exception {

    private static final long serialVersionUID = 6628020535510554336L;

    public JiraException(String message) {
        super(message);
    }

    public JiraException(String message, Throwable cause) {
        super(message, cause);
    }

    public JiraException(String message, Optional<Map<String, Object>> response) {
        super(buildErrorMessage(message, response));
    }

    private static String buildErrorMessage(String message, Optional<Map<String, Object>> response) {
        StringBuilder builder = new StringBuilder();
        builder.append("\n").append("- Message: ").append(message).append("\n");
        // Each response entry adds one "- key: value" line in key iteration order, e.g.
        // {errorMessage=oops} adds "- errorMessage: oops"; an empty Optional leaves only the
        // message line.
        if (response.isPresent()) {
            response.get().keySet().stream().forEach(k -> {
                builder.append("- ").append(k).append(": ").append(response.get().get(k)).append("\n");
            });
        }
        return builder.toString();
    }
}
