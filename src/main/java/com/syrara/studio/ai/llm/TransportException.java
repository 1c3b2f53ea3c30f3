/*
 * A request that got no HTTP answer: the connection failed, the name did not resolve, TLS was
 * refused or the stream went silent. It names the method and URL and keeps the cause, so Errors
 * can still find a timeout or certificate problem below it. It is deliberately not an
 * HttpException: there is no status to report.
 */
package com.syrara.studio.ai.llm;

/** A network failure calling a provider, as opposed to an error the provider answered with. */
public class TransportException extends RuntimeException {

    private final String method;
    private final String url;

    public TransportException(String method, String url, String message, Throwable cause) {
        super(message, cause);
        this.method = method;
        this.url = url;
    }

    public String method() {
        return method;
    }

    public String url() {
        return url;
    }
}
