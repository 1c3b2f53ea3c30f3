/*
 * Finds the newest MUnit tools XSD and, when present, the newest munit-runner plugin JAR in the
 * configured folders. It compiles them with a bundled stub that stands in for the core namespace,
 * then validates test XML against the result. schema() is the single way to that compiled Schema:
 * available(), unavailable() and validate() all call it, and it rebuilds only when the paths or
 * modification times it keys on change. Until searchIn() is called the folder list is empty, so no
 * schema is found.
 */
package com.syrara.studio.ai.check;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.zip.ZipFile;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.ls.LSInput;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Validates MUnit tests against the MUnit tools' XSD (munit-tools-*-mule-plugin.xsd), together with the
 * runner's schema when its JAR is found. Only the core namespace is stubbed out.
 */
public final class MunitSchemas {

  /**
   * Any import of this namespace is answered with the stub's bytes instead of being fetched.
   */
  private static final String CORE_NS = "http://www.mulesoft.org/schema/mule/core";
  private static final String STUB = "mule-core-stub.xsd";
  // The runner's schema, read out of the munit-runner mule-plugin JAR.
  private static final String RUNNER_SCHEMA = "META-INF/mule-munit.xsd";
  /**
   * Cap on schema errors reported per file; the rest are summed up in one extra Problem.
   */
  private static final int MAX_PROBLEMS = 12;

  // The folders to look for the MUnit tools and runner in; set with searchIn().
  private static volatile List<Path> repositories = List.of();
  /**
   * schema() builds this key from the tool and runner paths and their modification times. cached
   * holds the Schema compiled for that key, or null when compiling failed, and unavailable holds
   * that failure's message.
   */
  private static volatile String cachedKey;
  private static volatile Schema cached;
  private static volatile String unavailable;

  private MunitSchemas() {}

  /** Sets the folders to look in. */
  public static void searchIn(List<Path> folders) {
    // Copies the list, so later changes to the caller's list have no effect; the volatile write
    // makes the new folders visible to the next schema() call on any thread.
    repositories = List.copyOf(folders);
  }

  /**
   * The folders of the Studio's local Maven repository under
   * <workspace>/.mule/plugins-tmp/repository, followed by ~/.m2/repository. Empty when the Studio
   * repository is absent or cannot be listed.
   */
  public static List<Path> studioRepositories(Path workspace) {
    // Each directory directly below this folder is treated as a repository root of its own, in
    // sorted name order, and newest() looks for com/mulesoft/munit inside each one;
    // ~/.m2/repository comes last.
    Path studioRepository = workspace.resolve(".mule").resolve("plugins-tmp").resolve("repository");
    if (!Files.isDirectory(studioRepository)) return List.of();
    List<Path> folders = new ArrayList<>();
    try (var tops = Files.list(studioRepository)) {
      tops.filter(Files::isDirectory).sorted().forEach(folders::add);
    } catch (IOException ignored) {
      return List.of();
    }
    folders.add(Path.of(System.getProperty("user.home"), ".m2", "repository"));
    return folders;
  }

  public static boolean available() {
    return schema() != null;
  }

  /**
   * Calls schema() first so the answer reflects the current files; returns null whenever a schema
   * compiled.
   */
  public static String unavailable() {
    return schema() != null ? null : unavailable;
  }

  /**
   * Validates the MUnit test {@code xml}. Returns false when no MUnit schema is available.
   */
  static boolean validate(String path, String xml, List<Problem> out) {
    // Each call gets a fresh Validator from the shared Schema, so the error handler's state stays
    // local to this call.
    var xsd = schema();
    if (xsd == null) return false;
    var seen = new LinkedHashSet<String>();
    var found = new ArrayList<Problem>();
    Validator validator = xsd.newValidator();
    validator.setErrorHandler(
        new ErrorHandler() {
          @Override
          public void warning(SAXParseException e) {}

          @Override
          public void error(SAXParseException e) {
            var msg = e.getMessage() == null ? "" : e.getMessage();
            if (msg.contains("munit") && seen.add(e.getLineNumber() + msg))
              found.add(new Problem(path, e.getLineNumber(), "MUnit schema: " + readable(msg)));
          }

          @Override
          public void fatalError(SAXParseException e) throws SAXException {
            // Rethrowing ends validation; the exception is swallowed below, and errors gathered
            // before it are still reported.
            throw e;
          }
        });
    try {
      validator.validate(new StreamSource(new StringReader(xml)));
    } catch (SAXException | IOException ignored) {
    }
    out.addAll(found.subList(0, Math.min(found.size(), MAX_PROBLEMS)));
    if (found.size() > MAX_PROBLEMS)
      out.add(
          new Problem(
              path,
              0,
              "MUnit schema: " + (found.size() - MAX_PROBLEMS) + " more errors like the ones above."));
    return true;
  }

  /** "cvc-pattern-valid: Value '1.0' is not facet-valid with respect to pattern ..." -> the tail. */
  private static String readable(String msg) {
    // Strips only a leading cvc- error code and the colon and spaces after it; a message without
    // one passes through unchanged.
    return msg.replaceFirst("^cvc-[\\w.-]+:\\s*", "");
  }

  private static Schema schema() {
    // A tools XSD is required; without one nothing is built or cached.
    var tools = newest("munit-tools", "-mule-plugin.xsd");
    if (tools.isEmpty()) {
      cachedKey = null;
      unavailable = "No MUnit tools XSD found in the configured folders.";
      return null;
    }
    var runner = newest("munit-runner", "-mule-plugin.jar");
    // The key changes when either file is replaced or touched, which forces a rebuild; a missing
    // runner adds an empty tail.
    var key =
        tools.get()
            + "|"
            + modified(tools.get())
            + "|"
            + runner.map(p -> p + "|" + modified(p)).orElse("");
    // A cached null counts too, so a failed build is not retried until the files change.
    if (key.equals(cachedKey)) return cached;
    try (var stub = MunitSchemas.class.getResourceAsStream(STUB)) {
      // Without the bundled stub, null is returned before the key is set, so the next call tries
      // again.
      if (stub == null) {
        cachedKey = null;
        unavailable = "The bundled " + STUB + " is missing.";
        return null;
      }
      var factory = SchemaFactory.newDefaultInstance();
      factory.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      // Imported and included schemas may be fetched only through file URLs.
      factory.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "file");
      var coreStub = stub.readAllBytes();
      // Every lookup for the core namespace gets the stub; returning null leaves other lookups to
      // the default resolution.
      factory.setResourceResolver(
          (type, namespace, publicId, systemId, baseUri) ->
              CORE_NS.equals(namespace) ? new Input(coreStub, systemId) : null);
      // The core stub first, then the runner's schema when present, then the tools' schema.
      var sources = new ArrayList<Source>();
      sources.add(new StreamSource(new ByteArrayInputStream(coreStub), STUB));
      // A runner JAR that lacks the entry or can't be read is skipped, and the schema is built
      // without it.
      var runnerSchema = runner.isEmpty() ? null : entry(runner.get(), RUNNER_SCHEMA);
      if (runnerSchema != null)
        sources.add(new StreamSource(new ByteArrayInputStream(runnerSchema), RUNNER_SCHEMA));
      // Passed as a File so that relative references inside the tools XSD resolve against its
      // folder.
      sources.add(new StreamSource(tools.get().toFile()));
      cached = factory.newSchema(sources.toArray(Source[]::new));
    } catch (SAXException | IOException | RuntimeException e) {
      cached = null;
      // Any failure, including runtime exceptions from the factory, leaves no schema and keeps its
      // message for unavailable().
      unavailable = e.getMessage();
    }
    // Set after success and after failure alike, so both outcomes are cached for this key.
    cachedKey = key;
    return cached;
  }

  /** One entry out of a JAR (a JAR is a ZIP), or null if absent. */
  private static byte[] entry(Path jar, String name) {
    // Any I/O failure while opening or reading the JAR is treated like a missing entry.
    try (var zip = new ZipFile(jar.toFile())) {
      var e = zip.getEntry(name);
      if (e == null) return null;
      try (var in = zip.getInputStream(e)) {
        return in.readAllBytes();
      }
    } catch (IOException ignored) {
      return null;
    }
  }

  /**
   * The most recently modified file ending in {@code suffix} under com/mulesoft/munit/{artifact}, up to two
   * levels deep, in the repositories, if any.
   */
  private static Optional<Path> newest(String artifact, String suffix) {
    // Matches from all repositories are pooled, so the most recently modified copy wins wherever
    // it lies.
    var found = new ArrayList<Path>();
    for (var repository : repositories) {
      var dir = repository.resolve("com/mulesoft/munit").resolve(artifact);
      if (!Files.isDirectory(dir)) continue;
      // Depth 2 reaches the version subfolders of the artifact folder and the files in them;
      // deeper files are not seen, and a folder that can't be walked is skipped.
      try (var walk = Files.walk(dir, 2)) {
        walk.filter(p -> p.getFileName().toString().endsWith(suffix)).forEach(found::add);
      } catch (IOException ignored) {
      }
    }
    return found.stream().max(Comparator.comparingLong(MunitSchemas::modified));
  }

  /**
   * Returns 0 when the time can't be read, so that file ranks oldest in newest() and the cache key
   * can still be built.
   */
  private static long modified(Path p) {
    try {
      return Files.getLastModifiedTime(p).toMillis();
    } catch (IOException e) {
      return 0;
    }
  }

  /**
   * Minimal LSInput that serves the stub bytes. Only the byte stream and the system id are
   * supplied, and the other setters are ignored. Each getByteStream() call returns a new stream,
   * so the same bytes can serve every import of the core namespace.
   */
  static final class Input implements LSInput {

    private final byte[] bytes;
    private String systemId;

    Input(byte[] bytes, String systemId) {
      this.bytes = bytes;
      this.systemId = systemId;
    }

    @Override
    public InputStream getByteStream() {
      return new ByteArrayInputStream(bytes);
    }

    @Override
    public String getSystemId() {
      return systemId;
    }

    @Override
    public void setSystemId(String s) {
      this.systemId = s;
    }

    @Override
    public Reader getCharacterStream() {
      return null;
    }

    @Override
    public void setCharacterStream(Reader r) {}

    @Override
    public void setByteStream(InputStream b) {}

    @Override
    public String getStringData() {
      return null;
    }

    @Override
    public void setStringData(String s) {}

    @Override
    public String getPublicId() {
      return null;
    }

    @Override
    public void setPublicId(String s) {}

    @Override
    public String getBaseURI() {
      return null;
    }

    @Override
    public void setBaseURI(String s) {}

    @Override
    public String getEncoding() {
      return null;
    }

    @Override
    public void setEncoding(String s) {}

    @Override
    public boolean getCertifiedText() {
      return false;
    }

    @Override
    public void setCertifiedText(boolean b) {}
  }
}
