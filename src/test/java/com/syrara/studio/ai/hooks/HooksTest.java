/*
 * Runs a chat turn with user hooks loaded from hooks.json and checks which events fire, what JSON
 * each hook receives, and how hook output feeds back into the turn. A hook's stdout can add
 * context, its stderr together with exit code 2 blocks a tool, and its timeout must hold even when
 * it never reads its input. Each hook appends its input to a log, which the test then reads back
 * to check the event order.
 */
package com.syrara.studio.ai.hooks;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syrara.studio.ai.connector.MuleProject;
import com.syrara.studio.ai.llm.ChatMode;
import com.syrara.studio.ai.llm.ChatSession;
import com.syrara.studio.ai.llm.ModelStandIn;
import com.syrara.studio.ai.llm.Progress;
import com.syrara.studio.ai.settings.WireApi;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The user's hooks.json run by the chat loop on UserPromptSubmit, PreToolUse, PostToolUse and Stop. */
class HooksTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    @TempDir
    Path temp;

    @Test
    void aTurnRunsEachHookWithItsEventAndTakesItsContextAndBlock() throws Exception {
        MuleProject project = new MuleProject(temp.resolve("workspace"));
        Path log = temp.resolve("events.jsonl");
        // The command appends its stdin, the event JSON, to the log file and then writes a
        // newline, so each event ends up on a line of its own.
        String record = "cat >> '" + log + "'; echo >> '" + log + "'";
        Path file = temp.resolve("hooks.json");
        // The RECORD command contains double quotes, so they are escaped before being put into the
        // JSON text. Reading and re-writing the text with Jackson rejects the file up front if
        // that escaping is wrong.
        Files.writeString(file, JSON.writeValueAsString(JSON.readTree("""
                {"hooks": {
                  "UserPromptSubmit": [{"hooks": [{"type": "command", "command": "RECORD; echo 'Ticket ABC-1 is open.'"}]}],
                  "PreToolUse": [{"matcher": "read_file", "hooks": [{"command": "RECORD"}]},
                                 {"matcher": "list_files", "hooks": [{"command": "echo 'listing is not allowed' >&2; exit 2"}]}],
                  "PostToolUse": [{"matcher": "*", "hooks": [{"command": "RECORD; echo '{\\"hookSpecificOutput\\": {\\"additionalContext\\": \\"Checked by the hook.\\"}}'"}]}],
                  "Stop": [{"hooks": [{"command": "RECORD"}]}]}}
                """.replace("RECORD", record.replace("\"", "\\\"")))));
        Hooks hooks = Hooks.load(file);
        // A null problem means the file parsed with no complaints.
        assertNull(hooks.problem());

        ChatSession session = new ChatSession();
        session.hooks(hooks);
        // The prompt asks for a read_file call and then a list_files call in agent mode. The first
        // call passes the recording hook; the second is blocked by the exit-2 hook.
        ChatSession.Turn turn = session.send(ModelStandIn.model(WireApi.CHAT_COMPLETIONS), ChatMode.AGENT,
                "call read_file {\"path\": \"src/main/resources/config.properties\"}\nand call list_files {\"path\": \"\"}",
                List.of(), project, Progress.NONE);

        List<JsonNode> events = new ArrayList<>();
        for (String line : Files.readAllLines(log)) {
            // The newline added by `echo` leaves a blank line after any event whose JSON already
            // ended in one.
            if (!line.isBlank()) {
                events.add(JSON.readTree(line));
            }
        }
        assertAll(
                () -> assertEquals(List.of("UserPromptSubmit", "PreToolUse", "PostToolUse", "Stop"),
                        events.stream().map(e -> e.path("hook_event_name").asText()).toList()),
                () -> assertTrue(events.get(0).path("prompt").asText().startsWith("call read_file"), events.get(0).toString()),
                () -> assertEquals("agent", events.get(0).path("mode").asText()),
                () -> assertEquals(session.sessionId(), events.get(0).path("session_id").asText()),
                () -> assertEquals("src/main/resources/config.properties", events.get(1).path("tool_input").path("path").asText()),
                () -> assertEquals("read_file", events.get(2).path("tool_name").asText()),
                () -> assertEquals("db.url=jdbc:derby:memory:orders\n", events.get(2).path("tool_response").asText()),
                () -> assertEquals(turn.text(), events.get(3).path("last_assistant_message").asText()),
                () -> assertTrue(turn.text().contains("Checked by the hook."), turn.text()),
                () -> assertTrue(turn.text().contains("listing is not allowed"), turn.text()),
                () -> assertEquals(1, turn.toolCounts().get(ChatSession.HOOK_BLOCKED)),
                () -> assertTrue(session.savedHistory().toString().contains("Ticket ABC-1 is open."), "context not sent"));
    }

    @Test
    void aHookThatReadsNoInputStillTimesOutOnALongPrompt() throws Exception {
        ChatSession session = new ChatSession();
        session.hooks(Hooks.parse("""
                {"hooks": {"UserPromptSubmit": [{"hooks": [{"command": "sleep 20", "timeout": 1}]}]}}"""));
        long started = System.nanoTime();
        session.send(ModelStandIn.model(WireApi.CHAT_COMPLETIONS), ChatMode.ASK,
                "Why does this log stop?\n" + "INFO order received\n".repeat(5_000), List.of(),
                new MuleProject(temp.resolve("workspace")), Progress.NONE);
        // The 10-second bound is well under the hook's 20-second sleep, so passing shows the hook
        // was stopped by its timeout rather than allowed to finish.
        assertTrue(System.nanoTime() - started < 10_000_000_000L, "waited for the hook to end");
    }
}
