/*
 * Keeps a chat's finished turns in order and holds them within a token budget. Each turn stores
 * the exact messages sent to the model, along with the plain user text and the answer. Every add
 * stores a private copy of the sent messages and then shrinks old tool results in place, so later
 * calls to messages(true) resend the shortened text. A caller asks toSummarise how many leading
 * turns to fold away, then passes a summary to compact, which puts one summary turn first. Every
 * instance method runs under the instance lock, so turns and attached blocks change together.
 */
package com.syrara.studio.ai.llm;

import com.syrara.studio.ai.history.ChatRecord;

import dev.langchain4j.agent.tool.ToolExecutionRequest;
import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.Content;
import dev.langchain4j.data.message.ImageContent;
import dev.langchain4j.data.message.TextContent;
import dev.langchain4j.data.message.ToolExecutionResultMessage;
import dev.langchain4j.data.message.UserMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class History {

    /**
     * The newest 30,000 estimated tokens of tool output in earlier turns are never replaced.
     */
    static final int PROTECTED_TOOL_TOKENS = 30_000;
    /**
     * Pruning runs only when at least this many tokens can be replaced, so small gains don't
     * rewrite history on every turn.
     */
    static final int MIN_PRUNABLE_TOKENS = 20_000;
    /**
     * toSummarise keeps the newest turns whose summed estimate stays within this budget.
     */
    static final int KEEP_RECENT_TOKENS = 20_000;

    /**
     * The opening words must match the prefix isCut checks, or shortened results would be counted
     * and replaced again.
     */
    static final String CUT_OUTPUT =
            "[Output removed to keep the chat within its context window: %s returned %,d characters here. "
                    + "Call the tool again if you need it.]";

    static final String SUMMARY_HEADING =
            "SUMMARY OF THE EARLIER CONVERSATION (you wrote it when the chat grew long; "
                    + "the turns after it are as they happened):\n";
    static final String SUMMARY_ACK = "Understood. I will continue from this summary.";

    record Exchange(List<ChatMessage> sent, String user, String answer) {
    }

    private final List<Exchange> exchanges = new ArrayList<>();
    /**
     * Maps a label to the last block sent under it; clear, compact and dropLast empty it, so every block
     * counts as not yet attached afterwards.
     */
    private final Map<String, String> attached = new HashMap<>();

    synchronized boolean isEmpty() {
        return exchanges.isEmpty();
    }

    synchronized int size() {
        return exchanges.size();
    }

    /**
     * With tools, returns every stored message, including tool calls and results; without, returns
     * one user and one AI message per turn, built from the plain texts.
     */
    synchronized List<ChatMessage> messages(boolean withTools) {
        List<ChatMessage> out = new ArrayList<>();
        for (Exchange exchange : exchanges) {
            if (withTools) {
                out.addAll(exchange.sent());
            } else {
                out.add(UserMessage.from(exchange.user()));
                out.add(AiMessage.from(exchange.answer()));
            }
        }
        return out;
    }

    synchronized boolean hasAttached(String label, String block) {
        // A missing label gives null, which never equals a block, so a new label always counts as
        // not yet attached.
        return block.equals(attached.get(label));
    }

    synchronized void add(Exchange exchange, Map<String, String> blocks) {
        // The sent list is copied because cutOldToolOutput later replaces entries in it; the
        // caller's list stays untouched, and the copy can be written to even when the given list
        // cannot.
        exchanges.add(new Exchange(new ArrayList<>(exchange.sent()), exchange.user(), exchange.answer()));
        attached.putAll(blocks);
        cutOldToolOutput();
    }

    synchronized List<ChatRecord.Message> saved() {
        List<ChatRecord.Message> out = new ArrayList<>();
        for (Exchange exchange : exchanges) {
            out.add(new ChatRecord.Message("user", exchange.user()));
            out.add(new ChatRecord.Message("ai", exchange.answer()));
        }
        return List.copyOf(out);
    }

    /**
     * Rebuilds turns from saved user and AI lines only, so tool calls and attached blocks are not
     * restored. Null texts are skipped, and consecutive user lines are joined with a blank line.
     * Any non-user line closes the pending turn as its answer. An answer with no user line before
     * it is dropped, and so is a trailing user line with no answer.
     */
    synchronized void restore(List<ChatRecord.Message> messages) {
        clear();
        String user = null;
        for (ChatRecord.Message m : messages) {
            if (m.text() == null) {
                continue;
            }
            if ("user".equals(m.role())) {
                user = user == null ? m.text() : user + "\n\n" + m.text();
                continue;
            }
            if (user != null) {
                exchanges.add(new Exchange(List.of(UserMessage.from(user), AiMessage.from(m.text())), user, m.text()));
                user = null;
            }
        }
    }

    synchronized void clear() {
        exchanges.clear();
        attached.clear();
    }

    synchronized String dropLast() {
        if (exchanges.isEmpty()) {
            return null;
        }
        Exchange removed = exchanges.remove(exchanges.size() - 1);
        // The dropped turn may have carried attached blocks, so forgetting them makes the next
        // request send them again.
        attached.clear();
        return removed.user();
    }

    synchronized String lastUser() {
        return exchanges.isEmpty() ? null : exchanges.get(exchanges.size() - 1).user();
    }

    /**
     * Walks back from the newest turn, keeping turns while their summed estimate stays within
     * KEEP_RECENT_TOKENS, and returns how many leading turns remain. Index 0 is never kept, so a
     * non-empty history always yields at least one. Example: with five turns whose newest three
     * cost 8k, 9k and 6k, the totals run 8k, 17k, then 23k over budget, so two are kept and 3 is
     * returned.
     */
    synchronized int toSummarise() {
        int kept = 0;
        long tokens = 0;
        for (int i = exchanges.size() - 1; i > 0; i--) {
            tokens += tokens(exchanges.get(i).sent());
            if (tokens > KEEP_RECENT_TOKENS) {
                break;
            }
            kept++;
        }
        return exchanges.size() - kept;
    }

    synchronized void compact(int summarised, String summary) {
        List<Exchange> kept = new ArrayList<>(
                exchanges.subList(Math.min(summarised, exchanges.size()), exchanges.size()));
        exchanges.clear();
        String text = SUMMARY_HEADING + summary.strip();
        // The summary is stored as a user turn with a fixed reply, so the messages still alternate
        // user then AI.
        exchanges.add(new Exchange(List.of(UserMessage.from(text), AiMessage.from(SUMMARY_ACK)), text, SUMMARY_ACK));
        exchanges.addAll(kept);
        // The dropped turns may have carried attached blocks, so forgetting them makes the next
        // request send them again.
        attached.clear();
    }

    synchronized long tokens() {
        long total = 0;
        for (Exchange exchange : exchanges) {
            total += tokens(exchange.sent());
        }
        return total;
    }

    // Rough estimate: four characters per token plus a fixed cost per image.
    static long tokens(List<ChatMessage> messages) {
        long chars = 0;
        long images = 0;
        for (ChatMessage message : messages) {
            if (message instanceof UserMessage user) {
                for (Content content : user.contents()) {
                    if (content instanceof TextContent text) {
                        chars += text.text().length();
                    } else if (content instanceof ImageContent) {
                        images++;
                    }
                }
            } else if (message instanceof AiMessage ai) {
                chars += ai.text() == null ? 0 : ai.text().length();
                if (ai.hasToolExecutionRequests()) {
                    for (ToolExecutionRequest call : ai.toolExecutionRequests()) {
                        chars += call.name().length() + (call.arguments() == null ? 0 : call.arguments().length());
                    }
                }
            } else if (message instanceof ToolExecutionResultMessage result) {
                chars += result.text() == null ? 0 : result.text().length();
            }
        }
        return chars / 4 + images * 1000;
    }

    // Replaces older tool results with a short note once the newest ones exceed the protected budget.
    private void cutOldToolOutput() {
        List<Prunable> prunable = new ArrayList<>();
        long seen = 0;
        long cuttable = 0;
        // Starts at the second-newest turn, so the turn just added keeps all its tool output. It
        // walks newest to oldest, so the budget protects the most recent results.
        for (int e = exchanges.size() - 2; e >= 0; e--) {
            List<ChatMessage> messages = exchanges.get(e).sent();
            for (int m = messages.size() - 1; m >= 0; m--) {
                if (!(messages.get(m) instanceof ToolExecutionResultMessage result)
                        || result.text() == null
                        || isCut(result.text())) {
                    continue;
                }
                long tokens = result.text().length() / 4;
                seen += tokens;
                // The result that crosses the budget is itself cut. Example: older results of 25k,
                // 10k and 22k tokens, newest first, give running totals of 25k, 35k and 57k, so
                // the last two (32k) become cuttable.
                if (seen > PROTECTED_TOOL_TOKENS) {
                    prunable.add(new Prunable(messages, m, result));
                    cuttable += tokens;
                }
            }
        }
        if (cuttable < MIN_PRUNABLE_TOKENS) {
            return;
        }
        for (Prunable p : prunable) {
            String note = String.format(Locale.ROOT, CUT_OUTPUT, p.result().toolName(),
                    p.result().text().length());
            // Replaces the entry in the stored list itself and keeps the id and tool name, so the
            // result still pairs with its request.
            p.messages().set(p.index(), ToolExecutionResultMessage.from(p.result().id(), p.result().toolName(), note));
        }
    }

    private static boolean isCut(String text) {
        return text.startsWith("[Output removed to keep the chat");
    }
}
