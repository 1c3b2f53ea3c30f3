/*
 * Exposes the hub's MCP servers to the chat model as two tools, one that searches the tool
 * catalogue and one that runs a single tool. execute parses the request arguments, routes by name
 * to find or call, and masks secrets in whatever text comes back, error messages included. call
 * checks the tool against the catalogue and turns placeholders in the arguments back into real
 * values. For a tool that changes something, it also checks the chat mode and asks the user
 * through Progress before handing the arguments to the hub, then flattens and caps the result.
 * Ranking scores tools by stemmed query words against name, parameter names and description. The
 * only instance state is the injected hub, mask, mode and progress; everything else is static.
 */
package com.syrara.studio.ai.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.syrara.studio.ai.llm.ChatMode;
import com.syrara.studio.ai.llm.Progress;
import com.syrara.studio.ai.llm.SecretMask;

import dev.langchain4j.agent.tool.ToolExecutionRequest;
import dev.langchain4j.agent.tool.ToolSpecification;
import dev.langchain4j.model.chat.request.json.JsonObjectSchema;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The gateway to every MCP server, and the only two tools the model sees
 * for MCP: {@code mcp_find_tools} discovers, {@code mcp_call} invokes.
 *
 * <p>Only {@code mcp_call}, on a tool that changes something, is gated: it runs only in
 * Agent mode, and only after the user approves the call.
 *
 * <p>Text crossing this boundary runs through {@link SecretMask}: what the server returns
 * reaches the model with placeholders where the user's secrets sit, and a placeholder back
 * from the model becomes the real value before the call goes out.
 */
public final class McpTools {

  public static final String FIND = "mcp_find_tools";
  public static final String CALL = "mcp_call";
  public static final String DECLINED = "mcp_declined";
  /**
   * Returned by call in place of a result when the user refuses the approval card, so the model
   * can tell a refusal from a failed call.
   */
  public static final String DECLINED_RESULT = "DECLINED BY THE USER (not a failure of your call): the user did not allow this change. Do not call it again unless the user asks; say what it would have done instead.";

  /** Tools named in a find, as the most for the model to weigh at once. */
  static final int SHOWN = 8;

  /** Ceilings on what one result puts in front of the model. */
  static final int MAX_RESULT_CHARS = 40_000;

  /**
   * Budget for a whole find reply, header and unreachable-server lines included; entries that
   * would cross it are only named.
   */
  static final int MAX_FIND_CHARS = 30_000;

  private static final ObjectMapper JSON = new ObjectMapper();

  /**
   * Glue words that match every tool and so score none. A query of nothing but these is
   * asking for everything, which is what an empty query is for.
   */
  private static final java.util.Set<String> STOP = java.util.Set.of("a", "an", "the", "of", "for", "to", "in", "on",
      "and", "or", "my", "me", "all", "with", "by", "from", "is", "are", "what", "which", "show",
      "get", "list", "find", "tool", "tools");

  private final McpHub hub;
  private final SecretMask secrets;
  private final ChatMode mode;
  private final Progress progress;

  public McpTools(McpHub hub, SecretMask secrets, ChatMode mode, Progress progress) {
    this.hub = hub;
    this.secrets = secrets;
    this.mode = mode;
    this.progress = progress;
  }

  /**
   * True only for the two names; execute itself tests only for FIND and treats any other name as a
   * call.
   */
  public static boolean handles(String tool) {
    return FIND.equals(tool) || CALL.equals(tool);
  }

  /** Chat headline for one call. */
  public static String describe(ToolExecutionRequest request) {
    // args never returns null, falling back to an empty object, so missing fields here read as ""
    // or "?".
    JsonNode args = args(request);
    if (FIND.equals(request.name())) {
      String query = args.path("query").asText("").strip();
      return query.isEmpty() ? "Listing MCP tools" : "Finding MCP tools for \"" + query + "\"";
    }
    return "Calling " + args.path("tool").asText("?") + " on " + args.path("server").asText("?");
  }

  /** The two tool specifications. */
  public List<ToolSpecification> specifications() {
    StringBuilder servers = new StringBuilder();
    // The server list is read from the config on each call, so the find description reflects the
    // servers configured at that moment.
    for (McpServers.Server server : hub.config().servers()) {
      servers.append("\n- ").append(server.name())
          .append(server.description().isBlank() ? "" : ": " + server.description());
    }
    ToolSpecification find = ToolSpecification.builder()
        .name(FIND)
        .description("Find tools on the user's MCP servers. Returns up to " + SHOWN + " tools" +
            " that match the query, with their parameters and whether they change anything." +
            " Call it before mcp_call, and again when you need a tool you have not looked up in this" +
            " chat. An empty query lists every tool's name. Servers:" + servers)
        .parameters(JsonObjectSchema.builder()
            .addStringProperty("query",
                "What you want to do, in a few words, e.g. \"api policies\", or a tool name")
            .addStringProperty("server", "Only this server's tools (optional)")
            .required("query")
            .build())
        .build();
    ToolSpecification call = ToolSpecification.builder()
        .name(CALL)
        .description("Call one tool on an MCP server, with arguments that match the parameters mcp_find_tools returned."
            + " Tools that only read run at once. Tools that change something run only in Agent mode, and"
            + " only after the user approves that call; if the user declines, do not call it again.")
        .parameters(JsonObjectSchema.builder()
            .addStringProperty("server", "The server name")
            .addStringProperty("tool", "The tool name, exactly as mcp_find_tools returned it")
            .addProperty("arguments", JsonObjectSchema.builder()
                .description("The tool's arguments as an object; {} when it has none")
                .additionalProperties(true)
                .build())
            .required("server", "tool", "arguments")
            .build())
        .build();
    return List.of(find, call);
  }

  public String execute(ToolExecutionRequest request) {
    JsonNode args = args(request);
    String text = FIND.equals(request.name()) ? find(args) : call(args);
    // Masking covers every return path, so secrets echoed in server text or errors reach the model
    // only as placeholders.
    return secrets.mask(null, text).text();
  }

  private String find(JsonNode args) {
    String query = args.path("query").asText("").strip();
    String server = args.path("server").asText("").strip();
    // An unknown server name is rejected before the hub is asked, and the reply lists the
    // configured names.
    if (!server.isEmpty() && hub.config().find(server) == null) {
      return "ERROR: there is no MCP server \"" + server + "\". Servers: " + names() + ".";
    }
    // A null server asks the hub for the tools of every server.
    McpHub.Listing listing = hub.tools(server.isEmpty() ? null : server);
    StringBuilder out = new StringBuilder();
    for (String problem : listing.problems()) {
      out.append("Could not reach ").append(problem).append(".\n");
    }
    // With no tools and some unreachable server, the reply is an ERROR telling the model not to
    // invent results; with none and no problems, it is a plain notice.
    if (listing.tools().isEmpty()) {
      return out.isEmpty() ? "No MCP tools are available." :
          "ERROR: " + out.toString().strip() + " Tell the user; do not guess what the server would have returned.";
    }
    List<McpHub.Tool> ranked = rank(listing.tools(), query);
    // rank returns nothing for a query of only stop words, so "list all tools" lands here too: the
    // non-empty query gets the no-match prefix, then every name.
    if (query.isEmpty() || ranked.isEmpty()) {
      out.append(query.isEmpty() ? "" : "No tool matches \"" + query + "\". ")
          .append("Every tool, by server:\n");
      appendNames(out, listing.tools());
      return out.append("\nCall mcp_find_tools with a tool's name to see its parameters.").toString();
    }
    // The count is taken before the budget check, so it includes tools later moved to the
    // names-only line.
    out.append("MCP TOOLS for \"").append(query)
        .append("\" (").append(Math.min(ranked.size(), SHOWN)).append(" of ").append(listing.tools().size()).append("):\n");
    List<McpHub.Tool> more = new ArrayList<>();
    for (McpHub.Tool tool : ranked.subList(0, Math.min(SHOWN, ranked.size()))) {
      // An argument's schema can run long; entries that do not fit are only named below,
      // leaving their detail to an exact lookup.
      String entry = entry(tool);
      // A tool that does not fit is skipped, but a later, shorter entry may still fit, so shown
      // entries keep rank order while some earlier ones only appear by name.
      if (out.length() + entry.length() > MAX_FIND_CHARS) {
        more.add(tool);
        continue;
      }
      out.append('\n').append(entry);
    }
    if (!more.isEmpty()) {
      // Names only, so this text stays short.
      out.append("\nAlso matching, look up by name for parameters: ")
          .append(String.join(", ", more.stream().map(McpHub.Tool::name).toList())).append('\n');
    }
    return out.toString();
  }

  private String call(JsonNode args) {
    String server = args.path("server").asText("").strip();
    String name = args.path("tool").asText("").strip();
    // The example uses the first configured server, or the word "name" when none is configured.
    if (server.isEmpty() || name.isEmpty()) {
      return "ERROR: server and tool are required, e.g. {\"server\":\"" + firstServer() +
          "\",\"tool\":\"...\",\"arguments\":{}}.";
    }
    McpHub.Tool tool;
    try {
      // A hub failure becomes error text that lists the configured servers.
      tool = hub.tool(server, name);
    } catch (McpClient.McpException e) {
      return "ERROR: " + e.getMessage() + ". Servers: " + names() + ".";
    }
    if (tool == null) {
      // Not in the catalogue: say so, rather than forwarding a name the caller invented.
      return "ERROR: " + server + " has no tool \"" + name + "\". Call mcp_find_tools to find the right one.";
    }
    JsonNode arguments = args.path("arguments");
    // A string is parsed as JSON; one that parses to a non-object still fails the object check
    // below.
    if (arguments.isTextual()) {
      try {
        // The caller may send them stringified; accept it.
        arguments = JSON.readTree(arguments.asText());
      } catch (Exception e) {
        return "ERROR: arguments must be a JSON object.";
      }
    }
    // Missing or null arguments mean a tool with none, matching the "{}" the specification asks
    // for.
    if (arguments.isMissingNode() || arguments.isNull()) {
      arguments = JSON.createObjectNode();
    }
    if (!arguments.isObject()) {
      return "ERROR: arguments must be a JSON object.";
    }
    JsonNode sent;
    try {
      // Placeholders copied from a result go out as their real values.
      sent = JSON.readTree(secrets.unmask(arguments.toString()));
    } catch (Exception e) {
      return "ERROR: arguments must be a JSON object.";
    }
    // Read-only tools skip both the mode check and the approval and run at once.
    if (tool.changes()) {
      if (!mode.canEdit) {
        return ChatMode.refused(mode.label + " mode cannot use MCP tools that change something (" +
            tool.name() + " on " + tool.server() + "). Agent mode can, after the user approves the call.");
      }
      // The card is built from sent, the unmasked arguments, so the user sees the real values that
      // will go out.
      if (!progress.approve("Allow " + tool.name() + " on " + tool.server() + "?",
          approval(tool, sent))) {
        return DECLINED_RESULT;
      }
    }
    JsonNode result;
    try {
      result = hub.call(tool, sent);
    } catch (McpClient.McpException e) {
      return "ERROR: " + tool.name() + " on " + tool.server() + " failed: " + e.getMessage() + ".";
    }
    // The result is flattened and capped here; execute then masks it.
    return capped(text(tool, result));
  }

  /** What the card shows for a call that will change something. */
  static String approval(McpHub.Tool tool, JsonNode arguments) {
    String pretty;
    try {
      pretty = JSON.writerWithDefaultPrettyPrinter().writeValueAsString(arguments);
    } catch (Exception e) {
      pretty = arguments.toString();
    }
    String about = tool.description().lines().findFirst().orElse("");
    return "The AI wants to call " + tool.name() + " on the MCP server " + tool.server() + "." +
        (about.isBlank() ? "" : "\n\n" + (about.length() > 300 ? about.substring(0, 300) + "…" : about)) +
        (Boolean.TRUE.equals(tool.destructiveHint()) ? "\n\nThe server marks this tool as destructive." : "") +
        "\n\nArguments:\n" + (pretty.length() > 2000 ? pretty.substring(0, 2000) + "\n…" : pretty) +
        "\n\nThis can change your account and cannot be undone from Studio.";
  }

  /** The text a result carries, in the forms MCP allows. */
  static String text(McpHub.Tool tool, JsonNode result) {
    // Flattens MCP content parts into text: content
    // [{type:text,text:"a"},{type:image,mimeType:"image/png"}] gives "a\n\n[image (image/png) not
    // shown]". Unknown types and blank pieces are dropped, and isError switches the heading from
    // RESULT to ERROR.
    StringBuilder out = new StringBuilder();
    boolean error = result.path("isError").asBoolean(false);
    for (JsonNode part : result.path("content")) {
      String piece = switch (part.path("type").asText("")) {
        case "text" -> part.path("text").asText("");
        case "image", "audio" ->
            "[" + part.path("type").asText("") + " (" + part.path("mimeType").asText("?") + ") not shown]";
        case "resource_link" ->
            "Resource link: " + part.path("name").asText("") + " " + part.path("uri").asText("");
        case "resource" -> part.path("resource").has("text")
            ? part.path("resource").path("text").asText("")
            : "[resource " + part.path("resource").path("uri").asText("") + " not shown]";
        default -> "";
      };
      if (!piece.isBlank()) {
        out.append(out.isEmpty() ? "" : "\n\n").append(piece);
      }
    }
    JsonNode structured = result.get("structuredContent");
    // structuredContent is used only as a fallback when no part produced text.
    if (out.isEmpty() && structured != null && !structured.isNull()) {
      out.append(structured.toString());
    }
    String body = out.isEmpty() ? "(no content)" : out.toString();
    return (error ? "ERROR from " : "RESULT of ") + tool.name() + " on " + tool.server() + ":\n" + body;
  }

  static String capped(String text) {
    if (text.length() <= MAX_RESULT_CHARS) {
      return text;
    }
    // A 50,000-character result keeps its first 40,000 and gains a note reading "held 50,000
    // characters"; Locale.ROOT fixes the grouping comma, and the appended note makes the total
    // slightly longer than the ceiling.
    return text.substring(0, MAX_RESULT_CHARS) + String.format(Locale.ROOT,
        "\n\n[Cut: the result held %,d characters; only the first %,d are shown."
            + " Ask for less, e.g. with a filter or a smaller page.]",
        text.length(), MAX_RESULT_CHARS);
  }

  // --- ranking ---------------------------------------------------------------------

  /**
   * Tools matching a query, best first. Name outranks parameters outrank description: a
   * query for "api policies" should find {@code list_api_policies}, not every tool whose
   * description mentions an API.
   */
  public static List<McpHub.Tool> rank(List<McpHub.Tool> tools, String query) {
    // The exact-name check is only reached when the query has at least one word that is not a stop
    // word.
    java.util.Set<String> words = words(query);
    String exact = query.strip().toLowerCase(Locale.ROOT);
    if (words.isEmpty()) {
      return List.of();
    }
    Map<McpHub.Tool, Integer> scores = new LinkedHashMap<>();
    for (McpHub.Tool tool : tools) {
      if (tool.name().equalsIgnoreCase(exact)) {
        // Naming a tool outright is not one match among fifty; it is the answer.
        scores.put(tool, 1000);
        continue;
      }
      java.util.Set<String> name = words(tool.name());
      java.util.Set<String> params = words(String.join(" ", parameterNames(tool.inputSchema())));
      java.util.Set<String> description = words(tool.description());
      int score = 0;
      // Each query word scores 3 in the name, 2 in a parameter name and 1 in the description: "api
      // policies" gives {api, policy}, and list_api_policies yields {api, policy} once "list" is
      // dropped as a stop word, so its name alone scores 6.
      for (String word : words) {
        score += (name.contains(word) ? 3 : 0)
            + (params.contains(word) ? 2 : 0)
            + (description.contains(word) ? 1 : 0);
      }
      if (score > 0) {
        scores.put(tool, score);
      }
    }
    // Higher score first, then shorter name; the stream sort is stable and the map keeps insertion
    // order, so full ties stay in catalogue order.
    return scores.entrySet().stream()
        .sorted(Map.Entry.<McpHub.Tool, Integer>comparingByValue(Comparator.reverseOrder())
            .thenComparing(e -> e.getKey().name().length()))
        .map(Map.Entry::getKey).toList();
  }

  static java.util.Set<String> words(String text) {
    java.util.Set<String> out = new java.util.HashSet<>();
    // Text is lower-cased before splitting on non-alphanumerics, so snake_case and kebab-case
    // names split into words but camelCase names stay one word.
    for (String raw : text.toLowerCase(Locale.ROOT).split("[^a-z0-9]+")) {
      // Single characters and stop words are dropped, so they never score.
      if (raw.length() < 2 || STOP.contains(raw)) {
        continue;
      }
      // Stem, so that a query for "policies" finds "list_api_policies".
      out.add(stem(raw));
    }
    return out;
  }

  private static String stem(String word) {
    // "policies" becomes "policy" and "files" becomes "file", while "class" and "bus" are kept;
    // query and tool text go through the same rules, so the stemmed forms match.
    if (word.length() > 4 && word.endsWith("ies")) {
      return word.substring(0, word.length() - 3) + "y";
    }
    if (word.length() > 3 && word.endsWith("s") && !word.endsWith("ss")) {
      return word.substring(0, word.length() - 1);
    }
    return word;
  }

  private static List<String> parameterNames(JsonNode schema) {
    List<String> names = new ArrayList<>();
    // Only top-level property names count; a schema without properties yields an empty list
    // through path.
    schema.path("properties").fieldNames().forEachRemaining(names::add);
    return names;
  }

  /**
   * One block per tool: a heading with server, name and access, the description with its
   * whitespace collapsed onto one line, then the compact schema.
   */
  private static String entry(McpHub.Tool tool) {
    StringBuilder out = new StringBuilder();
    out.append(tool.server()).append(" / ").append(tool.name())
        .append(tool.changes() ? " (changes something: Agent mode, the user approves each call)" : " (read-only)")
        .append('\n');
    if (!tool.description().isBlank()) {
      out.append("  ").append(tool.description().replaceAll("\\s+", " ").strip()).append('\n');
    }
    out.append("  parameters: ").append(compact(tool.inputSchema())).append('\n');
    return out.toString();
  }

  /**
   * The parameter schema, readable without the machinery around it. An optional parameter
   * written as {@code anyOf[object,null]} with a {@code title} and a {@code default} is
   * folded into a plain object.
   */
  public static String compact(JsonNode schema) {
    if (schema == null || schema.isMissingNode() || schema.isNull()) {
      return "{}";
    }
    // simplify edits nodes in place, so it works on a deep copy and leaves the tool's own schema
    // unchanged.
    return simplify(schema.deepCopy()).toString();
  }

  private static JsonNode simplify(JsonNode node) {
    if (node.isArray()) {
      ArrayNode array = (ArrayNode) node;
      for (int i = 0; i < array.size(); i++) {
        array.set(i, simplify(array.get(i)));
      }
      return array;
    }
    if (!node.isObject()) {
      return node;
    }
    ObjectNode object = (ObjectNode) node;
    object.remove("title");
    JsonNode anyOf = object.get("anyOf");
    if (anyOf != null && anyOf.isArray()) {
      java.util.List<JsonNode> kept = new java.util.ArrayList<>();
      anyOf.forEach(option -> {
        if (!"null".equals(option.path("type").asText())) {
          kept.add(option);
        }
      });
      // {"anyOf":[{"type":"string"},{"type":"null"}],"default":null,"title":"X"} becomes
      // {"type":"string"}: title removed, the single non-null option overlaid, then the null
      // default dropped below. With two or more non-null options, anyOf stays and is only
      // simplified recursively.
      if (kept.size() == 1 && kept.get(0).isObject()) {
        // An optional value, said once: overlay what it is onto the parameter itself.
        object.remove("anyOf");
        kept.get(0).fields().forEachRemaining(f ->
            object.set(f.getKey(), f.getValue()));
      }
    }
    var it = object.fields();
    while (it.hasNext()) {
      var field = it.next();
      field.setValue(simplify(field.getValue()));
    }
    // "default": null is noise next to a parameter that is already optional.
    if (object.has("default") && object.get("default").isNull()) {
      object.remove("default");
    }
    return object;
  }

  /**
   * Groups consecutive tools under their server; a server whose tools are not adjacent in the list
   * appears on more than one line.
   */
  private static void appendNames(StringBuilder out, List<McpHub.Tool> tools) {
    String server = null;
    List<String> line = new ArrayList<>();
    for (McpHub.Tool tool : tools) {
      if (!tool.server().equals(server)) {
        if (server != null) {
          out.append(server).append(": ").append(String.join(", ", line)).append('\n');
        }
        server = tool.server();
        line.clear();
      }
      line.add(tool.name());
    }
    if (server != null) {
      out.append(server).append(": ").append(String.join(", ", line)).append('\n');
    }
  }

  private String names() {
    return String.join(", ", hub.config().servers().stream().map(McpServers.Server::name).toList());
  }

  private String firstServer() {
    return hub.config().servers().isEmpty() ? "name" : hub.config().servers().get(0).name();
  }

  /**
   * Blank, null or malformed arguments become an empty object, so callers can always use path()
   * and get their defaults.
   */
  private static JsonNode args(ToolExecutionRequest request) {
    try {
      String raw = request.arguments();
      return JSON.readTree(raw == null || raw.isBlank() ? "{}" : raw);
    } catch (Exception e) {
      return JSON.createObjectNode();
    }
  }
}
