/*
 * Finds a `dw` executable, probes it with `--version`, and runs or validates DataWeave scripts
 * through it as a child process. `lookup` resolves a path with `find`, runs the probe and caches
 * the outcome in the shared `probed` field, keyed by path and modification time. `validate` and
 * `run` each write the script, and for `run` the inputs, into a fresh temp directory and launch
 * `dw` through `exec`, which polls for cancellation and timeout. They then parse `[ERROR]` lines
 * from the cleaned output into `Problem`s. `run` also adds stubs for `p` and `lookup` first and
 * shifts reported lines back by the stub count.
 */
package com.syrara.studio.ai.dataweave;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** The MuleSoft DataWeave CLI ({@code dw}). */
public final class DataWeaveCli {

  /**
   * The name becomes both the binding name and the stem of the input file. The MIME type only
   * picks that file's extension, and the content is written as UTF-8.
   */
  public record Input(String name, String mimeType, String content) {
  }

  /**
   * `ok` is true only when `dw` exits with 0 and its cleaned output has no `[ERROR]`. `millis`
   * also counts stubbing and temp-file writes, not just the process.
   */
  public record Run(boolean ok, String output, List<Problem> problems, long millis) {
  }

  /**
   * `ok` needs both a zero exit and the text "No errors found". A failed validation always carries
   * at least one problem.
   */
  public record Validation(boolean ok, List<Problem> problems, String output) {
  }

  /**
   * Line and column are 0 when no position was found. A problem at 0,0 whose message is the whole
   * output stands in when no `[ERROR]` line could be parsed.
   */
  public record Problem(int line, int column, String message) {
  }

  /**
   * The outcome of locating the engine: the {@link DataWeaveCli} and its version when it both exists
   * and runs, otherwise the {@code problem}.
   */
  public record Lookup(DataWeaveCli cli, String version, String problem) {
  }

  public static final Duration TIMEOUT = Duration.ofSeconds(20);

  /**
   * The bindings the Mule Runtime itself defines (payload, vars, attributes - plus the globals every
   * Mule application gets and the .dwl library functions).
   */
  public static final List<String> MULE_BINDINGS =
      List.of(
          "payload",
          "attributes",
          "vars",
          "message",
          "error",
          "correlationId",
          "authentication",
          "dataType",
          "flow",
          "app",
          "mule",
          "server",
          "itemSequenceInfo",
          "p",
          "lookup",
          "causedBy");

  /** The most output kept from one CLI run. */
  private static final int MAX_OUTPUT = 200_000;

  /** An ANSI colour sequence. */
  private static final Pattern ANSI = Pattern.compile("\\u001B\\[[0-9;]*m");

  /** The version line {@code --version} prints: {@code Command Line : V<version>} */
  private static final Pattern VERSION =
      Pattern.compile("Command Line\\s*:\\s*V?([\\d.]+)");

  /** A reported problem: {@code [ERROR] <message>}. */
  private static final Pattern ERROR = Pattern.compile("^\\[ERROR\\]\\s*(.*)$");

  /** A position given inside the message itself. */
  private static final Pattern INLINE_AT =
      Pattern.compile("\\(line (\\d+), column (\\d+)\\)");

  /**
   * A position on a line after the message, as {@code (line: 3, column: 13)} (with or without a
   * space after {@code column:}).
   */
  private static final Pattern LOCATION_AT =
      Pattern.compile("\\(line: (\\d+), column: ?(\\d+)\\)");

  /** A header printed before the errors, never an error itself. */
  private static final String GENERIC = "Error while executing the script:";

  /**
   * A call to {@code p} or {@code lookup}, as opposed to a field of that name such as
   * {@code p.price}.
   */
  private static final Pattern USES_P = Pattern.compile("(?<![\\w.:])p\\s*\\(");

  /**
   * The same look-behind as `USES_P`: a call preceded by a word character, dot or colon, such as
   * `x.lookup(` or `mylookup(`, does not count.
   */
  private static final Pattern USES_LOOKUP = Pattern.compile("(?<![\\w.:])lookup\\s*\\(");

  /** The script defines {@code p} or {@code lookup} itself. */
  private static final Pattern DEFINES =
      Pattern.compile("\\bfun\\s+(p|lookup)\\s*\\(");

  /**
   * Not checked on construction, so a bad path only fails when a process is started.
   */
  private final Path executable;

  private DataWeaveCli(Path executable) {
    this.executable = executable;
  }

  /** A DataWeave CLI at {@code executable}. */
  public static DataWeaveCli at(Path executable) {
    // Performs no probe; use `lookup` to get an instance known to run.
    return new DataWeaveCli(executable);
  }

  public Path executable() {
    return executable;
  }

  /** Locates and probes {@code dw}: the runnable CLI with its version, or a problem. */
  public static Lookup lookup(String configured, boolean recheck) {
    // `find` swallows runtime errors, so a null here covers both "not found" and "not executable".
    Path exe = find(configured);
    if (exe == null) {
      boolean blank = configured == null || configured.isBlank();
      return new Lookup(
          null,
          null,
          blank ? "dw was not found on the PATH, in ~/.dw/bin or in Homebrew."
                : "No runnable dw at " + configured.strip() + ".");
    }

    // Reuse the last probe unless a recheck is asked for or the path or modification time changed.
    String key = exe + "\n" + modified(exe);
    // The volatile field is read once so the key and the cached result both come from the same
    // record.
    Probed last = DataWeaveCli.probed;
    // If the binary is replaced or touched, its modification time changes, the key differs and the
    // probe runs again. A failed `modified` gives 0, which keeps the key stable.
    if (!recheck && last != null && last.key().equals(key)) {
      return last.lookup();
    }

    Lookup found;
    try {
      // The 15 s limit and a never-true cancel flag are used here. A timeout surfaces as an
      // exception and is caught below.
      Output out = exec(List.of(exe.toString(), "--version"), null, Duration.ofSeconds(15), () -> false);
      Matcher version = VERSION.matcher(out.text());
      // For output containing `Command Line : V1.2.3` this yields `1.2.3`.
      String v = version.find() ? version.group(1) : null;
      // No version and a non-zero exit: the binary does not run.
      if (out.exit() != 0 && v == null) {
        // The first cleaned output line, if any, is appended as a hint in parentheses.
        String said = clean(out.text()).lines().findFirst().orElse("").strip();
        found =
            new Lookup(
                null,
                null,
                "dw at "
                    + exe
                    + " does not run: it exited with "
                    + out.exit()
                    + (said.isEmpty() ? "." : " (" + said + ")."));
      } else {
        found = new Lookup(at(exe), v, null);
      }
    } catch (Exception e) {
      // Some exceptions carry no message, so the class name is used instead.
      String why = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
      found = new Lookup(null, null, "dw at " + exe + " does not run: " + why);
    }

    // Failures are cached too, so a broken binary is not re-run until a recheck or a change of its
    // modification time.
    probed = new Probed(key, found);
    return found;
  }

  /**
   * Returns 0 when the time cannot be read, for example when the file vanished between `find` and
   * here.
   */
  private static long modified(Path exe) {
    try {
      return Files.getLastModifiedTime(exe).toMillis();
    } catch (IOException e) {
      return 0;
    }
  }

  /** The last probe, keyed by path and modification time. */
  private record Probed(String key, Lookup lookup) {
  }

  /**
   * Shared by all threads. Concurrent lookups may both probe, and the last write wins.
   */
  private static volatile Probed probed;

  /**
   * The configured executable (or {@code dw} in a configured directory), else {@code dw} on the
   * PATH, in ~/.dw/bin or in Homebrew, else {@code null}. Never throws.
   */
  public static Path find(String configured) {
    try {
      // Catches errors such as an `InvalidPathException` from a malformed configured path, keeping
      // the "never throws" contract.
      return search(configured);
    } catch (RuntimeException e) {
      return null;
    }
  }

  private static Path search(String configured) {
    if (configured != null && !configured.isBlank()) {
      Path path = Path.of(configured.strip());
      if (Files.isDirectory(path)) {
        // A directory setting is completed with the platform binary name, e.g. `C:\dw` becomes
        // `C:\dw\dw.exe` on Windows.
        path = path.resolve(binaryName());
      }
      // A configured path is used only if runnable, with no fallback to another.
      return Files.isExecutable(path) ? path : null;
    }

    List<Path> candidates = new ArrayList<>();
    String path = System.getenv("PATH");
    if (path != null) {
      // Entries keep their PATH order and are checked before the fixed locations below, so the
      // first executable regular file found wins.
      for (String dir : path.split(java.io.File.pathSeparator)) {
        if (!dir.isBlank()) {
          try {
            candidates.add(Path.of(dir, binaryName()));
          } catch (java.nio.file.InvalidPathException ignored) {
            // A malformed entry is skipped.
          }
        }
      }
    }
    String home = System.getProperty("user.home");
    candidates.add(Path.of(home, ".dw", "bin", binaryName()));
    candidates.add(Path.of("/opt/homebrew/bin", binaryName()));
    candidates.add(Path.of("/usr/local/bin", binaryName()));

    for (Path candidate : candidates) {
      // Both checks are needed: a directory can also report itself executable.
      if (Files.isRegularFile(candidate) && Files.isExecutable(candidate)) {
        return candidate;
      }
    }
    return null;
  }

  static String binaryName() {
    // A missing `os.name` defaults to empty, which selects the non-Windows name.
    return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows")
        ? "dw.exe"
        : "dw";
  }

  /** The engine's version, or {@code null} if it prints none. */
  public String version() throws Exception {
    // Unlike `lookup`, the exit code is ignored, and process or timeout errors propagate to the
    // caller.
    Output out = exec(List.of(executable.toString(), "--version"), null, Duration.ofSeconds(15), () -> false);
    Matcher version = VERSION.matcher(out.text());
    return version.find() ? version.group(1) : null;
  }

  /**
   * Validate a script against named input bindings (names the bindings, never their values).
   * Cancelling {@code cancelled} destroys the {@code dw} process.
   */
  public Validation validate(
      String script, List<String> inputNames, Duration timeout, BooleanSupplier cancelled)
      throws Exception {
    // A fresh directory per call keeps concurrent runs apart. The `finally` below removes it even
    // on timeout or cancellation.
    Path dir = Files.createTempDirectory("msf-dw-");
    try {
      Path file = dir.resolve("script.dwl");
      Files.writeString(file, script, StandardCharsets.UTF_8);

      List<String> command = new ArrayList<>(List.of(executable.toString(), "validate"));
      // Only the names are passed, each as its own `-i` argument before `-f`.
      for (String name : inputNames) {
        command.add("-i");
        command.add(name);
      }
      command.add("-f");
      command.add(file.toString());

      Output out = exec(command, dir, timeout, cancelled);
      String body = clean(out.text());
      List<Problem> problems = problems(body);
      boolean ok = out.exit() == 0 && body.contains("No errors found");
      return new Validation(ok, ok ? List.of() : problems.isEmpty() ? List.of(new Problem(0, 0, body)) : problems, body);
    } finally {
      delete(dir);
    }
  }

  /** Run a script against the given inputs. Cancelling {@code cancelled} destroys the {@code dw} process. */
  public Run run(String script, List<Input> inputs, Duration timeout, BooleanSupplier cancelled)
      throws Exception {
    Path dir = Files.createTempDirectory("msf-dw-");
    // The clock starts before stubbing and file writes, so these count toward `millis`.
    long started = System.nanoTime();
    try {
      // Stub p() and lookup() when the script calls them without defining them.
      Stubbed stubbed = stub(script);
      Path file = dir.resolve("script.dwl");
      Files.writeString(file, stubbed.script(), StandardCharsets.UTF_8);

      // Each input is written to its own file, named after the binding, and passed as name=file.
      List<String> command = new ArrayList<>(List.of(executable.toString(), "run", "-s", "--untrusted"));
      for (Input input : inputs) {
        // For input `payload` with type `application/json`, this writes `payload.json` and passes
        // `payload=<dir>/payload.json`. Two inputs with the same name and extension write to the
        // same file.
        Path data = dir.resolve(input.name() + extension(input.mimeType()));
        Files.writeString(data, input.content(), StandardCharsets.UTF_8);
        command.add("-i");
        command.add(input.name() + "=" + data);
      }
      command.add("-f");
      command.add(file.toString());

      Output out = exec(command, dir, timeout, cancelled);
      String body = clean(out.text());
      long millis = (System.nanoTime() - started) / 1_000_000;
      // An `[ERROR]` line makes the run fail even when the exit code is 0.
      if (out.exit() == 0 && !body.contains("[ERROR]")) {
        return new Run(true, body, List.of(), millis);
      }
      // Lines after the stubs are shifted back by the stub lines; those within them are kept as reported.
      List<Problem> problems = new ArrayList<>();
      for (Problem p : problems(body)) {
        problems.add(
            new Problem(
                Math.max(0, p.line() - (p.line() > stubbed.addedLines() ? stubbed.addedLines() : 0)),
                p.column(),
                p.message()));
      }
      // The same whole-output fallback as in `validate` when no `[ERROR]` line parses.
      return new Run(false, body, problems.isEmpty() ? List.of(new Problem(0, 0, body)) : problems, millis);
    } finally {
      delete(dir);
    }
  }

  /** A script with stub definitions added, and how many lines were added. */
  private record Stubbed(String script, int addedLines) {
  }

  /**
   * Declare {@code p()} and {@code lookup()} as functions returning null when the script calls them
   * and defines neither. The stubs go after a {@code %dw} header line, else at the top, with a
   * {@code ---} separator added when the script has none. When the script defines either itself the
   * script is returned untouched.
   */
  static Stubbed stub(String script) {
    // A definition of either function disables all stubbing, even when the script calls the other
    // one undefined.
    if (DEFINES.matcher(script).find()) {
      return new Stubbed(script, 0);
    }
    StringBuilder stubs = new StringBuilder();
    if (USES_P.matcher(script).find()) {
      stubs.append("fun p(name: String) = null\n");
    }
    if (USES_LOOKUP.matcher(script).find()) {
      stubs.append("fun lookup(flow: String, value: Any = null) = null\n");
    }
    if (stubs.isEmpty()) {
      return new Stubbed(script, 0);
    }
    // One line per stub, as each ends with a newline.
    int added = (int) stubs.chars().filter(c -> c == '\n').count();
    // Keep the %dw header line first.
    String trimmed = script.stripLeading();
    if (trimmed.startsWith("%dw")) {
      int end = trimmed.indexOf('\n');
      // The header keeps its newline. A script that is only a header line gets one added, so the
      // stubs start on a new line.
      String header = end < 0 ? trimmed : trimmed.substring(0, end + 1);
      String rest = end < 0 ? "" : trimmed.substring(end + 1);
      return new Stubbed(header + (end < 0 ? "\n" : "") + stubs + rest, added);
    }
    // For `p("x")` with no header and no separator, the result is `fun p(name: String) =
    // null\n---\np("x")`, and the count is 2: one stub plus the separator.
    if (!script.contains("---")) {
      return new Stubbed(stubs + "---\n" + script, added + 1);
    }
    return new Stubbed(stubs + script, added);
  }

  /** Extract the {@code [ERROR]} problems, with their line and column, from CLI output. */
  public static List<Problem> problems(String body) {
    List<Problem> out = new ArrayList<>();
    // Cleaning again lets callers pass raw CLI output. For already-clean text it changes nothing
    // further.
    String[] lines = clean(body).split("\n");
    for (int i = 0; i < lines.length; i++) {
      Matcher m = ERROR.matcher(lines[i].strip());
      // Lines are stripped before matching, so indented `[ERROR]` lines count. The generic header
      // line is skipped.
      if (!m.matches() || m.group(1).equals(GENERIC)) {
        continue;
      }
      String message = m.group(1).strip();
      int line = 0;
      int column = 0;

      Matcher inline = INLINE_AT.matcher(message);
      if (inline.find()) {
        line = Integer.parseInt(inline.group(1));
        column = Integer.parseInt(inline.group(2));
        message = message.substring(0, inline.start()).strip();
      } else {
        // Look for a location line before the next error.
        for (int j = i + 1; j < lines.length && !ERROR.matcher(lines[j].strip()).matches(); j++) {
          Matcher at = LOCATION_AT.matcher(lines[j]);
          if (at.find()) {
            line = Integer.parseInt(at.group(1));
            column = Integer.parseInt(at.group(2));
            break;
          }
        }
      }
      // Drops the trailing colon that introduces a following detail line.
      if (message.endsWith(":")) {
        message = message.substring(0, message.length() - 1).strip();
      }
      out.add(new Problem(line, column, message));
    }
    return out;
  }

  /** Strip ANSI escapes and the {@code WARNING: } and {@code Compiling `} lines. */
  public static String clean(String body) {
    StringBuilder out = new StringBuilder();
    // Colour codes are removed before the prefix check, so coloured warnings are dropped too. The
    // limit -1 keeps empty trailing pieces, which the final strip then removes.
    for (String line : ANSI.matcher(body).replaceAll("").split("\n", -1)) {
      String trimmed = line.strip();
      if (trimmed.startsWith("WARNING: ") || trimmed.startsWith("Compiling `")) {
        continue;
      }
      out.append(line).append('\n');
    }
    return out.toString().strip();
  }

  /** Pick the input file extension for a MIME type. */
  static String extension(String mimeType) {
    // A null MIME type gives `.txt`. Checks run in order, so a type containing both "json" and
    // "xml" maps to `.json`.
    String lower = mimeType == null ? "" : mimeType.toLowerCase(Locale.ROOT);
    if (lower.contains("json")) return ".json";
    if (lower.contains("xml")) return ".xml";
    if (lower.contains("csv")) return ".csv";
    if (lower.contains("yaml") || lower.contains("yml")) return ".yaml";
    return ".txt";
  }

  private record Output(int exit, String text) {
  }

  private static Output exec(
      List<String> command, Path dir, Duration timeout, BooleanSupplier cancelled)
      throws Exception {
    // Output and errors go to a temp file, not a pipe.
    Path log = Files.createTempFile("msf-dw-", ".out");
    try {
      ProcessBuilder builder =
          new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile());
      if (dir != null) {
        builder.directory(dir.toFile());
      }
      Process process = builder.start();
      long deadline = System.nanoTime() + timeout.toNanos();
      // Cancellation and the deadline are checked about every 100 ms. A timeout can therefore
      // overshoot by up to that much.
      try {
        while (!process.waitFor(100, TimeUnit.MILLISECONDS)) {
          if (cancelled.getAsBoolean()) {
            // The process is killed before throwing. The log file is still deleted in the `finally`
            // block.
            process.destroyForcibly();
            throw new CancellationException("DataWeave run cancelled");
          }
          if (System.nanoTime() > deadline) {
            process.destroyForcibly();
            throw new TimeoutException("DataWeave did not finish within " + timeout.toSeconds() + " s");
          }
        }
      } catch (InterruptedException e) {
        process.destroyForcibly();
        throw e;
      }
      // The whole file is read first, then cut to `MAX_OUTPUT` characters, not bytes.
      String text = Files.readString(log, StandardCharsets.UTF_8);
      if (text.length() > MAX_OUTPUT) {
        text = text.substring(0, MAX_OUTPUT);
      }
      return new Output(process.exitValue(), text);
    } finally {
      Files.deleteIfExists(log);
    }
  }

  private static void delete(Path dir) {
    try (Stream<Path> walk = Files.walk(dir)) {
      // Reverse order puts children before their parent directories, so each directory is empty
      // when its turn comes. Errors are ignored so cleanup never hides the call's result.
      walk.sorted(Comparator.reverseOrder())
          .forEach(
              p -> {
                try {
                  Files.deleteIfExists(p);
                } catch (IOException ignored) {
                }
              });
    } catch (IOException ignored) {
    }
  }
}
