/*
 * Rewrites raw chat-completion JSON strings through a Jackson tree and reserialises only when
 * something actually changed. withCacheBreakpoints classifies each message by role, lets
 * CacheMarks.chosen pick indexes, and wraps the chosen messages' text in a marked part array.
 * collapseChoices relies on pick, firstContent and the has* predicates, all of which read a choice
 * through messageOf. Both methods return the input unchanged on any parse error or unexpected
 * shape.
 */
package com.syrara.studio.ai.llm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Edits to raw chat-completion bodies: cache breakpoints on outgoing Claude requests, and the
 * collapse of a multi-choice response into a single choice.
 */
public final class ChatCompletions {

    private static final ObjectMapper JSON = new ObjectMapper();

    private ChatCompletions() {}

    /**
     * Marks cache breakpoints in an outgoing chat body for Claude's prompt caching.
     *
     * <p>The messages picked by {@link CacheMarks#chosen} that carry plain text content get that
     * text rewritten as a one-part content array with an ephemeral {@code cache_control} mark.
     * Bodies that already carry {@code cache_control}, that are not for a Claude model, or that
     * cannot be parsed are returned unchanged.
     */
    public static String withCacheBreakpoints(String body) {
        // These substring checks run before parsing. Any existing cache_control text, even inside
        // a message's text, leaves the body alone, so marks are never doubled.
        if (body == null || !body.contains("\"messages\"") || body.contains("cache_control")) return body;
        try {
            JsonNode root = JSON.readTree(body);
            if (!(root instanceof ObjectNode req)) return body;

            // The match is case-insensitive and by substring. A missing model reads as an empty
            // string, so the body is returned unchanged.
            if (!req.path("model").asText().toLowerCase(Locale.ROOT).contains("claude")) return body;

            JsonNode mNode = req.get("messages");
            if (!(mNode instanceof ArrayNode messages) || messages.isEmpty()) return body;

            // kinds stays index-aligned with messages, so the indexes that CacheMarks.chosen
            // returns can go straight into messages.get. A user message counts as USER only when
            // its content is a plain string.
            List<CacheMarks.Kind> kinds = new ArrayList<>();
            for (JsonNode message : messages) {
                String role = message.path("role").asText();
                kinds.add("system".equals(role) ? CacheMarks.Kind.SYSTEM
                        : "user".equals(role) && message.path("content").isTextual() ? CacheMarks.Kind.USER
                                : "tool".equals(role) ? CacheMarks.Kind.TOOL : CacheMarks.Kind.OTHER);
            }

            int marked = 0;
            for (int i : CacheMarks.chosen(kinds)) {
                // A chosen system or tool message can still have array or empty content. Such a
                // message is skipped and not counted.
                if (!(messages.get(i) instanceof ObjectNode message)) continue;
                if (!(message.path("content").isTextual())
                        || message.path("content").asText().isEmpty()) continue;
                // Example: content "hi" becomes [{type: text, text: hi, cache_control: {type:
                // ephemeral}}].
                ArrayNode parts = JSON.createArrayNode();
                ObjectNode part = parts.addObject();
                part.put("type", "text");
                part.put("text", message.path("content").asText());
                part.putObject("cache_control").put("type", "ephemeral");
                message.set("content", parts);
                marked++;
            }
            // When nothing was marked, the original string is returned, so its formatting
            // survives.
            return marked == 0 ? body : JSON.writeValueAsString(req);
        } catch (Exception e) {
            return body;
        }
    }

    /**
     * Collapses a multi-choice response to one choice.
     *
     * <p>The kept choice is the first with tool calls, else the first with text, else index 0. When
     * the kept choice has tool calls but no text, the text of the first choice that has some is
     * copied onto it. The result carries only that choice, re-indexed to 0. Bodies that cannot be
     * parsed, or that have at most one choice, are returned unchanged.
     */
    public static String collapseChoices(String body) {
        if (body == null || body.isBlank() || !body.contains("\"choices\"")) return body;
        try {
            JsonNode root = JSON.readTree(body);
            JsonNode choices = root.get("choices");
            if (choices == null || !choices.isArray() || choices.size() <= 1) return body;

            JsonNode keep = pick(choices);
            if (keep == null) return body;

            ObjectNode message = messageOf(keep);
            // A message with neither tool calls nor text can only come from pick's last fallback,
            // which means no choice had either. A choice with no message object is still
            // collapsed.
            if (message != null && !hasToolCalls(keep) && !hasContent(keep)) return body;
            // This edits keep inside root, so the deep copies below include the borrowed text.
            // Example: for [{tool_calls:[…]}, {content:"ok"}], choice 0 is kept and gets "ok".
            if (message != null && hasToolCalls(keep) && !hasContent(keep)) {
                String content = firstContent(choices);
                if (content != null) message.put("content", content);
            }
            // putArray replaces the copied choices array with a new one that holds only the
            // re-indexed kept choice.
            ObjectNode out = (ObjectNode) root.deepCopy();
            ArrayNode one = out.putArray("choices");
            ObjectNode copy = (ObjectNode) keep.deepCopy();
            copy.put("index", 0);
            one.add(copy);
            return JSON.writeValueAsString(out);
        } catch (Exception e) {
            return body;
        }
    }

    /**
     * Which choice to keep when the model returned several: the first with tool calls, else the
     * first with text, else the first choice.
     */
    private static JsonNode pick(JsonNode choices) {
        // Tool calls win even when a text-only choice comes earlier. For [text, tools], index 1 is
        // kept.
        for (JsonNode c : choices) {
            if (hasToolCalls(c)) return c;
        }
        for (JsonNode c : choices) {
            if (hasContent(c)) return c;
        }
        return choices.get(0);
    }

    private static String firstContent(JsonNode choices) {
        for (JsonNode c : choices) {
            // hasContent guarantees a message here. null means no choice has non-blank text.
            if (hasContent(c)) return messageOf(c).path("content").asText();
        }
        return null;
    }

    private static boolean hasToolCalls(JsonNode choice) {
        ObjectNode message = messageOf(choice);
        JsonNode toolCalls = message == null ? null : message.get("tool_calls");
        // An empty tool_calls array counts as having no tool calls.
        return toolCalls != null && toolCalls.isArray() && !toolCalls.isEmpty();
    }

    private static boolean hasContent(JsonNode choice) {
        ObjectNode message = messageOf(choice);
        if (message == null) return false;
        JsonNode content = message.get("content");
        // Whitespace-only or non-string content, such as a parts array, does not count.
        return content != null && content.isTextual() && !content.asText().isBlank();
    }

    private static ObjectNode messageOf(JsonNode choice) {
        JsonNode message = choice == null ? null : choice.get("message");
        return message instanceof ObjectNode object ? object : null;
    }
}
