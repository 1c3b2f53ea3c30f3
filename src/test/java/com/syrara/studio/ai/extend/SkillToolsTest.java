package com.syrara.studio.ai.extend;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrara.studio.ai.llm.SecretMask;

import dev.langchain4j.agent.tool.ToolExecutionRequest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** use_skill on a skill from the user's folder, one of its files, and the built-ins. */
class SkillToolsTest {

    @TempDir
    Path temp;

    @AfterEach
    void restoreHome() {
        Extensions.overrideHome(null);
    }

    private static ToolExecutionRequest use(String arguments) {
        return ToolExecutionRequest.builder().id("1").name(SkillTools.USE).arguments(arguments).build();
    }

    @Test
    void loadsASkillItsReferenceFilesAndNothingOutsideItsFolder() throws Exception {
        Path home = temp.resolve("home");
        Path skill = Files.createDirectories(home.resolve(".syrara/studio-ai/skills/release-check"));
        Files.writeString(skill.resolve("SKILL.md"), "---\ndescription: Checks a release.\n---\n# Release\n\n1. Run the MUnit tests.\n");
        Files.writeString(Files.createDirectories(skill.resolve("references")).resolve("checklist.md"), "- version bumped\n");
        Files.writeString(home.resolve(".syrara/studio-ai/secret.txt"), "not for the model\n");
        Extensions.overrideHome(home);
        SkillTools tools = new SkillTools(Extensions.load(null,
                Set.of(Extensions.builtInKey(Extension.Kind.SKILL, "generate-doc-description"))), new SecretMask());

        String body = tools.execute(use("{\"name\":\"Release-Check\"}"));
        String file = tools.execute(use("{\"name\":\"release-check\",\"file\":\"references/checklist.md\"}"));
        String outside = tools.execute(use("{\"name\":\"release-check\",\"file\":\"../../secret.txt\"}"));
        String builtIn = tools.execute(use("{\"name\":\"build-mule-integration\"}"));
        String unknown = tools.execute(use("{\"name\":\"generate-doc-description\"}"));
        assertAll(
                () -> assertEquals("SKILL release-check (global)\nChecks a release.\n\n# Release\n\n1. Run the MUnit tests.\n\n"
                        + "Reference files in this skill (read one with use_skill and file):\n- references/checklist.md\n", body),
                () -> assertEquals("FILE references/checklist.md (skill release-check)\n- version bumped\n", file),
                () -> assertTrue(outside.startsWith("ERROR: ../../secret.txt is not a file in the skill release-check."), outside),
                () -> assertTrue(builtIn.startsWith("SKILL build-mule-integration (built-in)\nBuild a new Mule 4 integration"), builtIn),
                () -> assertEquals("ERROR: there is no skill named \"generate-doc-description\". "
                        + "Available: release-check, build-mule-integration.", unknown));
    }
}
