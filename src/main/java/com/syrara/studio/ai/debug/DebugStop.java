/*
 * Holds one debugger stop parsed from its JSON message. fromJson maps the app name, the
 * correlation ID inside messageId, the processor's path, identifier and fields, and the event
 * definitions into DebugField trees. Lookups then split the definitions into event fields, found
 * by name, and the processor's runtime settings, which are the first definition outside
 * EVENT_FIELDS. Doc attributes such as doc:name are read from the processor's own fields instead.
 */
package com.syrara.studio.ai.debug;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Where the message stopped, and what it carried: the processor's fields and the
 * fields of the event, as trees the debugger expanded before sending.
 */
public record DebugStop(
        String app,
        String correlationId,
        String processorPath,
        String processorType,
        List<DebugField> processorFields,
        List<DebugField> fields) {

    private static final ObjectMapper JSON = new ObjectMapper();

    /** The fields that came with the event, not with the processor. */
    private static final Set<String> EVENT_FIELDS = Set.of(
            "payload", "attributes", "vars", "error", "rootId", "correlationId");

    public DebugStop {
        // Both lists become unmodifiable and never null, so lookups need no null checks.
        processorFields = processorFields == null ? List.of() : List.copyOf(processorFields);
        fields = fields == null ? List.of() : List.copyOf(fields);
    }

    /** The named field of the event, or null. */
    public DebugField field(String name) {
        return fields.stream().filter(f -> f.name().equals(name)).findFirst().orElse(null);
    }

    /** The first field that is not part of the event: the processor's runtime settings, or null. */
    public DebugField processorNode() {
        // Depends on the order the definitions arrive in: only the first non-event field is taken,
        // and any later ones are ignored here.
        return fields.stream()
                .filter(f -> !EVENT_FIELDS.contains(f.name()))
                .findFirst()
                .orElse(null);
    }

    public DebugField error() {
        return field("error");
    }

    /** The processor's {@code doc:name}. */
    public String docName() {
        return setting("doc:name");
    }

    public String docId() {
        return setting("doc:id");
    }

    /**
     * The flow the processor sits in, cut from its path at the first marker that starts
     * after the flow name itself.
     */
    public String flowName() {
        if (processorPath == null) return null;
        int end = processorPath.length();
        // The earliest marker wins, and a marker at index 0 is skipped. For example,
        // "main/errorHandler/0/processors/1" gives "main".
        for (String marker : new String[] {"/processors/", "/errorHandler/", "/route/"}) {
            int at = processorPath.indexOf(marker);
            if (at > 0 && at < end) end = at;
        }
        return processorPath.substring(0, end);
    }

    private String setting(String name) {
        // The first processor field with that name supplies the value. An absent setting gives
        // null.
        return processorFields.stream()
                .filter(f -> f.name().equals(name))
                .findFirst()
                .map(DebugField::value)
                .orElse(null);
    }

    /** JSON wire shape: {@code { "appName", "messageId", "processor": {path,
     *  identifier, fields}, "definitions": [field, ...] }}. */
    public static DebugStop fromJson(String json) throws Exception {
        JsonNode root = JSON.readTree(json);
        JsonNode processor = root.path("processor");
        // The correlation ID is read from the correlationId member inside the messageId object,
        // not from the top level.
        return new DebugStop(
                text(root, "appName"),
                text(root.path("messageId"), "correlationId"),
                text(processor, "path"),
                text(processor, "identifier"),
                fields(processor.path("fields")),
                fields(root.path("definitions")));
    }

    public static DebugField fieldFromJson(JsonNode node) {
        // The static flag is the STATIC bit of the Java modifiers integer. A missing modifiers
        // value counts as 0, meaning not static.
        return new DebugField(
                text(node, "name"),
                text(node, "className"),
                text(node, "value"),
                text(node, "dwAccessor"),
                (node.path("modifiers").asInt(0) & Modifier.STATIC) != 0,
                node.path("hasUnloadedChildren").asBoolean(false),
                node.path("error").asBoolean(false),
                fields(node.path("children")));
    }

    private static List<DebugField> fields(JsonNode array) {
        List<DebugField> out = new ArrayList<>();
        // Entries without a name are dropped. A missing or non-array node yields an empty list,
        // since path() never returns null.
        if (array.isArray()) for (JsonNode node : array) {
            if (node.has("name")) out.add(fieldFromJson(node));
        }
        return out;
    }

    private static String text(JsonNode node, String key) {
        JsonNode value = node.path(key);
        // Missing and JSON null both map to null. Other nodes render through asText, so numbers
        // become their text.
        return value.isMissingNode() || value.isNull() ? null : value.asText();
    }
}
