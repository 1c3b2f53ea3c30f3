/*
 * Describes one loaded rule, skill or workflow as an immutable record. Its enums tie each kind to
 * one folder and one display noun, and each source to a display label. For a skill it also works
 * out the folder that holds the manifest.
 */
package com.syrara.studio.ai.extend;

import java.nio.file.Path;

/**
 * A rule, skill or workflow ({@link #body()} holds its instructions). Its
 * {@link #name() name} is the file name or folder name; its
 * {@link #description() description} comes from the frontmatter or, failing
 * that, the first line of the body.
 */
public record Extension(Kind kind,
                        String name,
                        String description,
                        Source source,
                        Path file,
                        boolean enabled,
                        String body) {

    /**
     * What it is: {@code rules}, {@code skills} and {@code workflows} live together under
     * {@code .syrara/}, and each folder means exactly one thing.
     */
    public enum Kind {RULE("rules", "rule"), SKILL("skills", "skill"), WORKFLOW("workflows", "workflow");
        /** The folder under {@code .syrara/}. */
        public final String folder;
        /** Its kind in lower case, as a reader sees it. */
        public final String noun;

        Kind(String folder, String noun) {
            this.folder = folder;
            this.noun = noun;
        }
    }

    /** Where an item comes from. */
    public enum Source {
        PROJECT("project"), GLOBAL("global"), BUILT_IN("built-in");
        /** The label shown next to a name. */
        public final String label;

        Source(String label) {
            this.label = label;
        }
    }

    /** For a {@linkplain Source#BUILT_IN built-in} skill there is no file and no folder, only {@link #body()}. */
    public Path folder() {
        // Only a skill read from disk has a folder. Its file is the SKILL.md inside that folder,
        // so the parent is the skill's own folder. Rules and workflows are single files and get
        // null, as built-ins do.
        return kind == Kind.SKILL && file != null ? file.getParent() : null;
    }
}
