/*
 * Covers ChatStream, which rewrites chat-completion stream frames before langchain4j's streaming
 * response builder reads them. rewrite splits a frame holding several choices into one frame per
 * choice, so the tool-call fragments of each choice stay separate. It passes single-choice frames
 * and [DONE] through unchanged. fromCompletion turns a non-streamed completion body into frames,
 * and withUsage asks the server to include usage. parse feeds the frames through the library's own
 * JSON reader and builder, so the tests check the response langchain4j itself would build.
 */
package com.syrara.studio.ai.llm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import dev.langchain4j.agent.tool.ToolExecutionRequest;
import dev.langchain4j.model.chat.response.ChatResponse;
import dev.langchain4j.model.openai.OpenAiStreamingResponseBuilder;
import dev.langchain4j.model.openai.internal.chat.ChatCompletionResponse;
import dev.langchain4j.model.output.FinishReason;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The frames ChatStream hands on, read back by langchain4j's own streaming response builder. */
class ChatStreamTest {

    /**
     * Used only to read back the body that withUsage returns.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /** Parses each frame as langchain4j's OpenAI client does and builds the response it would. */
    private static ChatResponse parse(List<String> frames) throws Exception {
        // Reached by reflection so each frame is decoded exactly as the library's client decodes
        // it, rather than by a separate mapper.
        Method fromJson = Class.forName("dev.langchain4j.model.openai.internal.Json")
                .getDeclaredMethod("fromJson", String.class, Class.class);
        fromJson.setAccessible(true);
        OpenAiStreamingResponseBuilder builder = new OpenAiStreamingResponseBuilder();
        for (String frame : frames) {
            builder.append((ChatCompletionResponse) fromJson.invoke(null, frame, ChatCompletionResponse.class));
        }
        return builder.build();
    }

    @Test
    void splitsChoicesSoToolCallsOfEachChoiceStaySeparate() throws Exception {
        ChatStream stream = new ChatStream();
        List<String> frames = new ArrayList<>();
        // The first frame has two choices: choice 0 carries text, and choice 1 begins a read_file
        // call whose arguments are only half sent.
        frames.addAll(stream.rewrite("{\"id\":\"c1\",\"model\":\"m\",\"choices\":["
                + "{\"index\":0,\"delta\":{\"role\":\"assistant\",\"content\":\"Reading. \"}},"
                + "{\"index\":1,\"delta\":{\"tool_calls\":[{\"index\":0,\"id\":\"t1\",\"type\":\"function\","
                + "\"function\":{\"name\":\"read_file\",\"arguments\":\"{\\\"path\\\":\"}}]}}]}"));
        // The second frame finishes choice 1's arguments and opens choice 2's list_files call, and
        // it carries the finish reason and the usage.
        frames.addAll(stream.rewrite("{\"id\":\"c1\",\"model\":\"m\",\"choices\":["
                + "{\"index\":1,\"delta\":{\"tool_calls\":[{\"index\":0,\"function\":{\"arguments\":\"\\\"a.xml\\\"}\"}}]}},"
                + "{\"index\":2,\"delta\":{\"tool_calls\":[{\"index\":0,\"id\":\"t2\",\"type\":\"function\","
                + "\"function\":{\"name\":\"list_files\",\"arguments\":\"{}\"}}]},\"finish_reason\":\"tool_calls\"}],"
                + "\"usage\":{\"prompt_tokens\":10,\"completion_tokens\":5,\"total_tokens\":15}}"));
        // Each of the two frames holds two choices and is split into two frames, giving four.
        assertEquals(4, frames.size());
        // Usage stays on exactly one of the split frames, so the builder reads it only once.
        assertEquals(1, frames.stream().filter(f -> f.contains("\"usage\"")).count());

        ChatResponse response = parse(frames);
        List<ToolExecutionRequest> calls = response.aiMessage().toolExecutionRequests();
        assertEquals(2, calls.size());
        assertEquals("read_file", calls.get(0).name());
        // Choice 1's fragments join in order: "{\"path\":" plus "\"a.xml\"}" gives
        // {"path":"a.xml"}.
        assertEquals("{\"path\":\"a.xml\"}", calls.get(0).arguments());
        assertEquals("list_files", calls.get(1).name());
        assertEquals("Reading. ", response.aiMessage().text());
        // 10 prompt plus 5 completion tokens give the 15 reported.
        assertEquals(15, response.tokenUsage().totalTokenCount());
    }

    @Test
    void leavesSingleChoiceFramesAndDoneAsSent() {
        String frame = "{\"choices\":[{\"index\":0,\"delta\":{\"tool_calls\":[{\"index\":0,\"id\":\"t\"}]}}]}";
        ChatStream stream = new ChatStream();
        // A frame with a single choice needs no splitting and comes back as one unchanged frame.
        assertEquals(List.of(frame), stream.rewrite(frame));
        assertEquals(List.of("[DONE]"), stream.rewrite("[DONE]"));
    }

    @Test
    void replaysPlainCompletionAsStreamEvents() throws Exception {
        // A plain chat.completion body holds a whole message rather than deltas; the frames made
        // from it must build the same text, tool call, finish reason and usage.
        List<String> frames = ChatStream.fromCompletion("{\"id\":\"c2\",\"object\":\"chat.completion\",\"model\":\"m\","
                + "\"choices\":[{\"index\":0,\"message\":{\"role\":\"assistant\",\"content\":\"Calling it.\","
                + "\"tool_calls\":[{\"id\":\"t1\",\"type\":\"function\",\"function\":{\"name\":\"check_project\","
                + "\"arguments\":\"{}\"}}]},\"finish_reason\":\"tool_calls\"}],"
                + "\"usage\":{\"prompt_tokens\":7,\"completion_tokens\":3,\"total_tokens\":10}}");

        ChatResponse response = parse(frames);
        assertEquals("Calling it.", response.aiMessage().text());
        assertEquals("check_project", response.aiMessage().toolExecutionRequests().get(0).name());
        // The tool_calls finish reason must come through as TOOL_EXECUTION, so the chat loop runs
        // the tool.
        assertEquals(FinishReason.TOOL_EXECUTION, response.finishReason());
        assertEquals(7, response.tokenUsage().inputTokenCount());
    }

    @Test
    void asksForUsageOnceAndLeavesOtherBodiesAlone() throws Exception {
        String asked = ChatStream.withUsage("{\"model\":\"m\",\"stream\":true}");
        // A streaming body that lacks stream_options gets include_usage set to true.
        assertTrue(JSON.readTree(asked).path("stream_options").path("include_usage").asBoolean());
        String set = "{\"stream_options\":{\"include_usage\":false}}";
        // A body that already sets include_usage keeps its value, even false, and one that is not
        // JSON comes back unchanged.
        assertEquals(set, ChatStream.withUsage(set));
        assertEquals("not json", ChatStream.withUsage("not json"));
    }
}
