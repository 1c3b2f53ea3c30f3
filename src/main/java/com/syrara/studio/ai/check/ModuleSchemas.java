/*
 * Checks a Mule XML document against the XSD schemas of the namespaces it uses and returns
 * readable problems. A compiled Schema is built from two bundled stubs plus the given schema
 * files, or taken from a cache keyed on file paths and modification times. During compilation,
 * imported Mule namespaces are resolved from that map or through the imports function. During
 * validation, errors are kept only for elements in the checked namespaces. They are de-duplicated,
 * stripped of Xerces codes and expanded names, and capped at twelve, with one line summing up the
 * rest.
 */
package com.syrara.studio.ai.check;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Validates module elements against the XSD schemas of their namespaces. The
 * core and tls namespaces are served from bundled stubs; other Mule namespaces
 * resolve to the given schema files or to files found through the imports lookup.
 */
final class ModuleSchemas {

    /**
     * Only namespaces under this prefix are resolved to files. Others fall through to the
     * factory's default resolution.
     */
    private static final String MULE_NS = "http://www.mulesoft.org/schema/mule/"; // $NON-NLS-1$
    private static final String CORE_NS = "http://www.mulesoft.org/schema/mule/core"; // $NON-NLS-1$
    private static final String TLS_NS = "http://www.mulesoft.org/schema/mule/tls"; // $NON-NLS-1$
    private static final String CORE_STUB = "mule-core-stub.xsd"; // $NON-NLS-1$
    private static final String TLS_STUB = "mule-tls-stub.xsd"; // $NON-NLS-1$
    private static final String FULL_CHECKING = "http://apache.org/xml/features/validation/schema-full-checking"; // $NON-NLS-1$
    private static final int MAX_PROBLEMS = 12;
    /**
     * This captures the name in messages such as "element 'http:listener'", which may be prefixed,
     * unprefixed or expanded.
     */
    private static final Pattern ELEMENT = Pattern.compile("element '([^']+)'"); // $NON-NLS-1$
    /**
     * This matches a name of the whole form {"namespace":local} and captures the namespace.
     */
    private static final Pattern EXPANDED = Pattern.compile("\\{\"([^\"]+)\":[^}]+}"); // $NON-NLS-1$
    /** Namespace-qualified names inside an already-expanded error message. */
    private static final Pattern EXPANDED_NAME = Pattern.compile("\"([^\"]+)\":([\\w.-]+)"); // $NON-NLS-1$
    /** "One of '...' is expected." lists in Xerces error messages. */
    private static final Pattern EXPECTED = Pattern.compile(" One of '([^']*)' is expected\\."); // $NON-NLS-1$
    /**
     * The key is "file|mtime;" for each schema file, taken in namespace order.
     */
    private static final Map<String, Schema> CACHE = new ConcurrentHashMap<>();
    private static final Set<String> FAILED = ConcurrentHashMap.newKeySet(); // skip known non-compiling sets

    private ModuleSchemas() {
    }

    /** Validate every module element against schemas resolved from its namespace. */
    static List<Problem> validate(final String path, final String xml, final Map<String, String> prefixes,
            final Map<String, Path> schemas, final Function<String, Path> imports) {
        // With no schema files there is nothing to check, so no problems are reported.
        if (schemas.isEmpty()) {
            return List.of();
        }
        Schema schema = schema(new TreeMap<>(schemas), imports); // stable key order: the cache key depends on it
        // A null schema means this set failed to compile, now or on an earlier call.
        if (schema == null) {
            return List.of();
        }
        Map<String, String> byPrefix = new TreeMap<>();
        // The map from namespace to prefix is inverted. When two namespaces share a prefix, the
        // first one seen wins.
        prefixes.forEach((uri, prefix) -> byPrefix.putIfAbsent(prefix, uri));
        // Only namespaces passed in the schemas map are reported. Errors on elements from
        // namespaces reached through imports are dropped.
        Set<String> checked = schemas.keySet();
        Set<String> seen = new LinkedHashSet<>();
        List<Problem> problems = new ArrayList<>();
        Validator validator = schema.newValidator();
        validator.setErrorHandler(new ErrorHandler() {
            @Override
            public void warning(final SAXParseException error) {
            }

            @Override
            public void error(final SAXParseException error) {
                String message = error.getMessage() == null ? "" : error.getMessage();
                Matcher element = ELEMENT.matcher(message);
                // An error message that names no element cannot be tied to a namespace, so it is
                // skipped.
                if (!element.find()) {
                    return;
                }
                String named = element.group(1);
                Matcher expanded = EXPANDED.matcher(named);
                // An expanded name carries its namespace directly. For "http:listener" the
                // namespace is byPrefix.get("http"), and an unprefixed name uses the namespace
                // mapped to the empty prefix.
                String namespace = expanded.matches() ? expanded.group(1)
                        : named.contains(":") ? byPrefix.get(named.substring(0, named.indexOf(':'))) : byPrefix.get("");
                // The same message on the same line is reported once. seen is only updated after
                // the namespace checks pass.
                if (namespace == null || !checked.contains(namespace) || !seen.add(error.getLineNumber() + message)) {
                    return;
                }
                problems.add(new Problem(path, error.getLineNumber(), "schema: " + readable(message, prefixes)));
            }

            @Override
            public void fatalError(final SAXParseException error) throws SAXException {
                // Rethrowing a fatal error, such as malformed XML, ends validation. The catch
                // below swallows it.
                throw error;
            }
        });
        try {
            validator.validate(new StreamSource(new StringReader(xml)));
        } catch (SAXException | IOException ignored) {
            // A fatal error ends validation; the problems gathered so far are still reported.
        }
        // With 15 problems, the first 12 are kept and a line-0 entry reports "3 more errors like
        // the ones above."
        List<Problem> out = new ArrayList<>(problems.subList(0, Math.min(problems.size(), MAX_PROBLEMS)));
        if (problems.size() > MAX_PROBLEMS) {
            out.add(new Problem(path, 0, "schema: " + (problems.size() - MAX_PROBLEMS) + " more errors like the ones above."));
        }
        return out;
    }

    /** Rewrite expanded namespace names in a validator message to their prefixed form. */
    private static String readable(final String xercesMessage, final Map<String, String> prefixes) {
        // This strips the leading Xerces code, such as "cvc-complex-type.2.4.a: ".
        String message = xercesMessage.replaceFirst("^cvc-[\\w.-]+:\\s*", ""); // $NON-NLS-1$
        // Replace "namespace":local with prefix:local, or the bare local name for the default namespace.
        Matcher named = EXPANDED_NAME.matcher(message);
        StringBuilder out = new StringBuilder();
        while (named.find()) {
            String prefix = prefixes.get(named.group(1));
            // With prefix "http", an expanded name for listener becomes "http:listener". An empty
            // prefix leaves just "listener", and an unknown namespace stays as written.
            // quoteReplacement keeps any $ or \ in names literal.
            named.appendReplacement(out, Matcher.quoteReplacement(
                    prefix == null ? named.group() : prefix.isEmpty() ? named.group(2) : prefix + ":" + named.group(2))); // $NON-NLS-1$
        }
        named.appendTail(out);
        message = out.toString().replaceAll("'\\{([^}']*)}'", "'$1'"); // drop the braces around quoted names
        // When every expected element is abstract, the list says nothing useful:
        // point to connector_reference instead.
        Matcher expected = EXPECTED.matcher(message);
        // The list is split on commas. When every entry mentions abstract, the message is cut at
        // the list and the hint is appended instead.
        if (expected.find() && Stream.of(expected.group(1).split(",\\s*")).allMatch(name -> name.contains("abstract"))) {
            message = message.substring(0, expected.start())
                    + " Look up what this element allows with connector_reference.";
        }
        return message;
    }

    private static Schema schema(final Map<String, Path> schemas, final Function<String, Path> imports) {
        StringBuilder key = new StringBuilder();
        // An edited file gets a new modification time and so a new key, which compiles it again.
        // Old entries are never removed from CACHE or FAILED.
        schemas.forEach((namespace, file) -> key.append(file).append('|').append(modified(file)).append(';'));
        Schema cached = CACHE.get(key.toString());
        // A key already in FAILED returns null at once, without trying to compile again.
        if (cached != null || FAILED.contains(key.toString())) {
            return cached;
        }
        Schema schema = null;
        try (InputStream core = ModuleSchemas.class.getResourceAsStream(CORE_STUB);
             InputStream tls = ModuleSchemas.class.getResourceAsStream(TLS_STUB)) {
            // If either stub resource is missing, schema stays null and the key is recorded as
            // failed.
            if (core != null && tls != null) {
                // The stub bytes are read into memory so the resolver can serve them again after
                // the streams close.
                byte[] coreBytes = core.readAllBytes();
                byte[] tlsBytes = tls.readAllBytes();
                // The resolver adds the namespaces it resolves to this copy, leaving the caller's
                // map unchanged.
                Map<String, Path> known = new ConcurrentHashMap<>(schemas);
                SchemaFactory factory = SchemaFactory.newDefaultInstance();
                factory.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
                // External schema access is limited to the file protocol.
                factory.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "file");
                factory.setFeature(FULL_CHECKING, false);
                factory.setResourceResolver((type, namespace, publicId, systemId, base) -> {
                    // Core and tls always come from the bundled stubs, whatever systemId is
                    // requested.
                    if (CORE_NS.equals(namespace)) {
                        return new MunitSchemas.Input(coreBytes, systemId);
                    }
                    if (TLS_NS.equals(namespace)) {
                        return new MunitSchemas.Input(tlsBytes, systemId);
                    }
                    if (namespace == null || !namespace.startsWith(MULE_NS)) {
                        return null;
                    }
                    Path file = known.computeIfAbsent(namespace, uri -> {
                        // imports gets the last path segment, so a namespace ending in "/http" is
                        // looked up as "http".
                        Path found = imports == null ? null : imports.apply(uri.substring(uri.lastIndexOf('/') + 1));
                        // ConcurrentHashMap cannot store null, so an empty path marks a namespace
                        // with no file. read() returns null for it, and the lookup is not
                        // repeated.
                        return found == null ? Path.of("") : found;
                    });
                    byte[] bytes = read(file);
                    return bytes == null ? null : new MunitSchemas.Input(bytes, file.toUri().toString());
                });
                List<Source> sources = new ArrayList<>();
                // The stubs go first, named by their resource names, followed by each given schema
                // file.
                sources.add(new StreamSource(new ByteArrayInputStream(coreBytes), CORE_STUB));
                sources.add(new StreamSource(new ByteArrayInputStream(tlsBytes), TLS_STUB));
                schemas.values().forEach(file -> sources.add(new StreamSource(file.toFile())));
                schema = factory.newSchema(sources.toArray(Source[]::new));
            }
        } catch (SAXException | IOException | RuntimeException ignored) {
            // A set that does not compile is recorded as failed below.
        }
        // Both success and failure are recorded, so a given key is compiled at most once.
        if (schema == null) {
            FAILED.add(key.toString());
        } else {
            CACHE.put(key.toString(), schema);
        }
        return schema;
    }

    private static byte[] read(final Path file) {
        try {
            // An empty path or anything that is not a regular file gives null, which the resolver
            // passes on as null.
            return !file.toString().isEmpty() && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        } catch (IOException ignored) {
            return null;
        }
    }

    private static long modified(final Path file) {
        try {
            return Files.getLastModifiedTime(file).toMillis();
        } catch (IOException ignored) {
            // A file that cannot be read contributes 0 to the cache key.
            return 0L;
        }
    }
}
