/*
 * Records every model call of one chat turn so the chat panel can show what was sent and received.
 * The listener's onRequest opens a pending entry holding a step number, start time and the request
 * serialized to JSON. An HTTP hook may attach the wire exchange to that entry, with its URL's key
 * hidden. onResponse or onError then closes it into an immutable Call, stores it and hands it to
 * the consumer. The pending entry and the call list are shared state guarded by this object's
 * lock. The display helpers indent JSON and shorten long base64 strings.
 */
package com.syrara.studio.ai.llm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import dev.langchain4j.data.message.ChatMessageSerializer;
import dev.langchain4j.model.chat.listener.ChatModelErrorContext;
import dev.langchain4j.model.chat.listener.ChatModelListener;
import dev.langchain4j.model.chat.listener.ChatModelRequestContext;
import dev.langchain4j.model.chat.listener.ChatModelResponseContext;
import dev.langchain4j.model.chat.request.ChatRequest;
import dev.langchain4j.model.chat.response.ChatResponse;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/**
 * What went to the model and back for one turn, possibly several model calls.
 *
 * <p>A langchain4j {@link ChatModelListener} records each call's request and response; when an
 * HTTP hook reports the wire exchange through {@link #http}, that report is attached to the call
 * in flight, with any key hidden in its URL.
 */
public final class RawCapture {

    /** One model call, as the chat panel renders it. */
    public record Call(
            int turn,
            int step,
            String at,
            String provider,
            String model,
            Double seconds,
            Http http,
            String request,
            String response,
            String error) {
        /** The section heading; without an HTTP report it names the provider instead of a URL and status. */
        public String heading() {
            // Example heading: "Step 2 · POST <url> · HTTP 200 · <model> · 1.5 s", with " ·
            // failed" added when an error was recorded.
            var out = new StringBuilder("Step ").append(step);
            if (http != null) {
                out.append(" \u00b7 ")
                        .append(http.method())
                        .append(' ')
                        .append(http.url());
                // A null status means the hook saw no response, so the heading says so instead of
                // showing an HTTP code.
                out.append(" \u00b7 ")
                        .append(http.status() == null ? "no response" : "HTTP " + http.status());
            } else {
                out.append(" \u00b7 ").append(provider).append(" (HTTP not visible for this provider)");
            }
            if (model != null) {
                out.append(" \u00b7 ").append(model);
            }
            // %.1f rounds to one decimal, so a call of 2.345 seconds shows as "2.3 s".
            if (seconds != null) {
                out.append(" \u00b7 ").append(String.format(Locale.ROOT, "%.1f s", seconds));
            }
            if (error != null) {
                out.append(" \u00b7 failed");
            }
            return out.toString();
        }

        /** The wire body when there is one, else the request as the listener saw it; indented. */
        public String requestText() {
            // When an HTTP report exists its body is used even if it is null; pretty then renders
            // it as an empty string.
            return pretty(http != null ? http.request() : request);
        }

        /** The body the provider sent back; a failure is appended to it rather than replacing it. */
        public String responseText() {
            // The listener's response is the fallback both when there is no HTTP report and when
            // the report has no response body.
            var body = http != null && http.response() != null ? http.response() : response;
            var text = body == null ? "" : pretty(body);
            // Without a body the error stands alone; with one, a blank line separates the body
            // from the error.
            return error == null ? text : (text.isEmpty() ? "" : text + "\n\n") + error;
        }
    }

    /** What the HTTP hook saw for one call; the key is stripped from the URL. */
    public record Http(String method, String url, Integer status, String request, String response) {}

    // indented: the panel renders the JSON directly
    private static final ObjectMapper JSON =
            new ObjectMapper()
                    .enable(SerializationFeature.INDENT_OUTPUT);

    /** Text made only of base64 characters, optionally behind a data URL prefix. */
    private static final Pattern BASE64 = Pattern.compile("(data:[\\w/+.-]+;base64,)?[A-Za-z0-9+/=\\r\\n]+");

    /**
     * Strings at or below this many characters are never replaced, even when they look like
     * base64.
     */
    private static final int LONG_DATA = 2_000;

    private final int turn;
    private final String provider;

    /** Told about each call as soon as it finishes. */
    private final Consumer<Call> onCall;

    /**
     * Guarded by this object's lock and only appended to, so step numbers follow the order in
     * which calls finish.
     */
    private final List<Call> calls = new ArrayList<>();

    /** The call in flight: model call exists, HTTP report maybe not yet. */
    private Pending pending;

    private static final class Pending {
        final int step;
        final String at;
        /**
         * Captured when the request starts; finished subtracts it to get the duration in seconds.
         */
        final long started = System.nanoTime();
        final String model;
        final String request;
        Http http;

        Pending(int step, String model, String request) {
            this.step = step;
            // An ISO-8601 UTC instant, taken when the request starts.
            this.at = Instant.now().toString();
            this.model = model;
            this.request = request;
        }
    }

    public RawCapture(int turn, String provider, Consumer<Call> onCall) {
        this.turn = turn;
        this.provider = provider;
        this.onCall = onCall;
    }

    /** Every call of this turn, in order; a snapshot, so a request in flight cannot change what is read. */
    public synchronized List<Call> calls() {
        // The snapshot cannot change afterwards when a call finishes on another thread.
        return List.copyOf(calls);
    }

    public ChatModelListener listener() {
        return new ChatModelListener() {
            @Override
            public void onRequest(ChatModelRequestContext context) {
                // The serialized request is built here, at the time the call starts, with the
                // messages and tools it is sent with.
                started(context.chatRequest());
            }

            @Override
            public void onResponse(ChatModelResponseContext context) {
                // the model name from the response replaces the one from the request
                var response = context.chatResponse();
                // The model name reported by the provider is preferred; finished falls back to the
                // request's name when it is null.
                finished(response.modelName(), json(response(response)), null);
            }

            @Override
            public void onError(ChatModelErrorContext context) {
                var error = context.error();
                // The error text is the exception's simple class name and its message, for example
                // "IOException: timeout"; no response body is recorded through the listener on
                // this path.
                finished(null, null, error.getClass().getSimpleName() + ": " + error.getMessage());
            }
        };
    }

    private synchronized void started(ChatRequest request) {
        // Step is one more than the number of finished calls, so the first call of the turn is
        // step 1. A new request replaces any pending entry that never finished.
        pending = new Pending(calls.size() + 1, request.modelName(), json(request(request)));
    }

    /** Called from an HTTP hook; attaches the exchange to the call in flight, if there is one. */
    synchronized void http(String method, String url, Integer status, String request, String response) {
        // A report that arrives with no call in flight is dropped. A second report for the same
        // call replaces the first.
        if (pending != null) {
            pending.http = new Http(method, withoutKey(url), status, request, response);
        }
    }

    private void finished(String model, String response, String error) {
        Call call;
        synchronized (this) {
            // A response or error with no pending call, for example a second completion for the
            // same call, records nothing and does not notify the consumer.
            if (pending == null) {
                return;
            }
            // Example duration: 1,500,000,000 nanoseconds gives 1.5 seconds.
            call = new Call(
                    turn,
                    pending.step,
                    pending.at,
                    provider,
                    model != null ? model : pending.model,
                    (System.nanoTime() - pending.started) / 1e9,
                    pending.http,
                    pending.request,
                    response,
                    error);
            calls.add(call);
            // Clearing the entry makes the next onRequest start a fresh step and stops a late HTTP
            // report from attaching to a finished call.
            pending = null;
        }
        // The consumer runs after the lock is released, so other threads can start or report calls
        // while it is running.
        onCall.accept(call);
    }

    /** Hides API keys and access tokens in the URL's query. */
    private static String withoutKey(String url) {
        // Case-insensitive; it matches key, apikey, api_key, api-key and access_token after ? or
        // &. Example: "?key=abc&alt=sse" becomes "?key=«hidden»&alt=sse"; the other parameters are
        // kept.
        return url == null ? null : url.replaceAll("(?i)([?&](?:key|api[-_]?key|access_token)=)[^&]*", "$1«hidden»");
    }

    /** Re-reads JSON bodies indented; a body that is not JSON stays as it arrived. */
    static String pretty(String body) {
        // Null becomes an empty string; a blank body is returned unchanged.
        if (body == null || body.isBlank()) {
            return body == null ? "" : body;
        }
        try {
            var tree = JSON.readTree(body);
            // A JSON scalar, such as a bare number or quoted string, is returned exactly as it
            // arrived, not re-serialized.
            if (tree == null || !tree.isContainerNode()) {
                return body;
            }
            // The tree was just parsed from the body, so shortenData can change it in place
            // without touching anything shared.
            return JSON.writeValueAsString(shortenData(tree));
        } catch (IOException e) {
            return body;
        }
    }

    /** Replaces long encoded data in the tree with a marker that gives its length. */
    private static JsonNode shortenData(JsonNode node) {
        // Objects and arrays are walked depth-first and each child is replaced by its shortened
        // form; only text leaves can be replaced.
        if (node instanceof ObjectNode object) {
            var fields = object.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                field.setValue(shortenData(field.getValue()));
            }
        } else if (node instanceof ArrayNode array) {
            for (int i = 0; i < array.size(); i++) {
                array.set(i, shortenData(array.get(i)));
            }
        } else if (node.isTextual() && node.asText().length() > LONG_DATA
                && BASE64.matcher(node.asText()).matches()) {
            // The whole string must match the pattern, so prose with spaces is kept. Example: a
            // 50,000-character image becomes "«50000 characters of encoded data, kept in full in
            // the raw log»".
            return TextNode.valueOf("\u00ab"
                    + node.asText().length() + " characters of encoded data, kept in full in the raw log\u00bb");
        }
        return node;
    }

    /** The request as the listener sees it: model, options, messages and tool definitions. */
    private static ObjectNode request(ChatRequest request) {
        var out = JSON.createObjectNode();
        out.put("model", request.modelName());
        putIfSet(out, "temperature", request.temperature());
        putIfSet(out, "maxOutputTokens", request.maxOutputTokens());
        // Only set options are written, so an unset temperature or token limit leaves no key at
        // all rather than a null.
        if (request.toolChoice() != null) {
            out.put("toolChoice", request.toolChoice().name());
        }
        out.set(
                "messages",
                tree(ChatMessageSerializer.messagesToJson(request.messages())));
        // The tools key is left out when the request has no tool definitions.
        var tools = request.toolSpecifications();
        if (tools != null && !tools.isEmpty()) {
            var list = out.putArray("tools");
            for (var tool : tools) {
                list.add(tree(tool.toJson()));
            }
        }
        return out;
    }

    private static ObjectNode response(ChatResponse response) {
        var out = JSON.createObjectNode();
        // id and model are written even when null, so they appear as JSON nulls.
        out.put("id", response.id());
        out.put("model", response.modelName());
        if (response.finishReason() != null) {
            out.put("finishReason", response.finishReason().name());
        }
        var usage = response.tokenUsage();
        // Token counts go through putIfSet, so a missing count is left out rather than written as
        // null.
        if (usage != null) {
            var tokens = out.putObject("tokenUsage");
            putIfSet(tokens, "input", usage.inputTokenCount());
            putIfSet(tokens, "output", usage.outputTokenCount());
            putIfSet(tokens, "total", usage.totalTokenCount());
        }
        out.set(
                "message",
                tree(ChatMessageSerializer.messageToJson(response.aiMessage())));
        return out;
    }

    private static void putIfSet(ObjectNode node, String name, Number value) {
        // Integers and doubles stay JSON numbers, and nulls are skipped. Any other Number type is
        // written as its string form, for example a Long 12 becomes "12".
        if (value instanceof Integer i) {
            node.put(name, i);
        } else if (value instanceof Double d) {
            node.put(name, d);
        } else if (value != null) {
            node.put(name, value.toString());
        }
    }

    /** A body that is not JSON is kept as the text it is. */
    private static JsonNode tree(String json) {
        try {
            return JSON.readTree(json);
        } catch (IOException e) {
            // Text that cannot be parsed still goes into the tree, as a single JSON string.
            return TextNode.valueOf(json);
        }
    }

    private static String json(JsonNode node) {
        try {
            return JSON.writeValueAsString(node);
        } catch (IOException e) {
            // If indented output fails, this falls back to Jackson's compact rendering of the
            // node.
            return node.toString();
        }
    }
}
