/*
 * Turns failures from the model clients into text and categories by searching each cause chain
 * with find for ProviderHttpException, HttpException, TransportException and network, timeout or
 * certificate exceptions. describe builds the verbose detail text. classify maps an HTTP status,
 * or else an exception type, to a short UserError and reuses describe for its details. logSummary
 * gives a line without bodies, and contextOverflow and isExpectedFailure are yes-or-no checks on
 * the same chain.
 */
package com.syrara.studio.ai.llm;

import com.syrara.studio.ai.settings.Provider;

import dev.langchain4j.exception.HttpException;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.http.HttpTimeoutException;
import java.security.cert.CertPathBuilderException;
import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;

/**
 * Turns an LLM failure into something a user can act on.
 *
 * <p>langchain4j hides the HTTP body behind {@link HttpException}, which is the part that actually
 * tells you what went wrong (bad key, unknown model, rate limit). This walks the whole cause chain
 * for it so a 401 says "rejected the API key" rather than a bare "401".
 */
public final class Errors {

    /**
     * The failure as readable text: a provider error's own message, an HTTP status with its body,
     * or up to four distinct messages of the cause chain, with a hint for untrusted certificates.
     */
    public static String describe(Throwable error) {
        // find returns the outermost match, so a ProviderHttpException anywhere in the chain takes
        // priority over any HttpException and over the message walk.
        ProviderHttpException provider = find(error, ProviderHttpException.class);
        if (provider != null) {
            return provider.getMessage();
        }
        // The HTTP status is on its own line and the body starts on a fresh line.
        HttpException http = find(error, HttpException.class);
        if (http != null) {
            String body = http.getMessage() == null || http.getMessage().isBlank()
                    ? "(empty)" : http.getMessage().trim();
            return "HTTP " + http.statusCode() + "\nResponse body:\n" + body;
        }
        // The LinkedHashSet keeps chain order and drops repeated messages, as when a wrapper
        // copies its cause's message. The walk stops after four distinct parts, which are joined
        // with " | ".
        Set<String> parts = new LinkedHashSet<>();
        Throwable t = error;
        while (t != null && parts.size() < 4) {
            String message = t.getMessage();
            // A null or blank message is replaced by the class's simple name, so a bare
            // SocketException shows as SocketException.
            parts.add(message == null || message.isBlank() ? t.getClass().getSimpleName() : message.trim());
            t = t.getCause();
        }
        String detail = String.join(" | ", parts);
        // Inspecting proxies (Zscaler, Netskope) replace the server certificate, and the resulting
        // PKIX failure is opaque; the actionable fix is the corporate root CA, not a retry.
        if (isCertificateProblem(error) && !detail.contains(CERTIFICATE_HINT)) {
            detail += "\n\n" + CERTIFICATE_HINT
                    + " On a corporate network (Zscaler, Netskope, a TLS-inspecting proxy) ask IT"
                    + " for the root CA certificate as a PEM file and set it under Preferences >"
                    + " SyraRa Studio AI > Network. Make sure \"Trust the operating"
                    + " system's certificates\" is ticked.";
        }
        return detail;
    }

    private static final String CERTIFICATE_HINT =
            "The server's HTTPS certificate is not trusted.";

    /**
     * A failure shaped for the user: a short message with case-specific advice, the verbose
     * description as details, and the provider's retry delay where one was given.
     */
    public record UserError(String message, String details, Duration retryAfter) {

        /** The text that belongs in the conversation transcript: the advice, then the details. */
        public String transcript() {
            // Details are left out when they are missing or match the message, as in classify's
            // catch-all case, which puts the description in message and null in details.
            if (details == null || details.isBlank() || details.equals(message)) {
                return message;
            }
            return message + "\n\nDetails:\n" + details;
        }
    }

    /** Classify a failure for provider {@code provider} (null for a generic label). */
    public static UserError classify(Throwable error, Provider provider) {
        // Cancellation is checked first, so a cancelled or interrupted request never reports an
        // HTTP or network cause found further down its chain.
        if (error instanceof CancellationException
                || find(error, CancellationException.class) != null
                || find(error, InterruptedException.class) != null) {
            return new UserError("Cancelled.", null, null);
        }
        String label = provider == null ? "The provider" : provider.label;
        // Searched first so its status and headers win even when a plain HttpException sits higher
        // in the chain.
        HttpException http = find(error, ProviderHttpException.class);
        if (http == null) {
            http = find(error, HttpException.class);
        }
        // Status 0 means no HTTP error; it falls through to the default branch and the
        // exception-type checks.
        int status = http == null ? 0 : http.statusCode();
        String details = describe(error);
        Duration retryAfter = retryAfter(error);
        return switch (status) {
            case 401, 403 -> new UserError(
                    label + " rejected the API key. Check Settings.", details, null);
            case 404 -> new UserError(
                    label + " could not find that model. Check the model id in Settings.", details, null);
            case 429 -> {
                // Example: "retry-after: 30" adds "Try again in about 30 s.", while a missing or
                // date-form header adds no wait text.
                String wait = retryAfter == null ? "" : " Try again in about " + retryAfter.toSeconds() + " s.";
                yield new UserError(label + " is rate limiting requests." + wait, details, retryAfter);
            }
            // A 408 request timeout uses the server-error wording and keeps any retry delay.
            case 408 -> new UserError(
                    label + " had a server error (HTTP " + status + ").", details, retryAfter);
            default -> {
                if (status >= 500) {
                    yield new UserError(label + " had a server error (HTTP " + status + ").", details,
                            retryAfter);
                }
                // Timeouts are checked before reachability because the idle-stream
                // TransportException wraps an HttpTimeoutException. This order reports it as a
                // stopped answer rather than an unreachable provider.
                if (find(error, HttpTimeoutException.class) != null
                        || find(error, SocketTimeoutException.class) != null) {
                    yield new UserError("The model stopped answering before it finished.", details, null);
                }
                if (find(error, UnknownHostException.class) != null
                        || find(error, ConnectException.class) != null
                        || find(error, SocketException.class) != null
                        || find(error, TransportException.class) != null) {
                    yield new UserError("Cannot reach " + label + ". Check the network or proxy.",
                            details, null);
                }
                // A certificate failure wrapped in a TransportException is already caught by the
                // reach check above. This branch sees only unwrapped certificate failures.
                if (isCertificateProblem(error)) {
                    yield new UserError("The server's HTTPS certificate is not trusted. Set the"
                            + " corporate CA under Preferences > SyraRa Studio AI > Network.",
                            details, null);
                }
                // Catch-all case: the description becomes the message itself.
                yield new UserError(details, null, null);
            }
        };
    }

    /** A one-line summary for logs -- no request or response bodies. */
    public static String logSummary(Throwable error) {
        ProviderHttpException provider = find(error, ProviderHttpException.class);
        if (provider != null) {
            // Header names are matched ignoring case, trying x-request-id before request-id.
            String requestId = header(provider.responseHeaders(), "x-request-id");
            if (requestId == null) {
                requestId = header(provider.responseHeaders(), "request-id");
            }
            return "HTTP " + provider.statusCode()
                    + (provider.method() == null ? "" : " " + provider.method())
                    + (provider.url() == null ? "" : " " + provider.url())
                    + (requestId == null ? "" : " request-id=" + requestId);
        }
        HttpException http = find(error, HttpException.class);
        if (http != null) {
            return "HTTP " + http.statusCode();
        }
        // Other failures log only their top-level message, not the chain.
        String message = error.getMessage();
        return message == null || message.isBlank() ? error.getClass().getSimpleName() : message.trim();
    }

    /** Did the conversation outgrow the model's window? A 400 or 413 whose body says so. */
    public static boolean contextOverflow(Throwable error) {
        // The first HttpException in the chain, possibly a ProviderHttpException, is used. Its
        // message is searched as the response body.
        HttpException http = find(error, HttpException.class);
        if (http == null || (http.statusCode() != 400 && http.statusCode() != 413)) {
            return false;
        }
        String body = http.getMessage() == null ? "" : http.getMessage();
        return OVERFLOW.matcher(body).find();
    }

    /**
     * Matched ignoring case anywhere in the body. Example: "exceeds the max allowed tokens"
     * matches through the exceeds clause, since [a-z ]* absorbs " allowed ".
     */
    private static final Pattern OVERFLOW = Pattern.compile(
            "(?i)context[_ ]length|context window|maximum context|prompt is too long"
                    + "|input is too long|too many (input )?tokens|exceeds? the (maximum|max)[a-z ]* tokens"
                    + "|request too large|reduce the length");

    /**
     * Whether this failure is a known outside one: a cancellation, an HTTP error, or a network,
     * timeout or certificate problem. Anything unrecognised is NOT expected.
     */
    public static boolean isExpectedFailure(Throwable error) {
        // Any failure matched by none of these checks, such as a NullPointerException, counts as
        // unexpected.
        if (error instanceof CancellationException
                || find(error, CancellationException.class) != null) {
            return true;
        }
        return find(error, HttpException.class) != null
                || find(error, TransportException.class) != null
                || find(error, HttpTimeoutException.class) != null
                || find(error, SocketTimeoutException.class) != null
                || find(error, UnknownHostException.class) != null
                || find(error, ConnectException.class) != null
                || find(error, SocketException.class) != null
                || isCertificateProblem(error);
    }

    private static Duration retryAfter(Throwable error) {
        ProviderHttpException provider = find(error, ProviderHttpException.class);
        if (provider == null) {
            return null;
        }
        String value = header(provider.responseHeaders(), "retry-after");
        if (value == null) {
            return null;
        }
        try {
            // Only a whole number of seconds is understood; a date value or other text yields null
            // rather than breaking classification.
            return Duration.ofSeconds(Long.parseLong(value.trim()));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Returns the first value of the first header whose name matches ignoring case. A null map, a
     * null name or an empty value list yields no match.
     */
    private static String header(Map<String, List<String>> headers, String name) {
        if (headers == null) {
            return null;
        }
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if (header.getKey() != null && header.getKey().equalsIgnoreCase(name)
                    && header.getValue() != null && !header.getValue().isEmpty()) {
                return header.getValue().get(0);
            }
        }
        return null;
    }

    private static boolean isCertificateProblem(Throwable error) {
        // Every link in the chain is checked, by exception type or by the PKIX wording in its
        // message.
        for (Throwable t = error; t != null; t = t.getCause()) {
            String message = t.getMessage() == null ? "" : t.getMessage();
            if (t instanceof SSLHandshakeException
                    || t instanceof CertPathBuilderException
                    || message.contains("PKIX path")
                    || message.contains("unable to find valid certification path")) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> T find(Throwable error, Class<T> type) {
        Throwable t = error;
        while (t != null) {
            if (type.isInstance(t)) {
                return (T) t;
            }
            t = t.getCause();
        }
        return null;
    }

    private Errors() {
    }
}
