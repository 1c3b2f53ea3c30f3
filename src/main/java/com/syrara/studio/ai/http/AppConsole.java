/*
 * Reads the running Mule app's console as a snapshot, and shapes console text for the model:
 * added gives what a console printed since an earlier snapshot, clean strips terminal escapes and
 * carriage returns, digest fits a long console to a size while keeping its error lines and the
 * latest output, and withoutFrames drops Java stack frames from a failure message.
 */
package com.syrara.studio.ai.http;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Where the app's console comes from. {@link #read} may return {@code null} when there is no
 * Mule console, and may throw a RuntimeException when it cannot be read.
 */
@FunctionalInterface
public interface AppConsole {

    /** The console of the project's app as it is now, or {@code null} when there is none. */
    Text read(String project);

    /** One console's name and its whole text at the moment it was read. */
    record Text(String name, String text) {}

    /**
     * What {@code now} holds beyond the {@code before} snapshot. With no snapshot, or a snapshot of
     * another console, all of {@code now} is new. A console renamed "<terminated> ... (Terminated
     * date) ..." when its launch ended is still the same console.
     */
    static String added(Text before, Text now) {
        if (before == null || before.name() == null || !live(before.name()).equals(live(now.name()))) {
            return now.text();
        }
        String old = before.text();
        String text = now.text();
        // A console with a size limit drops its oldest lines, so what is left of the snapshot
        // (from one of its line starts on) begins the console now, and what follows it is new.
        for (int start = 0; start < old.length(); start = old.indexOf('\n', start) + 1) {
            if (text.regionMatches(0, old, start, old.length() - start)) {
                return text.substring(old.length() - start);
            }
            if (old.indexOf('\n', start) < 0) {
                break;
            }
        }
        return text;
    }

    /** A console's name without what Eclipse adds to it when its launch ends. */
    private static String live(String name) {
        return name.replaceAll("^<terminated> | \\(Terminated [^)]*\\)", "");
    }

    /** Console text as plain lines: no terminal escapes, no carriage returns or other controls. */
    static String clean(String text) {
        if (text == null) {
            return "";
        }
        // Terminal colour and cursor escapes (CSI and OSC sequences) mean nothing to a reader.
        String out = text.replaceAll(
                "\u001B\\[[0-?]*[ -/]*[@-~]|\u001B\\][^\u0007\u001B]*(?:\u0007|\u001B\\\\)|\u001B[@-_]", "");
        out = out.replace("\r\n", "\n").replace('\r', '\n');
        // Other control characters (backspace, bell, NUL) are dropped; tabs and newlines stay.
        return out.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\x7F]", "");
    }

    /**
     * Fits console text into {@code maxChars}. When it is longer, the error lines of the part left
     * out are kept (newest first, up to half the room), followed by as many of the latest lines as
     * fit.
     */
    static String digest(String text, int maxChars) {
        String all = clean(text).strip();
        if (all.length() <= maxChars) {
            return all;
        }
        String[] lines = all.split("\n", -1);
        // Lines that say what went wrong: the fields of Mule's error block, causes, exceptions
        // and ERROR log lines.
        Pattern error = Pattern.compile(
                "^\\s*(?:Message|Error type|Element|Element DSL|FlowStack|Caused by)\\s*:"
                        + "|\\bERROR\\b|Exception\\b|Failed to deploy|\\bFAILED\\b");
        // The latest lines, back from the end, within half the room for now.
        int room = maxChars / 2;
        int first = lines.length;
        int used = 0;
        while (first > 0 && used + lines[first - 1].length() + 1 <= room) {
            first--;
            used += lines[first].length() + 1;
        }
        // Error lines from the part before the tail, newest first, without repeats.
        Set<String> kept = new LinkedHashSet<>();
        int errorRoom = maxChars - room - 120;
        int errorsUsed = 0;
        for (int i = first - 1; i >= 0; i--) {
            String line = lines[i].length() > 400 ? lines[i].substring(0, 400) + "…" : lines[i];
            if (!error.matcher(line).find() || kept.contains(line)) {
                continue;
            }
            if (errorsUsed + line.length() + 1 > errorRoom) {
                break;
            }
            kept.add(line);
            errorsUsed += line.length() + 1;
        }
        // Room the error lines did not take goes to more of the latest lines.
        int tailRoom = maxChars - 120 - errorsUsed;
        while (first > 0 && used + lines[first - 1].length() + 1 <= tailRoom) {
            first--;
            used += lines[first].length() + 1;
            kept.remove(lines[first]);
        }
        StringBuilder out = new StringBuilder();
        if (!kept.isEmpty()) {
            List<String> ordered = new ArrayList<>(kept);
            java.util.Collections.reverse(ordered);
            out.append("[earlier output cut; its error lines:]\n");
            ordered.forEach(line -> out.append(line).append('\n'));
            out.append("[latest output:]\n");
        } else {
            out.append("[earlier output cut]\n");
        }
        String tail = String.join("\n", java.util.Arrays.copyOfRange(lines, first, lines.length));
        // A single line longer than the room is cut from its start, keeping its end.
        if (tail.isEmpty()) {
            String last = lines[lines.length - 1];
            tail = "…" + last.substring(Math.max(0, last.length() - (maxChars - out.length() - 1)));
        }
        return out.append(tail).toString();
    }

    /** The text without Java stack frames; messages and "Caused by" lines stay. */
    static String withoutFrames(String text) {
        if (text == null) {
            return "";
        }
        // A Java frame names a method on a dotted class ("at org.a.B.run(B.java:12)"), which a
        // Mule flow stack entry ("at main-flow(main-flow/processors/0 ...)") does not.
        Pattern frame = Pattern.compile("^\\s*(?:at\\s+[\\w$.@/-]*[\\w$]\\.[\\w$<>]+\\(.*|\\.\\.\\.\\s*\\d+\\s+more\\s*)$");
        StringBuilder out = new StringBuilder();
        for (String line : text.split("\\R", -1)) {
            if (!frame.matcher(line).matches()) {
                out.append(line).append('\n');
            }
        }
        // The split kept a last empty piece when the text ended with a newline; one newline is
        // dropped so the text ends as it did.
        return out.length() == 0 ? "" : out.substring(0, out.length() - 1);
    }
}
