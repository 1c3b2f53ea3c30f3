/*
 * Checks two readers of fenced code blocks in an answer. CodeBlocks.hasProjectCode decides whether
 * an answer holds code meant for the project, and DataWeaveFix builds the fix prompt and takes the
 * corrected script back out of the answer.
 */
package com.syrara.studio.ai.llm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** CodeBlocks.hasProjectCode and DataWeaveFix.script, which read the same fenced blocks. */
class CodeBlocksTest {

    @Test
    void projectCodeIsMuleXmlDataWeaveConfigOrJavaNotSamplesOrShell() {
        // Counted as project code: an xml fence, an unlabelled fence whose body starts with %dw, a
        // ~~~ fence labelled yaml, and a java fence.
        assertTrue(CodeBlocks.hasProjectCode("Change the flow:\n```xml\n<flow name=\"f\"/>\n```"));
        assertTrue(CodeBlocks.hasProjectCode("```\n%dw 2.0\noutput json\n---\npayload\n```"));
        assertTrue(CodeBlocks.hasProjectCode("~~~yaml\nhttp:\n  port: \"8081\"\n~~~"));
        assertTrue(CodeBlocks.hasProjectCode("```java\nclass A {}\n```"));
        // Shell commands and JSON samples, labelled or not, are not project code, and neither is
        // inline code outside any block.
        assertFalse(CodeBlocks.hasProjectCode("Call it:\n```bash\ncurl localhost:8081/orders\n```\n"
                + "It answers:\n```json\n{\"id\": 1}\n```\nor\n```\n{\"id\": 2}\n```"));
        assertFalse(CodeBlocks.hasProjectCode("Use `<flow>` inline, no block."));
    }

    @Test
    void fixTakesTheWholeScriptBackOutOfTheAnswer() {
        // The fix prompt names the line range and asks for the answer in a dataweave fence.
        String prompt = DataWeaveFix.prompt("lines 3\u20139", true);
        assertTrue(prompt.startsWith("Fix lines 3\u20139 of the attached DataWeave script"), prompt);
        assertTrue(prompt.contains("```dataweave"), prompt);

        // The answer holds a one-line dw snippet before the full corrected script.
        String answer = "The problem is `payload.id as Number`:\n```dw\npayload.id as Number\n```\n"
                + "Corrected:\n```dataweave\n%dw 2.0\noutput json\n---\n{ id: payload.id as Number default 0 }\n```\n"
                + "Added a default.";
        // script returns the body of the full dataweave block without its fences, not the earlier
        // dw snippet.
        assertEquals("%dw 2.0\noutput json\n---\n{ id: payload.id as Number default 0 }", DataWeaveFix.script(answer));
        // With no DataWeave block in the answer, script returns null.
        assertNull(DataWeaveFix.script("Nothing to fix.\n```json\n{}\n```"));
    }
}
