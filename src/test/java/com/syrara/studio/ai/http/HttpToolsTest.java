/*
 * Exercises HttpTools, the chat's tools for listing, calling and reading a local app and for
 * fetching documentation pages. Each test starts a local HTTP server on a free port that records
 * every request and appends a line to a fake console, and writes a project whose listener port
 * points at that server. The tests cover endpoint discovery from the Mule XML, secret masking,
 * ask-mode refusals, approval and HTTPS rules for other hosts, late answers, breakpoints,
 * documentation fetching and host-list parsing.
 */
package com.syrara.studio.ai.http;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;
import com.syrara.studio.ai.connector.MuleProject;
import com.syrara.studio.ai.debug.DebugField;
import com.syrara.studio.ai.debug.DebugSession;
import com.syrara.studio.ai.debug.DebugStop;
import com.syrara.studio.ai.llm.ChatMode;
import com.syrara.studio.ai.llm.ChatSession;
import com.syrara.studio.ai.llm.LocalHttps;
import com.syrara.studio.ai.llm.ModelStandIn;
import com.syrara.studio.ai.llm.Progress;
import com.syrara.studio.ai.llm.SecretMask;
import com.syrara.studio.ai.settings.WireApi;

import dev.langchain4j.agent.tool.ToolExecutionRequest;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpToolsTest {

    @TempDir
    Path temp;

    /** The app: an HTTP server on this machine, with the port the project's listener names. */
    private HttpServer app;
    /**
     * This is the port the server was given, which is written into the project's config so the
     * listener resolves to it.
     */
    private int port;
    /** "METHOD path token body" of every request the app got. */
    private final List<String> received = new CopyOnWriteArrayList<>();
    /**
     * The console text grows by one line for each request, so the tools can report what the app
     * logged during a call.
     */
    private final AtomicReference<String> console = new AtomicReference<>("Started app 'orders'\n");
    /** Set by /api/slow when it gets its request, as a breakpoint in that flow would. */
    private volatile DebugStop breakpoint;
    private MuleProject project;
    /**
     * The same mask is used both to make placeholders and inside the tools, so a placeholder sent
     * by the model can be swapped back to the real value.
     */
    private final SecretMask secrets = new SecretMask();

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back after start.
        app = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        app.createContext("/api/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The header lookup yields null when there is no X-Token header, and the string join
            // prints it as "null".
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                    + exchange.getRequestHeaders().getFirst("X-Token") + " " + body);
            console.updateAndGet(text -> text + "INFO echo-flow got " + exchange.getRequestURI().getPath() + "\n");
            // This path records a breakpoint stop and then holds the answer for 1.5 s, longer than
            // the short timeouts used below.
            if (exchange.getRequestURI().getPath().equals("/api/slow")) {
                breakpoint = new DebugStop("orders", "c-1", "slow-flow/processors/0", "logger", null, null);
                sleep(1_500);
            }
            // The reply echoes the token it got, so a test can see whether the secret came back in
            // the answer.
            byte[] answer = ("got " + exchange.getRequestHeaders().getFirst("X-Token")).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        app.start();
        port = app.getAddress().getPort();
        // config.yaml defines http.port, which the listener connection reads through
        // "${http.port}". The XML has a commented-out listener that must not be listed, a listener
        // with two allowed methods, and an APIkit router whose flow name encodes the route GET
        // /v1/orders/{id}.
        project = new MuleProject(temp)
                .write("src/main/resources/config.yaml", "http:\n  port: \"" + port + "\"\n")
                .write("src/main/mule/api.xml", """
                        <mule xmlns:http="http://www.mulesoft.org/schema/mule/http">
                          <http:listener-config name="api-listener" basePath="/api">
                            <http:listener-connection host="0.0.0.0" port="${http.port}"/>
                          </http:listener-config>
                          <!-- <http:listener config-ref="api-listener" path="/old"/> -->
                          <flow name="echo-flow">
                            <http:listener config-ref="api-listener" path="/echo" allowedMethods="GET, POST"/>
                          </flow>
                          <flow name="api-main">
                            <http:listener config-ref="api-listener" path="/v1/*"/>
                            <apikit:router config-ref="api-config"/>
                          </flow>
                          <flow name="get:\\orders\\(id):api-config"/>
                        </mule>
                        """);
    }

    @AfterEach
    void stop() {
        app.stop(0);
    }

    /**
     * canChangeApp decides whether the app may be changed; ask mode passes false. The docs host
     * list and timeout come from the caller, and the console lookup always returns the shared text
     * under one fixed name.
     */
    private HttpTools tools(boolean canChangeApp, Duration timeout) {
        return new HttpTools(project, secrets, null, canChangeApp, List.of("docs.mulesoft.com"), timeout,
                name -> new AppConsole.Text("orders [Mule Applications]", console.get()));
    }

    private static ToolExecutionRequest call(String tool, String arguments) {
        return ToolExecutionRequest.builder().id("1").name(tool).arguments(arguments).build();
    }

    @Test
    void theChatLoopListsAndCallsTheAppAndRefusesAPostInAskMode() throws Exception {
        // This session goes through the whole chat loop in ask mode, with the same console lookup
        // as the tools.
        ChatSession session = new ChatSession();
        session.appConsole(name -> new AppConsole.Text("orders [Mule Applications]", console.get()));
        ChatSession.Turn turn = session.send(ModelStandIn.model(WireApi.CHAT_COMPLETIONS), ChatMode.ASK,
                "call list_endpoints {}\ncall call_endpoint {\"method\": \"GET\", \"url\": \"/api/echo\"}\n"
                        + "call call_endpoint {\"method\": \"POST\", \"url\": \"/api/echo\"}\ncall read_console {}",
                List.of(), project, Progress.NONE);
        assertAll(
                () -> assertTrue(turn.text().contains("Tool list_endpoints returned: HTTP endpoints of orders"), turn.text()),
                () -> assertTrue(turn.text().contains("Tool call_endpoint returned: HTTP 200"), turn.text()),
                () -> assertTrue(turn.text().contains("Tool call_endpoint returned: " + ChatMode.REFUSED), turn.text()),
                () -> assertTrue(turn.text().contains("Tool read_console returned: CONSOLE orders [Mule Applications]:"
                        + " Started app 'orders' INFO echo-flow got /api/echo"), turn.text()),
                () -> assertEquals(List.of("GET /api/echo null "), received));
    }

    @Test
    void listsTheListenersAndApikitRoutesFromTheMuleXml() {
        // The longer HttpTools.TIMEOUT is used so the answer arrives within the wait.
        String out = tools(false, HttpTools.TIMEOUT).execute(call("list_endpoints", "{}"));
        assertAll(
                () -> assertTrue(out.contains("- GET, POST http://localhost:" + port
                        + "/api/echo → flow echo-flow (src/main/mule/api.xml line 7)"), out),
                () -> assertTrue(out.contains("- GET http://localhost:" + port
                        + "/api/v1/orders/{id} → flow get:\\orders\\(id):api-config"), out),
                () -> assertFalse(out.contains("/old"), out));
    }

    @Test
    void callsTheLocalAppWithRealSecretsAndMasksTheAnswer() {
        // Masking a password line registers the secret and returns text containing its
        // placeholder, which this test then sends as a header.
        Matcher placeholder = SecretMask.PLACEHOLDER.matcher(secrets.mask(null, "password=Sup3rS3cretValue").text());
        assertTrue(placeholder.find());
        String out = tools(false, HttpTools.TIMEOUT).execute(call("call_endpoint",
                "{\"method\":\"GET\",\"url\":\"/api/echo\",\"headers\":\"X-Token: " + placeholder.group() + "\"}"));
        assertAll(
                () -> assertEquals(List.of("GET /api/echo Sup3rS3cretValue "), received),
                () -> assertTrue(out.startsWith("HTTP 200"), out),
                () -> assertTrue(out.contains("got " + placeholder.group()), out),
                () -> assertFalse(out.contains("Sup3rS3cretValue"), out),
                () -> assertTrue(out.endsWith("CONSOLE during the call:\nINFO echo-flow got /api/echo"), out));
    }

    @Test
    void askModeSendsNoPost() {
        // canChangeApp is false here, which is how ask mode is set up.
        String out = tools(false, HttpTools.TIMEOUT).execute(call("call_endpoint",
                "{\"method\":\"POST\",\"url\":\"/api/echo\",\"body\":\"{}\"}"));
        assertTrue(out.startsWith(ChatMode.REFUSED), out);
        assertEquals(List.of(), received);
    }

    @Test
    void anotherHostNeedsHttpsAndTheUsersApproval() {
        List<String> asked = new CopyOnWriteArrayList<>();
        // The approver records each question and always declines.
        HttpTools tools = tools(true, HttpTools.TIMEOUT).approver((title, detail) -> {
            asked.add(title + "\n" + detail);
            return false;
        });
        String declined = tools.execute(call("call_endpoint",
                "{\"method\":\"DELETE\",\"url\":\"https://my-app.example.test/api/orders/7\"}"));
        String plain = tools.execute(call("call_endpoint",
                "{\"method\":\"GET\",\"url\":\"http://my-app.example.test/api/orders\"}"));
        // The host starts with "127" but is not a loopback address, so it is still held to the
        // HTTPS rule.
        String lookalike = tools.execute(call("call_endpoint",
                "{\"method\":\"GET\",\"url\":\"http://127.example.test/api/orders\"}"));
        assertAll(
                () -> assertTrue(declined.startsWith("DECLINED BY THE USER"), declined),
                () -> assertEquals(1, asked.size(), asked::toString),
                () -> assertTrue(asked.get(0).startsWith("Allow DELETE to my-app.example.test?\n"), asked::toString),
                () -> assertTrue(plain.startsWith("ERROR:") && plain.contains("HTTPS"), plain),
                () -> assertTrue(lookalike.startsWith("ERROR:") && lookalike.contains("HTTPS"), lookalike));
    }

    @Test
    void aLateAnswerGoesToTheLateResults() throws Exception {
        BlockingQueue<HttpTools.Late> late = new LinkedBlockingQueue<>();
        // The 300 ms timeout runs out long before the server's 1.5 s delay, so the tool first
        // answers that nothing has arrived yet.
        String out = tools(true, Duration.ofMillis(300)).lateResults(late::add)
                .execute(call("call_endpoint", "{\"method\":\"GET\",\"url\":\"/api/slow\"}"));
        // The real answer comes later through the late-results callback, together with the full
        // request it belongs to.
        HttpTools.Late answer = late.poll(10, TimeUnit.SECONDS);
        assertTrue(out.startsWith("NO ANSWER YET"), out);
        assertNotNull(answer);
        assertEquals("GET http://localhost:" + port + "/api/slow", answer.request());
        assertTrue(answer.result().startsWith("HTTP 200"), answer.result());
    }

    @Test
    void aBreakpointEndsTheWait() {
        // Only `current()` returns anything, and that is the stop the slow handler records.
        DebugSession debugger = new DebugSession() {
            @Override
            public DebugStop current() {
                return breakpoint;
            }

            @Override
            public Evaluation evaluate(String script, Duration timeout) {
                throw new UnsupportedOperationException();
            }

            @Override
            public DebugField expand(String accessor, Duration timeout) {
                throw new UnsupportedOperationException();
            }
        };
        long started = System.nanoTime();
        // The timeout is 20 s and the server holds its answer for 1.5 s. Returning within 1.4 s
        // shows that seeing the breakpoint ended the wait.
        String out = tools(true, Duration.ofSeconds(20)).debugger(debugger)
                .execute(call("call_endpoint", "{\"method\":\"GET\",\"url\":\"/api/slow\"}"));
        assertTrue(out.startsWith("STOPPED AT A BREAKPOINT") && out.contains(" in slow-flow."), out);
        assertTrue(System.nanoTime() - started < 1_400_000_000L, "waited for the answer");
    }

    @Test
    void fetchDocsReadsOnlyTheDocsHostsOverHttps() {
        HttpTools tools = tools(true, HttpTools.TIMEOUT);
        // A host that is not in the docs list is refused, and so is the plain-http scheme for a
        // listed host.
        String other = tools.execute(call("fetch_docs", "{\"url\":\"https://example.test/docs\"}"));
        String plain = tools.execute(call("fetch_docs", "{\"url\":\"http://docs.mulesoft.com/general/\"}"));
        assertAll(
                () -> assertTrue(other.startsWith("ERROR: example.test is not one of the documentation hosts"), other),
                () -> assertTrue(plain.startsWith("ERROR: fetch_docs reads https URLs only"), plain));
    }

    @Test
    void fetchDocsReadsAnAllowedPageAsText() throws Exception {
        // A docs site on this machine with a certificate of its own, trusted the way the user's
        // PEM setting trusts a company CA.
        LocalHttps https = new LocalHttps(temp);
        HttpsServer docs = https.server;
        docs.createContext("/", exchange -> {
            // "/old" answers with a 301 to "/general/listener", and the other paths serve the
            // page.
            boolean old = exchange.getRequestURI().getPath().equals("/old");
            byte[] page = ("<html><title>Listener</title><nav>Menu</nav><main><h1>HTTP Listener</h1>"
                    + "<p>Listens on a port.</p><a href=\"/next\">Next</a> <a href=\"https://elsewhere.test/\">Away</a>"
                    + "</main></html>").getBytes(StandardCharsets.UTF_8);
            if (old) {
                exchange.getResponseHeaders().add("Location", "/general/listener");
            }
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // A length of -1 tells the exchange that there is no response body.
            exchange.sendResponseHeaders(old ? 301 : 200, old ? -1 : page.length);
            if (!old) {
                exchange.getResponseBody().write(page);
            }
            exchange.close();
        });
        https.start();
        try {
            String host = https.host();
            // Here the docs list holds only the local server's host, and no console lookup is
            // given.
            String out = new HttpTools(project, secrets, null, false, List.of(host), HttpTools.TIMEOUT, null)
                    .execute(call("fetch_docs", "{\"url\":\"https://" + host + "/old\"}"));
            // The result names the URL the redirect led to, drops the nav menu, turns the h1 into
            // a Markdown heading, and keeps link text inline. Only the link on the same host is
            // listed under Links.
            assertEquals("PAGE https://" + host + "/general/listener\nTitle: Listener\n\n# HTTP Listener\n\n"
                    + "Listens on a port.\nNext Away\n\nLinks:\n- Next: https://" + host + "/next", out);
        } finally {
            https.close();
        }
    }

    @Test
    void hostListsParseWithMessagesForTheUser() {
        // The scheme and trailing slash are stripped, names are lower-cased, entries are split on
        // newlines and commas, and blanks and duplicates are dropped, while a port stays.
        // Formatting and parsing again gives back the same list.
        List<String> hosts = HttpTools.parseDocsHosts(" https://Docs.MuleSoft.com/ \n\nmy-app.example.test:8443, docs.mulesoft.com");
        assertAll(
                () -> assertEquals(List.of("docs.mulesoft.com", "my-app.example.test:8443"), hosts),
                () -> assertEquals(hosts, HttpTools.parseDocsHosts(HttpTools.formatDocsHosts(hosts))),
                () -> assertEquals(List.of(), HttpTools.parseAppHosts(" \n ")),
                () -> assertTrue(assertThrows(IllegalArgumentException.class,
                        () -> HttpTools.parseDocsHosts("http://docs.mulesoft.com")).getMessage()
                        .startsWith("Documentation hosts: http://docs.mulesoft.com uses http://")),
                () -> assertTrue(assertThrows(IllegalArgumentException.class,
                        () -> HttpTools.parseDocsHosts("docs.mulesoft.com/mule-runtime")).getMessage()
                        .contains("without a path")),
                () -> assertTrue(assertThrows(IllegalArgumentException.class,
                        () -> HttpTools.parseAppHosts("my_app!")).getMessage()
                        .startsWith("App hosts: my_app! is not a host name")));
    }

    /**
     * The interrupt flag is set again so the server thread that called this still knows it was
     * interrupted.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
