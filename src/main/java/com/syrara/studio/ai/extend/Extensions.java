/*
 * Gathers rules, skills and workflows from three places: the project folders, the global folders
 * under the home folder, and the plugin's bundled skills. It merges them into one immutable list.
 * load calls list for each kind and source, and list picks its folders through folders and reads
 * them with files or skills. Both of those go through children, read and Frontmatter. The merged
 * list feeds the prompt text (rulesText, skillsCatalog, summary) and the slash expansion in
 * expand, all of which see only switched-on items. overrideHome redirects the home folder for
 * every later call.
 */
package com.syrara.studio.ai.extend;

import com.syrara.studio.ai.extend.Extension.Kind;
import com.syrara.studio.ai.extend.Extension.Source;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All the user-defined agent content for one project: the rules, skills
 * and workflows as one merged list (project wins on a name clash, then
 * global, then built-in).
 *
 * <h2>Where it lives</h2>
 * Project items at {@code <project>/.syrara/} ({@code rules/},
 * {@code skills/}, {@code workflows/}), global ones at
 * {@code ~/.syrara/studio-ai/} with the same folders. Skills are
 * also read from the {@code .agents/skills/} folder (project and
 * {@code ~}), so a skill installed for another agent works here too.
 */
public final class Extensions {

    /** The per-project folder holding all three item kinds. */
    public static final String PROJECT_DIR = ".syrara";
    /** The repo-agnostic skills folder, relative to the project root or the home folder. */
    public static final String AGENTS_SKILLS = ".agents/skills";
    /** The skill manifest file name, everywhere. */
    public static final String SKILL_FILE = "SKILL.md";

    /**
     * Read by home on every call; volatile so a redirect set on one thread is seen by loads on
     * other threads.
     */
    private static volatile Path overrideHome;

    /** Redirects {@code ~}; {@code null} goes back to the real home folder. */
    public static void overrideHome(Path home) {
        overrideHome = home;
    }

    /** The key under which a switched-off built-in item is kept in the disabled set. */
    public static String builtInKey(Kind kind, String name) {
        // For example, the built-in skill build-mule-integration is kept as
        // "skill:build-mule-integration", and builtInSkills checks the disabled set with this same
        // key.
        return kind.noun + ":" + name;
    }

    /** The built-in skills. Each ships in the plugin and is read from there; switching one off only hides it from the agent. */
    public static final List<String> BUILT_IN_SKILLS = List.of(
            "build-mule-integration",
            "generate-doc-description");

    /**
     * Loads everything for {@code project}. The disabled set is the saved
     * disabled-list key for each switched-off built-in.
     */
    public static Extensions load(Path project, Set<String> disabledBuiltIns) {
        List<Extension> found = new ArrayList<>();
        for (Kind kind : Kind.values()) {
            // Keyed by lower-cased name, so "Shop" and "shop" clash. Sources run in enum order
            // (project, global, built-in), and putIfAbsent keeps the first one seen, so a project
            // rule shop hides a global one of that name. Switched-off items still take their slot,
            // so a disabled project item also hides the global one.
            Map<String, Extension> winner = new LinkedHashMap<>();
            for (Source source : Source.values()) {
                for (Extension item : list(kind, source, project, disabledBuiltIns)) {
                    winner.putIfAbsent(item.name().toLowerCase(Locale.ROOT), item);
                }
            }
            // Kinds are added in enum order, so the list holds all rules, then skills, then
            // workflows, each in first-seen order.
            found.addAll(winner.values());
        }
        return new Extensions(found);
    }

    /**
     * The items of one kind in one place (on or off), sorted by name
     * within each folder: the project folders, the global folders, or the
     * built-ins.
     */
    public static List<Extension> list(Kind kind, Source source, Path project, Set<String> disabledBuiltIns) {
        if (source == Source.BUILT_IN) {
            // Only skills are built in; rules and workflows have no built-in source.
            return kind == Kind.SKILL ? builtInSkills(disabledBuiltIns) : List.of();
        }
        List<Extension> out = new ArrayList<>();
        for (Path folder : folders(kind, source, project)) {
            // Folders are read in the order folders returns them. For project skills,
            // .syrara/skills therefore comes before .agents/skills and wins a name clash in
            // load.
            out.addAll(kind == Kind.SKILL ? skills(folder, source) : files(kind, folder, source));
        }
        return out;
    }

    /**
     * The folders that hold {@code kind} in {@code source}: one for rules
     * and workflows, and for skills also the repo-agnostic {@code .agents/skills}.
     */
    public static List<Path> folders(Kind kind, Source source, Path project) {
        List<Path> out = new ArrayList<>();
        // With no project, the project source has no folders. BUILT_IN gets none either, since
        // list answers it without touching the disk.
        if (source == Source.PROJECT && project != null) {
            out.add(project.resolve(PROJECT_DIR).resolve(kind.folder));
            if (kind == Kind.SKILL) {
                out.add(project.resolve(AGENTS_SKILLS));
            }
        } else if (source == Source.GLOBAL) {
            out.add(userDir().resolve(kind.folder));
            if (kind == Kind.SKILL) {
                out.add(home().resolve(".agents/skills"));
            }
        }
        return out;
    }

    /** An empty set. */
    public static final Extensions NONE = new Extensions(List.of());

    private final List<Extension> resolved;

    private Extensions(List<Extension> resolved) {
        // List.copyOf makes the held list unmodifiable, so an instance never changes after it is
        // built.
        this.resolved = List.copyOf(resolved);
    }

    /** The on items of {@code kind}. */
    public List<Extension> enabled(Kind kind) {
        // Filtered anew on each call, keeping the merged order; switched-off items stay in the
        // list but never come out here.
        return resolved.stream().filter(i -> i.kind() == kind && i.enabled()).toList();
    }

    /** The one on item of {@code kind} called {@code name}, or {@code null}. */
    public Extension find(Kind kind, String name) {
        if (name == null) {
            return null;
        }
        // The asked-for name is stripped and lower-cased, so " Deploy " finds a workflow named
        // deploy. A switched-off item is never found.
        String want = name.strip().toLowerCase(Locale.ROOT);
        return enabled(kind).stream()
                .filter(i -> i.name().toLowerCase(Locale.ROOT).equals(want))
                .findFirst().orElse(null);
    }

    /** The enabled rules' text, or {@code ""} when there is none. */
    public String rulesText() {
        StringBuilder out = new StringBuilder();
        for (Extension r : enabled(Kind.RULE)) {
            String body = r.body().strip();
            // A rule with a blank body adds nothing. Each other rule becomes a heading such as "##
            // shop (project)" over its text, and the final strip drops the trailing blank line.
            if (!body.isEmpty()) {
                out.append("## ").append(r.name()).append(" (").append(r.source().label)
                        .append(")\n").append(body).append("\n\n");
            }
        }
        return out.toString().strip();
    }

    /** One compact line per enabled skill for the system prompt, or {@code ""} when there are none. */
    public String skillsCatalog() {
        StringBuilder out = new StringBuilder();
        for (Extension s : enabled(Kind.SKILL)) {
            // A blank description shows as "(no description)". Any other is flattened to one line
            // of at most 300 characters.
            out.append("- ").append(s.name()).append(" (").append(s.source().label).append("): ")
                    .append(s.description().isBlank() ? "(no description)" : oneLine(s.description()))
                    .append('\n');
        }
        return out.toString().strip();
    }

    /**
     * A printable one-liner of what is in force ({@code "1 rule file (shop)
     * and 2 skills"}), or {@code null} when there is nothing.
     */
    public String summary() {
        List<String> parts = new ArrayList<>();
        List<Extension> rules = enabled(Kind.RULE);
        if (!rules.isEmpty()) {
            parts.add(rules.size() + (rules.size() == 1 ? " rule file (" : " rule files (")
                    + String.join(", ", rules.stream().map(Extension::name).toList()) + ")");
        }
        // Skills are only counted, not named, and workflows are left out of the summary.
        int skills = enabled(Kind.SKILL).size();
        if (skills > 0) {
            parts.add(skills + (skills == 1 ? " skill" : " skills"));
        }
        return parts.isEmpty() ? null : String.join(" and ", parts);
    }

    /**
     * A slash line. {@code /<workflow>} splices the workflow's steps into
     * the prompt for this one turn. {@code /<skill>} asks the model to load
     * that skill right away. The args are free text, appended after.
     */
    public record Expanded(String prompt, String step) {
    }

    /**
     * The expanded prompt and a one-line note of what ran, or {@code null}
     * when the line is not a known slash.
     */
    public Expanded expand(String prompt) {
        if (prompt == null) {
            return null;
        }
        // The name must start with a letter or digit and be followed by whitespace or the end. So
        // "/deploy now" gives the name deploy with args "now", while "/deploy?" or "/ deploy" is
        // not a slash line.
        Matcher m = SLASH.matcher(prompt.strip());
        if (!m.find()) {
            return null;
        }
        String name = m.group(1);
        String args = prompt.strip().substring(m.end()).strip();
        // Workflows are looked up before skills, so when a workflow and a skill share a name, the
        // workflow runs.
        Extension workflow = find(Kind.WORKFLOW, name);
        if (workflow != null) {
            String text = args.isEmpty() ? "Workflow '" + workflow.name() + "' (see below for its steps)"
                    : "Workflow '" + workflow.name() + "' (see below for its steps)\n\n" + args;
            // The steps go inside a command element named after the workflow, with the flattened
            // description first when there is one.
            text += "\n\n<command name=\"" + workflow.name() + "\">\n"
                    + (workflow.description().isBlank() ? "" : "Description: " + oneLine(workflow.description()) + "\n\n")
                    + workflow.body().strip() + "\n</command>";
            return new Expanded(text, "Running the " + workflow.source().label + " workflow "
                    + workflow.name());
        }
        Extension skill = find(Kind.SKILL, name);
        if (skill != null) {
            // With no args, the request is just to use the skill. Either way the text ends by
            // telling the model to call use_skill with that name first.
            String base = args.isEmpty() ? "Use the skill '" + skill.name() + "'." : args;
            return new Expanded(base + "\n\nUse the skill '" + skill.name()
                    + "' for this: call use_skill with name \"" + skill.name() + "\" first and follow it.",
                    "Using the " + skill.source().label + " skill " + skill.name());
        }
        return null;
    }

    private static final Pattern SLASH = Pattern.compile("^/([A-Za-z0-9][A-Za-z0-9_.-]*)(?:\\s+|$)");

    /** The {@code .md} files in {@code folder}, and for rules also the {@code .txt} ones. */
    private static List<Extension> files(Kind kind, Path folder, Source source) {
        List<Extension> out = new ArrayList<>();
        for (Path file : children(folder)) {
            String fileName = file.getFileName().toString();
            String lower = fileName.toLowerCase(Locale.ROOT);
            // Rules accept .md and .txt, workflows only .md. The test ignores case, so SHOP.MD
            // counts.
            boolean text = lower.endsWith(".md")
                    || (kind == Kind.RULE && lower.endsWith(".txt"));
            // Hidden files are skipped, and so is anything that is not a regular file, such as a
            // folder whose name ends in .md.
            if (!text || fileName.startsWith(".") || !Files.isRegularFile(file)) {
                continue;
            }
            Frontmatter fm = Frontmatter.parse(read(file));
            // Only the last extension is dropped: shop.rules.md becomes shop.rules. A dot always
            // exists here, because the name ends in .md or .txt and does not start with a dot.
            String name = fileName.substring(0, fileName.lastIndexOf('.'));
            // The on flag comes from the file's own disabled header; the disabled set given to
            // load applies only to built-ins.
            out.add(new Extension(kind, name, describe(fm), source, file,
                    !fm.disabled(), fm.body()));
        }
        return out;
    }

    private static List<Extension> skills(Path folder, Source source) {
        List<Extension> out = new ArrayList<>();
        for (Path dir : children(folder)) {
            Path file = dir.resolve(SKILL_FILE);
            // Each child folder holding a regular SKILL.md is one skill, named after the folder.
            // Plain files in the skills folder fail this check and are skipped.
            if (dir.getFileName().toString().startsWith(".") || !Files.isRegularFile(file)) {
                continue;
            }
            Frontmatter fm = Frontmatter.parse(read(file));
            out.add(new Extension(Kind.SKILL, dir.getFileName().toString(), describe(fm), source,
                    file, !fm.disabled(), fm.body()));
        }
        return out;
    }

    private static List<Extension> builtInSkills(Set<String> disabled) {
        List<Extension> out = new ArrayList<>();
        for (String name : BUILT_IN_SKILLS) {
            Frontmatter fm = Frontmatter.parse(resource("skills/" + name + "/" + SKILL_FILE));
            // A null set leaves every built-in on.
            boolean on = disabled == null || !disabled.contains(builtInKey(Kind.SKILL, name));
            // drop a leading HTML comment from the body
            String body = fm.body().replaceFirst("(?s)^\\s*<!--.*?-->\\s*", "");
            out.add(new Extension(Kind.SKILL, name, describe(fm), Source.BUILT_IN, null, on, body));
        }
        return out;
    }

    /** A bundled resource read fresh; a missing one is a build fault, not a user one. */
    static String resource(String path) {
        // The relative path resolves against this class's package, so the SKILL.md is looked up
        // among the plugin's resources next to this class.
        try (InputStream in = Extensions.class.getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalStateException("Built-in " + path + " is missing from the plugin.");
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Could not read built-in " + path, e);
        }
    }

    private static final int MAX_PER_FOLDER = 100;

    private static List<Path> children(Path folder) {
        // A missing folder, or one that cannot be listed, yields no items rather than an error.
        if (folder == null || !Files.isDirectory(folder)) {
            return List.of();
        }
        List<Path> out = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(folder)) {
            for (Path p : ds) {
                out.add(p);
            }
        } catch (IOException e) {
            return List.of();
        }
        // Entries are sorted by lower-cased name and only the first 100 are kept. The cap comes
        // before files and skills filter them, so hidden or non-matching entries also use up
        // places.
        out.sort(Comparator.comparing(p -> p.getFileName().toString().toLowerCase(Locale.ROOT)));
        return out.size() > MAX_PER_FOLDER ? out.subList(0, MAX_PER_FOLDER) : out;
    }

    static final int MAX_FILE_CHARS = 64_000;

    static String read(Path file) {
        try {
            String all = Files.readString(file, StandardCharsets.UTF_8);
            // A longer file keeps its first 64,000 characters plus a line "[cut at 64,000
            // characters]". Any read failure, such as malformed UTF-8, gives an empty string,
            // which parses as no header and an empty body.
            return all.length() > MAX_FILE_CHARS
                    ? all.substring(0, MAX_FILE_CHARS) + "\n[cut at "
                    + String.format(Locale.ROOT, "%,d", MAX_FILE_CHARS) + " characters]" : all;
        } catch (Exception e) {
            return "";
        }
    }

    private static String describe(Frontmatter fm) {
        String d = fm.get("description");
        // A blank frontmatter description falls back to the first body line that is neither empty
        // nor a heading. So "# Title\n\nUse tabs." gives "Use tabs.", and with no such line the
        // result is empty.
        if (!d.isBlank()) {
            return d;
        }
        return fm.body().lines().map(String::strip)
                .filter(l -> !l.isEmpty() && !l.startsWith("#"))
                .findFirst().orElse("");
    }

    private static String oneLine(String text) {
        // Runs of whitespace, line breaks included, become one space; anything past 300 characters
        // is cut and an ellipsis added.
        String flat = text.replaceAll("\\s+", " ").strip();
        return flat.length() > 300 ? flat.substring(0, 300) + "\u2026" : flat;
    }

    public static Path userDir() {
        return home().resolve(PROJECT_DIR).resolve("studio-ai");
    }

    public static Path home() {
        // Read once into a local, so the null test and the return use the same value even if
        // overrideHome changes between them.
        Path override = overrideHome;
        return override != null ? override : Path.of(System.getProperty("user.home"));
    }
}
