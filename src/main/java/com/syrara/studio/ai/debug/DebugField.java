/*
 * Holds one node of the debugger's field tree. Child lookups look only at direct children, so
 * nested values are reached by chaining child calls.
 */
package com.syrara.studio.ai.debug;

import java.util.List;

/**
 * One inspected field, as the debugger sent it: a payload is one field whose value has
 * children, each of them fields again. A field the debugger deferred arrives with
 * {@code unloaded} set and an {@code accessor} to expand it with; {@code error} marks a
 * value the debugger could not read. {@code isStatic} tells static fields apart from the
 * instance fields that carry event data.
 */
public record DebugField(
        String name,
        String type,
        String value,
        String accessor,
        boolean isStatic,
        boolean unloaded,
        boolean error,
        List<DebugField> children) {

    public DebugField {
        // A null list becomes empty, so lookups never see null. List.copyOf also makes the list
        // unmodifiable and rejects null elements.
        children = children == null ? List.of() : List.copyOf(children);
    }

    /** The named child, or null. */
    public DebugField child(String name) {
        // When names repeat, the first child with that name wins.
        return children.stream().filter(c -> c.name().equals(name)).findFirst().orElse(null);
    }

    /** The rendered value of the named child, or null when it isn't there. */
    public String childValue(String name) {
        DebugField child = child(name);
        return child == null ? null : child.value();
    }
}
