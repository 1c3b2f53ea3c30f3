/*
 * The HTTP failure a model provider answered with: status, method, URL, response headers and the
 * raw body. The message carries the body, since that is what says what went wrong, and the
 * exception has no cause, so it stays the root of any chain langchain4j wraps around it.
 */
package com.syrara.studio.ai.llm;

import dev.langchain4j.exception.HttpException;

import java.util.List;
import java.util.Map;

/** A provider's HTTP error response, with the body in the message. */
public class ProviderHttpException extends HttpException {

    private final String method;
    private final String url;
    private final Map<String, List<String>> responseHeaders;
    private final String body;

    public ProviderHttpException(String method, String url, int statusCode,
                                 Map<String, List<String>> responseHeaders, String body) {
        super(statusCode, message(method, url, statusCode, body));
        this.method = method;
        this.url = url;
        this.responseHeaders = responseHeaders == null ? Map.of() : responseHeaders;
        this.body = body == null ? "" : body;
    }

    /** For example "HTTP 401 from POST https://host/v1/chat/completions", then the body on its own lines. */
    private static String message(String method, String url, int statusCode, String body) {
        String text = body == null || body.isBlank() ? "(empty)" : body.strip();
        return "HTTP " + statusCode + " from " + method + " " + url + "\nResponse body:\n" + text;
    }

    public String method() {
        return method;
    }

    public String url() {
        return url;
    }

    public Map<String, List<String>> responseHeaders() {
        return responseHeaders;
    }

    /** The response body as received; "" when there was none. */
    public String body() {
        return body;
    }
}
