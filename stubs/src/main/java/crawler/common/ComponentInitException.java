/*
 * Stand-in for the connector platform's class of the same name (the platform is not in this repository).
 */
package crawler.common;

public class ComponentInitException extends Exception {

    public ComponentInitException(String message) {
        super(message);
    }

    public ComponentInitException(String message, Throwable cause) {
        super(message, cause);
    }
}
