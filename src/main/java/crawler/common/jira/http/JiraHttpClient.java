package crawler.common.jira.http;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * HTTP access to the Jira REST API. Every overload without applyAuthenticationHeader passes false,
 * so no Authorization header is sent unless the caller asks for one. The typed doGet variants
 * deserialize the JSON body into the given Type. The pageable variants fetch page by page as the
 * result is iterated and yield the entries of the array named by elementName.
 */
public interface JiraHttpClient {

    /**
     * Executes a POST call for the given url.
     *
     * @param url
     * @param body
     * @return
     * @throws Exception
     */
    byte[] doPost(String url, String body) throws Exception;

    /**
     * Executes a GET call for the given url.
     *
     * @param url
     * @param applyAuthenticationHeader
     * @return
     * @throws Exception
     */
    byte[] doGet(String url, boolean applyAuthenticationHeader) throws Exception;

    /**
     * Executes a GET call for the given url.
     *
     * @param url
     * @return
     * @throws Exception
     */
    default byte[] doGet(String url) throws Exception {
        // Defaults to sending no authentication header.
        return doGet(url, false);
    }

    /**
     * Executes a GET call for the given url. Also fills the given map with the headers of the response.
     * HINT: Previous values in the headers map with the same key will be overwritten.
     *
     * @param url
     * @param headers
     * @param applyAuthenticationHeader
     * @return
     * @throws Exception
     */
    byte[] doGet(String url, Map<String, String> headers, boolean applyAuthenticationHeader) throws Exception;

    /**
     * Executes a GET call for the given url. Also fills the given map with the headers of the response. Previous
     * values in the headers map with the same key will be overwritten.
     *
     * @param url
     * @param headers
     * @return
     * @throws Exception
     */
    default byte[] doGet(String url, Map<String, String> headers) throws Exception {
        // Defaults to no authentication header. The implementation accepts a null map and then
        // skips header collection.
        return doGet(url, headers, false);
    }

    /**
     * Executes a GET call over the URL and returns the deserialized type
     *
     * @param url
     * @param type
     * @param applyAuthenticationHeader
     * @param <T>
     * @return
     * @throws Exception
     */
    <T> T doGet(String url, Type type, boolean applyAuthenticationHeader) throws Exception;

    /**
     * Executes a GET call over the URL and returns the deserialized type
     *
     * @param url
     * @param type
     * @param <T>
     * @return
     * @throws Exception
     */
    default <T> T doGet(String url, Type type) throws Exception {
        return doGet(url, type, false);
    }

    /**
     * Executes a GET call over the URL and returns the deserialized type
     *
     * @param url
     * @param type
     * @param applyAuthenticationHeader
     * @param parameters
     * @param <T>
     * @return
     * @throws Exception
     */
    <T> T doGet(String url, Type type, String parameters, boolean applyAuthenticationHeader) throws Exception;

    /**
     * Executes a GET call over the URL and returns the deserialized type
     *
     * @param url
     * @param type
     * @param parameters
     * @param <T>
     * @return
     * @throws Exception
     */
    default <T> T doGet(String url, Type type, String parameters) throws Exception {
        // parameters is a query string without the leading '?'. Null or empty means no query is
        // appended.
        return doGet(url, type, parameters, false);
    }

    /**
     * Executes a GET call over the URL and returns an iterable from the array identified by elementName.
     *
     * @param url
     * @param elementName
     * @param <T>
     * @return
     * @throws Exception
     */
    <T> Iterable<T> doGetPageable(String url, String elementName) throws Exception;

    /**
     * Executes a GET call over the URL and returns an iterable from the array identified by elementName.
     *
     * @param url
     * @param elementName
     * @param parameters
     * @param <T>
     * @return
     * @throws Exception
     */
    <T> Iterable<T> doGetPageable(String url, String elementName, String parameters) throws Exception;

    /**
     * Executes a GET call over the URL with a specific page size.
     * Returns an iterable from the array identified by elementName.
     *
     * @param url
     * @param elementName
     * @param startIndex
     * @param pageSize
     * @param parameters
     * @param <T>
     * @return
     * @throws Exception
     */
    <T> Iterable<T> doGetPageable(String url, String elementName, int startIndex, int pageSize, String parameters) throws Exception;

    /**
     * Shutdowns the http client.
     */
    void shutdown();
}
