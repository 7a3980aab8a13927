/*
 * Implements the HTTP client over a pooled Apache HttpClient, turning each call into a request
 * whose execution is retried on I/O failures, whose body is buffered into a byte array and whose
 * status is mapped to a typed exception before anything is returned. The typed doGet variants
 * build on the byte-level doGet and decode the body with Gson, and the pageable variants return a
 * lazy Iterable that issues typed GETs page by page. Pool size, timeouts, retry timing and page
 * size come from the JiraContext given to the constructor, and shutdown closes the one shared
 * client.
 */
package crawler.common.jira.http.impl;

import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.StopStrategy;
import com.github.rholder.retry.WaitStrategies;
import com.github.rholder.retry.WaitStrategy;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import crawler.common.jira.exception.JiraBadRequestException;
import crawler.common.jira.exception.JiraException;
import crawler.common.jira.exception.JiraForbiddenException;
import crawler.common.jira.exception.JiraInternalServerException;
import crawler.common.jira.exception.JiraMethodNotAllowedException;
import crawler.common.jira.exception.JiraNotFoundException;
import crawler.common.jira.exception.JiraUnauthorizedException;
import crawler.common.jira.exception.JiraUnsupportedMediaType;
import crawler.common.jira.http.JiraHttpClient;
import crawler.common.jira.util.JiraConstants;
import crawler.common.jira.util.JiraContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultJiraHttpClientImpl implements JiraHttpClient {
    private final Logger LOG = LoggerFactory.getLogger(DefaultJiraHttpClientImpl.class);

    /**
     * Built once in the constructor and shared by every request, including those issued by
     * pageable iterators.
     */
    private CloseableHttpClient client;
    private JiraContext context;
    /**
     * Parses response bodies into the requested Type; pretty printing affects only serialization,
     * not parsing. Protected so subclasses can reuse it.
     */
    protected Gson mapper;

    /**
     * Public and read each time newRetryer runs, so replacing either field changes the retry
     * behaviour of all later requests.
     */
    public WaitStrategy waitStrategy;
    public StopStrategy stopStrategy;

    public DefaultJiraHttpClientImpl(JiraContext context) {
        this.context = context;

        Registry<ConnectionSocketFactory> reg = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", SSLConnectionSocketFactory.getSocketFactory())
                .build();

        PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(reg);
        // Allows two connections per route beyond the thread count, e.g. 4 threads give up to 6
        // concurrent connections to one host.
        manager.setDefaultMaxPerRoute(context.getThreadCount() + 2);
        // A non-positive value turns off validation of idle pooled connections before reuse; a
        // stale connection then shows up as an IOException, which the retryer retries.
        manager.setValidateAfterInactivity(-1);

        // One timeout from the context separately bounds connecting, waiting for socket data and
        // leasing a connection from the pool.
        RequestConfig defaultRequestConfig = RequestConfig.custom()
                .setCookieSpec(CookieSpecs.DEFAULT)
                .setExpectContinueEnabled(true)
                .setTargetPreferredAuthSchemes(Arrays.asList(AuthSchemes.DIGEST, AuthSchemes.NTLM, AuthSchemes.BASIC))
                .setSocketTimeout(context.getTimeoutMillis())
                .setConnectTimeout(context.getTimeoutMillis())
                .setConnectionRequestTimeout(context.getTimeoutMillis())
                .build();

        HttpClientBuilder builder = HttpClients
                .custom()
                .setConnectionManager(manager)
                .setUserAgent("Mozilla/5.0 (compatible; IxsaDex-Anda/4.0)")
                .setDefaultCookieStore(new BasicCookieStore())
                .setDefaultRequestConfig(defaultRequestConfig);

        client = builder.build();

        // Prepares the mapper to parse api responses
        GsonBuilder gsonbuilder = new GsonBuilder();
        mapper = gsonbuilder.setPrettyPrinting().create();

        // Retry waits grow exponentially with the attempt number, scaled by retryDelay and capped
        // at stopRetry minutes; retrying stops once stopRetry minutes have passed since the first
        // attempt.
        waitStrategy = WaitStrategies.exponentialWait(context.getRetryDelay(), context.getStopRetry(), TimeUnit.MINUTES);
        stopStrategy = StopStrategies.stopAfterDelay(context.getStopRetry(), TimeUnit.MINUTES);
    }

    /**
     * Encodes "username:password" in Base64 using the platform default charset, e.g. "a:b" gives
     * "Basic YTpi"; the header is rebuilt for every request that asks for it.
     */
    private Header authenticationHeader() {
        byte[] credentials = Base64.encodeBase64(String.format("%s:%s", context.getUsername(), context.getPassword()).getBytes());
        return new BasicHeader("Authorization", String.format("Basic %s", new String(credentials)));
    }

    /**
     * Only thrown IOExceptions trigger a retry; an HTTP error status comes back as a normal
     * response and is never retried. When the stop strategy ends retrying the call throws
     * RetryException, and a non-retryable exception comes out wrapped in ExecutionException.
     */
    private Retryer<HttpResponse> newRetryer() throws ExecutionException, RetryException {
        return RetryerBuilder.<HttpResponse>newBuilder()
                .withWaitStrategy(waitStrategy)
                .withStopStrategy(stopStrategy)
                .retryIfExceptionOfType(IOException.class)
                .retryIfExceptionOfType(ClientProtocolException.class)
                .build();
    }

    /**
     * Returns normally only for 200, 201 and 204; every other status, including other 2xx codes
     * such as 202, throws a JiraException subtype whose message carries the URL.
     */
    public void evaluateResponse(int status, String url, byte[] bytes) throws JiraException {
        Optional<Map<String, Object>> response = Optional.empty();

        // Only error statuses with a non-empty body are parsed; a body that is not valid JSON is
        // kept verbatim under "errorMessage" so the text still reaches the exception message.
        if (status >= 300 && bytes.length > 0) {
            String content = new String(bytes);
            try {
                response = Optional.of(mapper.fromJson(content, JiraConstants.MAP_TYPE));
            } catch (Exception e) {
                LOG.warn("Error when parsing response", e);
                response = Optional.of(new HashMap<String, Object>() {{
                    put("errorMessage", content);
                }});
            }
        }

        // For example a 404 with body {"errorMessages":["x"]} throws JiraNotFoundException listing
        // that entry, while a 302 with an empty body throws the generic JiraException with no
        // response lines.
        switch (status) {
            case 200:
            case 201:
            case 204:
                return;
            case 400:
                throw new JiraBadRequestException("Bad request, URL: " + url, response);
            case 401:
                throw new JiraUnauthorizedException("Unauthorized request, URL: " + url, response);
            case 403:
                throw new JiraForbiddenException("Forbidden request, URL: " + url, response);
            case 404:
                throw new JiraNotFoundException("No found error, URL: " + url, response);
            case 405:
                throw new JiraMethodNotAllowedException("Method not allowed, URL: " + url, response);
            case 415:
                throw new JiraUnsupportedMediaType("Unsupported media type, URL: " + url, response);
            case 500:
                throw new JiraInternalServerException("Internal server error, URL: " + url, response);
            default:
                throw new JiraException("Error in request: " + url + ", status: " + status, response);
        }
    }

    /**
     * Copies the whole input into the output in 16384-byte chunks (2 << 13) until read returns -1;
     * closing either stream is left to the caller.
     */
    public void readResponse(InputStream content, ByteArrayOutputStream stream) throws IOException {
        byte[] data = new byte[2 << 13];
        int nRead;
        while ((nRead = content.read(data, 0, data.length)) != -1) {
            stream.write(data, 0, nRead);
        }
        stream.flush();
    }

    /**
     * Logs each header's name and value at info level; called only when diagnostic mode is on.
     */
    private void printHeaders(String type, Header[] headers) {
        LOG.info("-- {} headers --", type);
        Stream<Header> stream = Arrays.stream(headers);
        stream.forEach((h) -> LOG.info("Header: {} -> {}", h.getName(), h.getValue()));
    }

    /**
     * Executes the request through a fresh retryer, copies the body into stream and, when
     * responseHeaders is non-null, the response headers into it, then returns the raw status
     * without judging it; callers hand status and bytes to evaluateResponse. A header name that
     * repeats keeps only its last value in the map. Any failure is logged and rethrown unchanged.
     */
    public int performRequest(HttpRequestBase request, ByteArrayOutputStream stream, Map<String, String> responseHeaders) throws IOException, ExecutionException, RetryException {
        HttpEntity entity = null;
        InputStream entityContentStream = null;
        try {
            HttpResponse httpResponse = newRetryer().call(() -> client.execute(request));

            if (context.isDiagnosticMode()) {
                LOG.info("HTTP status: {}", httpResponse.getStatusLine().getStatusCode());
                printHeaders("Request", request.getAllHeaders());
                printHeaders("Response", httpResponse.getAllHeaders());
            }

            entity = httpResponse.getEntity();

            int status = httpResponse.getStatusLine().getStatusCode();
            // A response without an entity, such as a 204, leaves stream empty.
            if (entity != null && entity.getContent() != null) {
                entityContentStream = entity.getContent();
                readResponse(entityContentStream, stream);
            }

            if (responseHeaders != null) {
                Stream<Header> headers = Arrays.stream(httpResponse.getAllHeaders());
                headers.forEach(h -> {
                    responseHeaders.put(h.getName(), h.getValue());
                });
            }

            return status;
        } catch (Throwable t) {
            LOG.error("Error when performing request", t);
            throw t;
        } finally {
            if (entityContentStream != null) {
                entityContentStream.close();
            }
            if (entity != null) {
                EntityUtils.consume(entity);
            }
            request.releaseConnection();
        }
    }

    /**
     * Decodes JSON text into the given Type with Gson; a null data or type raises a plain
     * Exception instead of returning null.
     */
    private <T> T processResponse(String data, Type type) throws Exception {
        if (data != null && type != null) {
            return mapper.fromJson(data, type);
        } else {
            throw new Exception("Neither data or type can be null");
        }
    }

    @Override
    public byte[] doPost(String url, String data) throws Exception {
        ByteArrayOutputStream stream = null;
        try {
            HttpPost httpPost = new HttpPost(url);

            httpPost.addHeader("Content-type", "application/json");
            httpPost.addHeader("Accept", "application/json");

            StringEntity stringEntity = new StringEntity(data, "UTF-8");
            httpPost.setEntity(stringEntity);

            LOG.info("Querying URL: {}", url);
            stream = new ByteArrayOutputStream();
            int status = performRequest(httpPost, stream, null);
            byte[] bytes = stream.toByteArray();
            evaluateResponse(status, url, bytes);
            return bytes;
        } catch (Throwable t) {
            LOG.error("Error when performing doPost", t);
            throw t;
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }

    @Override
    public byte[] doGet(String url, boolean applyAuthenticationHeader) throws Exception {
      // The cast selects the header-map overload; a bare null would be ambiguous between the Map
      // and Type three-argument overloads.
      return doGet(url, (Map<String, String>) null, applyAuthenticationHeader);
    }

    @Override
    public byte[] doGet(String url, Map<String, String> responseHeaders, boolean applyAuthenticationHeader) throws Exception {
        ByteArrayOutputStream stream = null;
        try {
            HttpGet httpGet = new HttpGet(url);

            if(applyAuthenticationHeader){
                httpGet.addHeader(authenticationHeader());
            }

            LOG.info("Querying URL: {}", url);
            stream = new ByteArrayOutputStream();
            int status = performRequest(httpGet, stream, responseHeaders);
            byte[] bytes = stream.toByteArray();
            evaluateResponse(status, url, bytes);
            return bytes;
        } catch (Throwable t) {
            LOG.error("Error when performing doGet", t);
            throw t;
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }

    @Override
    public <T> T doGet(String url, Type type, boolean applyAuthenticationHeader) throws Exception {
        return doGet(url, type, null, applyAuthenticationHeader);
    }

    @Override
    public <T> T doGet(String url, Type type, String parameters, boolean applyAuthenticationHeader) throws Exception {
        String urlToUse = url;
        if(parameters != null && !parameters.isEmpty()){
            urlToUse = url + "?" + parameters;
        }

        byte[] bytes = doGet(urlToUse, applyAuthenticationHeader);
        return processResponse(new String(bytes, "UTF-8"), type);
    }

    @Override
    public <T> Iterable<T> doGetPageable(String url, String elementName) throws Exception {
        return doGetPageable(url, elementName, 0, context.getPageSize(), null);
    }

    @Override
    public <T> Iterable<T> doGetPageable(String url, String elementName, String parameters) throws Exception {
        return doGetPageable(url, elementName, 0, context.getPageSize(), parameters);
    }

    @Override
    public <T> Iterable<T> doGetPageable(String url, String filterBy, int startAt, int maxResults, String parameters) throws Exception {
        return new PageableIterator<T>(url, filterBy, startAt, maxResults, parameters);
    }

    @Override
    public void shutdown() {
        if(null != client) {
            try {
                client.close();
            } catch (Throwable t) {
                LOG.error("Failed to close the http client", t);
            }
        }
    }

    /**
     * Lazy Iterable over a paginated endpoint. Paging state lives on this object, not on each
     * Iterator, so every iterator() call on the same instance shares startAt, the queue and the
     * buffered element and carries on where earlier iteration stopped.
     */
    private class PageableIterator<T> implements Iterable<T> {

        private String url;
        private String filterBy;
        private int startAt;
        private int maxResults;
        private String parameters;
        private LinkedList<T> queue = new LinkedList<T>();
        /**
         * Element already polled by hasNext and waiting to be handed out by next.
         */
        private T next;
        private int oldStartAt;
        private int oldMaxResults;

        public PageableIterator(String url, String filterBy, int startAt, int maxResults, String parameters){
            this.url = url;
            this.filterBy = filterBy;
            this.startAt = startAt;
            this.maxResults = maxResults;
            this.parameters = parameters;

            // The startAt and maxResults echoed by the previous response; -1 at start so the first
            // page never counts as a repeat.
            this.oldMaxResults = -1;
            this.oldStartAt = -1;
        }

        @Override
        public Iterator<T> iterator() {
            return new Iterator<T>() {

                @Override
                public boolean hasNext() {
                    // A buffered element means hasNext has already been answered, so repeated
                    // calls do not fetch again.
                    if(next != null){
                        return true;
                    }
                    // A new page is fetched only once every queued element has been handed out.
                    if(queue.isEmpty()){
                        try {
                            // Paging arguments follow any caller parameters, e.g. parameters
                            // "jql=a" with startAt 0 and maxResults 50 give
                            // "jql=a&startAt=0&maxResults=50".
                            StringBuilder stringBuilder = new StringBuilder();
                            stringBuilder.append("startAt")
                                    .append("=").append(startAt)
                                    .append("&")
                                    .append("maxResults")
                                    .append("=").append(maxResults);
                            String currentParameters;

                            if(Strings.isNullOrEmpty(parameters)){
                                currentParameters = stringBuilder.toString();
                            }else{
                                currentParameters = parameters + "&" + stringBuilder.toString();
                            }

                            // Goes through the typed doGet overload that sends no authentication
                            // header.
                            Map<String, Object> response = doGet(url,
                                    JiraConstants.MAP_TYPE,
                                    currentParameters);
                            // Gson turns JSON numbers inside an Object map into Double, hence the
                            // casts; a response lacking either field fails at intValue and is
                            // rewrapped by the catch below.
                            Double currentStartAt = (Double) response.get("startAt");
                            Double currentMaxResults = (Double) response.get("maxResults");

                            // The server returned the same page again, so there is nothing left to read
                            if(currentMaxResults.intValue() == oldMaxResults && currentStartAt.intValue() == oldStartAt){
                                return false;
                            }

                            // Remembered so the next fetch can tell whether the server echoed the
                            // same page again.
                            oldMaxResults = currentMaxResults.intValue();
                            oldStartAt = currentStartAt.intValue();

                            // startAt advances by the count actually received, not by maxResults,
                            // so asking for 100 and getting 50 moves startAt from 0 to 50 and
                            // skips nothing. A response without the filterBy key adds nothing and
                            // ends iteration.
                            if(response.containsKey(filterBy)){
                                List<T> elements = (List<T>) response.get(filterBy);

                                startAt = startAt + elements.size();
                                queue.addAll(elements);
                            }
                        }catch(Exception e) {
                            LOG.error("Error while getting elements", e);
                            throw new RuntimeException("Error while getting elements from: " + url, e);
                        }
                    }
                    // With 120 items and pages of 50, fetches at startAt 0, 50 and 100 yield 50,
                    // 50 and 20 elements; the fetch at 120 yields none, poll returns null and
                    // hasNext answers false.
                    next = queue.poll();
                    return next != null;
                }

                @Override
                public T next() {
                    T current = next;
                    next = null;
                    return current;
                }

                @Override
                public void remove() {
                    queue.remove();
                }
            };
        }
    }
}
