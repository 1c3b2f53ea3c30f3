/*
 * A bug report or feedback as the dialog holds it: kind, title, description and the optional
 * details text of an Environment. masked() runs one SecretMask over all three texts, so the
 * placeholders are numbered across the whole report and the count is the report's total.
 * issueTitle() and issueBody() are what goes to GitHub; body(description) lets IssueLink put a
 * shortened description in the same layout.
 */
package com.syrara.studio.ai.feedback;

import com.syrara.studio.ai.llm.SecretMask;

/** One report; build it with {@link #of}. */
public record Report(Kind kind, String title, String text, String details) {

    public enum Kind { BUG, FEEDBACK }

    /** The masked copy of a report and how many values were masked in it. */
    public record Masked(Report report, int count) {}

    /** A null environment leaves the details out. */
    public static Report of(Kind kind, String title, String text, Environment environment) {
        return new Report(kind, title == null ? "" : title, text == null ? "" : text,
                environment == null ? null : environment.text());
    }

    /** The same report with secret-looking values replaced by «masked-N», the details included. */
    public Masked masked() {
        SecretMask mask = new SecretMask();
        SecretMask.Masked t = mask.mask(null, title);
        SecretMask.Masked d = mask.mask(null, text);
        SecretMask.Masked e = details == null ? new SecretMask.Masked(null, 0) : mask.mask(null, details);
        return new Masked(new Report(kind, t.text(), d.text(), e.text()), t.count() + d.count() + e.count());
    }

    /** Both a title and a description. */
    public boolean complete() {
        return !title.isBlank() && !text.isBlank();
    }

    /** The title, led by the kind, e.g. "Bug: Accept fails for a new file". */
    public String issueTitle() {
        return (kind == Kind.BUG ? "Bug: " : "Feedback: ") + title.strip();
    }

    /** The description, then the details in a code block when there are any. */
    public String issueBody() {
        return body(text.strip());
    }

    String body(String description) {
        return details == null ? description
                : description + "\n\n### Details\n\n```\n" + details + "\n```\n";
    }
}
