/*
 * Reads the fenced code blocks out of a markdown answer, the way the transcript renders them
 * (MarkdownRenderer.FENCE; a fence closes at a line starting with the same three characters, an
 * unclosed one runs to the end), and classifies each with Highlighter.language. Mule XML,
 * DataWeave, YAML/RAML, properties and Java are project code; JSON, shell, logs and untagged text
 * are samples and output, not changes to apply.
 */
package com.syrara.studio.ai.llm;

import com.syrara.studio.ai.render.Highlighter;
import com.syrara.studio.ai.render.MarkdownRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;

/** Whether an answer pasted project code. */
public final class CodeBlocks {

    /** One fenced block: its info word (may be empty) and its text. */
    record Block(String info, String code) {

        Highlighter.Language language() {
            return Highlighter.language(info, code);
        }
    }

    /** Languages whose blocks are files of a Mule project. */
    private static final Set<Highlighter.Language> PROJECT = Set.of(Highlighter.Language.XML,
            Highlighter.Language.DATAWEAVE, Highlighter.Language.YAML, Highlighter.Language.PROPERTIES);

    /** Info words of project code Highlighter has no language for. */
    private static final Set<String> PROJECT_TAGS = Set.of("java", "groovy");

    private CodeBlocks() {
    }

    /** True when the answer holds a fenced block of project code (Mule XML, DataWeave, YAML, properties, Java). */
    public static boolean hasProjectCode(String answer) {
        for (Block block : blocks(answer)) {
            if (!block.code().isBlank() && (PROJECT.contains(block.language())
                    || PROJECT_TAGS.contains(block.info().toLowerCase(Locale.ROOT)))) {
                return true;
            }
        }
        return false;
    }

    /** The fenced blocks of a markdown text, in order. */
    static List<Block> blocks(String markdown) {
        List<Block> out = new ArrayList<>();
        String[] lines = (markdown == null ? "" : markdown.replace("\r\n", "\n")).split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            Matcher fence = MarkdownRenderer.FENCE.matcher(lines[i]);
            if (!fence.matches()) {
                continue;
            }
            String close = fence.group(1).substring(0, 3);
            List<String> code = new ArrayList<>();
            int j = i + 1;
            while (j < lines.length && !lines[j].trim().startsWith(close)) {
                code.add(lines[j]);
                j++;
            }
            out.add(new Block(fence.group(2), String.join("\n", code)));
            i = j;
        }
        return out;
    }
}
