/*
 * Reads the MCP server configuration, checking each "mcpServers" entry on its own so a bad entry
 * becomes a problem string and the others still load. load puts the built-in Platform server (no
 * URL; it signs in with the Studio login) first when asked, then hands the file text to parse,
 * which appends to the same two lists. The hub later turns each Server into a client: expand fills
 * header templates from the environment at each request, and platformUrl maps the signed-in
 * Anypoint base to the Platform MCP endpoint. template gives a starting file.
 */
package com.syrara.studio.ai.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The MCP servers the user gave the AI besides MuleSoft's own: anything that speaks MCP. Read from mcp.json,
 *  in the common "mcpServers" format.
 *
 *  Only remote servers (Streamable HTTP) are supported: local commands (stdio) are not launched. */
public final class McpServers {

    /** One server the user has supplied: a remote endpoint, plus what the AI needs in order to know when it is
     *  worth asking it anything. */
    public record Server(String name,
                         String description,
                         String url,
                         Map<String, String> headers,
                         boolean anypointLogin,       // authenticate with the signed-in Studio session rather than a static header from the file
                         int timeoutSeconds) {}

    /** The servers read from the file, and what was wrong with the others: one misspelled name must not keep
     *  every working server from answering. */
    public record Loaded(List<Server> servers, List<String> problems) {
        /**
         * Holds no servers and no problems, for when nothing is configured.
         */
        public static final Loaded NONE = new Loaded(List.of(), List.of());

        public Server find(String name) {
            // Compares without regard to case and ignores surrounding spaces; a null name is
            // treated as "", which parse never accepts as a name, so it finds nothing.
            for (Server server : servers) if (server.name().equalsIgnoreCase(name == null ? "" : name.strip())) return server;
            return null;
        }
    }

    public static final String FILE = "mcp.json";

    /** The name of the built-in Anypoint Platform server. */
    public static final String PLATFORM = "mulesoft-platform";
    public static final String PLATFORM_DESCRIPTION = "MuleSoft Anypoint Platform, as the user signed in to Studio: business groups, environments, APIs and their instances, policies, governance, monitoring, Exchange assets, agents, MCP servers and LLMs.";

    static final int DEFAULT_TIMEOUT_SECONDS = 60;

    /**
     * One to forty characters: a letter or digit first, then letters, digits, "_" or "-".
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9][A-Za-z0-9_-]{0,39}");
    /**
     * Matches "${env:NAME}" where NAME starts with a letter or "_"; text such as "${env:1X}" does
     * not match and is sent as written.
     */
    private static final Pattern ENV = Pattern.compile("\\$\\{env:([A-Za-z_][A-Za-z0-9_]*)\\}");
    private static final ObjectMapper JSON = new ObjectMapper();

    private McpServers() {}

    /** The built-in server, authenticated with the Studio sign-in. */
    public static Server platform() {
        // The URL is null because the hub builds this server's endpoint from the signed-in base
        // URL instead.
        return new Server(PLATFORM, PLATFORM_DESCRIPTION, null, Map.of(), true, DEFAULT_TIMEOUT_SECONDS);
    }

    /** The servers the user configured, with the built-in one first when it applies. A file that cannot be read
     *  is one problem, not a reason to lose the built-in server along with the rest. */
    public static Loaded load(Path file, boolean platformOn) {
        List<Server> servers = new ArrayList<>();
        List<String> problems = new ArrayList<>();
        // Added before the file is read, so it stays even when the file is missing or unreadable.
        if (platformOn) servers.add(platform());
        // A missing file is not a problem: it just means no servers of the user's own.
        if (file == null || !Files.isRegularFile(file)) return new Loaded(List.copyOf(servers), List.copyOf(problems));
        try {
            // Invalid JSON makes readTree throw inside parse; that lands here as a single problem,
            // and any Platform server already added is kept.
            parse(Files.readString(file, StandardCharsets.UTF_8), servers, problems);
        } catch (Exception e) {
            // Only the first line of the message is kept, so a multi-line parser message stays one
            // line.
            problems.add(file.getFileName() + ": " + (e.getMessage() == null ? e.getClass().getSimpleName()
                    : e.getMessage().lines().findFirst().orElse("")));
        }
        return new Loaded(List.copyOf(servers), List.copyOf(problems));
    }

    /** The file takes {@code mcpServers}, each entry with a type, a url and optional headers; a {@code disabled}
     *  entry is left alone, which is how a server is paused without being forgotten. Anything else said about an
     *  entry is a problem with THAT entry. */
    static void parse(String text, List<Server> servers, List<String> problems) throws Exception {
        JsonNode root = JSON.readTree(text);
        JsonNode entries = root == null ? null : root.path("mcpServers");
        // Without the object there is nothing to go through, so this is the only problem reported.
        if (entries == null || !entries.isObject())
            { problems.add("mcp.json has no \"mcpServers\" object"); return; }

        for (Iterator<Map.Entry<String, JsonNode>> it = entries.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> entry = it.next();
            String name = entry.getKey();
            JsonNode node = entry.getValue();
            // Checked before the name, so a paused entry with an invalid or duplicate name reports
            // nothing.
            if (node.path("disabled").asBoolean(false)) continue;

            // For example "my server" fails because of the space, and "-x" fails because of the
            // leading dash.
            if (!NAME.matcher(name).matches())
                { problems.add("\"" + name + "\": use letters, digits, - and _ for the name (up to 40)"); continue; }
            // The Platform name is reserved even when that server is not on, and duplicates are
            // compared without regard to case against entries already accepted, so the first of
            // two entries wins.
            if (name.equalsIgnoreCase(PLATFORM) || servers.stream().anyMatch(known -> known.name().equalsIgnoreCase(name)))
                { problems.add("\"" + name + "\": the name is already used"); continue; }

            // With no type the entry counts as streamable-http, and any entry with a "command" key
            // is treated as stdio whatever its type says.
            String type = node.path("type").asText("streamable-http").toLowerCase(Locale.ROOT);
            if (node.has("command") || type.equals("stdio"))
                { problems.add("\"" + name + "\": local (stdio) servers are not supported; use a remote server's https URL"); continue; }
            if (!(type.equals("streamable-http") || type.equals("streamablehttp") || type.equals("http")))
                { problems.add("\"" + name + "\": type \"" + type + "\" is not supported; use \"streamable-http\""); continue; }

            String url = node.path("url").asText("").strip();
            URI uri;
            try { uri = URI.create(url); } catch (IllegalArgumentException e) { uri = null; }
            boolean local = uri != null && ("localhost".equalsIgnoreCase(uri.getHost()) || "127.0.0.1".equals(uri.getHost()));
            // A string that is not a URI, or has no host, fails; so does any http URL other than a
            // local one.
            if (uri == null || uri.getHost() == null || !("https".equalsIgnoreCase(uri.getScheme())
                    || local && "http".equalsIgnoreCase(uri.getScheme())))
                { problems.add("\"" + name + "\": url must be https:// (or http://localhost)"); continue; }

            Map<String, String> headers = new LinkedHashMap<>();
            // Each header value is read as text; a value that is an object or an array becomes "".
            node.path("headers").fields().forEachRemaining(h -> headers.put(h.getKey(), h.getValue().asText("")));

            // The timeout is in seconds and kept between 1 and 600: 0 becomes 1, 900 becomes 600,
            // and a missing value gives 60.
            int timeout = node.path("timeout").asInt(DEFAULT_TIMEOUT_SECONDS);
            servers.add(new Server(name, node.path("description").asText("").strip(), url,
                    Map.copyOf(headers), false, Math.max(1, Math.min(timeout, 600))));
        }
    }

    /** {@code ${env:NAME}} in a header value, resolved through {@code env}; an unknown name becomes "". */
    public static Map<String, String> expand(Map<String, String> headers, Function<String, String> env) {
        Map<String, String> out = new LinkedHashMap<>();
        headers.forEach((key, value) -> {
            Matcher m = ENV.matcher(value);
            StringBuilder sb = new StringBuilder();
            // For example "Bearer ${env:TOK}" with TOK=abc becomes "Bearer abc", and with TOK
            // unset becomes "Bearer ".
            while (m.find()) {
                String found = env.apply(m.group(1));
                // quoteReplacement keeps any "$" or "\" in the variable's value literal instead of
                // reading it as a group reference.
                m.appendReplacement(sb, Matcher.quoteReplacement(found == null ? "" : found));
            }
            m.appendTail(sb);
            out.put(key, sb.toString());
        });
        return out;
    }

    /** The Platform MCP server URL for an Anypoint base URL (the default control plane when none is given),
     *  or null when the host is not an Anypoint host. */
    public static String platformUrl(String anypointBase) {
        // A null or blank base is treated as the default control plane.
        if (anypointBase == null || anypointBase.isBlank()) anypointBase = "https://anypoint.mulesoft.com";
        String base = anypointBase.strip();
        String host;
        try {
            host = URI.create(base.contains("://") ? base : "https://" + base).getHost();
        } catch (IllegalArgumentException e) { return null; }
        if (host == null) return null;
        host = host.toLowerCase(Locale.ROOT);
        // The default control-plane host maps to the unprefixed MCP host.
        if (host.equals("anypoint.mulesoft.com")) return "https://omni.mulesoft.com/mcp";
        if (host.endsWith(".anypoint.mulesoft.com")) {
            // A regional host keeps its prefix: "r." in front of the Anypoint suffix gives "r." in
            // front of the MCP host.
            String region = host.substring(0, host.length() - ".anypoint.mulesoft.com".length());
            return "https://" + region + ".omni.mulesoft.com/mcp";
        }
        return null;
    }

    /** What an empty file says, so the next person does not have to recall the format. */
    public static String template() {
        // The example is disabled, so a file copied from this loads no server and reports no
        // problem until the entry is edited.
        return """
                {
                  "mcpServers": {
                    "example": {
                      "type": "streamable-http",
                      "url": "https://example.com/mcp",
                      "description": "What this server is for, so the AI knows when to use it",
                      "headers": { "Authorization": "Bearer ${env:EXAMPLE_TOKEN}" },
                      "timeout": 60,
                      "disabled": true
                    }
                  }
                }
                """;
    }
}
