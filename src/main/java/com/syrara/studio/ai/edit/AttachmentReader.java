package com.syrara.studio.ai.edit;

import com.syrara.studio.ai.llm.Attachment;
import com.syrara.studio.ai.llm.SecretMask;

import java.nio.charset.CharacterCodingException;
import java.util.List;

/** Turns a workspace path into an {@link Attachment}: a file's text, or a folder's file list. */
public final class AttachmentReader {

    /** Most entries listed for a folder; longer lists are cut and marked truncated. */
    public static final int MAX_FOLDER_FILES = 300;

    private AttachmentReader() {}

    public static Attachment read(ProjectFiles project, String path) throws Exception {
        String normalized = path.isBlank() || path.equals("/")
                ? "" : ProjectPaths.normalize(path);
        if (!normalized.isEmpty() && ProjectPaths.isSkipped(normalized)) {
            throw new IllegalArgumentException(normalized
                    + " is build output or tool settings, so it is not attached.");
        }
        if (SecretMask.isBlocked(normalized)) {
            throw new IllegalArgumentException(normalized
                    + " usually holds only secrets, so it is never sent.");
        }
        String content;
        try {
            content = normalized.isEmpty() ? null : project.read(normalized);
        } catch (CharacterCodingException e) {
            content = "\u0000"; // Undecodable means binary; same answer as a NUL byte.
        }
        if (content != null) {
            if (content.indexOf(0) >= 0) {
                throw new IllegalArgumentException(normalized
                        + " looks like a binary file, so it is not attached.");
            }
            return Attachment.file(project.name(), normalized, content);
        }
        List<String> files = project.list(normalized, MAX_FOLDER_FILES + 1);
        if (files.isEmpty()) {
            throw new IllegalArgumentException("Nothing to attach at "
                    + (normalized.isEmpty() ? "/" : normalized) + ".");
        }
        boolean truncated = files.size() > MAX_FOLDER_FILES;
        return Attachment.folder(project.name(), normalized,
                truncated ? files.subList(0, MAX_FOLDER_FILES) : files, truncated);
    }

    /** The file's lines from + to inclusive (1-based). */
    public static Attachment lines(ProjectFiles project, String path, int from, int to)
            throws Exception {
        String normalized = ProjectPaths.normalize(path);
        String content = project.read(normalized);
        if (content == null) {
            throw new IllegalArgumentException("No file at " + normalized + ".");
        }
        String[] all = content.split("\n", -1);
        int firstLine = Math.max(1, from);
        int lastLine = Math.min(all.length, Math.max(firstLine, to));
        String selected = String.join("\n", List.of(all).subList(
                firstLine - 1, lastLine));
        return Attachment.selection(project.name(), normalized, firstLine, lastLine, selected);
    }
}
