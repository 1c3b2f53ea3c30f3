/*
 * Gathers the tools of every configured MCP server and runs them on the model's behalf. It keeps
 * one McpClient per server name, created on first use and reused afterwards, and a tool list per
 * server kept for KEEP. tools asks every server, or only the named one, and turns a server's
 * failure into a problem string; tool and call look a server up by name in the config. Every
 * public method is synchronized on the hub, so the two maps are only used under that lock.
 */
package com.syrara.studio.ai.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.syrara.studio.ai.exchange.ExchangeSearch;

import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/** The tools of every MCP server the user configured, gathered for the model and called on its behalf.
 *
 *  Servers are contacted on demand and their tool lists are kept for a while. One server that does not answer
 *  is reported, not allowed to take the others down with it. */
public final class McpHub {

    /** A tool the model is offered: its server, its name there, what it does, and the shape of its input. */
    public record Tool(String server, String name, String description, JsonNode inputSchema,
                       Boolean readOnlyHint, Boolean destructiveHint) {

        /** Whether running it can change anything: true unless the server marks it read-only and not
         *  destructive, and its name does not start with a word that announces a write. */
        public boolean changes() {
            // For example "get_api" marked read-only gives false; "delete_api" marked read-only
            // gives true because of its name; "setup_x" does not match, since "set" must be
            // followed by "_" or the end of the name.
            if (Boolean.TRUE.equals(readOnlyHint) && !Boolean.TRUE.equals(destructiveHint)
                    && !CHANGES.matcher(name.toLowerCase(Locale.ROOT)).find()) return false;
            return true;
        }
    }

    public record Listing(List<Tool> tools, List<String> problems) {}

    /** A server's tool list, kept with the moment it was taken. */
    private record Cached(List<Tool> tools, Instant at) {}

    /**
     * A server's tool list is requested again only once its stored copy is at least this old.
     */
    static final Duration KEEP = Duration.ofMinutes(10);

    /** Words that announce a write, by name, because a server's own word about its tools is not something to
     *  build safety on: a name like this wins whatever was declared. */
    private static final Pattern CHANGES = Pattern.compile(
            "^(create|delete|update|edit|apply|remove|toggle|rename|add|provision|trigger|onboard|batch|set"
          + "|deploy|undeploy|redeploy|publish|unpublish|revoke|grant|start|stop|restart"
          + "|send|post|put|patch|write|upload|import|run|execute|invoke"
          + "|cancel|approve|reject|assign|unassign|move|merge|close|reopen"
          + "|enable|disable|promote|rollback|scale|reset|rotate"
          + "|register|unregister|subscribe|unsubscribe|install|uninstall|archive|restore|purge)(_|$)");

    private final McpServers.Loaded config;
    private final Supplier<ExchangeSearch.Login> login;
    private final McpClient.Transport transport;
    private final Function<String, String> env;
    /**
     * Keyed by the exact server name from the config; entries are never removed, so a client lives
     * as long as the hub.
     */
    private final Map<String, McpClient> clients = new HashMap<>();
    /**
     * Keyed like clients; an entry is replaced only when it has expired and is read again.
     */
    private final Map<String, Cached> lists = new HashMap<>();

    public McpHub(McpServers.Loaded config, Supplier<ExchangeSearch.Login> login, McpClient.Transport transport,
            Function<String, String> env) {
        this.config = config;
        this.login = login;
        this.transport = transport;
        this.env = env;
    }

    public static McpHub live(McpServers.Loaded config, Supplier<ExchangeSearch.Login> login) {
        return new McpHub(config, login, McpClient.LIVE, System::getenv);
    }

    public McpServers.Loaded config() { return config; }

    public boolean isEmpty() { return config.servers().isEmpty(); }

    /** Every tool of every server, or of the named one. One that fails contributes a problem instead of a tool:
     *  the question is still answered from the others. */
    public synchronized Listing tools(String server) {
        List<Tool> tools = new ArrayList<>();
        List<String> problems = new ArrayList<>();
        for (McpServers.Server each : config.servers()) {
            // A null server means all of them; otherwise the name is matched without regard to
            // case, and an unknown name simply gives an empty listing.
            if (server != null && !each.name().equalsIgnoreCase(server)) continue;
            try { tools.addAll(toolsOf(each)); }
            catch (McpClient.McpException e) { problems.add(each.name() + ": " + e.getMessage()); }
        }
        return new Listing(tools, problems);
    }

    /** One tool from this server's current list, or null if it is not there any more. */
    public synchronized Tool tool(String server, String name) throws McpClient.McpException {
        McpServers.Server found = config.find(server);
        if (found == null) throw new McpClient.McpException("there is no MCP server \"" + server + "\"");
        // Goes through the stored list, so once it has expired this makes a tools/list request
        // before the name is matched.
        for (Tool tool : toolsOf(found)) if (tool.name().equals(name)) return tool;
        return null;
    }

    public synchronized JsonNode call(Tool tool, JsonNode arguments) throws McpClient.McpException {
        McpServers.Server server = config.find(tool.server());
        if (server == null) throw new McpClient.McpException("there is no MCP server \"" + tool.server() + "\"");
        // The tool is not looked up again here, so a Tool that the server has since removed is
        // still sent, and any refusal comes back from the server.
        return client(server).callTool(tool.name(), arguments);
    }

    private List<Tool> toolsOf(McpServers.Server server) throws McpClient.McpException {
        // A remembered list is used only while it is younger than KEEP.
        Cached cached = lists.get(server.name());
        // The list is stored with the time it was fetched; for example, one fetched ten minutes
        // ago or longer is fetched again.
        if (cached != null && cached.at().plus(KEEP).isAfter(Instant.now())) return cached.tools();

        List<Tool> tools = new ArrayList<>();
        for (JsonNode node : client(server).listTools()) {
            String name = node.path("name").asText("");
            // An entry with no name cannot be called, so it is dropped rather than offered.
            if (name.isEmpty()) continue;
            JsonNode annotations = node.path("annotations");
            tools.add(new Tool(server.name(), name, node.path("description").asText("").strip(),
                    node.path("inputSchema"), hint(annotations, "readOnlyHint"), hint(annotations, "destructiveHint")));
        }
        // The stored copy cannot be changed, so the same list can be handed to every caller
        // without copying it again.
        List<Tool> kept = List.copyOf(tools);
        lists.put(server.name(), new Cached(kept, Instant.now()));
        return kept;
    }

    private McpClient client(McpServers.Server server) throws McpClient.McpException {
        // The client, along with its URL and header source, is fixed the first time; later config
        // or sign-in changes do not replace it.
        McpClient existing = clients.get(server.name());
        if (existing != null) return existing;

        Duration timeout = Duration.ofSeconds(server.timeoutSeconds());
        McpClient created;
        if (server.anypointLogin()) {
            // The Platform server is reached with the token the user signed into Studio
            // with, so its reach is the user's reach and no more. The token is asked for
            // again at every request.
            ExchangeSearch.Login now = login == null ? null : login.get();
            // The sign-in is checked only when the client is created; later, the header supplier
            // sends no Authorization at all if the login is gone or has no token.
            if (now == null || now.token() == null || now.token().isBlank())
                throw new McpClient.McpException("Studio is not signed in to Anypoint Platform. "
                        + "Sign in under Preferences > Anypoint Studio > Authentication");
            // The endpoint follows the region of the signed-in base URL; a base that is not an
            // Anypoint host gives null and the server is reported as unavailable.
            String url = McpServers.platformUrl(now.baseUrl());
            if (url == null) throw new McpClient.McpException("MuleSoft does not host the Platform MCP server for " + now.baseUrl());
            created = new McpClient(URI.create(url),
                    () -> { ExchangeSearch.Login current = login.get(); return current != null && current.token() != null
                            ? Map.of("Authorization", "Bearer " + current.token()) : Map.<String, String>of(); },
                    transport, timeout);
        } else {
            java.util.Map<String, String> headers = server.headers();
            // ${env:X} is read at every request, not when the file was loaded.
            created = new McpClient(URI.create(server.url()), () -> McpServers.expand(headers, env),
                    transport, timeout);
        }
        // Stored only after the checks pass, so a failed sign-in check is tried again on the next
        // call.
        clients.put(server.name(), created);
        return created;
    }

    private static Boolean hint(JsonNode annotations, String key) {
        JsonNode value = annotations.get(key);
        // A hint that is absent or not a JSON boolean becomes null, which changes treats the same
        // as not true.
        return value != null && value.isBoolean() ? value.asBoolean() : null;
    }
}
