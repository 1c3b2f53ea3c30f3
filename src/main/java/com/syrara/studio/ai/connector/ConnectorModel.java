/*
 * Reduces a connector's extension model, given as a JSON tree, to the few parts needed to write
 * its XML: the DSL prefix and namespace, the components it adds with their parameters, and its
 * error types. parse walks the model once: each configuration's connection providers, operations
 * and sources first, then the model-level providers, operations, sources and constructs, then the
 * error list. Every component's parameters are resolved to a written form by parameter, which
 * needs the prefix for child element names. Element names come from hyphenize and suffixed, and
 * descriptions are cut to their first sentence by firstSentence.
 */
package com.syrara.studio.ai.connector;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * What a connector can do, boiled down from its extension model. The model itself is vast; this
 * keeps only a handful of its parts.
 */
public record ConnectorModel(
        String name,
        String version,
        String prefix,
        String namespace,
        Map<String, Component> components,
        Set<String> errors) {

    /**
     * Joins with a single space, so a model with an empty version ends with a trailing space.
     */
    public String label() {
        return name + ' ' + version;
    }

    /**
     * The namespaces behind this connector's own error types, leaving out MULE.
     */
    public Set<String> errorNamespaces() {
        // A LinkedHashSet keeps the first-seen order of namespaces and drops repeats.
        Set<String> out = new LinkedHashSet<>();
        for (String error : errors) {
            // Takes the text before the first colon; with no colon indexOf gives -1, clamped to 0,
            // so the namespace is empty and skipped. For example "HTTP:CONNECTIVITY" yields
            // "HTTP".
            String namespace = error.substring(0, Math.max(0, error.indexOf(':')));
            if (!namespace.isEmpty() && !namespace.equals("MULE")) {
                out.add(namespace);
            }
        }
        return out;
    }

    /** One DSL element the connector adds: an operation, a config, and so on. */
    public record Component(
            Kind kind,
            String element,
            String description,
            /** The configuration an operation runs under, as an element name. */
            String config,
            List<Parameter> parameters,
            List<String> errors) {}

    public enum Kind {
        CONFIG("config"),
        CONNECTION("connection"),
        OPERATION("operation"),
        SOURCE("source"),
        /** A scope or a router: an operation the flow wraps other components with. */
        CONSTRUCT("scope or router");

        public final String label;

        Kind(String label) {
            this.label = label;
        }
    }

    /**
     * One thing a flow gives a component, and how it is written: an attribute, a child element, or
     * - for the parameters of a nested group - inside a child element.
     */
    public record Parameter(
            String name,
            String form,
            boolean attribute,
            boolean infrastructure,
            boolean required,
            String defaultValue,
            boolean expressions,
            List<String> values,
            String description) {}

    // ---------- Loading ----------

    private static final Set<String> SIMPLE_TYPES = Set.of(
            "String", "Boolean", "Number", "DateTime", "Date", "Time",
            "LocalDateTime", "LocalDate", "LocalTime");
    /**
     * Longest description kept, ellipsis included.
     */
    private static final int DESCRIPTION_LIMIT = 160;

    /** Parses an extension model, bare or wrapped in an <code>extensionModel</code> field. */
    static ConnectorModel parse(JsonNode root) {
        // path on missing fields returns a missing node, so an absent part reads as empty text or
        // an empty loop rather than failing.
        JsonNode model = root.has("extensionModel") ? root.get("extensionModel") : root;
        JsonNode dsl = model.path("xmlDsl");
        String prefix = dsl.path("prefix").asText();
        Map<String, Component> components = new LinkedHashMap<>();
        for (JsonNode config : model.path("configurations")) {
            // The config's element name is worked out once here because its connections,
            // operations and sources record it as the configuration they run under.
            String element = suffixed(config.path("name").asText(), "config");
            // Config components have no enclosing configuration, hence the null.
            add(components, component(Kind.CONFIG, element, config, null, prefix));
            for (JsonNode provider : config.path("connectionProviders")) {
                add(components, component(Kind.CONNECTION,
                        suffixed(provider.path("name").asText(), "connection"), provider, element, prefix));
            }
            // Config-scoped components are added before the model-level ones below, so under add's
            // first-wins rule a config's operation keeps its element name when a global one shares
            // it.
            addAll(components, config.path("operations"), Kind.OPERATION, element, prefix);
            addAll(components, config.path("messageSources"), Kind.SOURCE, element, prefix);
        }
        for (JsonNode provider : model.path("connectionProviders")) {
            add(components, component(Kind.CONNECTION,
                    suffixed(provider.path("name").asText(), "connection"), provider, null, prefix));
        }
        addAll(components, model.path("operations"), Kind.OPERATION, null, prefix);
        addAll(components, model.path("messageSources"), Kind.SOURCE, null, prefix);
        addAll(components, model.path("constructs"), Kind.CONSTRUCT, null, prefix);
        Set<String> errors = new LinkedHashSet<>();
        for (JsonNode error : model.path("errors")) {
            errors.add(error.path("error").asText());
        }
        return new ConnectorModel(
                model.path("name").asText(),
                model.path("version").asText(),
                prefix,
                dsl.path("namespace").asText(),
                components,
                errors);
    }

    /**
     * Element names come from hyphenize alone, with no suffix, unlike configs and connections.
     */
    private static void addAll(Map<String, Component> into, JsonNode models, Kind kind, String config,
            String prefix) {
        for (JsonNode model : models) {
            add(into, component(kind, hyphenize(model.path("name").asText()), model, config, prefix));
        }
    }

    private static void add(Map<String, Component> into, Component component) {
        // Keyed by element name; a later component with the same element is dropped, not merged.
        into.putIfAbsent(component.element(), component);
    }

    /**
     * Collects the component's own parameters and those of its success and error callbacks; for each
     * group and name, the first one found wins.
     */
    private static Component component(
            Kind kind, String element, JsonNode model, String config, String prefix) {
        // Keys are the nested group's element name, or the text "null" for ungrouped parameters, a
        // colon, then the parameter name, so one name may appear once per group.
        Map<String, Parameter> collected = new LinkedHashMap<>();
        Iterator<JsonNode> holders =
                List.of(model, model.path("successCallback"), model.path("errorCallback")).iterator();
        while (holders.hasNext()) {
            JsonNode holder = holders.next();
            for (JsonNode group : holder.path("parameterGroupModels")) {
                // Only groups shown in the DSL get a nesting element; spaces are removed before
                // hyphenizing, so a group "Advanced Settings" becomes "advanced-settings".
                String nestedIn = group.path("showInDsl").asBoolean()
                        ? hyphenize(group.path("name").asText().replace(" ", ""))
                        : null;
                for (JsonNode parameter : group.path("parameters")) {
                    collected.putIfAbsent(
                            nestedIn + ':' + parameter.path("name").asText(),
                            parameter(parameter, nestedIn, prefix));
                }
            }
        }
        List<String> errors = new ArrayList<>();
        model.path("errors").forEach(error -> errors.add(error.asText()));
        return new Component(
                kind,
                element,
                firstSentence(model.path("description").asText()),
                config,
                new ArrayList<>(collected.values()),
                errors);
    }

    /**
     * The branches below are checked in order, so earlier rules win: config-ref is always an
     * attribute, a nested parameter is always inside its group's element even if simple, and
     * infrastructure beats content.
     */
    private static Parameter parameter(JsonNode model, String nestedIn, String prefix) {
        String name = model.path("name").asText();
        JsonNode type = model.path("type");
        boolean infrastructure = model.path("modelProperties").has(
                "org.mule.runtime.extension.api.property.InfrastructureParameterModelProperty");
        String role = model.path("role").asText();
        boolean content = role.equals("CONTENT") || role.equals("PRIMARY_CONTENT")
                || model.path("layoutModel").path("text").asBoolean();
        // Scalar types and any enumerated type can be written inline as an attribute.
        boolean simple = SIMPLE_TYPES.contains(type.path("type").asText())
                || type.path("annotations").has("enum");
        boolean canBeReference = model.path("dslConfiguration").path("allowsReferences").asBoolean();
        // Built once because the content, reference and fallback branches all use it; for prefix
        // "http" and name "requestBody" it is "child element <http:request-body>".
        String child = "child element <" + prefix + ':' + hyphenize(name) + '>';

        String form;
        boolean attribute;
        if (name.equals("config-ref")) {
            form = "attribute";
            attribute = true;
        } else if (nestedIn != null) {
            form = "inside child element <" + prefix + ':' + nestedIn + '>';
            attribute = false;
        } else if (infrastructure) {
            form = "standard Mule element";
            attribute = false;
        } else if (content) {
            form = child;
            attribute = false;
        } else if (simple) {
            form = "attribute";
            attribute = true;
        } else if (canBeReference) {
            form = "attribute naming a global element, or " + child;
            attribute = true;
        } else {
            form = child;
            attribute = false;
        }
        List<String> values = new ArrayList<>();
        type.path("annotations").path("enum").path("values").forEach(value -> values.add(value.asText()));
        // get rather than path, so an absent default and an explicit JSON null both become a null
        // default.
        JsonNode defaultValue = model.get("defaultValue");
        return new Parameter(
                name,
                form,
                attribute,
                infrastructure,
                model.path("required").asBoolean(),
                (defaultValue == null || defaultValue.isNull()) ? null : defaultValue.asText(),
                !model.path("expressionSupport").asText().equals("NOT_SUPPORTED"),
                values,
                firstSentence(model.path("description").asText()));
    }

    /**
     * The element name for a DSL name: camel-case words in lowercase, joined by hyphens.
     */
    public static String hyphenize(String name) {
        // A hyphen goes before an uppercase letter that follows a lowercase letter or digit, or
        // that ends an uppercase run before a lowercase letter, and never right after a hyphen or
        // underscore already written. For example "maxConnections" gives "max-connections",
        // "HTTPListener" gives "http-listener", and "s3Bucket" gives "s3-bucket".
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            char last = out.isEmpty() ? '-' : out.charAt(out.length() - 1);
            if (Character.isUpperCase(c) && i > 0 && last != '-' && last != '_') {
                char previous = name.charAt(i - 1);
                boolean nextIsLower = i + 1 < name.length() && Character.isLowerCase(name.charAt(i + 1));
                if (Character.isLowerCase(previous)
                        || Character.isDigit(previous)
                        || (Character.isUpperCase(previous) && nextIsLower)) {
                    out.append('-');
                }
            }
            out.append(Character.toLowerCase(c));
        }
        // Each character was already lowercased; this final pass lowercases with the root locale
        // so the result does not depend on the machine's language settings.
        return out.toString().toLowerCase(Locale.ROOT);
    }

    /**
     * The element name for a DSL name with the suffix appended, unless it is the suffix already or
     * ends with it.
     */
    private static String suffixed(String name, String suffix) {
        String element = hyphenize(name);
        // For example "listener" gives "listener-config", while "config" and "listenerConfig" give
        // "config" and "listener-config" unchanged.
        return (element.equals(suffix) || element.endsWith("-" + suffix)) ? element : element + '-' + suffix;
    }

    private static String firstSentence(String html) {
        // Strips tags and collapses whitespace, so "Sends a <b>message</b>.  More." becomes "Sends
        // a message. More." before the cut.
        String clean = html == null ? "" : html.replaceAll("<[^>]+>", "").replaceAll("\\s+", " ").trim();
        int end = clean.indexOf(". ");
        // Cuts after the first period followed by a space; end must be above 0, so text opening
        // with ". " is kept whole. Without such a break the whole text is used.
        String sentence = end > 0 ? clean.substring(0, end + 1) : clean;
        // Over 160 characters, the first 159 are kept plus an ellipsis, giving exactly 160.
        return sentence.length() > DESCRIPTION_LIMIT ? sentence.substring(0, DESCRIPTION_LIMIT - 1) + '…' : sentence;
    }
}
