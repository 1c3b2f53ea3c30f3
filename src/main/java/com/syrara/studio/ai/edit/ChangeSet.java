/*
 * Keeps one FileChange per path in insertion order. Every access is guarded by the instance lock,
 * so staging and reading can come from different threads.
 */
package com.syrara.studio.ai.edit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Buffers the files the model has proposed to modify. Nothing here touches disk.
 *
 * <p>Staging a path again replaces its proposed content but keeps the original {@code before}.
 */
public final class ChangeSet {

    private final Map<String, FileChange> changes = new LinkedHashMap<>();

    /** Stages a change of a file, or updates the file (the model may return to one). */
    public synchronized void stage(String path, String before, String after) {
        FileChange existing = changes.get(path);
        if (existing == null) {
            // The first staging fixes before; later stagings of the same path only replace after
            // and keep the entry's place in the order.
            changes.put(path, new FileChange(path, before, after));
        } else {
            existing.update(after);
        }
    }

    /** The currently staged content of a file, or {@code null} if not staged. */
    public synchronized String staged(String path) {
        FileChange change = changes.get(path);
        return change == null ? null : change.after();
    }

    public synchronized boolean contains(String path) {
        return changes.containsKey(path);
    }

    /** Stable insertion order, returned as a snapshot copy. */
    public synchronized List<FileChange> all() {
        // The list is new but holds the same FileChange objects, so state changes made on them are
        // seen here too.
        return new ArrayList<>(changes.values());
    }

    public synchronized boolean isEmpty() {
        return changes.isEmpty();
    }
}
