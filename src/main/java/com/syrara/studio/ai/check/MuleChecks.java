/*
 * Checks a Mule project for mistakes in its XML configs, property files and pom.xml, where the
 * project is held as a map from relative path to text. snapshot builds that map from the project
 * listing plus pending edits. check then parses pom.xml and every config, merges names and
 * property keys across all configs, and runs the per-file checks against those merged sets.
 * ConfigFile gathers each config's facts in a single SAX pass, so the checks never walk the XML
 * again. introduced keeps only problems absent before an edit, and describe renders a capped list
 * of them.
 */
package com.syrara.studio.ai.check;

import com.syrara.studio.ai.edit.ChangeSet;
import com.syrara.studio.ai.edit.FileChange;
import com.syrara.studio.ai.edit.ProjectFiles;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public final class MuleChecks {

    private static final String MULE_NS = "http://www.mulesoft.org/schema/mule/";
    private static final String CORE_NS = MULE_NS + "core";
    private static final String DOC_NS = MULE_NS + "documentation";
    private static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";
    /**
     * Config XML is recognised by prefix under these folders, including nested subfolders.
     */
    private static final List<String> CONFIG_DIRS = List.of("src/main/mule", "src/test/munit");
    /**
     * Both main and test resources count, so a file= or placeholder may be satisfied by a test
     * resource as well.
     */
    private static final List<String> RESOURCE_DIRS = List.of("src/main/resources", "src/test/resources");
    /**
     * Cap on entries requested per directory from ProjectFiles.list in snapshot.
     */
    private static final int LIST_LIMIT = 2000;
    /**
     * Most problems listed by describe before the rest are summarised as a count.
     */
    private static final int REPORT_LIMIT = 15;

    private MuleChecks() {
    }

    /**
     * Decides which paths have their content read into a snapshot: pom.xml, any .xml under a
     * config folder, the types file, and property or YAML files under a resource folder. For
     * example "src/main/mule/sub/api.xml" is watched, "src/main/mule/notes.txt" is not.
     */
    public static boolean watches(String path) {
        return path.equals("pom.xml") || isConfig(path) || path.equals("src/main/resources/application-types.xml")
                || isPropertyFile(path);
    }

    /**
     * The extension test is case-insensitive, so "App.YAML" counts as a property file.
     */
    private static boolean isPropertyFile(String path) {
        String lower = path.toLowerCase(Locale.ROOT);
        return under(path, RESOURCE_DIRS) && (lower.endsWith(".properties") || lower.endsWith(".yaml") || lower.endsWith(".yml"));
    }

    private static boolean isConfig(String path) {
        return path.toLowerCase(Locale.ROOT).endsWith(".xml") && under(path, CONFIG_DIRS);
    }

    /**
     * The "/" appended to each folder stops "src/main/resources-old/x" from matching
     * "src/main/resources".
     */
    private static boolean under(String path, List<String> dirs) {
        return dirs.stream().anyMatch(dir -> path.startsWith(dir + "/"));
    }

    /**
     * Returns path to content, sorted by path, for the project as it would be after the pending
     * changes. Watched files carry their text; every other resource file maps to "" so check can
     * still see that it exists.
     */
    public static Map<String, String> snapshot(ProjectFiles files, ChangeSet changes) throws Exception {
        Map<String, String> out = new TreeMap<>();
        // pom.xml is always asked for; if read returns null it is simply absent from the result.
        List<String> paths = new ArrayList<>(List.of("pom.xml"));
        for (String dir : Stream.concat(CONFIG_DIRS.stream(), RESOURCE_DIRS.stream()).toList()) {
            paths.addAll(files.list(dir, LIST_LIMIT));
        }
        for (String path : paths) {
            if (watches(path)) {
                String content = files.read(path);
                if (content != null) {
                    out.put(path, content);
                }
            } else if (under(path, RESOURCE_DIRS)) {
                // Unwatched resources are recorded without reading them, because only their
                // existence matters, for example as the target of a file= attribute.
                out.put(path, "");
            }
        }
        // Pending changes are applied over the listing, so an edited file's new text replaces what
        // was read from disk and a new file appears even if the listing missed it. A change whose
        // after() is null is skipped.
        if (changes != null) {
            for (FileChange change : changes.all()) {
                if (change.after() == null) {
                    continue;
                }
                if (watches(change.path())) {
                    out.put(change.path(), change.after());
                } else if (under(change.path(), RESOURCE_DIRS)) {
                    out.put(change.path(), "");
                }
            }
        }
        return out;
    }

    /**
     * Matches problems only by key, so a problem that merely moved but kept its key is not
     * reported again. Every after-problem with an unseen key is kept, in after's order.
     */
    public static List<Problem> introduced(List<Problem> before, List<Problem> after) {
        Set<String> known = new HashSet<>();
        before.forEach(problem -> known.add(problem.key()));
        return after.stream().filter(problem -> !known.contains(problem.key())).toList();
    }

    /**
     * Formats one "- " line per problem up to REPORT_LIMIT. With 20 problems it prints 15 lines
     * and then "- and 5 more".
     */
    public static String describe(List<Problem> problems) {
        StringBuilder out = new StringBuilder();
        problems.stream().limit(REPORT_LIMIT).forEach(problem ->
                out.append("- ").append(problem).append('\n'));
        if (problems.size() > REPORT_LIMIT) {
            out.append("- and ").append(problems.size() - REPORT_LIMIT).append(" more\n");
        }
        return out.toString();
    }

    /**
     * One recorded occurrence in a config: what labels where it came from (an element or attribute
     * name), value is the raw text and line is the parser's line, or 0 when unknown.
     */
    private record Use(String what, String value, int line) {
    }

    /**
     * An element in a Mule namespace other than core or doc. depth counts from 1 at the root,
     * parentUri is the enclosing element's namespace, and attributes holds only the local names of
     * unqualified attributes.
     */
    private record ElementUse(String uri, String localName, String parentUri, int depth,
                              int line, List<String> attributes) {
    }

    /**
     * Without a catalog the connector maps stay empty and checkSchemas returns at once, so
     * component, schema and connector error-type checks do nothing.
     */
    public static List<Problem> check(Map<String, String> project) {
        return check(project, null);
    }

    public static List<Problem> check(Map<String, String> project, com.syrara.studio.ai.connector.ConnectorCatalog connectors) {
        // Final dedupe by Problem.key(); the linked map keeps the first problem per key in
        // discovery order.
        Map<String, Problem> problems = new LinkedHashMap<>();
        List<Problem> found = new ArrayList<>();
        // pom is null when pom.xml is missing or unparsable; that disables both the catalog lookup
        // and the dependency hint in checkNamespaces.
        Pom pom = project.containsKey("pom.xml") ? Pom.parse(project.get("pom.xml"), found) : null;
        Map<String, com.syrara.studio.ai.connector.ConnectorModel> byNamespace = new HashMap<>();
        Map<String, com.syrara.studio.ai.connector.ConnectorModel> byErrorNamespace = new HashMap<>();
        Map<String, java.nio.file.Path> schemas = new HashMap<>();
        // Builds lookups from the catalog entries matching the POM. putIfAbsent means the first
        // model for a namespace or error namespace wins.
        if (connectors != null && pom != null) {
            for (com.syrara.studio.ai.connector.ConnectorCatalog.Entry entry : connectors.forPom(project.get("pom.xml"))) {
                com.syrara.studio.ai.connector.ConnectorModel model = entry.model();
                if (model == null) {
                    continue;
                }
                byNamespace.putIfAbsent(model.namespace(), model);
                model.errorNamespaces().forEach(namespace -> byErrorNamespace.putIfAbsent(namespace, model));
                java.nio.file.Path schema = connectors.schema(entry.dependency());
                // MUnit namespaces never get a schema, so their elements are never passed to
                // ModuleSchemas.
                if (schema != null && !MUNIT_NAMESPACES.contains(model.namespace())) {
                    schemas.putIfAbsent(model.namespace(), schema);
                }
            }
        }
        Set<String> properties = new HashSet<>();
        Set<String> resources = new HashSet<>();
        List<ConfigFile> configs = new ArrayList<>();
        for (Map.Entry<String, String> file : project.entrySet()) {
            String path = file.getKey();
            if (isConfig(path)) {
                ConfigFile config = ConfigFile.parse(path, file.getValue(), found);
                // A config that fails to parse is null but has already added its own problem.
                // Well-formed XML with a root other than "mule" is dropped without one.
                if (config != null && "mule".equals(config.root)) {
                    configs.add(config);
                }
            } else if (under(path, RESOURCE_DIRS)) {
                // Stores the path relative to its resources folder, e.g.
                // "src/main/resources/config/dev.yaml" becomes "config/dev.yaml", matching how
                // file= attributes name it.
                resources.add(path.substring(path.indexOf("/resources/") + "/resources/".length()));
                if (isPropertyFile(path)) {
                    collectKeys(path, file.getValue(), properties);
                }
            }
        }
        // First pass merges names from every config, so a flow-ref or config-ref in one file
        // resolves against a definition in another.
        Set<String> globals = new HashSet<>();
        Set<String> flows = new HashSet<>();
        // A domain project or any top-level <import> means names may come from outside the
        // project, so reference checks are turned off for every config.
        boolean imports = pom != null && pom.domain;
        for (ConfigFile config : configs) {
            globals.addAll(config.globals);
            flows.addAll(config.flows);
            properties.addAll(config.globalProperties);
            imports |= config.imports;
        }
        for (ConfigFile config : configs) {
            checkNamespaces(config, pom, found);
            checkErrorTypes(config, byErrorNamespace, found);
            // Component problems are kept in their own list as well, so checkSchemas can suppress
            // schema errors on the lines already reported.
            List<Problem> components = new ArrayList<>();
            checkComponents(config, byNamespace, components);
            found.addAll(components);
            checkSchemas(config, project.get(config.path), schemas, connectors, components, found);
            found.addAll(config.structure);
            checkPlaceholders(config, properties, found);
            for (Use file : config.propertyFiles) {
                // Dynamic file names cannot be resolved and are skipped. Static ones must equal a
                // relative path collected above.
                if (!literal(file.value) || resources.contains(file.value)) {
                    continue;
                }
                found.add(new Problem(config.path, file.line, file.what + " file=\"" + file.value
                        + "\" is not in src/main/resources."));
            }
            if (!imports) {
                checkReferences(config, globals, flows, found);
            }
        }
        MunitChecks.check(project, found);
        TypesChecks.check(project, resources, found);
        // Problems from all checks, including parse failures added earlier, are deduplicated here.
        found.forEach(problem -> problems.putIfAbsent(problem.key(), problem));
        return new ArrayList<>(problems.values());
    }

    private static void checkNamespaces(ConfigFile config, Pom pom, List<Problem> found) {
        // xsi:schemaLocation is read as whitespace-separated namespace/location pairs; a trailing
        // odd token is ignored.
        Map<String, String> locations = new LinkedHashMap<>();
        String[] parts = config.schemaLocation == null ? new String[0]
                : config.schemaLocation.trim().split("\\s+");
        for (int i = 0; i + 1 < parts.length; i += 2) {
            locations.put(parts[i], parts[i + 1]);
        }
        if (locations.containsKey(DOC_NS)) {
            found.add(new Problem(config.path, config.rootLine,
                    "xsi:schemaLocation lists the doc namespace (" + DOC_NS + "). It has no "
                            + "schema; remove that pair."));
        }
        for (String uri : config.usedUris) {
            // Only Mule namespaces are checked. Doc is skipped because it has no schema, and also
            // appears in usedUris through doc:name attributes.
            if (!uri.startsWith(MULE_NS) || uri.equals(DOC_NS)) {
                continue;
            }
            String name = uri.substring(MULE_NS.length()).replaceAll("/+$", "");
            List<String> schemas = schemaLocations(name);
            String location = locations.get(uri);
            if (location == null) {
                found.add(new Problem(config.path, config.rootLine,
                        "namespace " + uri + " is used but missing from xsi:schemaLocation. Add "
                                + "the pair: " + uri + " " + (schemas.isEmpty() ? "<schema URL>" : schemas.get(0))));
            } else if (!schemas.isEmpty() && !schemas.contains(location.replaceFirst("^https:", "http:"))) {
                found.add(new Problem(config.path, config.rootLine,
                        "xsi:schemaLocation for " + uri + " is " + location
                                + " but should be " + schemas.get(0)));
            }
            // The dependency hint runs only for single-segment names outside the runtime set, and
            // only when pom.xml parsed.
            if (pom != null && !RUNTIME_NAMESPACES.contains(name) && !name.contains("/")
                    && !pom.provides(name)) {
                found.add(new Problem(config.path, config.rootLine,
                        "namespace \"" + name + "\" is used but pom.xml has no dependency that "
                                + "looks like it provides it (no artifactId mentioning \""
                                + String.join("\" or \"", words(name)) + "\"). Add the connector or "
                                + "module dependency with classifier mule-plugin; ask the user for "
                                + "the version if you do not know it. If it comes from a parent POM "
                                + "or has another name, this can be ignored."));
            }
        }
    }

    /**
     * Expected schema URLs, preferred one first. "http" gives ".../http/current/mule-http.xsd";
     * "mule-apikit" gives the plain "mule-apikit.xsd" first, while other "mule-" names prefer the
     * doubled "mule-mule-x.xsd". Nested names other than ee/core return an empty list, so the
     * missing-pair message shows "<schema URL>" and no location is rejected.
     */
    private static List<String> schemaLocations(String name) {
        if (name.equals("core")) {
            return List.of("http://www.mulesoft.org/schema/mule/core/current/mule.xsd");
        }
        if (name.equals("ee/core")) {
            return List.of("http://www.mulesoft.org/schema/mule/ee/core/current/mule-ee.xsd");
        }
        if (name.contains("/")) {
            return List.of();
        }
        String folder = "http://www.mulesoft.org/schema/mule/" + name + "/current/";
        if (!name.startsWith("mule-")) {
            return List.of(folder + "mule-" + name + ".xsd");
        }
        String plain = folder + name + ".xsd";
        String prefixed = folder + "mule-" + name + ".xsd";
        return name.equals("mule-apikit") ? List.of(plain, prefixed) : List.of(prefixed, plain);
    }

    /**
     * Words an artifactId should contain for a namespace. Hints win; otherwise hyphen parts of at
     * least 3 characters that are not generic. "mule-apikit" gives ["apikit"], while "db" filters
     * to nothing and falls back to ["db"].
     */
    private static List<String> words(String namespace) {
        String hint = ARTIFACT_HINTS.get(namespace);
        if (hint != null) {
            return List.of(hint);
        }
        List<String> words = Stream.of(namespace.split("-"))
                .filter(word -> word.length() >= 3 && !GENERIC_WORDS.contains(word))
                .toList();
        return words.isEmpty() ? List.of(namespace) : words;
    }

    /**
     * Checks connector elements against the catalog model for their namespace.
     */
    private static void checkComponents(ConfigFile config, Map<String,
            com.syrara.studio.ai.connector.ConnectorModel> models, List<Problem> found) {
        for (ElementUse use : config.elements) {
            com.syrara.studio.ai.connector.ConnectorModel model = models.get(use.uri);
            // Only elements placed directly inside a core element below the top level are checked,
            // i.e. processors inside a flow, sub-flow or core scope. Global configs at depth 2 and
            // elements nested inside connector elements are skipped.
            if (model == null || use.depth <= 2 || !use.parentUri.equals(CORE_NS)) {
                continue;
            }
            String element = model.prefix() + ":" + use.localName;
            com.syrara.studio.ai.connector.ConnectorModel.Component component =
                    model.components().get(use.localName);
            // Unknown names and config or connection elements are both flagged, because neither
            // belongs inside a flow.
            if (component == null || component.kind() == com.syrara.studio.ai.connector.ConnectorModel.Kind.CONFIG
                    || component.kind() == com.syrara.studio.ai.connector.ConnectorModel.Kind.CONNECTION) {
                found.add(new Problem(config.path, use.line, "<" + element + "> is not an operation, "
                        + "source or scope of " + model.label() + ". Look up its components with "
                        + "connector_reference \"" + model.prefix() + "\"."));
                continue;
            }
            Set<String> parameters = new HashSet<>();
            component.parameters().forEach(parameter -> parameters.add(parameter.name()));
            // Every unqualified attribute must be a declared parameter name. Namespaced ones such
            // as doc:name were never collected.
            for (String attribute : use.attributes) {
                if (!parameters.contains(attribute)) {
                    found.add(new Problem(config.path, use.line, "<" + element + "> has no "
                            + "parameter \"" + attribute + "\" in " + model.label() + ". Look up "
                            + "its parameters with connector_reference \"" + element + "\"."));
                }
            }
        }
    }

    private static void checkSchemas(ConfigFile config, String xml,
            Map<String, java.nio.file.Path> schemas, com.syrara.studio.ai.connector.ConnectorCatalog connectors,
            List<Problem> components, List<Problem> found) {
        if (connectors == null) {
            return;
        }
        // Only schemas for namespaces this file actually uses are validated, passed in URI order.
        Map<String, java.nio.file.Path> used = new TreeMap<>();
        schemas.forEach((uri, schema) -> {
            if (config.usedUris.contains(uri)) {
                used.put(uri, schema);
            }
        });
        Set<Integer> reported = new HashSet<>();
        components.forEach(problem -> reported.add(problem.line()));
        for (Problem problem : ModuleSchemas.validate(config.path, xml, config.prefixes, used,
                connectors::connectorSchema)) {
            // A line already flagged by checkComponents gets no second, schema-based problem.
            if (!reported.contains(problem.line())) {
                found.add(problem);
            }
        }
    }

    private static void checkErrorTypes(ConfigFile config,
            Map<String, com.syrara.studio.ai.connector.ConnectorModel> byErrorNamespace, List<Problem> found) {
        // Collects the upper-cased prefixes of non-runtime Mule namespaces declared in this file,
        // e.g. xmlns:http gives "HTTP". Custom error types must not use these.
        Set<String> connectorNamespaces = new HashSet<>();
        config.prefixes.forEach((uri, prefix) -> {
            String name = uri.startsWith(MULE_NS) ? uri.substring(MULE_NS.length()) : "";
            if (!prefix.isEmpty() && !name.isEmpty() && !RUNTIME_NAMESPACES.contains(name)) {
                connectorNamespaces.add(prefix.toUpperCase(Locale.ROOT));
            }
        });
        for (Use use : config.errorTypes) {
            // A raise-error type or an error-mapping targetType defines an error; handler types
            // and sourceType only refer to one.
            boolean defines = use.what.equals("raise-error") || use.what.endsWith("targetType");
            // A type value may list several types separated by commas; each one is checked alone,
            // and dynamic ones are skipped.
            for (String raw : use.value.split(",")) {
                String type = raw.trim();
                if (type.isEmpty() || !literal(type)) {
                    continue;
                }
                int colon = type.indexOf(':');
                // A bare type has no namespace and is treated as MULE, so type="CONNECTIVITY" is
                // checked as MULE:CONNECTIVITY.
                String namespace = colon < 0 ? "MULE" : type.substring(0, colon).trim();
                String id = colon < 0 ? type : type.substring(colon + 1).trim();
                if (namespace.equals("MULE") && !MULE_ERRORS.contains(id)) {
                    found.add(new Problem(config.path, use.line, use.what + " \"" + type + "\": "
                            + "MULE:" + id + " is not a Mule core error type. Use a real one (for "
                            + "example MULE:ANY, MULE:EXPRESSION, MULE:CONNECTIVITY, MULE:TIMEOUT, "
                            + "MULE:VALIDATION), a documented connector type, or your own namespace "
                            + "such as APP:" + id + "."));
                } else if (defines && connectorNamespaces.contains(namespace)) {
                    found.add(new Problem(config.path, use.line, use.what + " \"" + type + "\": "
                            + namespace + " belongs to a connector or module, so custom errors "
                            + "cannot use it. Use your own namespace, such as APP:" + id + "."));
                } else if (!defines && byErrorNamespace.containsKey(namespace)
                        && !byErrorNamespace.get(namespace).errors().contains(namespace + ":" + id)) {
                    com.syrara.studio.ai.connector.ConnectorModel model = byErrorNamespace.get(namespace);
                    List<String> real = model.errors().stream()
                            .filter(error -> error.startsWith(namespace + ":")).toList();
                    found.add(new Problem(config.path, use.line, use.what + " \"" + type + "\": "
                            + model.label() + " has no error type " + namespace + ":" + id
                            + ". Its error types are: " + String.join(", ", real) + "."));
                }
            }
        }
    }

    /**
     * Flags ${...} keys that no property file, global-property, runtime name or runtime prefix
     * provides.
     */
    private static void checkPlaceholders(ConfigFile config, Set<String> properties, List<Problem> found) {
        for (Use use : config.placeholders) {
            String name = use.value.trim();
            // A "secure::" prefix is removed before lookup, so "${secure::db.password}" is looked
            // up as "db.password".
            if (name.startsWith("secure::")) {
                name = name.substring("secure::".length());
            }
            String key = name;
            if (properties.contains(key) || RUNTIME_PROPERTIES.contains(key)
                    || RUNTIME_PROPERTY_PREFIXES.stream().anyMatch(prefix -> key.startsWith(prefix))) {
                continue;
            }
            found.add(new Problem(config.path, use.line, "${" + use.value.trim()
                    + "} is not defined in any .properties or .yaml file under src/main/resources, "
                    + "or by a global-property. Define it there, unless it is set at deploy time."));
        }
    }

    private static void checkReferences(ConfigFile config, Set<String> globals, Set<String> flows, List<Problem> found) {
        // flow-ref must name a flow or sub-flow. Every other reference only has to match some
        // named top-level element, which also includes flows.
        for (Use use : config.references) {
            if (use.what.equals("flow-ref")) {
                if (!flows.contains(use.value)) {
                    found.add(new Problem(config.path, use.line,
                            "flow-ref name=\"" + use.value + "\" does not match any flow or sub-flow."));
                }
            } else if (!globals.contains(use.value)) {
                found.add(new Problem(config.path, use.line,
                        use.what + "=\"" + use.value + "\" does not match the name of any global element."));
            }
        }
    }

    /**
     * A value holding a DataWeave expression or a property placeholder is dynamic and cannot be
     * resolved statically.
     */
    private static boolean literal(String value) {
        return !value.contains("#[") && !value.contains("${");
    }

    /**
     * Adds every key a property or YAML file defines. YAML keys are joined along their indentation
     * path, and parents are added too: "db:" then "  host: x" adds "db" and "db.host".
     */
    private static void collectKeys(String path, String text, Set<String> out) {
        if (!path.toLowerCase(Locale.ROOT).endsWith(".properties")) {
            List<Integer> indents = new ArrayList<>();
            List<String> names = new ArrayList<>();
            for (String line : text.split("\\R")) {
                String stripped = line.strip();
                // Blank lines, comments and document markers are skipped. List items starting with
                // "-" fail the key pattern and are skipped as well.
                if (stripped.isEmpty() || stripped.startsWith("#") || stripped.startsWith("---")) {
                    continue;
                }
                Matcher m = YAML_KEY.matcher(stripped);
                if (!m.find()) {
                    continue;
                }
                String key = (m.group(1) != null ? m.group(1)
                        : m.group(2) != null ? m.group(2) : m.group(3)).trim();
                int indent = line.length() - line.stripLeading().length();
                // Pops every open key indented at least as far as this one, so the stack holds
                // only its ancestors. A sibling at indent 2 first replaces the previous indent-2
                // key.
                while (!indents.isEmpty() && indents.get(indents.size() - 1) >= indent) {
                    indents.remove(indents.size() - 1);
                    names.remove(names.size() - 1);
                }
                indents.add(indent);
                names.add(key);
                out.add(String.join(".", names));
            }
            return;
        }
        Properties properties = new Properties();
        try {
            properties.load(new StringReader(literalBackslashU(text)));
        } catch (Exception ignored) {
            return;
        }
        out.addAll(properties.stringPropertyNames());
    }

    /**
     * The text of a .properties file with each backslash-u that is not followed by four hex digits,
     * as in a Windows path, escaped so that Properties.load keeps it as it is instead of throwing.
     */
    public static String literalBackslashU(String text) {
        return text.replaceAll("(?<!\\\\)((?:\\\\\\\\)*)\\\\u(?![0-9a-fA-F]{4})", "$1\\\\\\\\u");
    }

    /**
     * Only these core elements have their error-handler position tracked.
     */
    private static final Set<String> HANDLER_OWNERS = Set.of("flow", "sub-flow", "try");
    /**
     * Namespaces provided by the runtime or MUnit: they need no dependency and are not treated as
     * connector error namespaces.
     */
    private static final Set<String> RUNTIME_NAMESPACES = Set.of(
            "core", "ee/core", "documentation", "tls", "batch", "api-gateway",
            "munit", "munit-tools");
    private static final Set<String> MUNIT_NAMESPACES = Set.of(
            MULE_NS + "munit", MULE_NS + "munit-tools");
    private static final Map<String, String> ARTIFACT_HINTS = Map.of(
            "os", "objectstore",
            "secure-properties", "secure-configuration-property");
    private static final Set<String> REFERENCE_ATTRIBUTES = Set.of("config-ref", "tlsContext",
            "objectStore", "cachingStrategy-ref", "defaultErrorHandler-ref", "listenerConfig");
    private static final Set<String> GENERIC_WORDS = Set.of("mule", "mule4", "api", "connector",
            "module", "plugin");
    private static final Set<String> MULE_ERRORS = Set.of(
            "ANY", "REDELIVERY_EXHAUSTED", "TRANSFORMATION", "EXPRESSION", "VALIDATION", "FATAL",
            "SECURITY", "CLIENT_SECURITY", "SERVER_SECURITY", "NOT_PERMITTED", "ROUTING",
            "CONNECTIVITY", "RETRY_EXHAUSTED", "TIMEOUT", "COMPOSITE_ROUTING", "DUPLICATE_MESSAGE",
            "STREAM_MAXIMUM_SIZE_EXCEEDED", "UNKNOWN", "SOURCE", "SOURCE_RESPONSE",
            "SOURCE_RESPONSE_GENERATE", "SOURCE_RESPONSE_SEND", "SOURCE_ERROR_RESPONSE_GENERATE",
            "SOURCE_ERROR_RESPONSE_SEND", "CRITICAL", "OVERLOAD", "FLOW_BACK_PRESSURE",
            "FATAL_JVM_ERROR", "OUT_OF_MEMORY");
    private static final Set<String> RUNTIME_PROPERTIES = Set.of("env", "mule.env", "http.port",
            "https.port", "http.private.port", "https.private.port", "encryption.key", "secure.key");
    /**
     * Any placeholder starting with one of these is accepted without a definition.
     */
    private static final List<String> RUNTIME_PROPERTY_PREFIXES = List.of("mule.", "app.",
            "anypoint.", "java.", "user.", "os.", "file.", "line.", "path.");
    /**
     * Captures the text between "${" and the first "}"; each occurrence in an attribute is
     * recorded separately.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)}");
    private static final Pattern YAML_KEY = Pattern.compile(
            "^(?:\"([^\"]+)\"|'([^']+)'|([^\\s#'\"-][^:#]*?))\\s*:(?:\\s|$)");

    /**
     * SAX handler that records one config's facts for the checks above. It is used only through
     * parse, which returns null on failure.
     */
    private static final class ConfigFile extends DefaultHandler {

        final String path;
        String root;
        int rootLine;
        String schemaLocation;
        boolean imports;
        /**
         * Namespace URI to the first prefix bound to it.
         */
        final Map<String, String> prefixes = new LinkedHashMap<>();
        /**
         * Every namespace used by an element or attribute, in first-use order.
         */
        final Set<String> usedUris = new LinkedHashSet<>();
        final Set<String> globals = new HashSet<>();
        final Set<String> flows = new HashSet<>();
        final Set<String> globalProperties = new HashSet<>();
        final List<Use> references = new ArrayList<>();
        final List<Use> placeholders = new ArrayList<>();
        final List<Use> errorTypes = new ArrayList<>();
        final List<Use> propertyFiles = new ArrayList<>();
        final List<ElementUse> elements = new ArrayList<>();
        final List<Problem> structure = new ArrayList<>();
        /**
         * These stacks are pushed in startElement and popped in endElement, so their tops always
         * describe the enclosing element.
         */
        private final Deque<String> openUris = new ArrayDeque<>();
        private final Deque<String> openNames = new ArrayDeque<>();
        // per open element: line of its <error-handler> child, 0 while none has been seen
        private final Deque<int[]> handlerLines = new ArrayDeque<>();
        private Locator locator;
        private int depth;

        private ConfigFile(String path) {
            this.path = path;
        }

        static ConfigFile parse(String path, String content, List<Problem> found) {
            ConfigFile file = new ConfigFile(path);
            try {
                SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
                // Namespace awareness is required: every check compares uri and localName rather
                // than the prefixed name.
                factory.setNamespaceAware(true);
                // A document with a DOCTYPE is rejected and reported as a problem like any other
                // parse failure.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                factory.newSAXParser().parse(new InputSource(new StringReader(content)), file);
                return file;
            } catch (SAXParseException e) {
                found.add(new Problem(path, e.getLineNumber(), "not well-formed XML: " + e.getMessage()));
            } catch (Exception e) {
                found.add(new Problem(path, 0, "could not be parsed: " + e.getMessage()));
            }
            return null;
        }

        @Override
        public void setDocumentLocator(Locator locator) {
            this.locator = locator;
        }

        @Override
        public void startPrefixMapping(String prefix, String uri) {
            // When one URI is bound to several prefixes, the first binding is kept.
            prefixes.putIfAbsent(uri, prefix);
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attrs) {
            // depth is raised first, so the root is depth 1 and its direct children are depth 2.
            depth++;
            int line = locator == null ? 0 : locator.getLineNumber();
            if (depth == 1) {
                root = localName;
                rootLine = line;
                schemaLocation = attrs.getValue(XSI_NS, "schemaLocation");
            }
            if (!uri.isEmpty()) {
                usedUris.add(uri);
            }
            if (uri.startsWith(MULE_NS) && !uri.equals(CORE_NS) && !uri.equals(DOC_NS)) {
                List<String> unqualified = new ArrayList<>();
                for (int i = 0; i < attrs.getLength(); i++) {
                    if (attrs.getURI(i).isEmpty()) {
                        unqualified.add(attrs.getLocalName(i));
                    }
                }
                // The parent URI is read before this element is pushed, so the stack top is still
                // the enclosing element.
                elements.add(new ElementUse(uri, localName, openUris.isEmpty() ? "" : openUris.peek(),
                        depth, line, unqualified));
            }
            boolean core = uri.equals(CORE_NS);
            // The stacks still describe the parent here. If the parent already had an
            // error-handler, this element is a later sibling of it. Children inside the handler
            // see the handler's own slot, which is 0, so they are not flagged.
            if (!handlerLines.isEmpty() && handlerLines.peek()[0] > 0) {
                structure.add(new Problem(path, line, "<" + qName + "> comes after the <error-handler> of <"
                        + openNames.peek() + ">. The error handler must be the last element; move it to the end."));
            }
            // Stores the handler's line in its owner's slot. openNames holds local names only for
            // core elements, so a connector element named "try" never matches.
            if (core && localName.equals("error-handler") && HANDLER_OWNERS.contains(openNames.peek())) {
                handlerLines.peek()[0] = line;
                if (openNames.peek().equals("sub-flow")) {
                    structure.add(new Problem(path, line, "a sub-flow cannot have an <error-handler>. "
                            + "Wrap its content in a <try> scope, or handle the error in the flow "
                            + "that calls it."));
                }
            }
            // Pushed only after the parent-based checks above.
            openUris.push(uri);
            openNames.push(core ? localName : qName);
            handlerLines.push(new int[1]);
            String name = attrs.getValue("", "name");
            // Named direct children of the root are the globals that references can target.
            if (depth == 2) {
                if (name != null) {
                    globals.add(name);
                    if (core && (localName.equals("flow") || localName.equals("sub-flow"))) {
                        flows.add(name);
                    }
                    if (core && localName.equals("global-property")) {
                        globalProperties.add(name);
                    }
                }
                imports |= core && localName.equals("import");
            }
            // Dynamic flow-ref names and error-handler refs are not recorded, because they cannot
            // be matched.
            if (core && localName.equals("flow-ref") && name != null && literal(name)) {
                references.add(new Use("flow-ref", name, line));
            }
            String ref = attrs.getValue("", "ref");
            if (core && localName.equals("error-handler") && ref != null && literal(ref)) {
                references.add(new Use("error-handler ref", ref, line));
            }
            String type = attrs.getValue("", "type");
            if (core && type != null && (localName.equals("on-error-propagate")
                    || localName.equals("on-error-continue") || localName.equals("raise-error"))) {
                errorTypes.add(new Use(localName, type, line));
            }
            if (core && localName.equals("error-mapping")) {
                for (String attribute : List.of("sourceType", "targetType")) {
                    String mapped = attrs.getValue("", attribute);
                    if (mapped != null) {
                        errorTypes.add(new Use("error-mapping " + attribute, mapped, line));
                    }
                }
            }
            String file = attrs.getValue("", "file");
            // Collects file= from core configuration-properties and from secure-properties config.
            if (file != null
                    && ((core && localName.equals("configuration-properties"))
                            || (uri.equals("http://www.mulesoft.org/schema/mule/secure-properties")
                                    && localName.equals("config")))) {
                propertyFiles.add(new Use(qName, file, line));
            }
            // Attribute namespaces count as used, so doc:name adds the doc namespace. Reference
            // attributes are matched by local name on any element.
            for (int i = 0; i < attrs.getLength(); i++) {
                if (!attrs.getURI(i).isEmpty()) {
                    usedUris.add(attrs.getURI(i));
                }
                String attribute = attrs.getLocalName(i);
                String value = attrs.getValue(i);
                if (REFERENCE_ATTRIBUTES.contains(attribute) && literal(value)) {
                    references.add(new Use(attribute, value, line));
                }
                Matcher m = PLACEHOLDER.matcher(value);
                while (m.find()) {
                    placeholders.add(new Use(attribute, m.group(1), line));
                }
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            // Undoes every push from startElement, keeping depth and the three stacks aligned.
            depth--;
            openUris.pop();
            openNames.pop();
            handlerLines.pop();
        }
    }

    /**
     * Lower-cased artifactIds of every dependency element in pom.xml, plus whether any of them has
     * classifier mule-domain.
     */
    private record Pom(List<String> artifacts, boolean domain) {

        static Pom parse(String xml, List<Problem> found) {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder builder = factory.newDocumentBuilder();
                // With a plain DefaultHandler, recoverable errors are ignored instead of being
                // printed, and fatal ones still throw.
                builder.setErrorHandler(new DefaultHandler());
                NodeList dependencies = builder.parse(new InputSource(new StringReader(xml)))
                        .getElementsByTagName("dependency");
                List<String> artifacts = new ArrayList<>();
                boolean domain = false;
                for (int i = 0; i < dependencies.getLength(); i++) {
                    Element dependency = (Element) dependencies.item(i);
                    artifacts.add(child(dependency, "artifactId").toLowerCase(Locale.ROOT));
                    domain |= child(dependency, "classifier").equals("mule-domain");
                }
                return new Pom(artifacts, domain);
            } catch (SAXParseException e) {
                found.add(new Problem("pom.xml", e.getLineNumber(),
                        "not well-formed XML: " + e.getMessage()));
            } catch (Exception e) {
                found.add(new Problem("pom.xml", 0, "could not be read: " + e.getMessage()));
            }
            return null;
        }

        /**
         * Text of the first descendant with that tag in document order, trimmed, or "" if there is
         * none.
         */
        private static String child(Element parent, String name) {
            NodeList nodes = parent.getElementsByTagName(name);
            return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
        }

        /**
         * True when any artifactId contains any word for the namespace, e.g. "http" is provided by
         * "mule-http-connector".
         */
        boolean provides(String namespace) {
            List<String> words = MuleChecks.words(namespace);
            return artifacts.stream().anyMatch(artifact -> words.stream().anyMatch(artifact::contains));
        }
    }
}
