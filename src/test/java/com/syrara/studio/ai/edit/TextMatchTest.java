package com.syrara.studio.ai.edit;

import static org.junit.jupiter.api.Assertions.*;

import dev.langchain4j.agent.tool.ToolExecutionRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** edit_file as the agent calls it, through ProjectTools, with the project held in memory. */
class TextMatchTest {

    private static final String PATH = "src/main/resources/dw/orders.dwl";

    private final Map<String, String> disk = new HashMap<>();
    private final ChangeSet changes = new ChangeSet();
    private final ProjectTools tools = new ProjectTools(new ProjectFiles() {
        @Override public String name() { return "orders-api"; }
        @Override public String read(String path) { return disk.get(path); }
        @Override public List<String> list(String path, int limit) { return List.copyOf(disk.keySet()); }
    }, changes);

    private String edit(String oldText, String newText, Integer expected) throws Exception {
        var edit = new HashMap<String, Object>(Map.of("old_text", oldText, "new_text", newText));
        if (expected != null) {
            edit.put("expected_replacements", expected);
        }
        String json = new com.fasterxml.jackson.databind.ObjectMapper()
                .writeValueAsString(Map.of("path", PATH, "edits", List.of(edit)));
        return tools.execute(ToolExecutionRequest.builder().id("1").name("edit_file").arguments(json).build());
    }

    @Test
    void exactEditIsProposedWithItsLineCounts() throws Exception {
        disk.put(PATH, "%dw 2.0\noutput json\n---\npayload\n");
        String reply = edit("payload\n", "payload.orders\n", null);
        assertTrue(reply.startsWith("Proposed change to " + PATH), reply);
        assertEquals("%dw 2.0\noutput json\n---\npayload.orders\n", changes.staged(PATH));
        assertEquals(PATH + " (+1 -1)", changes.all().get(0).summary());
    }

    @Test
    void looserPassesTolerateLineEndingsTrailingSpacesAndIndentation() throws Exception {
        // Windows line endings and trailing spaces: the file keeps its CRLF.
        disk.put(PATH, "a:  \r\n  b: 1\r\nc: 2\r\n");
        edit("a:\n  b: 1\n", "a:\n  b: 2\n", null);
        assertEquals("a:\r\n  b: 2\r\nc: 2\r\n", changes.staged(PATH));

        // Indentation: the agent wrote two spaces where the file has a tab; the new lines take the tab.
        changes.all().forEach(FileChange::markRejected);
        disk.put("flows.dwl", "fun f() =\n\tdo {\n\t\tx\n\t}\n");
        String json = "{\"path\":\"flows.dwl\",\"edits\":[{\"old_text\":\"  do {\\n    x\\n  }\","
                + "\"new_text\":\"  do {\\n    y\\n  }\"},{\"old_text\":\"fun f() =\",\"new_text\":\"fun g() =\"}]}";
        String reply = tools.execute(ToolExecutionRequest.builder().id("2").name("edit_file").arguments(json).build());
        assertTrue(reply.contains("Edit 1: applied (matched ignoring indentation)"), reply);
        assertEquals("fun g() =\n\tdo {\n\t\ty\n\t}\n", changes.staged("flows.dwl"));
    }

    @Test
    void countMustMatchExpectedReplacements() throws Exception {
        disk.put(PATH, "x = 1\ny = 1\nx = 1\n");
        String reply = edit("x = 1", "x = 2", null);
        assertTrue(reply.startsWith("ERROR: old_text matches 2 places"), reply);
        assertFalse(changes.contains(PATH));

        edit("x = 1", "x = 2", 2);
        assertEquals("x = 2\ny = 1\nx = 2\n", changes.staged(PATH));
    }

    @Test
    void missingOldTextIsRefusedWithTheClosestLines() throws Exception {
        disk.put(PATH, "<flow name=\"orders\">\n  <logger level=\"INFO\" message=\"start\"/>\n</flow>\n");
        String reply = edit("<logger level=\"DEBUG\" message=\"start\"/>", "<logger/>", null);
        assertEquals("ERROR: old_text not found in " + PATH + ". The most similar lines are:\n"
                + "  <logger level=\"INFO\" message=\"start\"/>\nCopy old_text from these lines.", reply);
        assertFalse(changes.contains(PATH));
    }

    @Test
    void placeholdersInNewTextAreRefused() throws Exception {
        disk.put(PATH, "<mule>\n  <flow name=\"a\"/>\n  <flow name=\"b\"/>\n</mule>\n");
        String reply = edit("<mule>\n  <flow name=\"a\"/>\n  <flow name=\"b\"/>\n</mule>",
                "<mule>\n  <!-- ... existing flows ... -->\n  <flow name=\"c\"/>\n</mule>", null);
        assertTrue(reply.startsWith("ERROR: new_text contains the placeholder \"<!-- ... existing flows ... -->\""), reply);
        assertFalse(changes.contains(PATH));
        // The same comment already in the file is not a placeholder the agent made up.
        assertNull(TextMatch.placeholder("<!-- ... -->\n<a/>", "<!-- ... -->\n<b/>"));
    }
}
