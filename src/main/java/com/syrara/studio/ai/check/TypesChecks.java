/*
 * Parses the application-types.xml catalog from the project map and appends a Problem for each
 * broken reference in it. check() first gathers the doc:id values from files under src/main/mule
 * and the declared type names. It then compares the shape, enrichment and
 * payload/attributes/variable elements against them and against the given resource set. Line
 * numbers come from the first text occurrence of the offending value, or 0 when it isn't found.
 */
package com.syrara.studio.ai.check;

import java.io.StringReader;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Structural and referential validation of the <strong>application-types.xml</strong> catalog: well-formedness,
 * the files and {@code doc:id}s it points at, the type names it declares and references, and unquoted
 * dashed keys in DataWeave shapes.
 */
final class TypesChecks {

  static final String PATH = "src/main/resources/application-types.xml";

  private static final String TYPES_NS = "http://www.mulesoft.org/schema/mule/types";

  /** A {@code doc:id} attribute, which {@code <types:enrichment select="#doc:id">} refers to. */
  private static final Pattern DOC_ID = Pattern.compile("\\bdoc:id\\s*=\\s*[\"']([^\"']+)[\"']");

  /** A key with a dash written without quotes in a DataWeave shape. */
  private static final Pattern UNQUOTED_DASH_KEY =
      Pattern.compile("(?m)(?:^|[{|,])\\s*([A-Za-z_]\\w*(?:-\\w+)+)\\s*\\??:");

  private TypesChecks() {}

  static void check(Map<String, String> project, Set<String> resources, List<Problem> out) {
    var catalog = project.get(PATH);
    if (catalog == null || catalog.isBlank()) return;

    // A parse failure has already added its Problem, so the remaining checks are skipped.
    var document = parse(catalog, out);
    if (document == null) return;

    var docIds = new HashSet<String>();
    for (var entry : project.entrySet()) {
      // Only entries under src/main/mule/ supply ids; the regex scans raw text, so a doc:id inside
      // an XML comment counts as well.
      if (!entry.getKey().startsWith("src/main/mule/") || entry.getValue() == null) continue;
      var matcher = DOC_ID.matcher(entry.getValue());
      while (matcher.find()) docIds.add(matcher.group(1));
    }

    var declared = new HashSet<String>();
    var typeElements = document.getElementsByTagNameNS(TYPES_NS, "type");
    // getAttribute gives an empty string when name is missing, so an unnamed type adds the empty
    // name.
    for (var i = 0; i < typeElements.getLength(); i++)
      declared.add(((Element) typeElements.item(i)).getAttribute("name"));

    // Files the shapes point at must be under src/main/resources.
    var shapes = document.getElementsByTagNameNS(TYPES_NS, "shape");
    for (var i = 0; i < shapes.getLength(); i++) {
      var shape = (Element) shapes.item(i);
      // The owner is the name attribute of the shape's parent element and is used only in
      // messages.
      var owner = ((Element) shape.getParentNode()).getAttribute("name");

      for (var attribute : List.of("example", "location")) {
        var file = shape.getAttribute(attribute);
        // An absent attribute reads as empty and is skipped; otherwise the path must appear in
        // resources exactly as written.
        if (file.isEmpty() || resources.contains(file)) continue;
        out.add(
            new Problem(
                PATH,
                lineOf(catalog, attribute + "=\"" + file),
                "type \""
                    + owner
                    + "\" has "
                    + attribute
                    + "=\""
                    + file
                    + "\", which is not under src/main/resources."));
      }

      if ("weave".equals(shape.getAttribute("format"))) {
        // For the shape text { order-id: String }, the match starts after the brace and group 1 is
        // order-id. A quoted "order-id" does not match, because the key must begin with a letter
        // or underscore. Optional keys such as order-id?: match too.
        var matcher = UNQUOTED_DASH_KEY.matcher(shape.getTextContent());
        while (matcher.find()) {
          out.add(
              new Problem(
                  PATH,
                  lineOf(catalog, matcher.group(1)),
                  "type \""
                      + owner
                      + "\": the key "
                      + matcher.group(1)
                      + " needs quotes (\""
                      + matcher.group(1)
                      + "\": …). Unquoted, the shape does not parse and Studio reports errors in every "
                      + "Transform that uses it."));
        }
      }
    }

    var enrichments = document.getElementsByTagNameNS(TYPES_NS, "enrichment");
    for (var i = 0; i < enrichments.getLength(); i++) {
      var select = ((Element) enrichments.item(i)).getAttribute("select");
      // The leading # is optional here: a bare id is looked up the same way.
      var docId = select.startsWith("#") ? select.substring(1) : select;
      if (docId.isEmpty() || docIds.contains(docId)) continue;
      out.add(
          new Problem(
              PATH,
              lineOf(catalog, "select=\"" + select),
              "enrichment select=\""
                  + select
                  + "\" matches no doc:id in src/main/mule. It must be # plus the doc:id of the processor it"
                  + " describes."));
    }

    // Each of these elements must name a declared type; an element without a type attribute is
    // skipped.
    for (var use : List.of("payload", "attributes", "variable")) {
      var attachments = document.getElementsByTagNameNS(TYPES_NS, use);
      for (var i = 0; i < attachments.getLength(); i++) {
        var typeName = ((Element) attachments.item(i)).getAttribute("type");
        if (typeName.isEmpty() || declared.contains(typeName)) continue;
        out.add(
            new Problem(
                PATH,
                lineOf(catalog, "type=\"" + typeName + "\""),
                "<types:"
                    + use
                    + " type=\""
                    + typeName
                    + "\"> names no <types:type> in the catalog."));
      }
    }
  }

  private static Document parse(String catalog, List<Problem> out) {
    try {
      var factory = DocumentBuilderFactory.newDefaultInstance();
      factory.setNamespaceAware(true);
      // With this feature set, any DOCTYPE makes parsing fail, and the catch below reports it.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      var builder = factory.newDocumentBuilder();
      // DefaultHandler ignores warnings and recoverable errors and throws on fatal ones, so only
      // fatal errors end parsing.
      builder.setErrorHandler(new DefaultHandler());
      return builder.parse(new InputSource(new StringReader(catalog)));
    } catch (SAXParseException e) {
      out.add(
          new Problem(PATH, e.getLineNumber(), "not well-formed XML: " + e.getMessage()));
      return null;
    } catch (Exception e) {
      out.add(new Problem(PATH, 0, "could not be parsed: " + e.getMessage()));
      return null;
    }
  }

  /**
   * Gives the 1-based line of the needle's first occurrence. In a\nb\ntype=, the needle type= sits
   * at index 4 after two newlines, so the result is 3. Gives 0 when the needle is absent.
   */
  private static int lineOf(String text, String needle) {
    int at = text.indexOf(needle);
    return at < 0 ? 0 : (int) text.substring(0, at).chars().filter(c -> c == '\n').count() + 1;
  }
}
