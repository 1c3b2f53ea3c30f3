/*
 * Sends langchain4j's plain and streamed requests on a JDK client after rewriting the body:
 * OutputCap applies any cap remembered for the target URL, and chat-completion bodies get cache
 * breakpoints and, when streamed, a usage request. Both execute paths share one retry ladder.
 * While OutputCap says the cap was rejected and lowering still changes the body, they lower it,
 * remember it and resend. Then one 400 on a body that still differs from the original is retried
 * without breakpoints. Every attempt goes to captured, and the shared inFlight reference holds the
 * current future or stream handle so a caller can cancel it.
 */
package com.syrara.studio.ai.llm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.langchain4j.exception.HttpException;
import dev.langchain4j.http.client.HttpClient;
import dev.langchain4j.http.client.HttpRequest;
import dev.langchain4j.http.client.SuccessfulHttpResponse;
import dev.langchain4j.http.client.sse.HttpStreamingEvent;
import dev.langchain4j.http.client.sse.ServerSentEvent;
import dev.langchain4j.http.client.sse.ServerSentEventListener;
import dev.langchain4j.http.client.sse.ServerSentEventParser;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Flow;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The {@link HttpClient} handed to langchain4j. Plain requests and server-sent event streams go
 * through the JDK client so that the raw URL, status and body reach the {@link RawCapture} even
 * when the payload cannot be deserialised, transport failures are typed and named instead of
 * escaping raw, and a watchdog ends a stalled stream. Form-data requests, async calls and
 * publisher streams are delegated to the wrapped client.
 */
final class DiagnosingHttpClient implements HttpClient {

    /**
     * Shared mapper, used only by streamError to parse frames; Jackson mappers are thread-safe for
     * reading, so one instance serves every stream.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /** Events after which the Responses API is known to be done. */
    private static final Set<String> RESPONSE_ENDS = Set.of(
            "response.completed", "response.incomplete", "response.failed", "response.error");
    /**
     * Matches only when type is the first key of the JSON object, so
     * {"type":"response.completed",...} yields response.completed. A frame whose type comes later
     * does not match, and endsResponse then sees an empty type.
     */
    private static final Pattern EVENT_TYPE = Pattern.compile("^\\s*\\{\\s*\"type\"\\s*:\\s*\"([^\"]+)\"");

    /**
     * Watchdog budgets. Mutable, so a new value takes effect from the next request. This one is
     * the time allowed for a stream response to start.
     */
    static volatile Duration STREAM_START = Duration.ofSeconds(120);
    /** Idle budget once the model has started answering a stream. */
    static volatile Duration STREAM_IDLE = Duration.ofSeconds(120);

    /**
     * Sends every request this class handles itself; the wrapped client below is used only for
     * delegated calls.
     */
    private final java.net.http.HttpClient jdk;
    private final Duration readTimeout;
    /**
     * Receives form-data requests, executeAsync and publisher streams unchanged.
     */
    private final HttpClient streaming;
    /**
     * May be null, in which case captured records nothing.
     */
    private final RawCapture capture;
    /**
     * Shared with the caller and may be null. It holds the current send future or stream handle
     * and is cleared with compareAndSet, so an entry set by a newer call is not wiped.
     */
    private final AtomicReference<CompletableFuture<?>> inFlight;

    DiagnosingHttpClient(java.net.http.HttpClient jdk, Duration readTimeout,
                         HttpClient streaming, RawCapture capture,
                         AtomicReference<CompletableFuture<?>> inFlight) {
        this.jdk = jdk;
        // A null timeout means 180 s. It bounds only plain execute sends; streams use STREAM_START
        // instead.
        this.readTimeout = readTimeout != null ? readTimeout : Duration.ofSeconds(180);
        this.streaming = streaming;
        this.capture = capture;
        this.inFlight = inFlight;
    }

    @Override
    public SuccessfulHttpResponse execute(HttpRequest request) {
        // The wrapped client sends form-data bodies, which are not rebuilt here. Its HttpException
        // is rethrown as ProviderHttpException with no headers, which keeps the status for
        // Errors.classify.
        if (hasFormData(request)) {
            try {
                return streaming.execute(request);
            } catch (HttpException e) {
                throw new ProviderHttpException(request.method().name(), request.url(),
                        e.statusCode(), Map.of(), e.getMessage());
            }
        }
        // original carries only the remembered cap, while sent also carries breakpoints for chat
        // completions. Keeping both lets the 400 check below tell whether breakpoints were added.
        String original = OutputCap.forTarget(request.url(), request.body());
        String sent = request.url().endsWith("/chat/completions")
                ? ChatCompletions.withCacheBreakpoints(original) : original;
        HttpResponse<String> response = send(request, sent);
        int status = response.statusCode();
        // A missing body becomes "" so OutputCap.rejects and captured never receive null.
        String body = response.body() == null ? "" : response.body();
        // Each rejection of the output cap lowers it again, remembers it for this target and retries.
        while (OutputCap.rejects(status, body) && !Objects.equals(OutputCap.lowered(sent), sent)) {
            // Each rejected attempt is recorded before the retry, so the capture shows every
            // exchange. The loop ends once lowering no longer changes the body, which bounds the
            // number of retries.
            captured(request, sent, status, body);
            // original is lowered in step, so a later fallback to it keeps the lower cap.
            original = OutputCap.lowered(original);
            sent = OutputCap.lowered(sent);
            OutputCap.remember(request.url(), sent);
            response = send(request, sent);
            status = response.statusCode();
            body = response.body() == null ? "" : response.body();
        }
        // A 400 on the body with cache breakpoints costs one retry without them.
        if (status == 400 && !Objects.equals(sent, original)) {
            captured(request, sent, status, body);
            sent = original;
            response = send(request, sent);
            status = response.statusCode();
            body = response.body() == null ? "" : response.body();
        }
        // The final exchange is always recorded, whether it succeeded or failed, before any
        // exception is thrown.
        captured(request, sent, status, body);
        Map<String, List<String>> headers = response.headers().map();
        // Response headers travel with the exception so Errors can read retry-after and request
        // ids from them.
        if (status >= 400) {
            throw new ProviderHttpException(request.method().name(), request.url(), status, headers, body);
        }
        // Only a successful body is collapsed and scanned for cost; error bodies leave exactly as
        // received.
        body = ChatCompletions.collapseChoices(body);
        ReportedCost.capture(body);
        return SuccessfulHttpResponse.builder()
                .statusCode(status)
                .headers(headers)
                .body(body)
                .build();
    }

    @Override
    public CompletableFuture<SuccessfulHttpResponse> executeAsync(HttpRequest request) {
        // Async calls bypass the rewrite, capture and retry logic entirely.
        return streaming.executeAsync(request);
    }

    /**
     * Sends with the STREAM_START timeout and runs the same cap and breakpoint ladder as the plain
     * execute. Only error bodies are read up front; a successful response stays open and is handed
     * to stream. Every outcome reaches the listener as a callback, never as a thrown exception.
     */
    public void execute(HttpRequest request, ServerSentEventParser parser,
                        ServerSentEventListener listener) {
        boolean completions = request.url().endsWith("/chat/completions");
        // Ask OpenAI-compatible streams for usage, then add the cache breakpoints.
        String original = OutputCap.forTarget(request.url(),
                completions ? ChatStream.withUsage(request.body()) : request.body());
        String sent = completions ? ChatCompletions.withCacheBreakpoints(original) : original;
        HttpResponse<InputStream> response;
        try {
            response = send(request, sent, HttpResponse.BodyHandlers.ofInputStream(), STREAM_START);
            // errorBody returns null below 400, so a non-null error also serves as the failure
            // flag checked after the retries.
            String error = errorBody(response);
            while (OutputCap.rejects(response.statusCode(), error)
                    && !Objects.equals(OutputCap.lowered(sent), sent)) {
                captured(request, sent, response.statusCode(), error);
                original = OutputCap.lowered(original);
                sent = OutputCap.lowered(sent);
                OutputCap.remember(request.url(), sent);
                // errorBody has already drained and closed the previous response, so no stream
                // stays open across retries.
                response = send(request, sent, HttpResponse.BodyHandlers.ofInputStream(), STREAM_START);
                error = errorBody(response);
            }
            if (response.statusCode() == 400 && !Objects.equals(sent, original)) {
                captured(request, sent, response.statusCode(), error);
                sent = original;
                response = send(request, sent, HttpResponse.BodyHandlers.ofInputStream(), STREAM_START);
                error = errorBody(response);
            }
            if (error != null) {
                captured(request, sent, response.statusCode(), error);
                listener.onError(new ProviderHttpException(request.method().name(), request.url(),
                        response.statusCode(), response.headers().map(), error));
                return;
            }
        } catch (RuntimeException e) {
            // send() already recorded and classified the transport failure.
            listener.onError(e);
            return;
        }
        stream(request, sent, response, parser, listener, completions);
    }

    private void stream(HttpRequest request, String sent,
                        HttpResponse<InputStream> response, ServerSentEventParser parser,
                        ServerSentEventListener listener, boolean completions) {
        // The idle budget is read once here, so a change to STREAM_IDLE affects only later
        // streams.
        WatchedStream body = new WatchedStream(response.body(), STREAM_IDLE);
        // handle stands for the whole stream in inFlight; cancelling it cancels the watched body.
        CompletableFuture<Void> handle = new CompletableFuture<>();
        handle.whenComplete((ok, cause) -> {
            if (cause instanceof CancellationException) {
                body.cancel();
            }
        });
        if (inFlight != null) {
            inFlight.set(handle);
        }
        // Keeps only the first error, whether it comes from an error frame, the parser's onError
        // or a thrown exception; it chooses the terminal callback below.
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // Stops a Responses stream from being recorded twice, once at its end event and again in
        // finally.
        AtomicBoolean recorded = new AtomicBoolean();
        // One splitter per response: OpenAI-compatible choice batches become one event per choice.
        ChatStream chunks = new ChatStream();
        try {
            // onOpen gets the status and headers only; the body follows as events.
            listener.onOpen(SuccessfulHttpResponse.builder()
                    .statusCode(response.statusCode())
                    .headers(response.headers().map())
                    .build());
            // Trust the media type, not the request: a completion answered with one plain JSON
            // body is replayed as one event per completion/choice through the same splitter.
            String type = response.headers().firstValue("Content-Type").orElse("");
            if (completions && !type.contains("event-stream")) {
                // The whole plain JSON body is read at once and then replayed as events.
                String text = new String(body.readAllBytes(), StandardCharsets.UTF_8);
                ReportedCost.capture(text);
                for (String data : ChatStream.fromCompletion(text)) {
                    listener.onEvent(new ServerSentEvent(null, data));
                }
            } else {
                parser.parse(body, new ServerSentEventListener() {
                    @Override
                    public void onEvent(ServerSentEvent event) {
                        if (failure.get() != null) {
                            return; // stop feeding a stream we already abandoned
                        }
                        String data = event.data();
                        // A completion frame that is nothing but an error ends the stream as a
                        // ProviderHttpException.
                        ProviderHttpException error = completions ? streamError(request, data) : null;
                        if (error != null) {
                            failure.set(error);
                            body.cancel();
                            return;
                        }
                        ReportedCost.capture(data);
                        // A Responses API stream is recorded once its final event arrives; anything
                        // else is recorded when the stream ends, below.
                        if (!completions && endsResponse(event) && recorded.compareAndSet(false, true)) {
                            captured(request, sent, response.statusCode(), body.text());
                        }
                        // A chat-completion frame may become several events or none. Other streams
                        // pass each frame through unchanged and keep the original event name.
                        for (String chunk : completions ? chunks.rewrite(data) : List.of(data)) {
                            listener.onEvent(new ServerSentEvent(event.event(), chunk));
                        }
                    }

                    @Override
                    public void onError(Throwable error) {
                        // Only the first error is kept; later ones from the same stream are
                        // dropped.
                        failure.compareAndSet(null, error);
                    }
                });
            }
        } catch (Exception e) {
            // A parser or listener exception is stored rather than thrown, so finally and the
            // terminal callback below still run.
            failure.compareAndSet(null, e);
        } finally {
            // The body is finished before the verdicts below. inFlight is cleared only if it still
            // holds this handle.
            body.finish();
            if (inFlight != null) {
                inFlight.compareAndSet(handle, null);
            }
            // Plain JSON completions, chat streams and Responses streams that never sent an end
            // event are recorded here with the text the body kept.
            if (!recorded.get()) {
                captured(request, sent, response.statusCode(), body.text());
            }
        }
        // Watchdog verdicts are surfaced as their own exceptions: an IOException out of the
        // parser would otherwise look like a broken stream.
        if (body.cancelled() && !(failure.get() instanceof ProviderHttpException)) {
            // A stream error frame also cancels the body. ProviderHttpException is excluded here
            // so that error reaches the listener instead of a cancellation.
            listener.onError(new CancellationException(
                    "Cancelled calling " + request.method() + " " + request.url()));
        } else if (body.timedOut()) {
            // Checked after cancellation, so a cancel wins over a timeout. The message reads the
            // current STREAM_IDLE, which may differ from the budget this stream was given.
            listener.onError(new TransportException(request.method().name(), request.url(),
                    "The model sent nothing for " + STREAM_IDLE.toSeconds()
                            + " s while answering " + request.method() + " " + request.url()
                            + ".",
                    new HttpTimeoutException("idle stream")));
        } else if (failure.get() != null) {
            Throwable error = failure.get();
            // Unchecked throwables, ProviderHttpException included, pass through as they are.
            // Checked ones, such as an IOException from the parser, are wrapped with the method
            // and URL.
            listener.onError(error instanceof RuntimeException || error instanceof Error
                    ? error
                    : new TransportException(request.method().name(), request.url(),
                            "The stream from " + request.url() + " broke: "
                                    + Errors.describe(error), error));
        } else {
            // onClose is called only when nothing failed, timed out or was cancelled.
            listener.onClose();
        }
    }

    /** A Responses API stream frame whose type marks the response as finished, successfully or not. */
    private static boolean endsResponse(ServerSentEvent event) {
        // A named SSE event field wins; only frames without one fall back to the type inside the
        // JSON data.
        String type = event.event();
        if (type == null) {
            Matcher match = EVENT_TYPE.matcher(event.data() == null ? "" : event.data());
            type = match.find() ? match.group(1) : "";
        }
        return RESPONSE_ENDS.contains(type);
    }

    /**
     * A chat-completion frame that carries an {@code error} object and no {@code choices} -- a
     * provider reporting a mid-stream failure in-band. A {@code code} between 400 and 599 is used
     * as the status, anything else becomes 502. A frame with {@code choices}, a missing or null
     * {@code error}, or unparseable JSON yields null.
     */
    private static ProviderHttpException streamError(HttpRequest request, String data) {
        // Cheap substring checks skip JSON parsing for ordinary content frames. Example:
        // {"error":{"code":429}} gives status 429, while a code of "rate_limit" reads as 0 and
        // becomes 502.
        if (data == null || !data.contains("\"error\"") || data.contains("\"choices\"")) {
            return null;
        }
        try {
            JsonNode error = JSON.readTree(data).path("error");
            if (error.isMissingNode() || error.isNull()) {
                return null;
            }
            int code = error.path("code").asInt(0);
            return new ProviderHttpException(request.method().name(), request.url(),
                    code >= 400 && code < 600 ? code : 502, Map.of(), data);
        } catch (Exception ignored) {
            return null;
        }
    }

    /** The body of an error stream response (null below 400, empty if unreadable), drained and closed. */
    private static String errorBody(HttpResponse<InputStream> response) {
        if (response.statusCode() < 400) {
            return null;
        }
        // try-with-resources closes the stream, releasing the connection before any retry.
        try (InputStream in = response.body()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public Flow.Publisher<HttpStreamingEvent> stream(HttpRequest request, ServerSentEventParser parser) {
        // Delegated unchanged: no rewrite, capture or watchdog.
        return streaming.stream(request, parser);
    }

    private HttpResponse<String> send(HttpRequest request, String body) {
        // The plain path reads the body as a string under the read timeout.
        return send(request, body, HttpResponse.BodyHandlers.ofString(), readTimeout);
    }

    /**
     * One send, on the JDK client, with transport failures recorded through {@link #captured}
     * and rethrown as a {@link TransportException}. {@link InterruptedException} is re-thrown as
     * {@link CancellationException} (which {@link Errors#classify} maps to "Cancelled") rather
     * than bubbling up raw.
     */
    private <T> HttpResponse<T> send(HttpRequest request, String body,
                                     HttpResponse.BodyHandler<T> handler, Duration timeout) {
        // Rebuilds the langchain4j request for the JDK client. Each header value is added
        // separately so repeated headers survive, and a null body is sent with no content.
        java.net.http.HttpRequest.Builder builder = java.net.http.HttpRequest.newBuilder()
                .uri(URI.create(request.url()))
                .timeout(timeout)
                .method(request.method().name(), body == null
                        ? java.net.http.HttpRequest.BodyPublishers.noBody()
                        : java.net.http.HttpRequest.BodyPublishers.ofString(body));
        for (Map.Entry<String, List<String>> header : request.headers().entrySet()) {
            for (String value : header.getValue()) {
                builder.header(header.getKey(), value);
            }
        }
        // sendAsync followed by join, rather than send, exposes the future through inFlight so
        // another thread can cancel it while this one waits.
        CompletableFuture<HttpResponse<T>> future = jdk.sendAsync(builder.build(), handler);
        if (inFlight != null) {
            inFlight.set(future);
        }
        try {
            return future.join();
        } catch (CancellationException e) {
            // A cancellation is recorded with no status or response body and rethrown unchanged.
            captured(request, body, null, null);
            throw e;
        } catch (CompletionException e) {
            captured(request, body, null, null);
            // The real failure is normally wrapped as the cause; the exception itself is used when
            // there is none.
            Throwable cause = e.getCause() == null ? e : e.getCause();
            // Interruption (chat cancellation) must not become a TransportException: classify()
            // maps CancellationException/InterruptedException to "Cancelled.". Every other
            // transport failure becomes a TransportException whose detail carries the full cause
            // chain, certificate hint included.
            if (cause instanceof InterruptedException) {
                // Restores the thread's interrupt flag, which is lost when the interruption
                // surfaces as a cause.
                Thread.currentThread().interrupt();
                throw new CancellationException(
                        "Interrupted calling " + request.method() + " " + request.url());
            }
            throw new TransportException(request.method().name(), request.url(),
                    "Transport failure calling " + request.method() + " " + request.url()
                            + ": " + Errors.describe(cause), cause);
        } finally {
            if (inFlight != null) {
                // Cleared only if the slot still holds this future, so a newer request's entry
                // survives.
                inFlight.compareAndSet(future, null);
            }
        }
    }

    private void captured(HttpRequest request, String sent, Integer status, String body) {
        if (capture != null) {
            capture.http(request.method().name(), request.url(), status, sent, body);
        }
    }

    /**
     * Non-empty form fields or files make the request form data; null collections count as empty.
     */
    private static boolean hasFormData(HttpRequest request) {
        return (request.formDataFields() != null && !request.formDataFields().isEmpty())
                || (request.formDataFiles() != null && !request.formDataFiles().isEmpty());
    }
}
