/*
 * Runs project-aware checks on MUnit suites and appends a Problem for each finding to the caller's
 * list. check makes one sweep over every project file first. XML under src/test/munit becomes a
 * suite to check. XML under src/main/mule gives up its doc:id values, doc:name values and element
 * names by regex. Files under the two resources roots become classpath names. Each suite then goes
 * through checkSuite, which runs schema validation, a SAX pass (SuiteShape) that records config,
 * tests, mocks and matchers, and regex scans of the raw text; last, the pom is searched for the
 * three MUnit artifacts.
 */
package com.syrara.studio.ai.check;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Checks of MUnit suites beyond what the schemas say: each suite is validated by {@link MunitSchemas}, then the
 * project-aware rules run on top — targets, payload shapes, matchers, and resources:
 *
 * <ul>
 * <li>mocks and matchers must target something in the project's {@code src/main/mule}: a
 *     {@code munit-tools:mock-when}, {@code munit-tools:verify-call} or {@code munit-tools:spy} needs a
 *     {@code processor} naming an element that exists there, a {@code doc:id} matcher needs a {@code whereValue}
 *     that matches some element's {@code doc:id}, and a {@code doc:name} matcher one that matches some
 *     {@code doc:name};</li>
 * <li>a {@code logger} or {@code transform} processor cannot be mocked or verified;</li>
 * <li>a suite needs a {@code <munit:config>} and at least one {@code munit:test}, each with a unique name and a
 *     description; a core {@code <test>} is not an MUnit test;</li>
 * <li>{@code payload}, {@code attributes} and {@code variable} in the MUnit namespaces carry their value in the
 *     {@code value} attribute, not as element text;</li>
 * <li>a payload seeded under a JSON mediaType is flagged when it is a DataWeave object, a {@code write()} call or a
 *     {@code readUrl(...)} call;</li>
 * <li>{@code MunitTools::getResourceAsStream} in a {@code munit:payload} fails with "Stream closed" on a second
 *     read;</li>
 * <li>a literal {@code readUrl('classpath://...')} / {@code MunitTools::getResourceAs*} path must point at a file
 *     under {@code src/test/resources} or {@code src/main/resources};</li>
 * <li>the pom must declare munit-runner, munit-tools and the munit-maven-plugin.</li>
 * </ul>
 */
public final class MunitChecks {

  /**
   * Paths are compared with these prefixes only after backslashes become slashes. The trailing
   * slash keeps a sibling directory such as src/test/munitx out.
   */
  private static final String MUNIT_DIR = "src/test/munit/";
  private static final String MULE_DIR = "src/main/mule/";
  /**
   * The SAX pass compares against these namespace URIs. With a namespace-aware parser the URI, not
   * the prefix, decides which rules apply, so a suite that binds munit to another prefix is still
   * recognized.
   */
  private static final String CORE_NS = "http://www.mulesoft.org/schema/mule/core";
  private static final String MUNIT_NS = "http://www.mulesoft.org/schema/mule/munit";
  private static final String TOOLS_NS = "http://www.mulesoft.org/schema/mule/munit-tools";

  /** An MUnit test: its name, its description and the line it opens on. */
  private record Test(String name, String description, int line) {
  }

  /** An open element on the shape pass's stack, with the characters seen directly inside it (not in children). */
  private record Open(String uri, String name, int line, StringBuilder text) {
  }

  /** A mock or verification: what it targets and its doc:id/doc:name matchers. */
  private record Mock(String element, String processor, int line, List<Match> matches) {
  }

  /** An attributeName/whereValue matcher, on a mock's with-attribute or with-attributes child. */
  private record Match(String attribute, String value, int line) {
  }

  /** What the project calls itself: every doc:id, doc:name and element name anywhere under src/main/mule. */
  private record MainApp(Set<String> docIds, Set<String> docNames, Set<String> tags) {
  }

  // Elements whose data lives in the value attribute; only checked in the MUnit namespaces.
  private static final Set<String> VALUE_ELEMENTS = Set.of("payload", "attributes", "variable");

  /**
   * DOC_ID and DOC_NAME capture only double-quoted values from the raw main-app text, with no XML
   * parsing.
   */
  private static final Pattern DOC_ID = Pattern.compile("\\bdoc:id\\s*=\\s*\"([^\"]+)\"");
  private static final Pattern DOC_NAME = Pattern.compile("\\bdoc:name\\s*=\\s*\"([^\"]+)\"");
  /**
   * Captures an element name with at most one prefix: <http:request gives http:request and
   * <flow-ref/> gives flow-ref. Closing tags, <?xml and <!-- never match, because the character
   * after < must be a letter.
   */
  private static final Pattern TAG = Pattern.compile("<([A-Za-z][\\w.-]*(?::[A-Za-z][\\w.-]*)?)[\\s/>]");

  // A literal, single-quoted classpath URL.
  private static final Pattern READ_URL = Pattern.compile("readUrl\\s*\\(\\s*'classpath://([^']+)'\\s*[,)]");
  // Single-quoted argument only, to separate a literal resource name (checked) from a DataWeave expression (not).
  private static final Pattern GET_RESOURCE = Pattern.compile(
      "MunitTools::getResourceAs(Stream|String)\\s*\\(\\s*'([^']+)'\\s*[,)]");
  // doc:id in either attribute order, inside one <munit-tools:with-attribute ...> tag, with the whereValue in
  // double or single quotes.
  private static final Pattern DOC_ID_ATTR = Pattern.compile(
      "attributeName\\s*=\\s*(?:\"doc:id\"|'doc:id'|#\\['doc:id'\\]|#\\[\"doc:id\"\\])"
          + "[^>]*whereValue\\s*=\\s*(?:\"([^\"]+)\"|'([^']+)')"
          + "|whereValue\\s*=\\s*(?:\"([^\"]+)\"|'([^']+)')"
          + "[^>]*attributeName\\s*=\\s*(?:\"doc:id\"|'doc:id'|#\\['doc:id'\\]|#\\[\"doc:id\"\\])",
      Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  // An unmockable/unverifiable processor (mock-when or verify-call targeting the logger/transform element).
  private static final Pattern BAD_MOCK = Pattern.compile(
      "<munit-tools:(?:mock-when|verify-call)\\b[^>]*\\bprocessor\\s*=\\s*\"((?:mule:)?logger|(?:ee:)?transform)\"",
      Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  // One <munit-tools:with-attribute ...> tag; group 1 is its attributes.
  private static final Pattern WITH_ATTRIBUTE =
      Pattern.compile("<munit-tools:with-attribute\\b([^>]*)/?>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  // A DataWeave string literal: "#['...']" / "#[\"...\"]".
  private static final Pattern DW_STRING = Pattern.compile("^#\\[(['\"])(.*)\\1]$", Pattern.DOTALL);
  // write( and readUrl( must lead the DataWeave body; getResourceAsStream( may appear anywhere in the value.
  private static final Pattern WRITE_CALL = Pattern.compile("write\\s*\\(");
  /**
   * Used with lookingAt, so the call must open the DataWeave body; a write( later in the
   * expression is not flagged.
   */
  private static final Pattern READ_URL_CALL = Pattern.compile("readUrl\\s*\\(");
  /**
   * Used with find, so the call may appear anywhere in the value attribute.
   */
  private static final Pattern STREAM_CALL = Pattern.compile("getResourceAsStream\\s*\\(");

  /**
   * Holds only static checks and cannot be instantiated.
   */
  private MunitChecks() {
  }

  /**
   * Append problems for every MUnit suite in {@code project} that is malformed or targets something the application
   * does not have. Does nothing when the project has no MUnit suites.
   */
  public static void check(Map<String, String> project, List<Problem> found) {
    // One pass over the whole project collects what the suites may target, then each suite is checked against it.
    Set<String> suites = new LinkedHashSet<>();
    // These are collected across all main-app files together, so a mock may target an element
    // defined in any flow file.
    Set<String> docIds = new HashSet<>();
    Set<String> docNames = new HashSet<>();
    Set<String> tags = new HashSet<>();
    // Holds paths relative to their root, so the same relative name under both roots is a single
    // entry.
    Set<String> resources = new HashSet<>();
    for (Map.Entry<String, String> file : project.entrySet()) {
      // Windows separators are normalized so that the prefix tests below see forward slashes.
      String path = file.getKey().replace('\\', '/');
      // The extension test ignores case, so Suite.XML counts; the directory prefix is
      // case-sensitive.
      if (path.startsWith(MUNIT_DIR) && path.toLowerCase(Locale.ROOT).endsWith(".xml")) {
        // A LinkedHashSet keeps the map's iteration order, so problems come out suite by suite in
        // that order.
        suites.add(file.getKey());
      }
      if (path.startsWith(MULE_DIR) && path.toLowerCase(Locale.ROOT).endsWith(".xml")) {
        Matcher m = DOC_ID.matcher(file.getValue());
        while (m.find()) {
          docIds.add(m.group(1));
        }
        Matcher name = DOC_NAME.matcher(file.getValue());
        while (name.find()) {
          docNames.add(name.group(1));
        }
        Matcher tag = TAG.matcher(file.getValue());
        while (tag.find()) {
          tags.add(tag.group(1));
        }
      }
      // Classpath resources, relative to src/test/resources or src/main/resources.
      if (path.contains("/resources/")
          && (path.startsWith("src/test/resources/") || path.startsWith("src/main/resources/"))) {
        resources.add(path.substring(path.indexOf("/resources/") + "/resources/".length()));
      }
    }
    // A project without suites gets no pom checks either.
    if (suites.isEmpty()) {
      return;
    }
    for (String path : suites) {
      // Each suite gets a new MainApp, but it wraps the same three sets.
      checkSuite(path.replace('\\', '/'), project.get(path), new MainApp(docIds, docNames, tags), resources, found);
    }
    // The suites need their MUnit dependencies in the pom.
    String pom = project.get("pom.xml");
    // Only the root pom.xml key is looked up. The artifact checks are plain substring searches, so
    // each tag must read exactly <artifactId>name</artifactId> with no inner whitespace; scope,
    // classifier and plugin goal are not examined.
    if (pom == null) {
      found.add(new Problem("pom.xml", 0,
          "this project has MUnit suites but no pom.xml to declare munit-runner, munit-tools and munit-maven-plugin."));
    } else {
      if (!pom.contains("<artifactId>munit-runner</artifactId>")) {
        found.add(new Problem("pom.xml", 0,
            "MUnit suites need a test-scoped munit-runner dependency (com.mulesoft.munit:munit-runner, classifier mule-plugin)."));
      }
      if (!pom.contains("<artifactId>munit-tools</artifactId>")) {
        found.add(new Problem("pom.xml", 0,
            "MUnit suites need a test-scoped munit-tools dependency (com.mulesoft.munit:munit-tools, classifier mule-plugin)."));
      }
      if (!pom.contains("<artifactId>munit-maven-plugin</artifactId>")) {
        found.add(new Problem("pom.xml", 0,
            "MUnit suites need the munit-maven-plugin (com.mulesoft.munit.tools:munit-maven-plugin) with goal test."));
      }
    }
  }

  /**
   * Checks one suite in a fixed order: schema validation, the SAX shape pass, then regex scans
   * over the raw text. A null xml yields nothing.
   */
  private static void checkSuite(String path, String xml, MainApp app, Set<String> resources, List<Problem> found) {
    if (xml == null) {
      return;
    }
    // Schema problems go straight into found. The returned flag only decides, below, whether the
    // shape pass's own problems are added as well.
    boolean validated = MunitSchemas.validate(path, xml, found);
    // Shape problems are gathered aside first so they can be dropped for a schema-valid suite.
    List<Problem> shapeProblems = new ArrayList<>();
    SuiteShape shape = SuiteShape.parse(path, xml, shapeProblems);
    // parse returns null on any exception. In that case tests, mocks and the regex scans are all
    // skipped, so a malformed suite reports only what MunitSchemas found.
    if (shape == null) {
      return; // malformed XML is left to the schema pass
    }
    if (!validated) {
      // Shape problems only for a suite the schemas rejected, so a valid suite gets no second opinion from here.
      found.addAll(shapeProblems);
    }
    // beyondSchema is added whatever validation said, since its rules (core <test>, JSON seeding,
    // getResourceAsStream) have no schema counterpart.
    found.addAll(shape.beyondSchema);
    if (shape.tests.isEmpty()) {
      found.add(new Problem(path, 1, "this suite has no <munit:test>, so MUnit runs nothing."));
    }
    for (Mock mock : shape.mocks) {
      checkTarget(path, mock, app, found);
    }
    // Used by the doc:id matcher scan below; checkTarget handles processor names and doc:name
    // matchers.
    Set<String> docIds = app.docIds();
    if (!shape.hasConfig) {
      found.add(new Problem(path, 1, "an MUnit suite needs a <munit:config> element."));
    }
    // Set.add returns false for a name seen earlier, so a name used three times is reported at its
    // second and third test.
    Set<String> names = new HashSet<>();
    for (Test test : shape.tests) {
      // A missing or blank name is reported and never entered into names, so two nameless tests
      // are not also flagged as duplicates.
      if (test.name == null || test.name.isBlank()) {
        found.add(new Problem(path, test.line, "a <munit:test> needs a name attribute."));
      } else if (!names.add(test.name)) {
        found.add(new Problem(path, test.line, "munit:test name=\"" + test.name + "\" is used more than once in this suite."));
      }
      if (test.description == null || test.description.isBlank()) {
        // The name appears in the message only when present, e.g. munit:test name="t1" needs a
        // description attribute.
        found.add(new Problem(path, test.line, "munit:test"
            + (test.name != null && !test.name.isBlank() ? " name=\"" + test.name + "\"" : "")
            + " needs a description attribute."));
      }
    }
    // This scans raw text, not the SAX model. It matches only double-quoted processor values on
    // mock-when and verify-call, and it accepts logger, mule:logger, transform and ee:transform in
    // any case.
    Matcher bad = BAD_MOCK.matcher(xml);
    while (bad.find()) {
      // lineOf turns the match's start offset into a one-based line.
      found.add(new Problem(path, lineOf(xml, bad.start()),
          "processor=\"" + bad.group(1) + "\" cannot be mocked or verified; Logger and Transform Message are not mockable."));
    }
    // Each with-attribute tag's attribute text is tested on its own, so the [^>]* in DOC_ID_ATTR
    // cannot reach into another tag.
    Matcher attrs = WITH_ATTRIBUTE.matcher(xml);
    while (attrs.find()) {
      Matcher id = DOC_ID_ATTR.matcher(attrs.group(1));
      // Tags whose attributeName is not doc:id are skipped.
      if (!id.find()) {
        continue;
      }
      // Exactly one of groups 1 to 4 is set. Groups 1 and 2 cover attributeName first, with a
      // double- or single-quoted whereValue; groups 3 and 4 cover whereValue first. first picks
      // the set group, then literalId unwraps #['...'] or returns null for a runtime expression.
      String value = literalId(first(id, 1, 4));
      // A null value is computed at runtime and is never reported. A literal one must equal a
      // doc:id collected from some main-app file.
      if (value != null && !value.isBlank() && !docIds.contains(value)) {
        found.add(new Problem(path, lineOf(xml, attrs.start()),
            "doc:id \"" + value + "\" does not match any element in src/main/mule."));
      }
    }
    // A classpath resource read in a suite must exist under one of the resources roots.
    Matcher urls = READ_URL.matcher(xml);
    while (urls.find()) {
      String resource = urls.group(1);
      if (!resources.contains(resource)) {
        found.add(new Problem(path, lineOf(xml, urls.start()),
            "readUrl classpath://" + resource + " is not under src/test/resources or src/main/resources."));
      }
    }
    // Group 1 (Stream or String) only shapes the message; group 2 is the resource name that is
    // looked up.
    Matcher reads = GET_RESOURCE.matcher(xml);
    while (reads.find()) {
      String resource = reads.group(2);
      if (!resources.contains(resource)) {
        found.add(new Problem(path, lineOf(xml, reads.start()),
            "MunitTools::getResourceAs" + reads.group(1) + "('" + resource
                + "') is not under src/test/resources or src/main/resources."));
      }
    }
  }

  /**
   * Looks up one mock's processor among the element names collected from the app, then its
   * doc:name matchers among the collected doc:name values.
   */
  private static void checkTarget(String path, Mock mock, MainApp app, List<Problem> found) {
    // A DataWeave-resolved processor value cannot be read statically: skip it rather than guess.
    if (mock.processor() != null && !mock.processor().isBlank() && !mock.processor().contains("#[")) {
      // Compare against the element names as written in the app, with a mule: prefix dropped.
      String tag = mock.processor().startsWith("mule:") ? mock.processor().substring(5) : mock.processor();
      // Example: processor="mule:flow-ref" is looked up as flow-ref, while
      // processor="http:request" must appear as <http:request, prefix included, in some main-app
      // file.
      if (!app.tags().contains(tag)) {
        found.add(new Problem(path, mock.line(),
            mock.element() + " processor=\"" + mock.processor() + "\" matches no <" + tag
                + "> in src/main/mule; use the element name as written there, e.g. http:request or flow-ref."));
      }
    }
    // doc:id matchers in the model are not checked here; the regex scan in checkSuite covers them,
    // so none is reported twice.
    for (Match match : mock.matches()) {
      // A null from literalId means a runtime value, and the condition below then skips it.
      String value = literalId(match.value());
      // Only doc:name matchers are checked here against the app.
      if (value != null && !value.isBlank() && match.attribute().equals("doc:name") && !app.docNames().contains(value)) {
        found.add(new Problem(path, match.line(),
            "doc:name \"" + value + "\" does not match any element in src/main/mule; match on the element's "
                + "doc:id (or config-ref) instead."));
      }
    }
  }

  /**
   * Returns the first non-null group from from to to, inclusive, or null when none is set. The
   * matcher must already hold a match, or group throws IllegalStateException.
   */
  private static String first(Matcher m, int from, int to) {
    for (int i = from; i <= to; i++) {
      String value = m.group(i);
      if (value != null) {
        return value;
      }
    }
    return null;
  }

  /**
   * The literal value of an XML attribute, or {@code null} when it is computed at runtime (not checkable).
   * Strips {@code #['...']} / {@code #["..."]} around a string-literal expression.
   */
  private static String literalId(String raw) {
    // A missing attribute passes through as null, meaning nothing to check.
    if (raw == null) {
      return null;
    }
    // Example: " #['abc-123'] " strips to #['abc-123'], and DW_STRING yields abc-123. The
    // backreference requires matching quotes, so #['x"] stays wrapped and becomes null below.
    String value = raw.strip();
    Matcher dw = DW_STRING.matcher(value);
    if (dw.matches()) {
      value = dw.group(2);
    }
    // Anything still holding an expression or a ${...} property placeholder depends on runtime and
    // returns null, which every caller treats as uncheckable.
    if (value.contains("#[") || value.contains("${")) {
      return null;
    }
    return value;
  }

  /** One-based line of the character at {@code offset}. */
  private static int lineOf(String text, int offset) {
    int line = 1;
    for (int i = 0; i < offset && i < text.length(); i++) {
      if (text.charAt(i) == '\n') {
        line++;
      }
    }
    return line;
  }

  /**
   * The hand-written view of one suite: configuration, tests, mocks and their matchers, element text and seeded
   * values. Invalid XML makes {@link #parse} return {@code null}.
   */
  private static final class SuiteShape extends DefaultHandler {
    /**
     * These fields are filled during parse and read by checkSuite after parse returns.
     */
    boolean hasConfig;
    final List<Test> tests = new ArrayList<>();
    final List<Mock> mocks = new ArrayList<>();
    /** Shape problems with no XSD twin: reported even when the schemas are quiet. */
    final List<Problem> beyondSchema = new ArrayList<>();

    private final String path;
    /**
     * found is the list passed to parse, which checkSuite keeps only for suites the schemas
     * rejected; beyondSchema is always kept.
     */
    private final List<Problem> found;
    /**
     * A stack of open elements; characters appends to the top only, so text inside a child is not
     * credited to its parent.
     */
    private final Deque<Open> open = new ArrayDeque<>();
    /**
     * Set when a mock-when, verify-call or spy opens and cleared when it closes. Matchers
     * therefore attach only to the enclosing one.
     */
    private Mock mock; // the mock-when/verify-call/spy being filled, if any
    /**
     * Supplied by the parser before the first event when it supports locators; otherwise every
     * recorded line is 0.
     */
    private Locator locator;

    private SuiteShape(String path, List<Problem> found) {
      this.path = path;
      this.found = found;
    }

    static SuiteShape parse(String path, String xml, List<Problem> found) {
      SuiteShape shape = new SuiteShape(path, found);
      try {
        // newDefaultInstance uses the JDK's built-in parser, not a provider found on the
        // classpath.
        SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
        // Namespace awareness supplies the URI and local name that every rule in startElement
        // compares.
        factory.setNamespaceAware(true);
        // A suite with any DOCTYPE fails to parse, so it is treated as malformed and gets no shape
        // checks.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.newSAXParser().parse(new InputSource(new StringReader(xml)), shape);
        return shape;
      } catch (Exception e) {
        // Any failure, including an error partway through, discards the partly filled shape.
        return null;
      }
    }

    @Override
    public void setDocumentLocator(Locator locator) {
      this.locator = locator;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
      // The locator's current line is recorded for every problem raised by this element.
      int line = locator == null ? 0 : locator.getLineNumber();
      if (MUNIT_NS.equals(uri) && "config".equals(localName)) {
        hasConfig = true;
      }
      if (MUNIT_NS.equals(uri) && "test".equals(localName)) {
        // Attributes are read with an empty namespace URI, that is unprefixed. A missing one gives
        // null, which checkSuite reports.
        tests.add(new Test(attributes.getValue("", "name"), attributes.getValue("", "description"), line));
      }
      // A <test> in the core namespace is not an MUnit test, so MUnit never runs it.
      if (CORE_NS.equals(uri) && "test".equals(localName)) {
        beyondSchema.add(new Problem(path, line,
            "<test> is not an MUnit test, so MUnit skips it; write <munit:test name=\"…\" description=\"…\">."));
      }
      // Push before any early return: endElement pops unconditionally.
      open.push(new Open(uri, localName, line, new StringBuilder()));
      // A seeded payload in either MUnit namespace: check its value against a JSON mediaType.
      if ("payload".equals(localName) && (MUNIT_NS.equals(uri) || TOOLS_NS.equals(uri))) {
        // The message names the element by its namespace, munit: or munit-tools:, whatever prefix
        // the suite used.
        checkJsonValue((MUNIT_NS.equals(uri) ? "munit:" : "munit-tools:") + localName, line,
            attributes.getValue("", "value"), attributes.getValue("", "mediaType"));
        String value = attributes.getValue("", "value");
        // Only munit:payload is flagged for getResourceAsStream, not munit-tools:payload.
        if (MUNIT_NS.equals(uri) && value != null && STREAM_CALL.matcher(value).find()) {
          beyondSchema.add(new Problem(path, line,
              "munit:payload uses MunitTools::getResourceAsStream, which set-event does not make repeatable:"
                  + " the second processor that reads the payload fails with \"Stream closed\"."
                  + " Use MunitTools::getResourceAsString('…') with the same mediaType."));
        }
      }
      // Everything below applies to munit-tools elements only. The early return is harmless
      // because the element was already pushed.
      if (!TOOLS_NS.equals(uri)) {
        return;
      }
      String element = "munit-tools:" + localName;
      switch (localName) {
        // Mocks, verifications and spies name their target in processor.
        case "mock-when", "verify-call", "spy" -> {
          String processor = attributes.getValue("", "processor");
          if (processor == null || processor.isBlank()) {
            problem(line, element + " needs processor=\"…\" naming the element it targets, e.g. processor=\"http:request\" or processor=\"flow-ref\".");
          }
          // A blank processor still yields a Mock so its matchers have an owner; checkTarget skips
          // the name lookup for blank values, which are reported here already.
          mock = new Mock(element, processor == null ? null : processor.strip(), line, new ArrayList<>());
          mocks.add(mock);
        }
        // A matcher belongs to the mock, verification or spy it sits in.
        case "with-attribute" -> {
          String attribute = attributes.getValue("", "attributeName");
          String value = attributes.getValue("", "whereValue");
          if (attribute == null || value == null) {
            problem(line, "munit-tools:with-attribute needs both attributeName and whereValue.");
          } else if (mock != null) {
            mock.matches().add(new Match(attribute.strip(), value.strip(), line));
          }
        }
        case "with-attributes" -> {
          // Matches belong in child with-attribute elements; any unqualified attribute here is reported once.
          String attribute = attributes.getValue("", "attributeName");
          String value = attributes.getValue("", "whereValue");
          // A pair on with-attributes itself is still recorded as a match, even though the loop
          // below reports it.
          if (attribute != null && value != null && mock != null) {
            mock.matches().add(new Match(attribute.strip(), value.strip(), line));
          }
          // Only the first unqualified attribute is reported. Namespaced ones such as doc:id have
          // a non-empty URI and pass.
          for (int i = 0; i < attributes.getLength(); i++) {
            if (attributes.getURI(i).isEmpty()) {
              problem(line, "munit-tools:with-attributes takes no attributes (found " + attributes.getLocalName(i)
                  + "); put each match in a child <munit-tools:with-attribute attributeName=\"…\" whereValue=\"…\"/>.");
              break;
            }
          }
        }
        // An assertion needs both what to check and the matcher.
        case "assert-that" -> {
          // Both attributes must be present; their values are not examined.
          if (attributes.getValue("", "expression") == null || attributes.getValue("", "is") == null) {
            problem(line, "munit-tools:assert-that needs expression=\"#[…]\" and is=\"#[MunitTools::…]\".");
          }
        }
        case "payload", "attributes" -> requireValue(element, attributes, line);
        // variable needs a key as well as a value.
        case "variable" -> {
          requireValue(element, attributes, line);
          if (attributes.getValue("", "key") == null) {
            problem(line, element + " needs key=\"…\".");
          }
        }
        default -> {
        }
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
      // Character data with no open element is ignored.
      if (!open.isEmpty()) {
        open.peek().text().append(ch, start, length);
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
      // Pops the entry startElement pushed for this element; its text holds only the element's
      // direct character data.
      Open element = open.pop();
      // MUnit's value elements (payload, attributes, variable) take their value from the value attribute, so a
      // non-blank body is reported.
      boolean valued = (TOOLS_NS.equals(uri) || MUNIT_NS.equals(uri)) && VALUE_ELEMENTS.contains(localName);
      // Whitespace-only bodies pass, so an element split over indented lines is not reported.
      if (valued && !element.text().toString().isBlank()) {
        problem(element.line(), (TOOLS_NS.equals(uri) ? "munit-tools:" : "munit:") + localName
            + " cannot have text content; put it in the value attribute: <" + qName + " value=\"#[…]\"/>.");
      }
      // Clearing mock on close keeps a later with-attribute from joining a finished mock.
      if (TOOLS_NS.equals(uri) && ("mock-when".equals(localName) || "verify-call".equals(localName)
          || "spy".equals(localName))) {
        mock = null;
      }
    }

    private void requireValue(String element, Attributes attributes, int line) {
      if (attributes.getValue("", "value") == null) {
        problem(line, element + " needs value=\"…\" (for example value=\"#[%dw 2.0&#10;output application/json&#10;---&#10;{…}]\""
            + " mediaType=\"application/json\").");
      }
    }

    /**
     * Routes a problem into found rather than beyondSchema, so it is dropped for a schema-valid
     * suite.
     */
    private void problem(int line, String message) {
      found.add(new Problem(path, line, message));
    }

    /**
     * Flag a payload seed under a JSON mediaType whose DataWeave value is not JSON text: a DataWeave object, a
     * {@code write()} call or a {@code readUrl(...)} call.
     */
    private void checkJsonValue(String element, int line, String value, String mediaType) {
      // Applies only when both attributes are present and the mediaType contains json in any case,
      // e.g. application/json or application/vnd.api+json.
      if (value == null || mediaType == null || !mediaType.toLowerCase(Locale.ROOT).contains("json")) {
        return;
      }
      String body = value.strip();
      // A value not written as a #[ expression is literal text and is left alone.
      if (!body.startsWith("#[")) {
        return;
      }
      // Example: value="#[ {a: 1}]" leaves the body {a: 1}], which starts with { and is flagged. A
      // body opening with %dw 2.0 falls through all three tests.
      body = body.substring(2).stripLeading();
      String fix = " Give it as JSON, like the real response: value=\"#[%dw 2.0&#10;output application/json&#10;---&#10;{…}]\".";
      if (body.startsWith("{") || body.startsWith("[")) {
        beyondSchema.add(new Problem(path, line,
            element + " value is a DataWeave object, which stays a Java map whatever mediaType says; a flow step"
                + " that writes or logs the payload as JSON then fails." + fix));
      } else if (WRITE_CALL.matcher(body).lookingAt()) {
        // Reached only when write( opens the body, since lookingAt anchors at its start.
        beyondSchema.add(new Problem(path, line,
            element + " value uses write(), which makes the payload text, so payload.field selectors in the flow fail."
            + fix));
      } else if (READ_URL_CALL.matcher(body).lookingAt()) {
        // Likewise, readUrl( must open the body; a readUrl inside a header-led script is not
        // flagged here.
        beyondSchema.add(new Problem(path, line,
            element + " value is readUrl(…), which gives a Java map whatever mediaType says (a .dwl file's own output"
                + " header included); a flow step that writes or logs the payload as JSON then fails. Read the file as"
                + " JSON: value=\"#[MunitTools::getResourceAsString('….json')]\" or"
                + " value=\"#[%dw 2.0&#10;output application/json&#10;---&#10;readUrl('classpath://….json', 'application/json')]\"."));
      }
    }
  }
}
