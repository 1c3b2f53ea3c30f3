/*
 * Shapes OpenAI-compatible chat-completion traffic for langchain4j's streaming parser, which reads
 * only the first choice of each chunk and merges tool-call deltas by their index. withUsage asks a
 * streamed request for the usage frame. rewrite splits a chunk with several choices into one chunk
 * per choice and renumbers tool calls so calls from different choices never share an index; the
 * numbering lives in the instance, so there is one ChatStream per response. fromCompletion turns a
 * plain chat.completion body into chunk frames and passes them through the same splitter.
 */
package com.syrara.studio.ai.llm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Rewrites the frames of one chat-completion response. */
final class ChatStream {

    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Tool-call index as sent ("choice:index") to the index handed on. Indexes are given out in the
     * order calls first appear, so a single-choice stream keeps its own numbering.
     */
    private final Map<String, Integer> toolIndexes = new HashMap<>();

    /**
     * The request body with {@code "stream_options":{"include_usage":true}} added, so the stream
     * ends with a usage frame. A body that already sets include_usage, or that cannot be parsed,
     * is returned unchanged.
     */
    static String withUsage(String body) {
        if (body == null || body.isBlank()) {
            return body;
        }
        try {
            if (!(JSON.readTree(body) instanceof ObjectNode request)) {
                return body;
            }
            JsonNode options = request.get("stream_options");
            if (options != null && options.has("include_usage")) {
                return body;
            }
            ObjectNode set = options instanceof ObjectNode object ? object : request.putObject("stream_options");
            set.put("include_usage", true);
            return JSON.writeValueAsString(request);
        } catch (Exception e) {
            return body;
        }
    }

    /**
     * A plain (not streamed) chat.completion body as the frames a stream would have sent: each
     * choice's message becomes a delta, tool calls get their index, and the usage rides once.
     * A body without choices, or one that cannot be parsed, is handed on as the only frame.
     */
    static List<String> fromCompletion(String text) {
        try {
            if (!(JSON.readTree(text) instanceof ObjectNode completion)
                    || !(completion.get("choices") instanceof ArrayNode choices)) {
                return List.of(text);
            }
            completion.put("object", "chat.completion.chunk");
            for (JsonNode choice : choices) {
                if (choice instanceof ObjectNode one && one.remove("message") instanceof ObjectNode message) {
                    if (message.get("tool_calls") instanceof ArrayNode calls) {
                        for (int i = 0; i < calls.size(); i++) {
                            if (calls.get(i) instanceof ObjectNode call && !call.has("index")) {
                                call.put("index", i);
                            }
                        }
                    }
                    one.set("delta", message);
                }
            }
            return new ChatStream().rewrite(JSON.writeValueAsString(completion));
        } catch (Exception e) {
            return List.of(text);
        }
    }

    /**
     * One stream frame as the frames to hand on: one per choice, each re-indexed to 0, with the
     * usage on the last one only. Frames without choices ([DONE], usage-only frames) and frames
     * that need no change come back as they are.
     */
    List<String> rewrite(String data) {
        if (data == null || !data.contains("\"choices\"")) {
            return List.of(data);
        }
        try {
            if (!(JSON.readTree(data) instanceof ObjectNode frame)
                    || !(frame.get("choices") instanceof ArrayNode choices) || choices.isEmpty()) {
                return List.of(data);
            }
            boolean changed = choices.size() > 1;
            for (JsonNode choice : choices) {
                changed |= choice.path("index").asInt(0) != 0;
                changed |= renumber(choice);
            }
            if (!changed) {
                return List.of(data);
            }
            List<String> out = new ArrayList<>();
            JsonNode usage = frame.remove("usage");
            for (int i = 0; i < choices.size(); i++) {
                ObjectNode one = frame.deepCopy();
                ObjectNode choice = (ObjectNode) choices.get(i).deepCopy();
                choice.put("index", 0);
                one.putArray("choices").add(choice);
                if (i == choices.size() - 1 && usage != null) {
                    one.set("usage", usage);
                }
                out.add(JSON.writeValueAsString(one));
            }
            return out;
        } catch (Exception e) {
            return List.of(data);
        }
    }

    /** Gives the choice's tool calls their stream-wide index; true when any index changed. */
    private boolean renumber(JsonNode choice) {
        if (!(choice.path("delta").get("tool_calls") instanceof ArrayNode calls)) {
            return false;
        }
        boolean changed = false;
        int choiceIndex = choice.path("index").asInt(0);
        for (JsonNode node : calls) {
            if (node instanceof ObjectNode call && call.has("index")) {
                int sent = call.get("index").asInt();
                int given = toolIndexes.computeIfAbsent(choiceIndex + ":" + sent, k -> toolIndexes.size());
                if (given != sent) {
                    call.put("index", given);
                    changed = true;
                }
            }
        }
        return changed;
    }
}
