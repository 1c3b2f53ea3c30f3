/*
 * Serves four model tools around the project's running app: list_endpoints reads the HTTP
 * listeners (and APIkit routes) from the project's Mule XML, call_endpoint sends one request,
 * read_console returns the app's or the MUnit run's console, and fetch_docs reads a documentation
 * page as text. call_endpoint reaches the app on localhost freely; any other host only over HTTPS
 * and, unless the user listed it, only after the user allows the request. Modes that may not
 * change the app send only GET, HEAD and OPTIONS. Placeholders of masked secrets are sent as their
 * real values, and every answer is masked again. The wait for an answer ends at the timeout, on
 * cancellation or when Studio's debugger stops at a breakpoint; an answer arriving after that goes
 * to the late-results sink. Failures come back as "ERROR:" strings, never as exceptions.
 */
package com.syrara.studio.ai.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syrara.studio.ai.check.MuleChecks;
import com.syrara.studio.ai.debug.DebugSession;
import com.syrara.studio.ai.debug.DebugSnapshot;
import com.syrara.studio.ai.debug.DebugStop;
import com.syrara.studio.ai.debug.PersonalData;
import com.syrara.studio.ai.edit.ProjectFiles;
import com.syrara.studio.ai.llm.ChatMode;
import com.syrara.studio.ai.llm.Network;
import com.syrara.studio.ai.llm.SecretMask;

import dev.langchain4j.agent.tool.ToolExecutionRequest;
import dev.langchain4j.agent.tool.ToolSpecification;
import dev.langchain4j.model.chat.request.json.JsonObjectSchema;

import java.io.StringReader;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

/**
 * The model's way to the project's app and to documentation. One instance serves one turn.
 */
public final class HttpTools {

    /** The tool names; handles, describe, execute and the specifications all use these. */
    private static final String LIST = "list_endpoints";
    private static final String CALL = "call_endpoint";
    private static final String CONSOLE = "read_console";
    private static final String DOCS = "fetch_docs";

    /** How long a turn waits for the app's answer before handing the answer to the late sink. */
    public static final Duration TIMEOUT = Duration.ofSeconds(30);

    /** The hosts fetch_docs may read when the user has not chosen others. */
    public static final List<String> DEFAULT_DOCS_HOSTS = List.of("docs.mulesoft.com");

    /** What Ask and Plan mode may send: methods that do not change anything. */
    private static final List<String> READ_ONLY = List.of("GET", "HEAD", "OPTIONS");
    private static final List<String> METHODS =
            List.of("GET", "POST", "PUT", "PATCH", "DELETE", "HEAD", "OPTIONS");
    /** Headers the JDK client sets itself and refuses to take from a caller. */
    private static final Set<String> RESTRICTED =
            Set.of("host", "connection", "content-length", "expect", "upgrade");

    /** How long a request left running after the wait may take before it is given up. */
    private static final Duration LATE_LIMIT = Duration.ofMinutes(10);
    private static final long POLL_MS = 100;
    /** Characters of a response body, a docs page and a console given to the model. */
    private static final int MAX_BODY = 8_000;
    private static final int MAX_DOCS = 12_000;
    private static final int MAX_CONSOLE = 6_000;
    /** Console printed while a call ran, added below its response. */
    private static final int CALL_CONSOLE = 3_000;
    private static final int MAX_REDIRECTS = 5;

    private static final String MULE_DIR = "src/main/mule";
    private static final String RESOURCES_DIR = "src/main/resources";
    private static final int MAX_FILES = 500;
    /** The port of a listener whose port cannot be read, as in Studio's new listener configs. */
    private static final int DEFAULT_PORT = 8081;

    /** A host name or address, with an optional port. */
    private static final Pattern HOST = Pattern.compile(
            "[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?(?:\\.[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?)*(?::(\\d{1,5}))?");

    private static final Pattern COMMENT = Pattern.compile("(?s)<!--.*?-->");
    private static final Pattern LISTENER_CONFIG = Pattern.compile(
            "(?s)<http:listener-config\\b([^>]*?)(?:/>|>(.*?)</http:listener-config\\s*>)");
    private static final Pattern CONNECTION = Pattern.compile("<http:listener-connection\\b([^>]*)>");
    /** The listener itself, not its -config or -connection. */
    private static final Pattern LISTENER = Pattern.compile("<http:listener\\b(?!-)([^>]*)>");
    private static final Pattern FLOW = Pattern.compile("<flow\\b(?!-)([^>]*)>");
    private static final Pattern ROUTER = Pattern.compile("<apikit:router\\b([^>]*)>");
    /** An APIkit flow name, such as {@code get:\orders\(id):api-config}. */
    private static final Pattern ROUTE = Pattern.compile(
            "(?i)(get|post|put|patch|delete|head|options):(\\\\[^:]*)(?::.*)?:([^:]+)");
    private static final Pattern ATTRIBUTE =
            Pattern.compile("([\\w:.-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)}");

    private static final ObjectMapper JSON = new ObjectMapper();

    /** Answer of a call the user did not allow. */
    private static final String DECLINED = "DECLINED BY THE USER (not a failure of your call): the user did not"
            + " allow this request to %s. Do not call it again unless the user asks; say what it would"
            + " have done instead.";

    /**
     * An answer that came after the turn stopped waiting for it.
     *
     * @param request the request as the model sees it, e.g. "GET http://localhost:8081/api"
     * @param result  the whole answer, masked, as call_endpoint would have returned it
     * @param summary a few words for the transcript, e.g. "HTTP 200, 512 bytes"
     */
    public record Late(String request, String result, String summary) {}

    private final ProjectFiles project;
    private final SecretMask secrets;
    /** Null when personal data is not masked. */
    private final PersonalData personal;
    private final boolean canChangeApp;
    private final List<String> docsHosts;
    private final Duration timeout;
    /** Null when the app's console cannot be read. */
    private final AppConsole console;

    private DebugSession debugger;
    private Consumer<Late> late = ignored -> {};
    private BooleanSupplier cancelled = () -> false;
    private List<String> appHosts = List.of();
    /** Null means nobody can be asked, and a call needing approval is declined. */
    private BiPredicate<String, String> approver;
    private Supplier<String> munitConsole = () -> null;

    /** Property values from src/main/resources, read once on first use. */
    private Map<String, String> properties;

    public HttpTools(ProjectFiles project, SecretMask secrets, PersonalData personal, boolean canChangeApp,
                     List<String> docsHosts, Duration timeout, AppConsole console) {
        this.project = project;
        this.secrets = secrets;
        this.personal = personal;
        this.canChangeApp = canChangeApp;
        this.docsHosts = docsHosts == null ? List.of() : List.copyOf(docsHosts);
        this.timeout = timeout;
        this.console = console;
    }

    /** The live debugging whose breakpoints end the wait for an answer; null for none. */
    public HttpTools debugger(DebugSession session) {
        debugger = session;
        return this;
    }

    /** Where answers arriving after the wait go. */
    public HttpTools lateResults(Consumer<Late> sink) {
        late = sink == null ? ignored -> {} : sink;
        return this;
    }

    /** Checked while waiting; true ends the wait. */
    public HttpTools cancelledWhen(BooleanSupplier check) {
        cancelled = check == null ? () -> false : check;
        return this;
    }

    /** Hosts call_endpoint may call over HTTPS without asking. */
    public HttpTools appHosts(List<String> hosts) {
        appHosts = hosts == null ? List.of() : List.copyOf(hosts);
        return this;
    }

    /** Asks the user (title, details) whether a request may go to a host outside this machine. */
    public HttpTools approver(BiPredicate<String, String> ask) {
        approver = ask;
        return this;
    }

    /** The MUnit run's console text; the supplier may give null. */
    public HttpTools munitConsole(Supplier<String> text) {
        munitConsole = text == null ? () -> null : text;
        return this;
    }

    public static boolean handles(String name) {
        return LIST.equals(name) || CALL.equals(name) || CONSOLE.equals(name) || DOCS.equals(name);
    }

    /** The activity line shown while the tool runs. */
    public static String describe(ToolExecutionRequest call) {
        JsonNode args = arguments(call);
        return switch (call.name()) {
            case LIST -> "Finding the app's HTTP endpoints";
            case CALL -> "Calling " + args.path("method").asText("GET").strip().toUpperCase(Locale.ROOT)
                    + " " + shorten(args.path("url").asText(""), 80);
            case CONSOLE -> "munit".equals(args.path("source").asText("app").strip())
                    ? "Reading the MUnit run's console" : "Reading the app's console";
            default -> "Reading " + shorten(args.path("url").asText("the docs"), 80);
        };
    }

    /** The tools as the model sees them. fetch_docs is left out when no docs host is allowed. */
    public List<ToolSpecification> specifications() {
        List<ToolSpecification> specs = new ArrayList<>(List.of(
                ToolSpecification.builder()
                        .name(LIST)
                        .description("List the HTTP endpoints of this project's Mule app: each http:listener"
                                + " with its URL on this machine, allowed methods and flow, and APIkit routes."
                                + " Read from the project's XML; nothing is called.")
                        .parameters(JsonObjectSchema.builder().build())
                        .build(),
                ToolSpecification.builder()
                        .name(CALL)
                        .description("Send one HTTP request to the Mule app running in Studio and get the status,"
                                + " headers and body, with what the app's console printed meanwhile. url is a path"
                                + " on the app (/api/orders, sent to its listener on localhost) or a full URL."
                                + " Hosts other than localhost are called over HTTPS only and only when the user"
                                + " allows it." + (canChangeApp ? "" : " This mode sends only GET, HEAD and OPTIONS.")
                                + " Masked values («masked-n») may be used as they are: the real values are sent."
                                + " If the app stops at a breakpoint, the call returns and the debug tools can"
                                + " look at the event.")
                        .parameters(JsonObjectSchema.builder()
                                .addEnumProperty("method", METHODS)
                                .addStringProperty("url", "A path such as /api/orders?id=7, or a full URL")
                                .addStringProperty("headers", "Optional request headers, one 'Name: value' per line")
                                .addStringProperty("body", "Optional request body")
                                .required("method", "url")
                                .build())
                        .build(),
                ToolSpecification.builder()
                        .name(CONSOLE)
                        .description("Read the latest output of the Mule app's console in Studio (source app),"
                                + " or of the last MUnit run (source munit): start-up, log lines and error blocks.")
                        .parameters(JsonObjectSchema.builder()
                                .addEnumProperty("source", List.of("app", "munit"), "Optional, default app")
                                .build())
                        .build()));
        if (!docsHosts.isEmpty()) {
            specs.add(ToolSpecification.builder()
                    .name(DOCS)
                    .description("Read a documentation page over HTTPS as text, with its links. Only these hosts"
                            + " can be read: " + String.join(", ", docsHosts) + ". Use it to check documented"
                            + " behaviour instead of guessing.")
                    .parameters(JsonObjectSchema.builder()
                            .addStringProperty("url", "https URL of the page")
                            .required("url")
                            .build())
                    .build());
        }
        return specs;
    }

    /** Never throws: an unknown name, an interrupt or any exception becomes an "ERROR:" answer. */
    public String execute(ToolExecutionRequest call) {
        try {
            JsonNode args = arguments(call);
            return switch (call.name()) {
                case LIST -> mask(endpointsText());
                case CALL -> call(args);
                case CONSOLE -> console(args.path("source").asText("app").strip());
                case DOCS -> docs(args.path("url").asText("").strip());
                default -> "ERROR: unknown tool " + call.name();
            };
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return "ERROR: interrupted.";
        } catch (Exception e) {
            return mask("ERROR: " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
        }
    }

    // ---- list_endpoints ------------------------------------------------------------

    /** A listener configuration: where its listeners are served. */
    private record Config(String protocol, String port, String basePath) {

        String base() {
            String number = port.matches("\\d{1,5}") ? port : String.valueOf(DEFAULT_PORT);
            return protocol + "://localhost:" + number;
        }
    }

    /** One http:listener and the flow it starts. */
    private record Listener(Config config, String path, String methods, String flow, String file, int line) {

        /** The listener's path with the config's base path in front. */
        String fullPath() {
            return join(config.basePath(), path);
        }
    }

    /** One APIkit flow: a method on a resource, served under the router's listener. */
    private record Route(String method, String path, String flow, String apikitConfig) {}

    private record Endpoints(List<Listener> listeners, List<Route> routes, Map<String, Listener> routers) {}

    private Endpoints endpoints() throws Exception {
        List<Listener> listeners = new ArrayList<>();
        List<Route> routes = new ArrayList<>();
        // The APIkit config a flow routes with, by the flow's name.
        Map<String, String> routerFlows = new HashMap<>();
        Map<String, Config> configs = new HashMap<>();
        List<String[]> pending = new ArrayList<>();
        for (String path : project.list(MULE_DIR, MAX_FILES)) {
            if (!path.endsWith(".xml")) {
                continue;
            }
            String text = project.read(path);
            if (text == null) {
                continue;
            }
            // Comments are blanked to spaces and newlines, so offsets and line numbers stay true.
            String xml = COMMENT.matcher(text).replaceAll(m -> m.group().replaceAll("[^\n]", " "));
            Matcher config = LISTENER_CONFIG.matcher(xml);
            while (config.find()) {
                Map<String, String> attributes = attributes(config.group(1));
                Map<String, String> connection = Map.of();
                Matcher inner = CONNECTION.matcher(config.group(2) == null ? "" : config.group(2));
                if (inner.find()) {
                    connection = attributes(inner.group(1));
                }
                String protocol = resolve(connection.getOrDefault("protocol", "HTTP")).toLowerCase(Locale.ROOT);
                configs.put(attributes.getOrDefault("name", ""), new Config(
                        protocol.equals("https") ? "https" : "http",
                        resolve(connection.getOrDefault("port", String.valueOf(DEFAULT_PORT))),
                        resolve(attributes.getOrDefault("basePath", ""))));
            }
            Matcher listener = LISTENER.matcher(xml);
            while (listener.find()) {
                Map<String, String> attributes = attributes(listener.group(1));
                pending.add(new String[] {attributes.getOrDefault("config-ref", ""),
                        resolve(attributes.getOrDefault("path", "/")),
                        resolve(attributes.getOrDefault("allowedMethods", "")),
                        flowAt(xml, listener.start()), path,
                        String.valueOf(line(xml, listener.start()))});
            }
            Matcher router = ROUTER.matcher(xml);
            while (router.find()) {
                routerFlows.put(flowAt(xml, router.start()), attributes(router.group(1)).getOrDefault("config-ref", ""));
            }
            Matcher flow = FLOW.matcher(xml);
            while (flow.find()) {
                String name = attributes(flow.group(1)).getOrDefault("name", "");
                Matcher route = ROUTE.matcher(name);
                if (route.matches()) {
                    // \orders\(id) is the resource /orders/{id}.
                    String resource = route.group(2).replace('\\', '/').replaceAll("\\(([^)]*)\\)", "{$1}");
                    routes.add(new Route(route.group(1).toUpperCase(Locale.ROOT), resource, name, route.group(3)));
                }
            }
        }
        // Listeners are matched to their configs once every file is read, since a config often
        // lives in a global.xml of its own.
        Map<String, Listener> routers = new HashMap<>();
        for (String[] found : pending) {
            Config config = configs.getOrDefault(found[0], new Config("http", String.valueOf(DEFAULT_PORT), ""));
            Listener listener = new Listener(config, found[1], found[2], found[3], found[4], Integer.parseInt(found[5]));
            listeners.add(listener);
            String apikit = routerFlows.get(found[3]);
            if (apikit != null) {
                routers.put(apikit, listener);
            }
        }
        return new Endpoints(listeners, routes, routers);
    }

    private String endpointsText() throws Exception {
        Endpoints found = endpoints();
        if (found.listeners().isEmpty()) {
            return "No http:listener found in " + MULE_DIR + ", so the app has no HTTP endpoint to call.";
        }
        StringBuilder out = new StringBuilder("HTTP endpoints of " + project.name()
                + ", read from its Mule XML. They answer only while the app runs in Studio.\n");
        for (Listener listener : found.listeners()) {
            out.append("\n- ").append(listener.methods().isBlank() ? "any method" : listener.methods())
                    .append(' ').append(listener.config().base()).append(listener.fullPath())
                    .append(" → flow ").append(listener.flow().isEmpty() ? "(none)" : listener.flow())
                    .append(" (").append(listener.file()).append(" line ").append(listener.line()).append(')');
            if (!listener.config().port().matches("\\d{1,5}")) {
                out.append(" [port ").append(listener.config().port()).append(" not resolved; ")
                        .append(DEFAULT_PORT).append(" assumed]");
            }
        }
        if (!found.routes().isEmpty()) {
            out.append("\n\nAPIkit routes:");
            for (Route route : found.routes()) {
                Listener router = found.routers().get(route.apikitConfig());
                // The router's listener path ends in /*; the resource goes where the * is.
                String base = router == null ? "" : router.config().base()
                        + router.fullPath().replaceAll("/?\\*$", "");
                out.append("\n- ").append(route.method()).append(' ').append(base).append(route.path())
                        .append(" → flow ").append(route.flow());
            }
        }
        return out.toString();
    }

    /** The name of the flow that holds the offset, or "" outside any flow. */
    private static String flowAt(String xml, int offset) {
        Matcher flow = FLOW.matcher(xml);
        String name = "";
        while (flow.find() && flow.start() < offset) {
            name = attributes(flow.group(1)).getOrDefault("name", "");
        }
        return name;
    }

    private static int line(String text, int offset) {
        int line = 1;
        for (int i = 0; i < offset; i++) {
            if (text.charAt(i) == '\n') {
                line++;
            }
        }
        return line;
    }

    private static Map<String, String> attributes(String tag) {
        Map<String, String> out = new LinkedHashMap<>();
        Matcher m = ATTRIBUTE.matcher(tag);
        while (m.find()) {
            out.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        }
        return out;
    }

    /** Paths joined with exactly one slash between them, always starting with one. */
    private static String join(String base, String path) {
        String left = base == null ? "" : base.strip().replaceAll("/+$", "");
        String right = path == null ? "" : path.strip().replaceAll("^/+", "");
        String joined = left + "/" + right;
        return joined.startsWith("/") ? joined : "/" + joined;
    }

    /** ${name} placeholders replaced from the project's properties; unknown ones stay. */
    private String resolve(String value) throws Exception {
        if (!value.contains("${")) {
            return value;
        }
        if (properties == null) {
            properties = properties();
        }
        return PLACEHOLDER.matcher(value).replaceAll(m ->
                Matcher.quoteReplacement(properties.getOrDefault(m.group(1).strip(), m.group())));
    }

    /** Values of the .properties and .yaml files under src/main/resources, by dotted name. */
    private Map<String, String> properties() throws Exception {
        Map<String, String> out = new HashMap<>();
        for (String path : project.list(RESOURCES_DIR, MAX_FILES)) {
            String lower = path.toLowerCase(Locale.ROOT);
            if (!lower.endsWith(".properties") && !lower.endsWith(".yaml") && !lower.endsWith(".yml")) {
                continue;
            }
            String text = project.read(path);
            if (text == null) {
                continue;
            }
            if (lower.endsWith(".properties")) {
                Properties loaded = new Properties();
                loaded.load(new StringReader(MuleChecks.literalBackslashU(text)));
                loaded.forEach((key, value) -> out.putIfAbsent(key.toString(), value.toString()));
            } else {
                yaml(text, out);
            }
        }
        return out;
    }

    /** Flattens the plain "key: value" nesting of a YAML file into dotted names; lists are skipped. */
    private static void yaml(String text, Map<String, String> out) {
        Deque<Object[]> parents = new ArrayDeque<>();
        for (String line : text.split("\\R")) {
            String content = line.strip();
            if (content.isEmpty() || content.startsWith("#") || content.startsWith("-")) {
                continue;
            }
            int indent = line.indexOf(content);
            int colon = content.indexOf(':');
            if (colon <= 0) {
                continue;
            }
            while (!parents.isEmpty() && (int) parents.peek()[0] >= indent) {
                parents.pop();
            }
            String key = unquote(content.substring(0, colon).strip());
            String value = content.substring(colon + 1).replaceAll("\\s+#.*$", "").strip();
            if (value.isEmpty()) {
                parents.push(new Object[] {indent, key});
                continue;
            }
            StringBuilder name = new StringBuilder();
            parents.descendingIterator().forEachRemaining(p -> name.append(p[1]).append('.'));
            out.putIfAbsent(name + key, unquote(value));
        }
    }

    private static String unquote(String text) {
        return text.length() >= 2 && (text.startsWith("\"") && text.endsWith("\"")
                || text.startsWith("'") && text.endsWith("'")) ? text.substring(1, text.length() - 1) : text;
    }

    // ---- call_endpoint -------------------------------------------------------------

    private String call(JsonNode args) throws Exception {
        String method = args.path("method").asText("GET").strip().toUpperCase(Locale.ROOT);
        if (!METHODS.contains(method)) {
            return "ERROR: method must be one of " + String.join(", ", METHODS) + ".";
        }
        if (!canChangeApp && !READ_ONLY.contains(method)) {
            return ChatMode.refused("This mode sends only GET, HEAD and OPTIONS requests, and " + method
                    + " may change the app's data. Agent or Diagnose mode can send it.");
        }
        String given = args.path("url").asText("").strip();
        if (given.isEmpty()) {
            return "ERROR: url is empty. Give a path on the app, such as /api/orders, or a full URL.";
        }
        // Placeholders of masked secrets go out as the values they stand for.
        String real = secrets.unmask(given);
        URI uri;
        if (real.startsWith("/")) {
            uri = URI.create(appBase(real) + real);
        } else if (real.contains("://")) {
            uri = URI.create(real);
        } else {
            return "ERROR: url must be a path starting with /, such as /api/orders, or a full URL with"
                    + " http:// or https://.";
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (uri.getHost() == null || !(scheme.equals("http") || scheme.equals("https"))) {
            return "ERROR: " + given + " is not an http or https URL.";
        }
        // What the model and the transcript see: known secret values put back as placeholders.
        String shown = method + " " + secrets.remask(uri.toString());

        Map<String, String> headers = new LinkedHashMap<>();
        for (String line : secrets.unmask(args.path("headers").asText("")).split("\\R")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).strip(), line.substring(colon + 1).strip());
            } else if (!line.isBlank()) {
                return "ERROR: each header must be one 'Name: value' line; this one is not: " + secrets.remask(line);
            }
        }
        String body = secrets.unmask(args.path("body").asText(""));

        boolean local = isLocal(uri.getHost());
        if (!local) {
            if (!scheme.equals("https")) {
                return "ERROR: only the app on this machine (localhost) is called over plain HTTP. " + uri.getHost()
                        + " can be called over HTTPS only; use https://.";
            }
            if (!listed(appHosts, uri)) {
                // The user sees the real values that will go out.
                boolean allowed = approver != null && approver.test(
                        "Allow " + method + " to " + uri.getHost() + "?",
                        approval(method, uri, headers, body));
                if (!allowed) {
                    return String.format(Locale.ROOT, DECLINED, uri.getHost());
                }
            }
        }

        HttpRequest.Builder request = HttpRequest.newBuilder(uri).timeout(LATE_LIMIT);
        List<String> skipped = new ArrayList<>();
        boolean typed = false;
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (RESTRICTED.contains(header.getKey().toLowerCase(Locale.ROOT))) {
                skipped.add(header.getKey());
                continue;
            }
            typed |= header.getKey().equalsIgnoreCase("Content-Type");
            request.header(header.getKey(), header.getValue());
        }
        if (!body.isEmpty() && !typed) {
            String start = body.stripLeading();
            request.header("Content-Type", start.startsWith("{") || start.startsWith("[") ? "application/json"
                    : start.startsWith("<") ? "application/xml" : "text/plain");
        }
        request.method(method, body.isEmpty() ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));

        // Snapshots taken before sending: the console output and the debugger stop that count as new
        // are those after them.
        AppConsole.Text consoleBefore = local ? readConsole() : null;
        DebugSession session = debugger;
        DebugStop stopBefore = session == null ? null : session.current();
        long started = System.nanoTime();
        CompletableFuture<HttpResponse<byte[]>> pending =
                Network.client().sendAsync(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        long deadline = started + timeout.toNanos();
        DebugStop stop = null;
        while (!pending.isDone()) {
            stop = session == null ? null : session.current();
            if (stop != null && !same(stop, stopBefore)) {
                break;
            }
            stop = null;
            if (cancelled.getAsBoolean() || System.nanoTime() >= deadline) {
                break;
            }
            Thread.sleep(POLL_MS);
        }
        String note = skipped.isEmpty() ? ""
                : "NOTE: the client sets " + String.join(", ", skipped) + " itself, so yours was not sent.\n";
        if (pending.isDone()) {
            String answer = answer(pending, started, uri);
            if (local && console != null) {
                String printed = AppConsole.clean(AppConsole.added(consoleBefore, readConsoleOrEmpty(consoleBefore))).strip();
                if (!printed.isEmpty()) {
                    answer += "\n\nCONSOLE during the call:\n" + AppConsole.digest(printed, CALL_CONSOLE);
                }
            }
            return note + mask(answer);
        }
        // The request goes on; its answer comes with the next message.
        pending.whenComplete((response, failure) -> {
            String answer = mask(answer(pending, started, uri));
            late.accept(new Late(shown, answer, summary(pending)));
        });
        long seconds = (System.nanoTime() - started) / 1_000_000_000;
        if (stop != null) {
            return note + mask("STOPPED AT A BREAKPOINT: " + shown + " is paused in Studio's debugger at "
                    + DebugSnapshot.processorLabel(stop) + " in " + stop.flowName()
                    + ". Look at the event with the debug tools. The response comes with a later message once"
                    + " the app goes on.");
        }
        if (cancelled.getAsBoolean()) {
            return note + "ERROR: the user cancelled while waiting for " + shown
                    + ". If it answers later, the result comes with the next message.";
        }
        return note + "NO ANSWER YET after " + seconds + " s: " + shown + " is still waiting. If it answers"
                + " later, the result comes with the next message. Do not send it again now; read_console may"
                + " show what the app is doing.";
    }

    /** Where a path goes: the listener serving it, else the first listener, else localhost:8081. */
    private String appBase(String path) throws Exception {
        String bare = path.replaceAll("[?#].*$", "");
        List<Listener> listeners = endpoints().listeners();
        for (Listener listener : listeners) {
            if (matches(listener.fullPath(), bare)) {
                return listener.config().base();
            }
        }
        return listeners.isEmpty() ? "http://localhost:" + DEFAULT_PORT : listeners.get(0).config().base();
    }

    /** Whether a listener path (with * and {param}) serves the request path. */
    private static boolean matches(String pattern, String path) {
        StringBuilder regex = new StringBuilder();
        for (String part : pattern.split("(?=[*{])|(?<=[*}])")) {
            regex.append(part.equals("*") ? ".*" : part.startsWith("{") ? "[^/]+" : Pattern.quote(part));
        }
        return path.matches(regex.toString()) || path.matches(regex + "/.*");
    }

    private static boolean same(DebugStop a, DebugStop b) {
        return b != null && Objects.equals(a.correlationId(), b.correlationId())
                && Objects.equals(a.processorPath(), b.processorPath());
    }

    private static boolean isLocal(String host) {
        String name = host.toLowerCase(Locale.ROOT);
        return name.equals("localhost") || name.equals("[::1]") || name.equals("::1")
                || name.matches("127\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
    }

    /** What the user is asked before a request leaves this machine. */
    private static String approval(String method, URI uri, Map<String, String> headers, String body) {
        StringBuilder out = new StringBuilder("The AI wants to send this request to " + uri.getHost()
                + ", which is not on this machine:\n\n" + method + " " + uri);
        headers.forEach((name, value) -> out.append('\n').append(name).append(": ").append(value));
        if (!body.isEmpty()) {
            out.append("\n\n").append(shorten(body, 2000));
        }
        return out.append("\n\nMasked secrets in it are sent as their real values. Hosts listed under HTTP and"
                + " documentation in the AI preferences are called without asking.").toString();
    }

    /** The whole answer of a finished request, unmasked. */
    private static String answer(CompletableFuture<HttpResponse<byte[]>> done, long started, URI uri) {
        long millis = (System.nanoTime() - started) / 1_000_000;
        HttpResponse<byte[]> response;
        try {
            response = done.get();
        } catch (Exception e) {
            return "ERROR: " + failure(e, uri);
        }
        StringBuilder out = new StringBuilder("HTTP " + response.statusCode() + " (" + millis + " ms)\n");
        response.headers().map().forEach((name, values) -> {
            if (!name.startsWith(":")) {
                out.append(name).append(": ").append(String.join(", ", values)).append('\n');
            }
        });
        String type = response.headers().firstValue("content-type").orElse("");
        byte[] bytes = response.body() == null ? new byte[0] : response.body();
        if (bytes.length > 0) {
            out.append('\n').append(textual(type)
                    ? shorten(new String(bytes, charset(type)), MAX_BODY)
                    : "(" + bytes.length + " bytes of " + (type.isBlank() ? "binary data" : type) + ", not shown)");
        }
        return out.toString().strip();
    }

    /** A few words about a finished request, for the transcript. */
    private static String summary(CompletableFuture<HttpResponse<byte[]>> done) {
        try {
            HttpResponse<byte[]> response = done.get();
            return "HTTP " + response.statusCode() + ", "
                    + (response.body() == null ? 0 : response.body().length) + " bytes";
        } catch (Exception e) {
            return "failed";
        }
    }

    /** Why a request failed, in words for the model. */
    private static String failure(Exception e, URI uri) {
        Throwable cause = e;
        while ((cause instanceof ExecutionException || cause instanceof CompletionException)
                && cause.getCause() != null) {
            cause = cause.getCause();
        }
        String where = uri.getScheme() + "://" + uri.getHost() + (uri.getPort() < 0 ? "" : ":" + uri.getPort());
        if (cause instanceof HttpConnectTimeoutException) {
            return "could not connect to " + where + " in time.";
        }
        if (cause instanceof HttpTimeoutException) {
            return "no answer from " + where + " within " + LATE_LIMIT.toMinutes() + " minutes.";
        }
        if (cause instanceof ConnectException) {
            return isLocal(uri.getHost())
                    ? "nothing answers at " + where + ". The app is probably not running: start it with run_app,"
                    + " or ask the user to run it in Studio."
                    : "could not connect to " + where + ".";
        }
        if (cause instanceof SSLException) {
            return "the HTTPS connection to " + where + " failed: " + cause.getMessage();
        }
        return cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage();
    }

    private static boolean textual(String type) {
        String lower = type.toLowerCase(Locale.ROOT);
        return lower.isBlank() || lower.startsWith("text/") || lower.contains("json") || lower.contains("xml")
                || lower.contains("csv") || lower.contains("yaml") || lower.contains("x-www-form-urlencoded")
                || lower.contains("javascript") || lower.contains("graphql");
    }

    private static Charset charset(String type) {
        Matcher m = Pattern.compile("(?i)charset=\"?([\\w.:-]+)").matcher(type);
        try {
            return m.find() ? Charset.forName(m.group(1)) : StandardCharsets.UTF_8;
        } catch (Exception e) {
            return StandardCharsets.UTF_8;
        }
    }

    // ---- read_console --------------------------------------------------------------

    private String console(String source) {
        if (source.equals("munit")) {
            String text;
            try {
                text = munitConsole.get();
            } catch (RuntimeException e) {
                text = null;
            }
            return text == null || text.isBlank() ? "NO CONSOLE: there is no MUnit run console in Studio."
                    : mask("CONSOLE of the MUnit run:\n" + AppConsole.digest(text, MAX_CONSOLE));
        }
        if (!source.equals("app")) {
            return "ERROR: source must be app or munit.";
        }
        if (console == null) {
            return "ERROR: the app's console cannot be read here.";
        }
        AppConsole.Text text = readConsole();
        if (text == null) {
            return "NO CONSOLE: Studio has no Mule app console. The app has not run since Studio started,"
                    + " or its console was closed.";
        }
        return mask("CONSOLE " + text.name() + ":\n" + AppConsole.digest(text.text(), MAX_CONSOLE));
    }

    /** The app's console, or null when there is none or it cannot be read. */
    private AppConsole.Text readConsole() {
        if (console == null) {
            return null;
        }
        try {
            return console.read(project.name());
        } catch (RuntimeException unreadable) {
            return null;
        }
    }

    /** The console now; when it cannot be read, the snapshot itself, so nothing counts as added. */
    private AppConsole.Text readConsoleOrEmpty(AppConsole.Text before) {
        AppConsole.Text now = readConsole();
        return now != null ? now : before != null ? before : new AppConsole.Text("", "");
    }

    // ---- fetch_docs ----------------------------------------------------------------

    private String docs(String given) throws Exception {
        if (given.isEmpty()) {
            return "ERROR: url is empty.";
        }
        URI uri;
        try {
            uri = URI.create(given);
        } catch (IllegalArgumentException e) {
            return "ERROR: not a URL: " + given;
        }
        for (int redirects = 0; ; redirects++) {
            String refused = docsRefusal(uri);
            if (refused != null) {
                return "ERROR: " + (redirects == 0 ? "" : given + " redirects to " + uri + ". ") + refused;
            }
            HttpRequest request = HttpRequest.newBuilder(uri).timeout(timeout)
                    .header("Accept", "text/html, text/plain;q=0.9, */*;q=0.5").GET().build();
            HttpResponse<byte[]> response;
            try {
                response = Network.client().send(request, HttpResponse.BodyHandlers.ofByteArray());
            } catch (java.io.IOException e) {
                return "ERROR: " + failure(e, uri);
            }
            int status = response.statusCode();
            var location = response.headers().firstValue("location");
            if (status >= 300 && status < 400 && location.isPresent()) {
                if (redirects >= MAX_REDIRECTS) {
                    return "ERROR: " + given + " redirects too many times.";
                }
                uri = uri.resolve(location.get());
                continue;
            }
            if (status >= 400) {
                return "ERROR: HTTP " + status + " from " + uri + ".";
            }
            String type = response.headers().firstValue("content-type").orElse("").toLowerCase(Locale.ROOT);
            if (!textual(type)) {
                return "ERROR: " + uri + " is " + type + ", not a page that can be read as text.";
            }
            String text = new String(response.body(), charset(type));
            String out;
            if (type.contains("html") || type.isBlank() && text.stripLeading().startsWith("<")) {
                PageText.Page page = PageText.of(text, uri, link -> docsRefusal(link) == null);
                out = "PAGE " + uri + (page.title().isBlank() ? "" : "\nTitle: " + page.title()) + "\n\n"
                        + shorten(page.text(), MAX_DOCS)
                        + (page.links().isEmpty() ? "" : "\n\nLinks:\n- " + String.join("\n- ", page.links()));
            } else {
                out = "PAGE " + uri + "\n\n" + shorten(text, MAX_DOCS);
            }
            return mask(out);
        }
    }

    /** Why fetch_docs may not read the URL, or null when it may. */
    private String docsRefusal(URI uri) {
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
            return "fetch_docs reads https URLs only, and " + uri + " is not one.";
        }
        if (!listed(docsHosts, uri)) {
            return uri.getHost() + " is not one of the documentation hosts the user allows ("
                    + (docsHosts.isEmpty() ? "none" : String.join(", ", docsHosts))
                    + "). The user can add it under HTTP and documentation in the AI preferences.";
        }
        return null;
    }

    // ---- host lists ----------------------------------------------------------------

    /**
     * The documentation hosts in the text, one per line (commas and spaces also separate them).
     *
     * @throws IllegalArgumentException with a message for the user when an entry is not a host
     */
    public static List<String> parseDocsHosts(String text) {
        return parseHosts(text, "Documentation hosts");
    }

    /**
     * The app hosts in the text; blank text gives none.
     *
     * @throws IllegalArgumentException with a message for the user when an entry is not a host
     */
    public static List<String> parseAppHosts(String text) {
        return parseHosts(text, "App hosts");
    }

    /** One host per line, as parse reads them back. */
    public static String formatDocsHosts(List<String> hosts) {
        return hosts == null ? "" : String.join("\n", hosts);
    }

    private static List<String> parseHosts(String text, String list) {
        if (text == null || text.isBlank()) {
            return List.of();
        }
        Set<String> hosts = new LinkedHashSet<>();
        for (String raw : text.strip().split("[\\s,]+")) {
            String entry = raw.toLowerCase(Locale.ROOT);
            if (entry.startsWith("http://")) {
                throw new IllegalArgumentException(list + ": " + raw + " uses http://. Only HTTPS is used;"
                        + " write the host name alone, such as docs.mulesoft.com.");
            }
            entry = entry.startsWith("https://") ? entry.substring("https://".length()) : entry;
            entry = entry.endsWith("/") ? entry.substring(0, entry.length() - 1) : entry;
            if (entry.contains("/")) {
                throw new IllegalArgumentException(list + ": write only the host name, without a path: " + raw
                        + " (for example docs.mulesoft.com).");
            }
            if (entry.contains("*")) {
                throw new IllegalArgumentException(list + ": wildcards are not supported: " + raw
                        + ". List each host on its own line.");
            }
            Matcher host = HOST.matcher(entry);
            if (!host.matches() || host.group(1) != null
                    && (Integer.parseInt(host.group(1)) < 1 || Integer.parseInt(host.group(1)) > 65535)) {
                throw new IllegalArgumentException(list + ": " + raw + " is not a host name. Write one host"
                        + " per line, such as docs.mulesoft.com.");
            }
            hosts.add(entry);
        }
        return List.copyOf(hosts);
    }

    /** Whether the URL's host (and port, when the entry names one) is in the list. */
    private static boolean listed(List<String> hosts, URI uri) {
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        int port = uri.getPort() >= 0 ? uri.getPort() : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
        for (String entry : hosts) {
            int colon = entry.indexOf(':');
            if (colon < 0 ? entry.equals(host)
                    : entry.substring(0, colon).equals(host) && entry.substring(colon + 1).equals(String.valueOf(port))) {
                return true;
            }
        }
        return false;
    }

    // ---- helpers -------------------------------------------------------------------

    /**
     * Secrets masked, then personal data when that mask is on. Known secret values come back as
     * their placeholders first, so an app echoing a token it was sent does not show it.
     */
    private String mask(String text) {
        String out = secrets.mask(null, secrets.remask(text)).text();
        return personal == null ? out : personal.mask(out);
    }

    private static String shorten(String text, int max) {
        return text.length() <= max ? text : text.substring(0, max) + "… (cut at " + max + " characters)";
    }

    private static JsonNode arguments(ToolExecutionRequest call) {
        try {
            return JSON.readTree(call.arguments() == null || call.arguments().isBlank() ? "{}" : call.arguments());
        } catch (Exception e) {
            return JSON.createObjectNode();
        }
    }
}
