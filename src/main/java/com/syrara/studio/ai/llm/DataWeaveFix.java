/*
 * The Ask-mode turn behind "Fix with SyraRa Studio AI" in the DataWeave editor: the prompt the
 * composer is filled with (the script and its problems are attached separately), and the script
 * taken back out of the answer, which the prompt asks to come as one DataWeave code block.
 */
package com.syrara.studio.ai.llm;

import com.syrara.studio.ai.render.Highlighter;

/** Prompt and answer of a DataWeave fix. */
public final class DataWeaveFix {

    private DataWeaveFix() {
    }

    /**
     * What the user sends. {@code selectedLines} is the selection ("line 7", "lines 3–9") or null
     * for the whole script; {@code hasProblems} says the editor's problems are attached.
     */
    public static String prompt(String selectedLines, boolean hasProblems) {
        StringBuilder out = new StringBuilder("Fix ");
        out.append(selectedLines == null ? "the attached DataWeave script"
                : selectedLines + " of the attached DataWeave script");
        out.append(hasProblems ? " so that the attached problems are gone."
                : ": find what is wrong and correct it.");
        if (selectedLines != null) {
            out.append(" Keep the rest of the script as it is.");
        }
        return out.append(" Reply with the whole corrected script in one ```dataweave code block,"
                + " then say in a line or two what you changed.").toString();
    }

    /**
     * The DataWeave script in the answer: the longest block tagged dataweave, dw, dwl or weave, or
     * starting with %dw, so a quoted fragment does not win over the whole script. Null when the
     * answer has none.
     */
    public static String script(String answer) {
        String script = null;
        for (CodeBlocks.Block block : CodeBlocks.blocks(answer)) {
            if (block.language() == Highlighter.Language.DATAWEAVE && !block.code().isBlank()
                    && (script == null || block.code().length() > script.length())) {
                script = block.code();
            }
        }
        return script;
    }
}
