/*
 * Talks to one MCP server over the Streamable HTTP transport. The first call performs the
 * initialize handshake and sends the initialized notification; later calls reuse the session the
 * server handed out, and a 404 on an expired session starts the handshake over once. listTools
 * follows the cursor across pages, and callTool returns the whole result of a tool call.
 */
package com.syrara.studio.ai.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.syrara.studio.ai.llm.Network;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

/** A minimal client for MCP's Streamable HTTP transport: JSON-RPC requests posted over HTTP. */
public final class McpClient {

    /** One HTTP exchange, reduced to what the client needs: status, content type, the session and location
     *  headers, and the whole body. Injectable so the protocol is testable without the network. */
    public interface Transport {
        /**
         * Sends one JSON text and returns the full reply; an IOException or InterruptedException
         * is turned into an McpException by the client's post.
         */
        Reply post(URI url, Map<String, String> headers, String json, Duration timeout) throws IOException, InterruptedException;
    }

    /**
     * In LIVE, contentType is "" when the header is absent, while sessionId and location are null,
     * which is what the client checks for.
     */
    public record Reply(int status, String contentType, String sessionId, String location, String body) {}

    public static final String PROTOCOL = "2025-06-18";
    private static final int MAX_REDIRECTS = 5;   // a redirect loop never gets past this
    private static final int MAX_PAGES = 20;      // a tools/list cursor that never ends never gets past this

    /** A protocol-level refusal, distinct from a tool that ran: these are about the server, not the work. */
    public static final class McpException extends Exception {
        private static final long serialVersionUID = 1L;
        public McpException(String message) { super(message); }
    }

    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Sends through the shared Network client and reads the body as a string, so a Server-Sent
     * Events stream is only seen once the server closes it.
     */
    public static final Transport LIVE = (url, headers, json, timeout) -> {
        HttpRequest.Builder request = HttpRequest.newBuilder(url).timeout(timeout)
                .POST(HttpRequest.BodyPublishers.ofString(json));
        headers.forEach(request::header);
        HttpResponse<String> response = Network.client().send(request.build(), HttpResponse.BodyHandlers.ofString());
        HttpHeaders h = response.headers();
        return new Reply(response.statusCode(), h.firstValue("Content-Type").orElse(""),
                h.firstValue("Mcp-Session-Id").orElse(null), h.firstValue("Location").orElse(null), response.body());
    };

    private final URI url;
    private final Supplier<Map<String, String>> headers; // re-read on every request, so a token refreshed mid-session is picked up
    private final Transport transport;
    private final Duration timeout;

    /**
     * Starts at zero and is incremented before use, so the first id sent is 1; the id is what find
     * uses to pick this request's answer out of the reply.
     */
    private final AtomicLong ids = new AtomicLong();
    /**
     * Set only from a successful initialize reply; post sends it back on every later message,
     * including the initialized notification.
     */
    private String sessionId;
    private String instructions = "";
    /**
     * Cleared by request when a 404 shows the session has expired, so the next ensureInitialized
     * performs the handshake again.
     */
    private boolean initialized;

    public McpClient(URI url, Supplier<Map<String, String>> headers, Transport transport, Duration timeout) {
        this.url = url;
        this.headers = headers;
        this.transport = transport;
        this.timeout = timeout;
    }

    /** The instructions the server gave at initialization, or "" if it gave none. */
    public synchronized String instructions() throws McpException {
        ensureInitialized();
        return instructions;
    }

    /** Every tool the server offers, across every page. */
    public synchronized List<JsonNode> listTools() throws McpException {
        ensureInitialized();
        List<JsonNode> tools = new ArrayList<>();
        String cursor = null;
        // At most MAX_PAGES requests are made; if the server still returns a cursor after the last
        // one, the tools gathered so far are returned with no error.
        for (int page = 0; page < MAX_PAGES; page++) {
            ObjectNode params = JSON.createObjectNode();
            if (cursor != null) params.put("cursor", cursor);
            JsonNode result = request("tools/list", params, true);
            result.path("tools").forEach(tools::add);
            // A missing or null nextCursor gives null and an empty one gives "", and both end the
            // loop.
            cursor = result.path("nextCursor").asText(null);
            if (cursor == null || cursor.isEmpty()) break;
        }
        return tools;
    }

    /** Runs a tool and returns the whole result of the call; arguments that are not an object are sent as {}. */
    public synchronized JsonNode callTool(String name, JsonNode arguments) throws McpException {
        ensureInitialized();
        ObjectNode params = JSON.createObjectNode();
        params.put("name", name);
        // An array, a string or null would not be a valid arguments object, so an empty object is
        // sent instead.
        params.set("arguments", arguments != null && arguments.isObject() ? arguments : JSON.createObjectNode());
        return request("tools/call", params, true);
    }

    private void ensureInitialized() throws McpException {
        if (initialized) return;
        sessionId = null; // a session from a previous initialization is not ours any more
        ObjectNode params = JSON.createObjectNode();
        params.put("protocolVersion", PROTOCOL);
        params.putObject("capabilities");
        params.putObject("clientInfo").put("name", "SyraRa Studio AI").put("version", "0.5");
        // retry is false because sessionId was just cleared, so a 404 here is a plain failure
        // rather than another handshake.
        JsonNode result = request("initialize", params, false);
        instructions = result.path("instructions").asText("");
        // Set before the notification so that post already adds the MCP-Protocol-Version header to
        // it, as it does for every message after initialize.
        initialized = true;
        try { notifyInitialized(); }
        catch (McpException e) { initialized = false; throw e; }
    }

    /** Tell the server initialization completed. A failure here is the server refusing us, so it is surfaced,
     *  never swallowed. */
    private void notifyInitialized() throws McpException {
        ObjectNode note = JSON.createObjectNode();
        note.put("jsonrpc", "2.0");
        note.put("method", "notifications/initialized");
        // A notification has no id and expects no answer, so only the HTTP status is checked and
        // the body is ignored.
        Reply reply = post(note.toString());
        if (reply.status() >= 400) throw new McpException("the server refused notifications/initialized (HTTP " + reply.status() + ")");
    }

    /** Send a request and take its answer. On a session the server no longer recognizes (HTTP 404), start over
     *  once and retry. */
    private JsonNode request(String method, ObjectNode params, boolean retry) throws McpException {
        long id = ids.incrementAndGet();
        ObjectNode message = JSON.createObjectNode();
        message.put("jsonrpc", "2.0");
        message.put("id", id);
        message.put("method", method);
        message.set("params", params);

        Reply reply = post(message.toString());
        // Only a 404 on an established session triggers a new handshake; the retried request
        // passes false, so a second 404 falls through to the HTTP error below, not into a loop.
        if (reply.status() == 404 && sessionId != null && retry) {
            initialized = false;
            ensureInitialized();
            return request(method, params, false);
        }
        if (reply.status() == 401 || reply.status() == 403)
            throw new McpException("the server refused the sign-in (HTTP " + reply.status() + ")");
        if (reply.status() >= 400)
            throw new McpException("HTTP " + reply.status() + " for " + method + oneLine(reply.body()));

        // The status is fine but the body may hold several messages; only the one whose id equals
        // this request's id counts as the answer.
        JsonNode answer = find(reply, id);
        if (answer == null) throw new McpException("no answer to " + method + " in the server's reply");
        JsonNode error = answer.get("error");
        if (error != null && !error.isNull())
            throw new McpException(method + " failed: " + error.path("message").asText("unknown error")
                    + (error.has("code") ? " (code " + error.path("code").asText() + ")" : ""));
        // Only the initialize answer may set the session, and only after it is known to have no
        // error field.
        if (reply.sessionId() != null && "initialize".equals(method)) sessionId = reply.sessionId();
        // A missing result becomes a MissingNode, not null, so callers can use path on it without
        // checking.
        return answer.path("result");
    }

    private Reply post(String json) throws McpException {
        URI target = url;
        for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
            // The supplier is read again on every hop, and the fixed headers are put afterwards,
            // so they override any Content-Type or Accept the supplier returns.
            Map<String, String> sent = new LinkedHashMap<>(headers.get());
            sent.put("Content-Type", "application/json");
            sent.put("Accept", "application/json, text/event-stream");
            if (sessionId != null) sent.put("Mcp-Session-Id", sessionId);
            if (initialized) sent.put("MCP-Protocol-Version", PROTOCOL);

            Reply reply;
            try { reply = transport.post(target, sent, json, timeout); }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new McpException("interrupted"); }
            catch (IOException e) {
                // The message names the configured host even when the request that failed went to
                // a redirect target.
                throw new McpException("could not reach " + url.getHost() + ": "
                        + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
            }
            // Only 307 and 308 are followed, because they keep the POST method and body; any other
            // status, or a redirect with no Location, is handed to the caller as it is.
            if ((reply.status() != 307 && reply.status() != 308) || reply.location() == null) return reply;

            // Only follow redirects to the same origin, body kept: anything else would send our credentials
            // elsewhere, so we stop.
            URI next = target.resolve(reply.location());
            // The check is against the configured URL, not the previous hop, so a chain cannot
            // drift to another origin; a relative Location is resolved against the current target.
            if (!sameOrigin(url, next))
                throw new McpException("the server redirects to another host (" + next.getHost() + "), which is not followed");
            target = next;
        }
        // Reached after MAX_REDIRECTS + 1 posts that were all same-origin redirects, for example
        // six 307 replies in a row.
        throw new McpException("too many redirects");
    }

    /** Locate the answer to a request: a plain JSON body, or the Server-Sent Events frame that bears its id
     *  (other messages may come before it). Package-private for tests. */
    static JsonNode find(Reply reply, long id) {
        // The content type is compared in lowercase, so parameters such as a charset after it do
        // not stop the stream from being parsed.
        String body = reply.body() == null ? "" : reply.body();
        if (reply.contentType() != null && reply.contentType().toLowerCase().startsWith("text/event-stream")) {
            StringBuilder data = new StringBuilder();
            // The added blank line ends a final frame that has no trailing blank line, and the -1
            // limit keeps trailing empty strings so that blank line is seen.
            for (String line : (body + "\n\n").split("\r?\n", -1)) {
                if (line.isEmpty()) {
                    JsonNode match = matching(data.toString(), id);
                    if (match != null) return match;
                    data.setLength(0);
                } else if (line.startsWith("data:")) {
                    // Data lines of one frame are joined with newlines; for "data: {\"id\":3}"
                    // followed by a blank line with id 3, the frame's text is parsed and returned.
                    // Event and other field lines are skipped.
                    data.append(data.length() == 0 ? "" : "\n").append(line.substring(5).stripLeading());
                }
            }
            return null;
        }
        return matching(body, id);
    }

    private static JsonNode matching(String text, long id) {
        // An empty frame (two blank lines in a row) or an empty body gives no answer without
        // trying to parse.
        if (text.isBlank()) return null;
        try {
            JsonNode node = JSON.readTree(text);
            // A JSON array is a batch: the first element whose id matches is the answer.
            if (node.isArray()) {
                for (JsonNode item : node)
                    if (item.path("id").asLong(-1) == id) return item;
                return null;
            }
            // A message with no numeric id reads as -1, which never equals a request id because
            // ids start at 1.
            return node.path("id").asLong(-1) == id ? node : null;
        } catch (IOException ignored) { }
        // Text that is not valid JSON gives null, so a broken frame is skipped and the search goes
        // on with the next one.
        return null;
    }

    private static boolean sameOrigin(URI a, URI b) {
        // getPort is -1 when no port is written, so a URL with an explicit default port does not
        // count as the same origin as one without it.
        return a.getScheme().equalsIgnoreCase(b.getScheme()) && a.getHost().equalsIgnoreCase(b.getHost())
                && a.getPort() == b.getPort();
    }

    private static String oneLine(String body) {
        if (body == null || body.isBlank()) return "";
        // Runs of whitespace become one space and the text is cut to 200 characters plus an
        // ellipsis, keeping the exception message to a single line.
        String flat = body.replaceAll("\\s+", " ").strip();
        return ": " + (flat.length() > 200 ? flat.substring(0, 200) + "…" : flat);
    }
}
