/*
 * Exposes skills to the model through one tool, use_skill. A call with just a name returns the
 * skill's body and a list of its reference files, and a call with a file returns that one file
 * from the skill's folder. execute looks the skill up in the Extensions given at construction,
 * then skillText or referenceFile builds the answer and passes file text through the SecretMask.
 * Problems come back as text starting with ERROR rather than as exceptions, so the model can read
 * them. describe and handles are static, so callers need no instance to label or route a call.
 */
package com.syrara.studio.ai.extend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syrara.studio.ai.llm.SecretMask;

import dev.langchain4j.agent.tool.ToolExecutionRequest;
import dev.langchain4j.agent.tool.ToolSpecification;
import dev.langchain4j.model.chat.request.json.JsonObjectSchema;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/**
 * Skills as the model uses them. One fixed tool: the specification lists
 * no skills itself and the catalogue rides in the system prompt, so the
 * agent sees one tool whatever is installed.
 *
 * <pre>
 * use_skill("build-mule-integration")        the SKILL.md instructions
 * use_skill("build-mule-integration",
 *           "references/error-handling.md")  one file from its folder
 * </pre>
 *
 * The file is the progressively disclosed part: the catalogue loads
 * nothing, the body loads on activation and a reference file only when a
 * step needs it. The skill body and reference files pass through the
 * secret mask before they are returned.
 */
public final class SkillTools {

    /** The one tool name. */
    public static final String USE = "use_skill";

    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Caps the reference-file list shown with a skill.
     */
    private static final int MAX_LISTED = 50;

    /** The tool the model sees. */
    public static final ToolSpecification SPECIFICATION = ToolSpecification.builder()
            .name(USE)
            .description("Load a skill listed under SKILLS in the system prompt: its step-by-step "
                    + "instructions, and the reference files in its folder. Call it before you start "
                    + "a task that matches a skill's description, then follow what it returns. With "
                    + "file, returns one of the skill's reference files instead; read one only when "
                    + "the step you are on needs it.")
            .parameters(JsonObjectSchema.builder()
                    .addStringProperty("name", "The skill's name, exactly as listed under SKILLS")
                    .addStringProperty("file", "Optional. A reference file's path inside the skill's "
                            + "folder, as listed when the skill was loaded, for example "
                            + "references/error-handling.md")
                    .required("name")
                    .build())
            .build();

    private final Extensions extensions;
    private final SecretMask secrets;

    /**
     * The Extensions given here never changes, so skills added or switched on later are not seen
     * through this object.
     */
    public SkillTools(Extensions extensions, SecretMask secrets) {
        this.extensions = extensions;
        this.secrets = secrets;
    }

    public static boolean handles(String tool) {
        return USE.equals(tool);
    }

    /** A short line saying what the call does. */
    public static String describe(ToolExecutionRequest request) {
        JsonNode args = arguments(request);
        // Missing arguments read as empty strings, so a call with no name gives "Loading the skill
        // " rather than failing.
        String name = args.path("name").asText("");
        String file = args.path("file").asText("");
        return file.isBlank()
                ? "Loading the skill " + name
                : "Reading " + file + " from the skill " + name;
    }

    public String execute(ToolExecutionRequest request) {
        JsonNode args = arguments(request);
        String name = args.path("name").asText("").strip();
        String file = args.path("file").asText("").strip();
        Extension skill = extensions.find(Extension.Kind.SKILL, name);
        if (skill == null) {
            // For an unknown or switched-off name, this lists the enabled skill names, e.g.
            // "Available: build-mule-integration, generate-doc-description.", so the model can
            // pick one of them.
            List<String> known = extensions.enabled(Extension.Kind.SKILL).stream()
                    .map(Extension::name).toList();
            return "ERROR: there is no skill named \"" + name + "\". "
                    + (known.isEmpty() ? "No skills are available." : "Available: "
                    + String.join(", ", known) + ".");
        }
        return file.isEmpty() ? skillText(skill) : referenceFile(skill, file);
    }

    /** The skill's instructions, and the folder after them. */
    private String skillText(Extension skill) {
        StringBuilder out = new StringBuilder("SKILL ").append(skill.name())
                .append(" (").append(skill.source().label).append(")\n");
        if (!skill.description().isBlank()) {
            out.append(skill.description().strip()).append("\n");
        }
        // The body is masked with a null path hint, so it is judged by content alone.
        out.append('\n').append(secrets.mask(null, skill.body().strip()).text()).append('\n');
        List<String> files = referenceFiles(skill);
        if (!files.isEmpty()) {
            out.append("\nReference files in this skill (read one with use_skill and file):\n");
            files.forEach(f -> out.append("- ").append(f).append('\n'));
        }
        return out.toString();
    }

    /**
     * One reference file of a skill, contained to the skill's own folder
     * after symlinks resolve, so {@code ../../} and a link out do not get
     * as far as the disk. Masked like everything else it returns.
     */
    private String referenceFile(Extension skill, String file) {
        Path folder = skill.folder();
        if (folder == null) {
            // Built-in skills have no folder on disk, so they have no reference files to serve.
            return "ERROR: the skill " + skill.name() + " has no reference files.";
        }
        try {
            // toRealPath throws if the folder is gone; that IOException becomes the could-not-read
            // error below.
            Path root = folder.toRealPath();
            Path target = root.resolve(file).normalize();
            // Three checks run in order. The lexical check rejects paths such as ../../x that
            // normalize outside the folder before anything touches the disk. The regular-file
            // check makes sure the target exists before the second toRealPath, which would
            // otherwise throw. The real-path check rejects a link inside the folder that points
            // elsewhere.
            if (!target.startsWith(root) || !Files.isRegularFile(target)
                    || !target.toRealPath().startsWith(root)) {
                return "ERROR: " + file + " is not a file in the skill " + skill.name()
                        + ". Use a path from the list use_skill returned for it.";
            }
            // Backslashes become forward slashes, so the path matches the form used in the
            // reference-file list.
            String relative = root.relativize(target).toString().replace('\\', '/');
            String lower = relative.toLowerCase(Locale.ROOT);
            // text files are masked by content alone, other files also get their path as a hint
            String maskAs = lower.endsWith(".md") || lower.endsWith(".txt") ? null : relative;
            // The reply starts with a FILE line naming the path and skill, then the masked
            // content, cut at 64,000 characters by Extensions.read.
            return "FILE " + relative + " (skill " + skill.name() + ")\n"
                    + secrets.mask(maskAs, Extensions.read(target)).text();
        } catch (IOException e) {
            return "ERROR: could not read " + file + " from the skill " + skill.name()
                    + ": " + e.getMessage();
        }
    }

    /** The reference files, alphabetical and small in number so a listing stays short. */
    private static List<String> referenceFiles(Extension skill) {
        Path folder = skill.folder();
        if (folder == null || !Files.isDirectory(folder)) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        // Depth 3 reaches files up to three levels below the skill folder, such as
        // references/a/b.md; deeper files are not listed.
        try (Stream<Path> walk = Files.walk(folder, 3)) {
            // Paths are sorted as plain strings, so uppercase names sort before lowercase ones,
            // and only the first 50 are kept.
            walk.filter(Files::isRegularFile)
                    .map(p -> folder.relativize(p).toString().replace('\\', '/'))
                    // the manifest is the skill text itself; hidden files are skipped
                    .filter(p -> !p.equals(Extensions.SKILL_FILE) && !p.startsWith(".") && !p.contains("/."))
                    .sorted()
                    .limit(MAX_LISTED)
                    .forEach(out::add);
        } catch (IOException e) {
            return List.of();
        }
        return out;
    }

    private static JsonNode arguments(ToolExecutionRequest request) {
        try {
            // A null or blank argument string counts as an empty object. Unparseable JSON also
            // gives an empty object, so the path lookups downstream yield empty strings.
            return JSON.readTree(request.arguments() != null && !request.arguments().isBlank()
                    ? request.arguments() : "{}");
        } catch (Exception e) {
            return JSON.createObjectNode();
        }
    }
}
