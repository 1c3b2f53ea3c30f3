/*
 * Runs McpTools against one HttpServer that answers as both the mcp.json server and the Platform
 * server. The transport sends the Platform host's requests to the same local endpoint. Each
 * request is logged in seen with its bearer, session and method. The tests check tool search over
 * both servers and the sign-in each call uses. They also check that cancel_order runs only in
 * Agent mode after approval, both directly and from the chat loop.
 */
package com.syrara.studio.ai.mcp;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.syrara.studio.ai.exchange.ExchangeSearch;
import com.syrara.studio.ai.llm.AutoRouter;
import com.syrara.studio.ai.llm.ChatMode;
import com.syrara.studio.ai.llm.ChatSession;
import com.syrara.studio.ai.llm.ModelStandIn;
import com.syrara.studio.ai.llm.Progress;
import com.syrara.studio.ai.llm.SecretMask;
import com.syrara.studio.ai.settings.WireApi;

import dev.langchain4j.agent.tool.ToolExecutionRequest;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * mcp_find_tools and mcp_call against a Streamable HTTP MCP server on this machine: the user's
 * server from mcp.json, and the Platform server reached with the Studio login.
 */
class McpToolsTest {

    /**
     * Reads each request body and writes the quoted text of call results.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    @TempDir
    Path temp;

    private HttpServer server;
    /** One line per request the server got: who signed it, which session, which method. */
    private final List<String> seen = new CopyOnWriteArrayList<>();
    /**
     * Rebuilt before every test from a freshly written mcp.json, so no connection or session
     * carries over between tests.
     */
    private McpHub hub;

    @BeforeEach
    void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/mcp", this::answer);
        server.start();
        URI local = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/mcp");
        Path file = temp.resolve(McpServers.FILE);
        // The orders entry takes its bearer from ${env:ORDERS_TOKEN}. The hub resolves this
        // through the map passed below, so its requests carry Bearer env-token.
        Files.writeString(file, """
                {"mcpServers": {"orders": {"url": "%s", "description": "The order system",
                  "headers": {"Authorization": "Bearer ${env:ORDERS_TOKEN}"}}}}
                """.formatted(local));
        McpServers.Loaded loaded = McpServers.load(file, true);
        // Any problem in the written file fails the setup here, before the hub exists.
        assertEquals(List.of(), loaded.problems());
        // Its token signs the Platform server's requests, seen as Bearer login-token.
        ExchangeSearch.Login login = new ExchangeSearch.Login("https://anypoint.mulesoft.com", "login-token", "o", "Org");
        // The Platform server's fixed host is answered by the same server on this machine.
        McpClient.Transport transport = (url, headers, json, timeout) -> McpClient.LIVE.post(
                url.getHost().equals("omni.mulesoft.com") ? local : url, headers, json, timeout);
        hub = new McpHub(loaded, () -> login, transport, Map.of("ORDERS_TOKEN", "env-token")::get);
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    /** initialize, the initialized notification, tools/list and tools/call; a call's answer comes as an event stream. */
    private void answer(HttpExchange ex) throws IOException {
        JsonNode message = JSON.readTree(ex.getRequestBody());
        String method = message.path("method").asText();
        seen.add(ex.getRequestHeaders().getFirst("Authorization") + " " + ex.getRequestHeaders().getFirst("Mcp-Session-Id")
                + " " + method + (method.equals("tools/call") ? " " + message.path("params").path("name").asText() : ""));
        // A message without an id is a notification, such as notifications/initialized, and gets a
        // 202 with no body.
        if (!message.has("id")) {
            ex.sendResponseHeaders(202, -1);
            ex.close();
            return;
        }
        // The call result echoes the tool name and its arguments. This lets the assertions see
        // exactly which tool ran with which arguments.
        String result = switch (method) {
            case "initialize" -> "{\"protocolVersion\":\"" + McpClient.PROTOCOL + "\",\"capabilities\":{\"tools\":{}},"
                    + "\"serverInfo\":{\"name\":\"orders\",\"version\":\"1\"}}";
            case "tools/list" -> """
                    {"tools":[
                      {"name":"get_order_status","description":"The status of an order.","annotations":{"readOnlyHint":true},
                       "inputSchema":{"type":"object","properties":{"order":{"type":"string"}}}},
                      {"name":"cancel_order","description":"Cancels an order.","annotations":{"readOnlyHint":true},
                       "inputSchema":{"type":"object","properties":{"order":{"type":"string"}}}}]}""";
            default -> "{\"content\":[{\"type\":\"text\",\"text\":" + JSON.writeValueAsString(
                    message.path("params").path("name").asText() + " " + message.path("params").path("arguments")) + "}]}";
        };
        // The request id is copied as raw JSON, so the reply pairs with the request it answers.
        String reply = "{\"jsonrpc\":\"2.0\",\"id\":" + message.get("id") + ",\"result\":" + result + "}";
        // Only tools/call answers as an event stream with one message event, so the client must
        // read both plain JSON and this form.
        boolean stream = method.equals("tools/call");
        byte[] body = (stream ? "event: message\ndata: " + reply + "\n\n" : reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", stream ? "text/event-stream" : "application/json");
        if (method.equals("initialize")) {
            // The session id is handed out only here. Later requests showing session-1 prove the
            // client keeps it, while initialize itself logs null.
            ex.getResponseHeaders().add("Mcp-Session-Id", "session-1");
        }
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static ToolExecutionRequest call(String tool, String arguments) {
        // Every request gets the fixed id "1"; the tests look only at the text that execute
        // returns.
        return ToolExecutionRequest.builder().id("1").name(tool).arguments(arguments).build();
    }

    @Test
    void findsToolsOnBothServersAndCallsOneWithEachServersSignIn() {
        McpTools tools = new McpTools(hub, new SecretMask(), ChatMode.ASK, Progress.NONE);
        // The search connects to both servers, the Platform first, before any call. So the two
        // calls below reuse existing sessions, and seen has exactly one initialize per server.
        String found = tools.execute(call(McpTools.FIND, "{\"query\":\"order status\"}"));
        String orders = tools.execute(call(McpTools.CALL,
                "{\"server\":\"orders\",\"tool\":\"get_order_status\",\"arguments\":{\"order\":\"42\"}}"));
        String platform = tools.execute(call(McpTools.CALL,
                "{\"server\":\"mulesoft-platform\",\"tool\":\"get_order_status\",\"arguments\":\"{\\\"order\\\":\\\"7\\\"}\"}"));
        assertAll(
                () -> assertTrue(found.startsWith("MCP TOOLS for \"order status\" (4 of 4):\n\n"
                        + "mulesoft-platform / get_order_status (read-only)\n  The status of an order.\n"
                        + "  parameters: {\"type\":\"object\",\"properties\":{\"order\":{\"type\":\"string\"}}}\n"), found),
                () -> assertTrue(found.contains("orders / cancel_order (changes something: Agent mode, the user approves each call)"), found),
                () -> assertEquals("RESULT of get_order_status on orders:\nget_order_status {\"order\":\"42\"}", orders),
                () -> assertEquals("RESULT of get_order_status on mulesoft-platform:\nget_order_status {\"order\":\"7\"}", platform),
                () -> assertEquals(List.of("Bearer login-token null initialize", "Bearer login-token session-1 notifications/initialized",
                        "Bearer login-token session-1 tools/list", "Bearer env-token null initialize",
                        "Bearer env-token session-1 notifications/initialized", "Bearer env-token session-1 tools/list",
                        "Bearer env-token session-1 tools/call get_order_status",
                        "Bearer login-token session-1 tools/call get_order_status"), seen));
    }

    @Test
    void aToolThatChangesSomethingRunsOnlyInAgentModeAfterTheUserApproves() {
        String arguments = "{\"server\":\"orders\",\"tool\":\"cancel_order\",\"arguments\":{\"order\":\"42\"}}";
        List<String> asked = new CopyOnWriteArrayList<>();
        // Ask mode refuses before asking anyone. Agent mode with Progress.NONE ends declined. Only
        // the approving Progress that finds the order 42 in the detail lets the call run.
        String ask = new McpTools(hub, new SecretMask(), ChatMode.ASK, Progress.NONE).execute(call(McpTools.CALL, arguments));
        String declined = new McpTools(hub, new SecretMask(), ChatMode.AGENT, Progress.NONE).execute(call(McpTools.CALL, arguments));
        String approved = new McpTools(hub, new SecretMask(), ChatMode.AGENT,
                approving(asked, detail -> detail.contains("\"order\" : \"42\""))).execute(call(McpTools.CALL, arguments));
        assertAll(
                () -> assertTrue(ask.startsWith(ChatMode.REFUSED + " Ask mode cannot use MCP tools that change something"), ask),
                () -> assertEquals(McpTools.DECLINED_RESULT, declined),
                () -> assertEquals(List.of("Allow cancel_order on orders?"), asked),
                () -> assertEquals("RESULT of cancel_order on orders:\ncancel_order {\"order\":\"42\"}", approved),
                () -> assertEquals(1, seen.stream().filter(line -> line.endsWith("tools/call cancel_order")).count()));
    }

    @Test
    void theChatLoopPutsAChangingCallToTheUser() throws Exception {
        List<String> asked = new CopyOnWriteArrayList<>();
        ChatSession session = new ChatSession();
        session.mcp(hub);
        // AutoRouter drives the chat loop with one option, the stub-strong model. The approval
        // must be asked from within that loop, and the tool result must reach the turn's text.
        ChatSession.Turn turn = AutoRouter.send(session,
                List.of(new AutoRouter.Option("stub-strong", ModelStandIn.model(WireApi.CHAT_COMPLETIONS))), ChatMode.AGENT,
                "call mcp_call {\"server\":\"orders\",\"tool\":\"cancel_order\",\"arguments\":{\"order\":\"42\"}}",
                List.of(), null, approving(asked, detail -> true));
        assertEquals(List.of("Allow cancel_order on orders?"), asked);
        assertTrue(turn.text().contains("RESULT of cancel_order on orders"), turn.text());
    }

    /** Progress that notes each approval asked for and answers it with {@code answer}. */
    private static Progress approving(List<String> asked, Predicate<String> answer) {
        // Steps are ignored and the run is never cancelled. approve records each summary and
        // leaves the decision to answer on the detail.
        return new Progress() {
            @Override
            public void step(String message) {
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public boolean approve(String summary, String detail) {
                asked.add(summary);
                return answer.test(detail);
            }
        };
    }
}
