/*
 * Checks and canonicalizes project-relative paths. normalize turns raw text into slash-separated
 * segments or throws, and isSkipped flags build and tool folders. requireWritable applies both, in
 * that order.
 */
package com.syrara.studio.ai.edit;

import java.util.Locale;
import java.util.Set;

/**
 * Path policy for model-proposed file operations. The model is never trusted with paths; everything
 * funnels through here first.
 */
public final class ProjectPaths {

    /** Build output and tool settings directories. */
    private static final Set<String> SKIPPED_DIRS = Set.of(
            ".git",
            ".mule",
            ".settings",
            "target",
            "bin",
            "node_modules",
            ".idea",
            ".vscode");

    private ProjectPaths() {
    }

    /**
     * Converts a model-supplied path into a canonical project-relative unix path, rejecting anything
     * that would leave the project root. Backslashes become slashes and leading {@code ./} is dropped.
     *
     * @throws IllegalArgumentException for absolute paths, {@code ..} traversal, or an empty path
     */
    public static String normalize(String raw) {
        if (raw == null || raw.isBlank()) {
            throw new IllegalArgumentException("Path is empty.");
        }
        // Backslashes are replaced first, so a leading ".\" is also stripped by the loop below.
        String path = raw.trim().replace('\\', '/');
        while (path.startsWith("./")) {
            path = path.substring(2);
        }
        // Rejects a leading slash, a drive letter such as C:, and any URL with a scheme.
        if (path.startsWith("/") || path.matches("^[A-Za-z]:.*") || path.contains("://")) {
            throw new IllegalArgumentException("Refusing absolute path: " + raw);
        }

        // Drop empty and "." segments; any ".." segment is refused.
        StringBuilder out = new StringBuilder();
        // Example: "src//main/./mule/a.xml" becomes "src/main/mule/a.xml", while "src/../x" is
        // refused even though it would stay inside.
        for (String segment : path.split("/")) {
            if (segment.isEmpty() || ".".equals(segment)) {
                continue;
            }
            if ("..".equals(segment)) {
                throw new IllegalArgumentException("Refusing path outside the project: " + raw);
            }
            if (out.length() > 0) {
                out.append('/');
            }
            out.append(segment);
        }
        // Reached when only empty and "." segments remain, as with "./.".
        if (out.length() == 0) {
            throw new IllegalArgumentException("Path is empty.");
        }
        return out.toString();
    }

    /** {@code true} if any segment is a build-output or tool-settings directory. */
    public static boolean isSkipped(String path) {
        for (String segment : path.split("/")) {
            // Segments are compared lowercased, and the file name counts too, so
            // "src/Target/a.xml" and a file named bin are both skipped.
            if (SKIPPED_DIRS.contains(segment.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Validates both containment and the skip-dir policy; returns the normalized path on success.
     *
     * @throws IllegalArgumentException when the path is invalid or under a skipped directory
     */
    public static String requireWritable(String raw) {
        // Normalizing first means isSkipped sees clean segments, so "./target/x" is refused just
        // like "target/x".
        String path = normalize(raw);
        if (isSkipped(path)) {
            throw new IllegalArgumentException("Refusing to write under a build or tooling folder: " + path);
        }
        return path;
    }
}
