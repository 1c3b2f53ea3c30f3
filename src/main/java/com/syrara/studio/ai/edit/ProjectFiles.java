/*
 * Defines how the rest of the code reads, lists and locates the files of one project.
 * Implementations supply name, read and list, while the other methods have defaults.
 */
package com.syrara.studio.ai.edit;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

/**
 * Read and list access to one open Studio project.
 *
 * <p>Every {@code path} is project-relative (/) and expected to have passed through
 * {@link ProjectPaths#normalize}.
 */
public interface ProjectFiles {

    /** Project name. */
    String name();

    /** UTF-8 content, or {@code null} if the file does not exist. */
    String read(String path) throws Exception;

    /** Raw bytes, or {@code null} when there is no file there. */
    default byte[] readBytes(String path) throws Exception {
        // The default re-encodes read's decoded text as UTF-8, so a missing file still yields
        // null.
        String text = read(path);
        return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Enumerates files under {@code path}, at most {@code limit} entries. {@code path} may be
     * {@code ""} for the project root.
     */
    List<String> list(String path, int limit) throws Exception;

    /**
     * Local filesystem location of the project, or {@code null} when there is none.
     */
    default Path location() {
        // Without an override there is no local location, and callers get null.
        return null;
    }

    /**
     * The directory of cached connector models, or {@code null} when there is none.
     */
    default Path connectorModels() {
        return null;
    }
}
