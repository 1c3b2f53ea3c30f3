/*
 * Turns a debugger stop into bounded plain text for the model. render writes a header, then either
 * the processor XML or the error, then payload, attributes, vars and processor settings as
 * sections. field renders one expanded field the same way. Sections descend through children() and
 * line(), which recurse to MAX_DEPTH and cap both child count and value length, while visible()
 * and value() drop statics, noise and unreadable values throughout. The whole frame is cut at
 * MAX_CHARS and then masked.
 */
package com.syrara.studio.ai.debug;

import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the model sees of a debugger stop: where it stopped, the live event, the error if
 * there is one, the settings the processor ran with and, when available, the XML of the
 * processor. Every value is bounded and flagged where it is cut.
 */
public final class DebugSnapshot {

    /** The most text a snapshot sends. */
    public static final int MAX_CHARS = 30_000;

    /**
     * Per-value cap for attributes, vars, settings, error fields and single expanded fields. The
     * payload gets the larger MAX_PAYLOAD, and XML gets MAX_XML.
     */
    private static final int MAX_VALUE = 4_000;
    private static final int MAX_PAYLOAD = 12_000;
    private static final int MAX_XML = 6_000;
    /**
     * At most this many child lines per parent. The rest are counted, not written.
     */
    private static final int MAX_CHILDREN = 40;
    /**
     * How deep the tree is written. Below it only the count of fields is shown, with the
     * accessor to evaluate for a follow-up.
     */
    private static final int MAX_DEPTH = 3;

    /** The text the debugger sends for a field it could not read. */
    static final String INACCESSIBLE =
            "Field value is inaccessible and could not obtain it throught any public method.";

    /**
     * @param title      what the model sees this for: the processor and its flow
     * @param text       the frame, bounded
     * @param failed     the stop carries an error: a failure, not an ordinary stop
     * @param truncated  the frame was cut at {@link #MAX_CHARS}
     */
    public record Snapshot(String title, String text, boolean failed, boolean truncated) {}

    /**
     * The debugger qualifies a value it fetched through a method: the annotation is not
     * part of the value.
     *
     * For example:
     *  [Not accessible. Value obtained from method: public java.lang.String
     *  org.mule.runtime.extension.api.error.ErrorType.getIdentifier()]
     */
    private static final Pattern NOT_ACCESSIBLE = Pattern.compile(
            "\\s*\\[Not accessible\\. Value obtained from method: [^\\]]*\\]\\s*$");

    /** What the runtime prints for an object that has nothing to say about itself: class@hash. */
    private static final Pattern IDENTITY = Pattern.compile("^[\\w.$]+@[0-9a-f]{4,}$");
    /**
     * Matches the debugger's collection rendering, such as "size = 3". It is treated as a shape
     * and shown through the summary, not as content.
     */
    private static final Pattern SIZE = Pattern.compile("^size = (\\d+)$");
    // Fields that ride along with values and carry no event data. Leaving them out keeps
    // a field readable.
    private static final Set<String> NOISE = Set.of(
            "serialVersionUID", "lazyClientCertificateProvider", "TAB", "DOUBLE_TAB", "^mediaType");

    // Where a DataWeave failure's description starts repeating the script.
    private static final String EVALUATING = "\" evaluating expression: \"";
    // Error fields written by error() itself, or left out.
    private static final Set<String> ERROR_SHOWN = Set.of("errorType", "failingComponent", "description",
            "dslSource", "detailedDescription", "exception", "muleMessage", "errors", "suppressedErrors");

    /**
     * Only static helpers; no instances.
     */
    private DebugSnapshot() {}

    /**
     * The opening frame: where the message stopped, the live event, the error if there
     * is one and the settings the processor ran with. The text is masked by
     * {@code personal} when one is given.
     */
    public static Snapshot render(DebugStop stop, PersonalData personal) {
        return render(stop, personal, null);
    }

    /**
     * As {@link #render(DebugStop, PersonalData)}, with the processor's source as the
     * project has it. The source is added only when the error does not already carry the
     * XML of the failing component.
     */
    public static Snapshot render(DebugStop stop, PersonalData personal,
                                  ProcessorSource.Located source) {
        StringBuilder out = new StringBuilder();
        String title = processorLabel(stop);

        out.append("STOPPED AT: ").append(title).append('\n');
        out.append("Flow: ").append(stop.flowName())
                .append(" (processor path ").append(stop.processorPath()).append(")\n");
        out.append("App: ").append(stop.app());
        if (stop.correlationId() != null) out.append(" · correlation ID ").append(stop.correlationId());
        out.append('\n');

        DebugField error = stop.error();
        // The project XML is added only when the error has no dslSource, so the processor's XML is
        // not written twice. With no error at all, a given source is always added.
        if (source != null && (error == null || value(error.child("dslSource")) == null)) {
            out.append("\nXML OF THE PROCESSOR (").append(source.path())
                    .append(" line ").append(source.line())
                    .append(source.truncated() ? ", cut" : "").append("):\n");
            block(out, source.xml(), 1);
        }

        // Error first, then the event, then settings. Each section is skipped when its field is
        // absent.
        if (error != null) error(out, error);
        section(out, "PAYLOAD", stop.field("payload"), MAX_PAYLOAD);
        section(out, "ATTRIBUTES", stop.field("attributes"), MAX_VALUE);
        section(out, "VARIABLES", stop.field("vars"), MAX_VALUE);
        DebugField settings = stop.processorNode();
        if (settings != null) section(out, "PROCESSOR SETTINGS, AS THE RUNTIME EVALUATED THEM", settings, MAX_VALUE);

        // The root ID is written only when it differs from the correlation ID already on the App
        // line.
        String rootId = value(stop.field("rootId"));
        if (rootId != null && !rootId.equals(stop.correlationId())) {
            out.append("\nRoot ID: ").append(rootId).append('\n');
        }

        String text = out.toString();
        // The cut is measured on the unmasked text, and the note is appended after it. The final
        // text can therefore be longer than MAX_CHARS by the note, and its length can change again
        // under masking.
        boolean truncated = text.length() > MAX_CHARS;
        if (truncated) {
            text = text.substring(0, MAX_CHARS)
                    + "\n(cut here: the event is longer than one message allows;"
                    + " evaluate specific values instead)";
        }
        if (personal != null) text = personal.mask(text);
        // failed is set whenever an error field exists, whatever it holds.
        return new Snapshot(title + " in " + stop.flowName(), text, error != null, truncated);
    }

    /** One field and everything below it, rendered the way the frame renders fields. */
    public static String field(DebugField field) {
        StringBuilder out = new StringBuilder();
        // section opens with a newline; strip removes it and the trailing one, so the answer
        // starts with the FIELD header.
        section(out, "FIELD " + field.name(), field, MAX_VALUE);
        return out.toString().strip();
    }

    /** The processor type with its doc:name, e.g. "set-payload \"main-response\"". */
    public static String processorLabel(DebugStop stop) {
        String name = stop.docName();
        String type = stop.processorType() == null ? "processor" : stop.processorType();
        // A null or blank doc:name falls back to the type alone, e.g. "set-payload". With no type
        // reported, the label is "processor".
        return name == null || name.isBlank() ? type : type + " \"" + name + "\"";
    }

    // ---- the failure ---------------------------------------------------------------

    private static void error(StringBuilder out, DebugField error) {
        // A missing error type is written as "(type not reported)", so a failure always opens with
        // its ERROR line.
        out.append("\nERROR: ").append(orNotReported(value(error.child("errorType")))).append('\n');
        String failing = value(error.child("failingComponent"));
        if (failing != null) out.append("Failing component: ").append(failing).append('\n');
        // The description first, then the detailed description, then the exception.
        String description = value(error.child("description"));
        if (description == null) description = value(error.child("detailedDescription"));
        if (description == null) description = value(error.child("exception"));
        String xml = value(error.child("dslSource"));
        // A DataWeave failure reads "...\" evaluating expression: \"<the whole script>\"".
        // Studio sends the script a second time in dslSource. Once is enough.
        if (description != null && xml != null) {
            // Example: a description of the form 'Cannot coerce "a" evaluating expression:
            // "payload.x"' keeps everything up to and including the quote before the marker, then
            // adds the note. A marker at index 0 is left alone.
            int script = description.indexOf(EVALUATING);
            if (script > 0) description = description.substring(0, script + 1)
                    + " (the script is in the XML below)";
        }
        if (description != null) {
            out.append("Description:\n");
            block(out, cap(description, MAX_VALUE), 1);
        }
        // Error fields not in ERROR_SHOWN that are still visible are written as ordinary lines at
        // depth 1.
        for (DebugField child : visible(error)) {
            if (ERROR_SHOWN.contains(child.name())) continue;
            line(out, child, 1, MAX_VALUE);
        }
        if (xml != null) {
            out.append("XML of the failing component:\n");
            // The XML comes last, so the description's note pointing below it holds.
            block(out, cap(xml, MAX_XML), 1);
        }
    }

    // ---- a section: the payload, the attributes, the vars --------------------------

    private static void section(StringBuilder out, String title, DebugField field, int maxValue) {
        if (field == null) return;
        // The header carries the accessor and a summary, e.g. "PAYLOAD [payload] —
        // application/json, String".
        out.append('\n').append(title).append(accessor(field)).append(summary(field)).append('\n');
        String value = value(field);
        List<DebugField> children = visible(field);
        // A payload backed by bytes is a field with a rendered value: the value IS the
        // content, and the children of the object around it are its metadata.
        boolean text = value != null && !SIZE.matcher(value).matches() && !isDump(value, field);
        if (text && value.isEmpty()) {
            out.append("  (empty)\n");
        } else if (text && (children.isEmpty() || isStream(field))) {
            // A stream shows its value even when it has children, since the children describe the
            // wrapper and not the content.
            block(out, cap(value, maxValue), 1);
        } else if (children.isEmpty()) {
            // Non-text without children: a size line or dump is printed as is, and a null value
            // prints a placeholder.
            out.append(value == null ? "  (no value)\n" : "  " + value + "\n");
        } else {
            children(out, children, 1, maxValue);
        }
        // An unloaded field points the model at expand_field with the accessor that
        // DebugTools.expand takes.
        if (field.unloaded()) out.append("  (more not loaded: expand_field ")
                .append(field.accessor()).append(")\n");
    }

    private static void children(StringBuilder out, List<DebugField> children, int depth, int maxValue) {
        int shown = 0;
        for (DebugField child : children) {
            // Checked before writing, so exactly MAX_CHILDREN lines appear: 55 children give 40
            // lines and "… 15 more".
            if (shown == MAX_CHILDREN) {
                out.append(indent(depth)).append("… ").append(children.size() - MAX_CHILDREN)
                        .append(" more\n");
                return;
            }
            line(out, child, depth, maxValue);
            shown++;
        }
    }

    /** One field as a line under its parent: "name [accessor] = value", or its summary. */
    private static void line(StringBuilder out, DebugField raw, int depth, int maxValue) {
        // A two-child key/value map entry becomes one named field; anything else is written as it
        // came.
        DebugField field = entry(raw);
        if (field == null) field = raw;
        String value = value(field);
        List<DebugField> children = visible(field);

        out.append(indent(depth)).append(field.name()).append(accessor(field));
        // Multiline text goes into an indented block one level deeper. A dump is never treated as
        // text, even when it spans lines.
        if (value != null && value.contains("\n") && !isDump(value, field)) {
            out.append(":\n");
            block(out, cap(value, maxValue), depth + 1);
        } else if (value == null || value.isEmpty() || isDump(value, field) || SIZE.matcher(value).matches()) {
            // A field with no usable inline value shows its summary instead, with " (empty)" added
            // only for an empty string.
            out.append(summary(field)).append(value != null && value.isEmpty() ? " (empty)" : "").append('\n');
        } else {
            out.append(" = ").append(cap(value, maxValue)).append('\n');
        }
        if (field.unloaded()) {
            out.append(indent(depth + 1)).append("(not loaded: expand_field ")
                    .append(field.accessor()).append(")\n");
        } else if (!children.isEmpty()) {
            // Past the depth only the count is written, with the accessor to evaluate.
            if (depth >= MAX_DEPTH) {
                // Top-level sections start at depth 1, so lines reach depths 1 to 3, and the
                // children of a depth-3 line are only counted.
                out.append(indent(depth + 1)).append("(").append(children.size())
                        .append(" fields not shown")
                        .append(field.accessor() == null ? "" : "; evaluate " + field.accessor())
                        .append(")\n");
            } else {
                children(out, children, depth + 1, maxValue);
            }
        }
    }

    /**
     * A map entry Studio sends as {key, value}, squeezed to one field named by its key.
     * The entry's own accessor is kept when it has one, otherwise the value's.
     */
    private static DebugField entry(DebugField field) {
        DebugField key = field.child("key");
        DebugField value = field.child("value");
        // The entry needs exactly two children and a non-null key text. A map value with extra
        // fields, or with a null key, is not squeezed.
        if (key == null || value == null || field.children().size() != 2 || key.value() == null) {
            return null;
        }
        // Example: an entry with key "id" and value "42" becomes the line "id = 42". It keeps the
        // value's type, children and load state, and isStatic is always false.
        return new DebugField(key.value(), value.type(), value.value(),
                field.accessor() != null ? field.accessor() : value.accessor(),
                false, value.unloaded(), value.error(), value.children());
    }

    /** Fields a reader wants to see: no statics, no noise and no values the debugger could not read. */
    static List<DebugField> visible(DebugField field) {
        // NOISE is matched by name here, which hides ^mediaType from listings while summary still
        // reads it through childValue.
        return field.children().stream()
                .filter(c -> !c.isStatic())
                .filter(c -> !NOISE.contains(c.name()))
                .filter(c -> !INACCESSIBLE.equals(c.value()))
                .toList();
    }

    /** What a field is, in one line: media type, class, shape. */
    private static String summary(DebugField field) {
        StringBuilder out = new StringBuilder();
        String mediaType = field.childValue("^mediaType");
        if (mediaType != null && !mediaType.isBlank()) out.append(mediaType);
        String type = shortType(field.type());
        if (type != null) out.append(out.length() == 0 ? "" : ", ").append(type);
        String value = field.value();
        // The value is stripped before matching here, unlike the unstripped checks in section and
        // line.
        Matcher size = value == null ? null : SIZE.matcher(value.strip());
        if (size != null && size.matches()) {
            out.append(out.length() == 0 ? "" : ", ").append(size.group(1)).append(" entries");
        }
        // Only a stream that is not a CursorStreamProvider gets the warning. A
        // CursorStreamProvider counts as a stream for layout but gets no warning.
        if (isStream(field) && !field.type().contains("CursorStreamProvider")) {
            out.append(", a stream that can be read only once: evaluating payload would consume it");
        }
        // Example result: " — application/json, ArrayList, 3 entries". It is empty when nothing is
        // known.
        return out.length() == 0 ? "" : " — " + out;
    }

    private static boolean isStream(DebugField field) {
        if (field.type() == null) return false;
        return field.type().contains("CursorStreamProvider")
                || field.type().contains("InputStream");
    }

    /**
     * A toString() the runtime printed instead of a content: a class name and an
     * identity hash, or the class name opening a rendering of its own fields.
     */
    private static boolean isDump(String value, DebugField field) {
        // A dump has one of two shapes. It is either an identity string matching IDENTITY, or a
        // value starting with the type name or a newline on a non-stream field that has visible
        // children to show instead.
        String v = value.strip();
        if (IDENTITY.matcher(v).matches()) return true;
        String type = field.type();
        return type != null && !type.isEmpty() && !visible(field).isEmpty()
                && (v.startsWith(type) || v.startsWith("\n"))
                && !isStream(field);
    }

    /** The value as the runtime sent it, without the note it qualifies a method lookup with. */
    static String value(DebugField field) {
        // Unreadable values become null, so callers treat them like missing ones.
        if (field == null || field.value() == null || INACCESSIBLE.equals(field.value())) return null;
        // Only the trailing note is removed. A value that is only the note becomes an empty
        // string.
        return NOT_ACCESSIBLE.matcher(field.value()).replaceFirst("");
    }

    private static String accessor(DebugField field) {
        // A blank accessor is omitted, so the line reads "name = value".
        return field.accessor() == null || field.accessor().isBlank() ? "" : " [" + field.accessor() + "]";
    }

    /** The class name without its package and enclosing classes. */
    private static String shortType(String type) {
        if (type == null || type.isBlank()) return null;
        // lastIndexOf gives -1 when the character is absent, so +1 keeps the whole string.
        // "a.b.Outer$Inner" gives "Inner", and "String" stays "String".
        String bare = type.substring(type.lastIndexOf('.') + 1);
        return bare.substring(bare.lastIndexOf('$') + 1);
    }

    private static void block(StringBuilder out, String text, int depth) {
        // After strip removes the outer blank lines, the limit -1 keeps the inner empty lines.
        // Each line is indented two spaces per depth.
        for (String line : text.strip().split("\n", -1)) out.append(indent(depth)).append(line).append('\n');
    }

    /** Cuts a value at the limit and says how much was left out: the cut is labeled, never silent. */
    private static String cap(String text, int max) {
        // Example: 4,010 characters with a max of 4,000 keep 4,000 and add " … (cut, 10 more
        // characters)".
        return text.length() <= max ? text
                : text.substring(0, max) + " … (cut, " + (text.length() - max) + " more characters)";
    }

    private static String indent(int depth) {
        return "  ".repeat(depth);
    }

    private static String orNotReported(String text) {
        return text == null || text.isBlank() ? "(type not reported)" : text;
    }
}
