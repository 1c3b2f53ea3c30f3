/*
 * Turns a chat model's tool call into a DataWeave CLI run or compile check and returns a
 * plain-text reply the model reads. execute parses the JSON arguments, unwraps a Mule #[...]
 * expression, then dispatches to run or validate. Every failure, including a timeout, comes back
 * as an "ERROR:" string rather than an exception. run gathers inputs from inline content or
 * project files, infers missing MIME types, runs the CLI and can compare the output with an
 * expected value through compare and difference. Replies pass through the secret mask before they
 * leave, and CLI output and errors are capped at MAX_OUTPUT characters.
 */
package com.syrara.studio.ai.dataweave;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syrara.studio.ai.edit.ProjectFiles;
import com.syrara.studio.ai.edit.ProjectPaths;
import com.syrara.studio.ai.llm.SecretMask;

import dev.langchain4j.agent.tool.ToolExecutionRequest;
import dev.langchain4j.agent.tool.ToolSpecification;
import dev.langchain4j.model.chat.request.json.JsonArraySchema;
import dev.langchain4j.model.chat.request.json.JsonObjectSchema;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

/**
 * The tools a chat model calls to check DataWeave. Two of them:
 * <ul>
 *   <li>{@code run_dataweave} transforms sample input and returns the output, or the error.</li>
 *   <li>{@code validate_dataweave} checks that a script compiles, with Mule's bindings declared, for when there is no
 *       sample data.</li>
 * </ul>
 * <p>
 * These run the DataWeave CLI, which is not the Mule runtime: {@code p()} and {@code lookup()} return null here.
 */
public final class DataWeaveTools {

  /**
   * These names are shared by SPECIFICATIONS, handles, describe and the dispatch in execute, so a
   * rename must stay consistent across all four.
   */
  public static final String RUN = "run_dataweave";
  public static final String VALIDATE = "validate_dataweave";

  /**
   * Applied by cap: a 10,000-character output comes back as its first 8,000 characters and a note
   * of 2,000 more.
   */
  private static final int MAX_OUTPUT = 8_000;
  private static final ObjectMapper JSON = new ObjectMapper();

  /**
   * The schema requires only script, and each input only its name; that an input carries content
   * or file is enforced in run, not here.
   */
  public static final List<ToolSpecification> SPECIFICATIONS = List.of(
      ToolSpecification.builder()
          .name(RUN)
          .description("Run a DataWeave 2.0 script on sample input with MuleSoft's DataWeave CLI and get the output, "
              + "or the error with its line. Use it to prove a mapping before you propose or present it: give the "
              + "inputs the script reads (payload, and vars or attributes when it uses them) and, when you know it, "
              + "the expected output, which is compared with the result. Runs cannot read files or the network; Mule-only "
              + "p() and lookup() return null.")
          .parameters(JsonObjectSchema.builder()
              .addStringProperty("script", "The whole DataWeave script")
              .addProperty("inputs", JsonArraySchema.builder()
                  .description("Inputs by name. Give content, or file for a project file such as src/test/resources/sample.json")
                  .items(JsonObjectSchema.builder()
                      .addStringProperty("name", "payload, vars, attributes or another input name")
                      .addStringProperty("mime_type", "e.g. application/json, application/xml, application/csv")
                      .addStringProperty("content", "The sample data")
                      .addStringProperty("file", "Project-relative path of a sample file")
                      .required("name")
                      .build())
                  .build())
              .addStringProperty("expected", "Optional: the output the script should produce")
              .required("script")
              .build())
          .build(),
      ToolSpecification.builder()
          .name(VALIDATE)
          .description("Check that a DataWeave 2.0 script compiles, with Mule's bindings (payload, vars, attributes, "
              + "p() and the rest) declared. Use it when there is no sample to run on.")
          .parameters(JsonObjectSchema.builder()
              .addStringProperty("script", "The whole DataWeave script, or a Mule expression with or without its #[...]")
              .required("script")
              .build())
          .build());

  private final DataWeaveCli cli;
  private final ProjectFiles files;
  private final SecretMask secrets;
  private final Duration timeout;

  public DataWeaveTools(DataWeaveCli cli, ProjectFiles files, SecretMask secrets) {
    // Uses the CLI's default timeout.
    this(cli, files, secrets, DataWeaveCli.TIMEOUT);
  }

  /**
   * files may be null when no project is open; run then refuses inputs given as a file.
   */
  public DataWeaveTools(DataWeaveCli cli, ProjectFiles files, SecretMask secrets, Duration timeout) {
    this.cli = cli;
    this.files = files;
    this.secrets = secrets;
    this.timeout = timeout;
  }

  public static boolean handles(String tool) {
    return RUN.equals(tool) || VALIDATE.equals(tool);
  }

  public static String describe(ToolExecutionRequest request) {
    // Any name other than RUN gets the compile-check label, including names this class does not
    // handle.
    return RUN.equals(request.name()) ? "Running DataWeave on sample input" : "Checking DataWeave compiles";
  }

  /**
   * Never throws: parse errors, CLI failures and timeouts all become "ERROR:" replies for the
   * model.
   */
  public String execute(ToolExecutionRequest request) {
    try {
      // Null or blank arguments parse as an empty object, so the missing script is then reported
      // as empty.
      JsonNode args = JSON.readTree(request.arguments() == null || request.arguments().isBlank()
          ? "{}" : request.arguments());
      String script = unwrapped(args.path("script").asText(""));
      if (script.isBlank()) {
        return "ERROR: script is empty.";
      }
      // The script is checked before the tool name, so an unknown tool with no script reports the
      // empty script.
      return RUN.equals(request.name()) ? run(script, args)
          : VALIDATE.equals(request.name()) ? validate(script) : "ERROR: unknown tool " + request.name();

    } catch (TimeoutException e) {
      // Uses whole seconds of the configured timeout, so a 10-second timeout reads "within 10 s".
      return "ERROR: the script did not finish within " + timeout.toSeconds() + " s."
          + " Look for a loop over a huge range, or try a smaller sample.";
    } catch (Exception e) {
      // Falls back to the exception's class name when it has no message, e.g. "ERROR:
      // NullPointerException".
      return "ERROR: " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
    }
  }

  /**
   * Strips the {@code #[...]} of a Mule expression and decodes its XML entities, so the CLI compiles the text Mule
   * would evaluate. Anything else is returned as given.
   */
  static String unwrapped(String script) {
    // Stripping is only used for the test; text that is not wrapped comes back with its original
    // spacing.
    String value = script.strip();
    if (value.startsWith("#[") && value.endsWith("]")) {
      // For example "#[payload.a &gt; 1]" becomes "payload.a > 1".
      return ScriptChecks.unescape(value.substring(2, value.length() - 1));
    }
    return script;
  }

  private String validate(String script) throws Exception {
    // A script without a header gets the default one in front so it compiles, and the line the CLI points at is
    // corrected for the three lines that were added.
    boolean bare = !ScriptChecks.hasHeader(script);
    String text = bare ? "%dw 2.0\noutput application/java\n---\n" + script : script;
    // The cancel check always answers false, so only the timeout can stop the CLI here.
    DataWeaveCli.Validation result = cli.validate(text, DataWeaveCli.MULE_BINDINGS, timeout, () -> false);
    List<DataWeaveCli.Problem> problems = ScriptChecks.reportable(text, result.problems());
    // If every problem the CLI found is filtered out as coming from unseen modules, the script is
    // reported valid.
    if (result.ok() || problems.isEmpty()) {
      return "VALID: the script compiles.";
    }
    StringBuilder out = new StringBuilder("PROBLEMS:\n");
    for (DataWeaveCli.Problem problem : problems) {
      int line = bare ? Math.max(1, problem.line() - 3) : problem.line();
      out.append("- ").append(at(line, problem.column())).append(problem.message()).append('\n');
    }
    return mask(out.toString().strip());
  }

  /**
   * Inputs are taken in order and the first bad one ends the call with an error before the CLI
   * runs.
   */
  private String run(String script, JsonNode args) throws Exception {
    List<DataWeaveCli.Input> inputs = new ArrayList<>();
    for (JsonNode input : args.path("inputs")) {
      String name = input.path("name").asText("").strip();
      // A letter or underscore followed by word characters, so "my-var" or an empty name is
      // refused.
      if (!name.matches("[A-Za-z_][\\w]*")) {
        return "ERROR: input name \"" + name + "\" is not a DataWeave identifier.";
      }

      // When both are present, content wins and the file is not read.
      String content = input.hasNonNull("content") ? input.get("content").asText() : null;
      String file = input.hasNonNull("file") ? input.get("file").asText() : null;
      if (content == null && file != null) {
        if (files == null) {
          return "ERROR: no project is open, so give the sample as content.";
        }
        // A file whose path is blocked as secret is not read.
        String path = ProjectPaths.normalize(file);
        if (SecretMask.isBlocked(path)) {
          return "ERROR: " + SecretMask.withheld(path);
        }
        content = files.read(path);
        if (content == null) {
          return "ERROR: no file " + path + " in the project.";
        }
      }
      if (content == null) {
        return "ERROR: input " + name + " needs content or file.";
      }

      String mimeType = input.path("mime_type").asText("");
      // A blank or absent mime_type is inferred from the content by guess.
      inputs.add(new DataWeaveCli.Input(name, mimeType.isBlank() ? guess(content) : mimeType, content));
    }

    DataWeaveCli.Run result = cli.run(script, inputs, timeout, () -> false);
    if (!result.ok()) {
      StringBuilder out = new StringBuilder("DATAWEAVE ERROR (" + result.millis() + " ms):\n");
      for (DataWeaveCli.Problem problem : result.problems()) {
        out.append("- ").append(at(problem.line(), problem.column())).append(problem.message()).append('\n');
      }
      // The error text is capped first and then masked.
      return mask(cap(out.toString().strip()));
    }

    // Only the displayed output is capped; the comparison below uses the full output.
    StringBuilder out = new StringBuilder("OUTPUT (" + result.millis() + " ms):\n").append(cap(result.output()));
    // An expected value given as JSON null is ignored, like an absent one.
    if (args.hasNonNull("expected")) {
      out.append("\n\n").append(compare(args.get("expected").asText(), result.output()));
    }
    return mask(out.toString());
  }

  /**
   * Says where the result and what the model claimed to expect diverge, not just that they do.
   */
  public static String compare(String expected, String actual) {
    String want = expected.strip();
    String got = actual.strip();
    // Both sides are stripped first, so leading and trailing whitespace never counts as a
    // difference.
    if (want.equals(got)) {
      return "MATCHES the expected output.";
    }
    try {
      // Compared as JSON: field order is ignored, numbers are compared by value, and the first difference is named by
      // its path.
      JsonNode wantJson = JSON.readTree(want);
      // Text that is not JSON on either side throws here and falls to the text comparison; bare
      // numbers parse as JSON, so "1.0" and "1" match by value.
      JsonNode gotJson = JSON.readTree(got);
      String difference = difference("$", wantJson, gotJson);
      return difference == null ? "MATCHES the expected output (same JSON, different spacing)."
          : "DIFFERS from the expected output at " + difference;
    } catch (Exception notJson) {
      // Compare the collapsed text, because spacing between tags is not what a broken mapping looks like.
      String wantText = want.replaceAll(">\\s+<", "><").replaceAll("\\s+", " ");
      String gotText = got.replaceAll(">\\s+<", "><").replaceAll("\\s+", " ");
      if (wantText.equals(gotText)) {
        return "MATCHES the expected output (different spacing).";
      }
      // Name the first place they diverge, with a little of what follows it on each side.
      int mismatch = 0;
      while (mismatch < wantText.length() && mismatch < gotText.length()
          && wantText.charAt(mismatch) == gotText.charAt(mismatch)) {
        mismatch++;
      }
      return "DIFFERS from the expected output from character " + mismatch + ": expected \"" + excerpt(wantText, mismatch)
          + "\", got \"" + excerpt(gotText, mismatch) + "\".";
    }
  }

  /**
   * Walks depth-first and returns the first difference as a path such as "$.items[2].id", or null
   * when the trees match.
   */
  private static String difference(String path, JsonNode want, JsonNode got) {
    if (want.isNumber() && got.isNumber()) {
      // Numbers compare by decimal value, so 1 and 1.00 are equal.
      return want.decimalValue().compareTo(got.decimalValue()) == 0 ? null
          : path + ": expected " + want + ", got " + got + ".";
    }
    // A kind mismatch, such as an object where an array was expected, is reported before any
    // contents.
    if (want.getNodeType() != got.getNodeType()) {
      return path + ": expected " + describe(want) + ", got " + describe(got) + ".";
    }
    // Expected fields are checked first, in their order, for absence or difference; fields only in
    // the output are reported after that.
    if (want.isObject()) {
      for (java.util.Iterator<Map.Entry<String, JsonNode>> fields = want.fields(); fields.hasNext();) {
        Map.Entry<String, JsonNode> field = fields.next();
        if (!got.has(field.getKey())) {
          return path + "." + field.getKey() + ": missing from the output.";
        }
        String inner = difference(path + "." + field.getKey(), field.getValue(), got.get(field.getKey()));
        if (inner != null) {
          return inner;
        }
      }
      for (java.util.Iterator<String> extra = got.fieldNames(); extra.hasNext();) {
        String field = extra.next();
        if (!want.has(field)) {
          return path + "." + field + ": not expected, but in the output.";
        }
      }
      return null;
    }
    if (want.isArray()) {
      // A size mismatch is reported before any element, and elements are compared by position, so
      // order matters.
      if (want.size() != got.size()) {
        return path + ": expected " + want.size() + " items, got " + got.size() + ".";
      }
      for (int i = 0; i < want.size(); i++) {
        String inner = difference(path + "[" + i + "]", want.get(i), got.get(i));
        if (inner != null) {
          return inner;
        }
      }
      return null;
    }
    // Strings, booleans and null compare as values.
    return want.equals(got) ? null : path + ": expected " + want + ", got " + got + ".";
  }

  private static String describe(JsonNode node) {
    return switch (node.getNodeType()) {
      case OBJECT -> "an object";
      case ARRAY -> "an array";
      // Strings and numbers are shown as their JSON text, so a string keeps its quotes.
      case STRING -> "the string " + node;
      case NULL -> "null";
      case NUMBER -> "the number " + node;
      case BOOLEAN -> node.asText();
      default -> node.getNodeType().name().toLowerCase(java.util.Locale.ROOT);
    };
  }

  private static String excerpt(String text, int at) {
    // Up to 40 characters from the mismatch, or "(end)" when the mismatch is past the text's end.
    int end = Math.min(text.length(), at + 40);
    return at >= text.length() ? "(end)" : text.substring(at, end);
  }

  public static String guess(String content) {
    String start = content.stripLeading();
    // Judged by the first non-space character.
    if (start.startsWith("{") || start.startsWith("[")) {
      return "application/json";
    }
    if (start.startsWith("<")) {
      return "application/xml";
    }
    // CSV needs both a comma and a line break, so a one-line "a,b" is treated as text/plain.
    return start.contains(",") && start.contains("\n") ? "application/csv" : "text/plain";
  }

  private static String at(int line, int column) {
    return line > 0 ? "line " + line + (column > 0 ? ", column " + column : "") + ": " : "";
  }

  private String mask(String text) {
    return secrets.mask(null, text).text();
  }

  /**
   * Counts characters, not bytes, and reports how many were cut.
   */
  private static String cap(String text) {
    return text.length() <= MAX_OUTPUT ? text
        : text.substring(0, MAX_OUTPUT) + " … (cut, " + (text.length() - MAX_OUTPUT) + " more characters)";
  }
}
