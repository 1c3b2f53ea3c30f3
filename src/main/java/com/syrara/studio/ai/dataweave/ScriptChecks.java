/*
 * Extracts DataWeave scripts from .dwl files and from Mule XML, as Transform parts and as #[...]
 * expressions in attributes or element text. Each script is recorded with its start line and the
 * count of header lines added in front of it. introduced matches scripts before and after a change
 * by exact text and validates only the new ones, up to MAX_SCRIPTS. It maps CLI line numbers back
 * to the file by subtracting the added header and adding the script's start line. reportable drops
 * errors from modules the CLI cannot load, and is shared with DataWeaveTools along with hasHeader
 * and unescape.
 */
package com.syrara.studio.ai.dataweave;

import com.syrara.studio.ai.check.Problem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds DataWeave scripts inside the Mule XML they live in, and checks the ones a change introduces.
 * <p>
 * A transform holding a {@code resource} is one whose script is stored outside the file, and this class does not
 * read it.
 */
public final class ScriptChecks {

  /**
   * A script and where it sits in its file, so a line the CLI complains about is found again in the Mule document.
   * <p>
   * {@code header} is how many lines were added in front of the text: zero when the script brought its own header,
   * three when the defaults were supplied.
   */
  public record Script(int line, String text, int header) {}

  public static final Duration TIMEOUT = Duration.ofSeconds(10);

  /** A ceiling on how many new scripts one check validates. */
  private static final int MAX_SCRIPTS = 40;

  /**
   * Exactly three lines, which is why expressions records a header of 3 when it adds this.
   */
  private static final String EXPRESSION_HEADER = "%dw 2.0\noutput application/java\n---\n";

  /** A Transform part: group 2 holds its attributes, group 3 its body. */
  private static final Pattern TRANSFORM_PART = Pattern.compile(
      "<ee:(set-payload|set-variable|set-attributes)\\b([^>]*)(?<!/)>(.*?)</ee:\\1>", Pattern.DOTALL);
  /**
   * Lazy, so each match ends at the first "]]>".
   */
  private static final Pattern CDATA = Pattern.compile("<!\\[CDATA\\[(.*?)]]>", Pattern.DOTALL);

  /**
   * A Mule expression inside an attribute. Group 1 is a double-quoted value, group 2 a single-quoted one.
   */
  private static final Pattern ATTRIBUTE_EXPRESSION = Pattern.compile("=\\s*\"(#\\[[^\"]*])\"|=\\s*'(#\\[[^']*])'");
  /**
   * Matches element text that is only an expression, as in "<x> #[vars.a] </x>".
   */
  private static final Pattern TEXT_EXPRESSION = Pattern.compile(">\\s*(#\\[[^<]*])\\s*<");

  /** Whether a Mule expression carries its own DataWeave header, the way a whole {@code .dwl} file does. */
  private static final Pattern HEADER = Pattern.compile(
      "^\\s*%dw\\b|^\\s*(?:output|import|var|fun|ns|type|input)\\b[\\s\\S]*?^\\s*---"
          + "|\\A\\s*(?:output|import|var|fun|ns|type|input)\\s[^\\n]*?---",
      Pattern.MULTILINE);

  /** A statement of the forms {@code import ... from m} (module in group 1) and {@code import m} (module in group 2). */
  private static final Pattern IMPORT = Pattern.compile("(?m)^\\s*import\\b.*?\\bfrom\\s+([\\w:]+)"
      + "|^\\s*import\\s+([\\w:]+)\\s*$");

  /** A reference into a namespace that was never imported: {@code Something::value}. */
  private static final Pattern QUALIFIED = Pattern.compile("Unable to resolve reference of: `([A-Za-z_][\\w]*)::");

  /** A module the CLI could not resolve. */
  private static final Pattern MODULE = Pattern.compile("Unable to resolve module with identifier ([\\w:]+)");

  private ScriptChecks() { }

  /** Whether a saved file holds scripts this class reads: a {@code .dwl}, or Mule config a transform can sit in. */
  public static boolean watches(String path) {
    // Backslashes are turned into slashes so Windows-style relative paths match the same folders.
    String lower = path.toLowerCase(Locale.ROOT).replace('\\', '/');
    return lower.endsWith(".dwl") || (lower.endsWith(".xml")
        && (lower.startsWith("src/main/mule/") || lower.startsWith("src/test/munit/")));
  }

  /**
   * The scripts a file holds, each with the line it starts on and how many header lines were added in front of it.
   * <p>
   * Text outside CDATA comes back with its XML entities decoded.
   */
  public static List<Script> scripts(String path, String content) {
    List<Script> out = new ArrayList<>();
    // A null file yields no scripts, so a file that did not exist before counts every script as
    // new.
    if (content == null) {
      return out;
    }
    if (path.toLowerCase(Locale.ROOT).endsWith(".dwl")) {
      // A file with no --- gets a null body, so it is checked like any other script.
      out.add(new Script(1, content.contains("---") ? content : content + "\n---\nnull", 0));
      return out;
    }
    // Computed once and shared by all three passes, so nothing inside a comment or CDATA section
    // starts a match.
    List<int[]> skipped = skippedRanges(content);
    Matcher part = TRANSFORM_PART.matcher(content);
    while (part.find()) {
      if (inside(skipped, part.start()) || part.group(2).contains("resource=")) {
        continue;
      }
      String text;
      int start;
      // Only the first CDATA section of a part is used; its offset inside the body is added so the
      // recorded line is where the script text begins.
      Matcher cdata = CDATA.matcher(part.group(3));
      if (cdata.find()) {
        text = cdata.group(1);
        start = part.start(3) + cdata.start(1);
      } else {
        text = unescape(part.group(3));
        start = part.start(3);
      }
      // Empty transform bodies are not checked.
      if (!text.isBlank()) {
        out.add(new Script(line(content, start), text, 0));
      }
    }
    expressions(content, ATTRIBUTE_EXPRESSION, skipped, out);
    expressions(content, TEXT_EXPRESSION, skipped, out);
    return out;
  }

  private static void expressions(String content, Pattern pattern, List<int[]> skipped, List<Script> out) {
    Matcher matcher = pattern.matcher(content);
    while (matcher.find()) {
      // Whichever quote style matched supplies the expression.
      int group = matcher.group(1) != null ? 1 : 2;
      if (inside(skipped, matcher.start(group))) {
        continue;
      }
      String value = unescape(matcher.group(group));
      // Drops the "#[" and "]" left after decoding; a blank body is skipped.
      String body = value.substring(2, value.length() - 1);
      if (body.isBlank()) {
        continue;
      }
      boolean hasHeader = hasHeader(body);
      out.add(new Script(line(content, matcher.start(group)),
          hasHeader ? body : EXPRESSION_HEADER + body, hasHeader ? 0 : 3));
    }
  }

  /**
   * Whether a Mule expression brings its own DataWeave header. Takes the text decoded, so that an XML-escaped newline
   * reads as the line break it is.
   */
  static boolean hasHeader(String body) {
    // Matches "%dw" at a line start, a directive line followed later by a "---" line, or a
    // one-line form such as "output application/json --- payload".
    return HEADER.matcher(body).find();
  }

  /**
   * The problems in the scripts of {@code after} whose text {@code before} did not hold, each as a {@code path:line}
   * and a sentence.
   */
  public static List<Problem> introduced(DataWeaveCli cli, String path, String before, String after,
      Duration timeout, BooleanSupplier cancelled) throws Exception {
    // A new script whose exact text already existed is not rechecked, even if it moved or was
    // copied elsewhere.
    Set<String> old = new HashSet<>();
    for (Script script : scripts(path, before)) {
      old.add(script.text());
    }

    List<Problem> out = new ArrayList<>();
    int checked = 0;
    for (Script script : scripts(path, after)) {
      // Past the ceiling the loop keeps running but validates nothing more, and those scripts are
      // not reported.
      if (old.contains(script.text()) || checked == MAX_SCRIPTS) {
        continue;
      }
      checked++;
      DataWeaveCli.Validation result = cli.validate(script.text(), DataWeaveCli.MULE_BINDINGS, timeout, cancelled);
      if (result.ok()) {
        continue;
      }

      for (DataWeaveCli.Problem problem : reportable(script.text(), result.problems())) {
        // The CLI counts lines from the start of what it was given, added header included.
        int scriptLine = Math.max(1, problem.line() - script.header());
        out.add(new Problem(path, script.line() + scriptLine - 1,
            "DataWeave: " + problem.message() + (problem.column() > 0 ? " (column " + problem.column() + ")" : "")));
      }
    }
    return out;
  }

  /**
   * Drops the problems that come from modules the CLI cannot see: an unresolved module outside {@code dw::}, a
   * qualified reference into a namespace other than {@code dw}, and any unresolved reference when the script imports
   * a module outside {@code dw::}.
   */
  static List<DataWeaveCli.Problem> reportable(String script, List<DataWeaveCli.Problem> problems) {
    // Set by any import whose module is not under dw::, in either statement form.
    boolean projectModules = false;
    Matcher imports = IMPORT.matcher(script);
    while (imports.find()) {
      String module = imports.group(1) != null ? imports.group(1) : imports.group(2);
      if (module != null && !module.startsWith("dw::")) {
        projectModules = true;
      }
    }

    List<DataWeaveCli.Problem> out = new ArrayList<>();
    for (DataWeaveCli.Problem problem : problems) {
      String message = problem.message();
      Matcher module = MODULE.matcher(message);
      // An unresolved "mylib::Utils" is dropped; an unresolved module under dw:: is kept.
      if (module.find() && !module.group(1).startsWith("dw::")) {
        continue;
      }
      Matcher qualified = QUALIFIED.matcher(message);
      // && binds tighter than ||, so either condition alone drops the problem.
      if (qualified.find() && !qualified.group(1).equals("dw")
          // With a project module imported, an unresolved reference may come from it.
          || projectModules && message.startsWith("Unable to resolve reference of")) {
        continue;
      }
      out.add(problem);
    }
    return out;
  }

  /** The spans of the file that are XML comments or CDATA sections. */
  private static List<int[]> skippedRanges(String content) {
    List<int[]> ranges = new ArrayList<>();
    // Each search resumes after the last "<!--"; an unclosed comment covers the rest of the file
    // and ends the scan.
    for (int at = content.indexOf("<!--"); at >= 0; at = content.indexOf("<!--", at + 4)) {
      int end = content.indexOf("-->", at);
      ranges.add(new int[]{at, end < 0 ? content.length() : end + 3});
      if (end < 0) {
        break;
      }
    }
    Matcher cdata = CDATA.matcher(content);
    while (cdata.find()) {
      ranges.add(new int[]{cdata.start(), cdata.end()});
    }
    return ranges;
  }

  private static boolean inside(List<int[]> ranges, int at) {
    for (int[] range : ranges) {
      // Ranges are half-open: a position equal to the end is outside.
      if (at >= range[0] && at < range[1]) {
        return true;
      }
    }
    return false;
  }

  /**
   * Decodes the XML entities a Mule expression carries, such as {@code &#xA;} for a newline.
   */
  static String unescape(String text) {
    // Only the five named entities and numeric ones are decoded; any other "&...;" is left as it
    // is.
    Matcher matcher = ENTITY.matcher(text);
    StringBuilder out = new StringBuilder();
    while (matcher.find()) {
      String entity = matcher.group(1);
      String decoded;
      switch (entity) {
        case "quot" -> decoded = "\"";
        case "apos" -> decoded = "'";
        case "lt" -> decoded = "<";
        case "gt" -> decoded = ">";
        case "amp" -> decoded = "&";
        default -> {
          int code = entity.startsWith("#x") ? Integer.parseInt(entity.substring(2), 16)
              : Integer.parseInt(entity.substring(1));
          decoded = Character.isValidCodePoint(code) ? Character.toString(code) : String.valueOf((char) code);
        }
      }
      matcher.appendReplacement(out, Matcher.quoteReplacement(decoded));
    }
    matcher.appendTail(out);
    return out.toString();
  }

  private static final Pattern ENTITY = Pattern.compile("&(#x[0-9a-fA-F]+|#\\d+|quot|apos|lt|gt|amp);");

  private static int line(String text, int index) {
    // Lines are 1-based and count the line breaks before the index, which is clamped to the text's
    // length.
    int line = 1;
    for (int i = 0; i < index && i < text.length(); i++) {
      if (text.charAt(i) == '\n') {
        line++;
      }
    }
    return line;
  }
}
