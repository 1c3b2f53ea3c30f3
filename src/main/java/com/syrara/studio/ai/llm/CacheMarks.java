/*
 * Decides which messages in a request carry prompt-cache markers, and applies that choice to two
 * request shapes. chosen works only on a list of message kinds. anthropic maps langchain4j
 * messages to kinds and adds a cache_control attribute to the chosen ones. bedrock maps a Converse
 * request, using a leading slot for the system prompt, and appends cache-point blocks. The
 * interceptor lets an SDK client apply the same policy to every Converse request it sends.
 */
package com.syrara.studio.ai.llm;

import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.SystemMessage;
import dev.langchain4j.data.message.ToolExecutionResultMessage;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.model.chat.request.ChatRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import software.amazon.awssdk.core.SdkRequest;
import software.amazon.awssdk.core.interceptor.Context;
import software.amazon.awssdk.core.interceptor.ExecutionAttributes;
import software.amazon.awssdk.core.interceptor.ExecutionInterceptor;
import software.amazon.awssdk.services.bedrockruntime.model.CachePointBlock;
import software.amazon.awssdk.services.bedrockruntime.model.CachePointType;
import software.amazon.awssdk.services.bedrockruntime.model.ContentBlock;
import software.amazon.awssdk.services.bedrockruntime.model.ConversationRole;
import software.amazon.awssdk.services.bedrockruntime.model.ConverseRequest;
import software.amazon.awssdk.services.bedrockruntime.model.Message;
import software.amazon.awssdk.services.bedrockruntime.model.SystemContentBlock;

/** Where prompt-cache markers go in a request. */
public final class CacheMarks {

    /**
     * OTHER covers assistant turns and anything unclassified. It is marked only when it is the
     * settled turn just before the latest user turn.
     */
    public enum Kind { SYSTEM, USER, TOOL, OTHER }

    private CacheMarks() {}

    /** Where to mark, for messages of these kinds in order. */
    public static Set<Integer> chosen(List<Kind> kinds) {
        // A TreeSet returns the indices to callers in ascending order.
        var marks = new TreeSet<Integer>();
        // Empty kinds give no marks; without this return, kinds.get(last) below would be called
        // with index -1.
        if (kinds.isEmpty()) return marks;
        if (kinds.get(0) == Kind.SYSTEM) marks.add(0);
        // Example: [SYSTEM, USER, OTHER, USER, OTHER, TOOL] gives latestUser 3, settled 2 and last
        // 5, so the marks are {0, 2, 3, 5}.
        var latestUser = kinds.lastIndexOf(Kind.USER);
        if (latestUser >= 0) {
            // The settled turn before the one being asked about.
            var settled = latestUser - 1;
            // settled > 0 skips index 0, which is the system slot or a lone first message, and a
            // SYSTEM kind is never marked a second time.
            if (settled > 0 && kinds.get(settled) != Kind.SYSTEM) marks.add(settled);
            // The turn just asked about, so a retry of the same request is a cache hit.
            marks.add(latestUser);
        }
        // The end of an unanswered tool loop: this is the prefix every next request shares.
        var last = kinds.size() - 1;
        // Only a TOOL after the latest user turn counts. With no user turn, latestUser is -1, so
        // any trailing TOOL qualifies.
        if (kinds.get(last) == Kind.TOOL && last > latestUser) marks.add(last);
        return marks;
    }

    /** Marks the chosen messages of a request for Anthropic's prompt cache. */
    public static ChatRequest anthropic(ChatRequest request) {
        var messages = request.messages();
        var kinds = new ArrayList<Kind>();
        for (var message : messages) {
            // Classifies by message type. Assistant messages and any other type become OTHER.
            kinds.add(message instanceof SystemMessage ? Kind.SYSTEM
                    : message instanceof UserMessage ? Kind.USER
                    : message instanceof ToolExecutionResultMessage ? Kind.TOOL : Kind.OTHER);
        }
        // This is a copy, so the request's own message list is left as it was.
        var marked = new ArrayList<>(messages);
        var changed = false;
        for (var i : chosen(kinds)) {
            var message = messages.get(i);
            // Only user, tool-result and assistant messages are rebuilt. Any other type,
            // SystemMessage included, passes through as is, so a mark at index 0 adds no attribute
            // on this path.
            var out = switch (message) {
                case UserMessage user -> user.toBuilder().attributes(withCache(user.attributes())).build();
                case ToolExecutionResultMessage result -> result.toBuilder().attributes(withCache(result.attributes())).build();
                case AiMessage ai -> ai.toBuilder().attributes(withCache(ai.attributes())).build();
                default -> message;
            };
            // This is an identity comparison, and it becomes true once any message has been
            // rebuilt.
            changed |= out != message;
            marked.set(i, out);
        }
        // The same request object is returned when nothing was rebuilt.
        return changed ? request.toBuilder().messages(marked).build() : request;
    }

    private static Map<String, Object> withCache(Map<String, Object> attributes) {
        // The attributes are copied into a new map, so the message being replaced keeps its own.
        // Null becomes an empty map.
        var out = attributes == null ? new HashMap<String, Object>() : new HashMap<>(attributes);
        out.put("cache_control", "ephemeral");
        return out;
    }

    /**
     * The Converse API caches through marker blocks inside the transcript, so the policy is an
     * interceptor on the SDK client rather than something the request carries.
     */
    public static ExecutionInterceptor bedrock() {
        return new ExecutionInterceptor() {
            @Override
            public SdkRequest modifyRequest(Context.ModifyRequest context, ExecutionAttributes attributes) {
                // Only ConverseRequest objects are rewritten; any other SDK request passes through
                // unchanged.
                return context.request() instanceof ConverseRequest request
                        ? bedrock(request) : context.request();
            }
        };
    }

    public static ConverseRequest bedrock(ConverseRequest request) {
        // Skips models that bedrockCaches rejects and requests that already hold a cache point, so
        // running a request through the interceptor twice adds no second set of markers.
        if (!bedrockCaches(request.modelId()) || hasCachePoint(request)) return request;
        var kinds = new ArrayList<Kind>();
        // Slot 0 stands for the system prompt and is OTHER when the system prompt is absent or
        // empty. Message j therefore sits at kind index j + 1.
        kinds.add(request.hasSystem() && !request.system().isEmpty() ? Kind.SYSTEM : Kind.OTHER);
        for (var message : request.messages()) {
            // Any role other than user is OTHER. A user message with at least one tool-result
            // block counts as TOOL.
            if (message.role() != ConversationRole.USER) kinds.add(Kind.OTHER);
            else if (message.content().stream().anyMatch(block -> block.toolResult() != null)) kinds.add(Kind.TOOL);
            else kinds.add(Kind.USER);
        }
        var marks = chosen(kinds);
        // Empty marks return the request unchanged rather than rebuilding it.
        if (marks.isEmpty()) return request;
        var out = request.toBuilder();
        if (marks.contains(0) && kinds.get(0) == Kind.SYSTEM) {
            var system = new ArrayList<>(request.system());
            // The cache point is appended after the existing system blocks.
            system.add(SystemContentBlock.fromCachePoint(CACHE_POINT));
            out.system(system);
        }
        var messages = new ArrayList<>(request.messages());
        for (var i : marks) {
            // Index 0 is the system slot, handled above. A mark at i refers to message i - 1,
            // which gets a cache point appended after its content.
            if (i <= 0) continue;
            var message = messages.get(i - 1);
            var content = new ArrayList<>(message.content());
            content.add(ContentBlock.fromCachePoint(CACHE_POINT));
            messages.set(i - 1, message.toBuilder().content(content).build());
        }
        return out.messages(messages).build();
    }

    /** Whether a Bedrock model gets cache points. */
    static boolean bedrockCaches(String modelId) {
        // A null id becomes empty and matches nothing, so it gets no cache points.
        var id = modelId == null ? "" : modelId.toLowerCase(Locale.ROOT);
        // Nova and Claude models do, except the Claude 3 ones other than 3.5 Haiku and 3.7.
        if (id.contains("amazon.nova")) return true;
        if (!id.contains("anthropic.claude")) return false;
        // Example: "global.anthropic.claude-sonnet-5-5" has no "claude-3-", so it caches. An id
        // containing "claude-3-" caches only if it also contains "claude-3-5-haiku" or
        // "claude-3-7".
        return !id.contains("claude-3-") || id.contains("claude-3-5-haiku") || id.contains("claude-3-7");
    }

    /**
     * A single shared block, reused for every marker the bedrock path adds.
     */
    private static final CachePointBlock CACHE_POINT = CachePointBlock.builder()
            .type(CachePointType.DEFAULT).build();

    /**
     * Looks at the system blocks and at every message block; one existing cache point anywhere is
     * enough.
     */
    private static boolean hasCachePoint(ConverseRequest request) {
        if (request.hasSystem() && request.system().stream().anyMatch(block -> block.cachePoint() != null)) return true;
        return request.messages().stream().anyMatch(message ->
                message.content().stream().anyMatch(block -> block.cachePoint() != null));
    }
}
