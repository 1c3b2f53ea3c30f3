/*
 * Builds the system prompt for every chat mode and checks the project name is filled in. Then
 * lists the built-in skills through Extensions and checks that each one has a header description
 * and a Markdown body.
 */
package com.syrara.studio.ai.llm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrara.studio.ai.extend.Extension;
import com.syrara.studio.ai.extend.Extensions;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The built-in prompt files and skills a chat request is built from. */
class PromptsTest {

    @Test
    void everyModeGetsItsRulesWithTheProjectFilledIn() {
        for (ChatMode mode : ChatMode.values()) {
            // The five true flags ask for every optional part. The project must land in the
            // per-request part, and no {project} placeholder may survive in either part.
            Prompts.SystemParts parts = Prompts.systemParts(mode, "orders-api", null, null,
                    true, true, true, true, true, "");
            assertTrue(parts.perRequest().contains("orders-api"), mode.name());
            assertFalse((parts.shared() + parts.perRequest()).contains("{project}"), mode.name());
        }
        assertTrue(Prompts.builtIn().contains("«masked-N»"));
        // With a null project and all five flags false, the per-request part must not carry the
        // ASK MODE text.
        assertFalse(Prompts.systemParts(ChatMode.ASK, null, null, null, false, false, false, false, false, "")
                .perRequest().contains("ASK MODE"));
    }

    @Test
    void builtInSkillsCarryTheirDescriptionAndSteps() {
        List<Extension> skills = Extensions.list(Extension.Kind.SKILL, Extension.Source.BUILT_IN, null, Set.of());
        // The names must equal BUILT_IN_SKILLS in the same order, not just as a set.
        assertEquals(Extensions.BUILT_IN_SKILLS, skills.stream().map(Extension::name).toList());
        for (Extension skill : skills) {
            // The description comes from the header, which is not part of the body the model loads.
            assertTrue(skill.description().contains("Use when"), skill.description());
            assertTrue(skill.body().startsWith("# "), skill.name());
        }
    }
}
