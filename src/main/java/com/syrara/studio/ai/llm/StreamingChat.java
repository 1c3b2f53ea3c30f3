/*
 * Turns a streaming model call into a blocking one. chat sends the prepared request with a
 * handler, then waits on a future that onCompleteResponse or onError settles. The handler forwards
 * thinking, answer text and the start of each tool call to the Progress taken at the start of the
 * call, and reports a status message only when it changes. Each finished thinking step is reported
 * with its length in milliseconds before the next kind of output. The returned response has its
 * thinking stripped, and metadata calls pass straight through to the streaming model.
 */
package com.syrara.studio.ai.llm;

import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.model.ModelProvider;
import dev.langchain4j.model.chat.Capability;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.chat.listener.ChatModelListener;
import dev.langchain4j.model.chat.request.ChatRequest;
import dev.langchain4j.model.chat.request.ChatRequestParameters;
import dev.langchain4j.model.chat.response.ChatResponse;
import dev.langchain4j.model.chat.response.PartialThinking;
import dev.langchain4j.model.chat.response.PartialToolCall;
import dev.langchain4j.model.chat.response.StreamingChatResponseHandler;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.function.UnaryOperator;

/**
 * Adapts a streaming chat model to the synchronous {@link ChatModel}: it returns only once the
 * reply is complete, but reports progress as it arrives — the thinking, the answer and the
 * start of each tool call.
 */
final class StreamingChat implements ChatModel {

    /** Most thinking text kept and shown per step. */
    private static final int MAX_THOUGHT_CHARS = 40_000;

    private final StreamingChatModel streaming;
    private final UnaryOperator<ChatRequest> prepare;
    /**
     * Volatile because it may be set from another thread. chat reads it once, so changing it
     * mid-call does not redirect a running call.
     */
    private volatile Progress progress = Progress.NONE;

    /** @param streaming the underlying streaming model */
    StreamingChat(StreamingChatModel streaming) {
        this(streaming, UnaryOperator.identity());
    }

    /** @param streaming the underlying streaming model
     *  @param prepare   applied to every request before it is sent */
    StreamingChat(StreamingChatModel streaming, UnaryOperator<ChatRequest> prepare) {
        this.streaming = streaming;
        this.prepare = prepare;
    }

    /** Set before each chat. */
    void progress(Progress progress) { this.progress = progress == null ? Progress.NONE : progress; }

    @Override
    public ChatResponse chat(ChatRequest request) {
        CompletableFuture<ChatResponse> done = new CompletableFuture<>();
        // Taken once, so every callback of this call reports to the same Progress.
        Progress shown = this.progress;
        streaming.chat(prepare.apply(request), new StreamingChatResponseHandler() {

            // The last status reported; receiving uses it to send only changes.
            private String state;
            // Starts at -1 so the first tool call, index 0, is announced.
            private int toolIndex = -1;
            /** When thinking began, so its duration can be reported. */
            private long thinkingSince;
            /** Thinking received in the current step. */
            private final StringBuilder thoughts = new StringBuilder();

            @Override
            public void onPartialThinking(PartialThinking thinking) {
                // Zero means not thinking; the first piece of a step sets the start time.
                if (thinkingSince == 0) thinkingSince = System.nanoTime();
                receiving("Thinking…");
                String text = thinking.text();
                // Once the step holds 40,000 characters, further pieces are neither kept nor
                // shown. A single piece may still carry the total past the limit.
                if (text != null && !text.isEmpty() && thoughts.length() < MAX_THOUGHT_CHARS) {
                    thoughts.append(text);
                    shown.thinking(text);
                }
            }

            @Override
            public void onPartialResponse(String text) {
                // Answer text ends any thinking step, so that step is reported first.
                thought();
                receiving("Writing the answer…");
                shown.partial(text);
            }

            @Override
            public void onPartialToolCall(PartialToolCall call) {
                thought();
                // Later pieces of the same call carry only arguments, and a piece without a name
                // cannot be announced, so only the first named piece of each index counts.
                if (call.index() == toolIndex || call.name() == null || call.name().isBlank()) return;
                toolIndex = call.index();
                // Two calls of the same tool produce the same status text, which receiving would
                // otherwise suppress.
                state = null;                               // same text, new call: announce it
                receiving("Writing the " + call.name() + " call…");
            }

            @Override
            public void onCompleteResponse(ChatResponse response) {
                thought();
                done.complete(withoutThinking(response));
            }

            /** Report the finished thinking step with its duration, then start afresh. */
            private void thought() {
                if (thinkingSince != 0) {
                    // Nanoseconds become milliseconds: a step of 2,500,000,000 ns reports 2500.
                    shown.thought(thoughts.toString().strip(),
                            (System.nanoTime() - thinkingSince) / 1_000_000);
                    thinkingSince = 0;
                    thoughts.setLength(0);
                }
            }

            @Override
            public void onError(Throwable error) {
                done.completeExceptionally(error);
            }

            private void receiving(String what) {
                if (!what.equals(state)) { state = what; shown.receiving(what); }
            }
        });
        try {
            // Blocks the calling thread until the handler settles the future.
            return done.get();
        } catch (InterruptedException cancelled) {
            Thread.currentThread().interrupt();          // keep the interrupt flag set
            throw new CancellationException("Interrupted waiting for the model.");
        } catch (ExecutionException failed) {
            Throwable cause = failed.getCause();
            // Unchecked failures from the stream are rethrown as they are, so callers see the
            // model's own exception.
            if (cause instanceof RuntimeException runtime) throw runtime;
            if (cause instanceof Error error) throw error;
            // Checked causes are wrapped, since chat declares no checked exceptions.
            throw new CompletionException(cause);
        }
    }

    /** The response with the thinking removed from its message. */
    static ChatResponse withoutThinking(ChatResponse response) {
        AiMessage message = response.aiMessage();
        // Returned unchanged when there is no thinking to remove.
        if (message == null || message.thinking() == null) return response;
        return response.toBuilder()
                .aiMessage(message.toBuilder().thinking(null).build())
                .build();
    }

    /**
     * This and the methods below delegate to the streaming model, so settings and capabilities
     * match it.
     */
    @Override
    public ChatRequestParameters defaultRequestParameters() {
        return streaming.defaultRequestParameters();
    }

    // No listeners.
    public List<ChatModelListener> listeners() {
        return List.of();
    }

    @Override
    public ModelProvider provider() {
        return streaming.provider();
    }

    @Override
    public Set<Capability> supportedCapabilities() {
        return streaming.supportedCapabilities();
    }
}
