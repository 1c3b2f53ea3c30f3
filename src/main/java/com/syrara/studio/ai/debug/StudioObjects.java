/*
 * Converts Studio debugger objects into DebugStop and DebugField values by calling their public
 * no-argument getters through reflection. stop reads the application, correlation id, processor
 * path and identifier, then the processor fields and the definitions. Each list goes through
 * fields and field, which recurse into inner elements up to a fixed depth and child count. Only
 * the definitions pass handles, so only their DataWeave accessors are recorded against their
 * paths.
 */
package com.syrara.studio.ai.debug;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Reads values out of live Anypoint Studio debugger objects through reflection.
 *
 * <p>A missing or failing method yields {@code null} or an empty list, never an exception.
 */
public final class StudioObjects {

    /** How deep nested values are read. */
    private static final int MAX_DEPTH = 12;

    /** How many children of one value are read. */
    private static final int MAX_CHILDREN = 500;

    private StudioObjects() {}

    /**
     * Reads the stopped processor out of Studio's {@code MuleMessageInfo}; DataWeave accessors of the
     * definitions are mapped to their paths in {@code handles}.
     */
    public static DebugStop stop(Object messageInfo, Map<String, Object> handles) {
        Object id = call(messageInfo, "getMuleMessageInfoId");
        Object processor = call(messageInfo, "getMessageProcessorInfo");
        return new DebugStop(
                string(call(messageInfo, "getAppName")),
                string(call(id, "getCorrelationId")),
                string(call(processor, "getPath")),
                string(call(processor, "getIdentifier")),
                fields(call(processor, "getFields"), 0, null),
                fields(call(messageInfo, "getDefinitions"), 0, handles));
    }

    /** Reads one value together with its loaded children. */
    public static DebugField field(Object definition, Map<String, Object> handles) {
        return field(definition, 0, handles);
    }

    private static DebugField field(Object definition, int depth, Map<String, Object> handles) {
        String accessor = string(call(definition, "getDwAccessor"));
        // Both the accessor and the path must be non-null, and a repeated accessor overwrites the
        // earlier path.
        if (handles != null && accessor != null) {
            Object path = call(definition, "getPath");
            if (path != null) {
                handles.put(accessor, path);
            }
        }
        Object modifiers = call(definition, "getModifiers");
        // Anything but an Integer modifier mask, including null from a failed call, reads as not
        // static.
        boolean isStatic = modifiers instanceof Integer m && (m & Modifier.STATIC) != 0;
        // The top level is depth 0, so values at depth 12 are kept but their children are not
        // read.
        List<DebugField> children = depth >= MAX_DEPTH
                ? List.of()
                : fields(call(definition, "getInnerElements"), depth + 1, handles);
        return new DebugField(
                string(call(definition, "getName")),
                string(call(definition, "getClassName")),
                string(call(definition, "getValue")),
                accessor,
                isStatic,
                Boolean.TRUE.equals(call(definition, "isHasUnloadedChildren")),
                Boolean.TRUE.equals(call(definition, "isError")),
                children);
    }

    private static List<DebugField> fields(Object list, int depth, Map<String, Object> handles) {
        // A null or non-collection result, which is what call returns on failure, gives an empty
        // list.
        if (!(list instanceof Collection<?> items)) {
            return List.of();
        }
        List<DebugField> out = new ArrayList<>();
        for (Object item : items) {
            // Null items are skipped without counting toward the 500 cap.
            if (out.size() == MAX_CHILDREN) {
                break;
            }
            if (item != null) {
                out.add(field(item, depth, handles));
            }
        }
        return out;
    }

    /** Calls a no-arg method on a Studio object, yielding {@code null} instead of throwing. */
    public static Object call(Object target, String method) {
        if (target == null) {
            return null;
        }
        try {
            // getMethod finds only public methods, inherited ones included; a missing method, an
            // access failure or an exception thrown inside the getter all end in null.
            Method m = target.getClass().getMethod(method);
            return m.invoke(target);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    private static String string(Object value) {
        return value == null ? null : value.toString();
    }
}
