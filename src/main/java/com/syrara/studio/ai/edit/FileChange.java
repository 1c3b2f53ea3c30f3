/*
 * Holds one file's original and proposed text plus a review state that starts as PENDING, and
 * derives line statistics and a summary through LineDiff.
 */
package com.syrara.studio.ai.edit;

/**
 * One proposed modification of a single file. {@code before} is {@code null} for a new file.
 */
public final class FileChange {

    public enum State { PENDING, ACCEPTED, REJECTED }

    private final String path;
    private final String before;
    private String after;
    private State state = State.PENDING;

    FileChange(String path, String before, String after) {
        this.path = path;
        this.before = before;
        this.after = after;
    }

    public String path() { return path; }
    public String before() { return before; }
    public String after() { return after; }

    /** The model can come back and re-stage a file; last content wins. */
    void update(String after) { this.after = after; }

    public boolean isNew() { return before == null; }
    public State state() { return state; }

    /**
     * Nothing blocks moving from one state to another, so the last mark wins.
     */
    public void markAccepted() { this.state = State.ACCEPTED; }
    public void markRejected() { this.state = State.REJECTED; }

    public LineDiff.Stats stats() {
        // A new file is compared against empty text, so every proposed line counts as added.
        return LineDiff.stats(before == null ? "" : before, after);
    }

    /** One line describing the change: path plus line counts. */
    public String summary() {
        if (isNew()) {
            return path + " (new, " + LineDiff.lineCount(after) + " lines)";
        }
        LineDiff.Stats s = stats();
        // For an existing file the summary reads like path (+3 -1); a new file shows its line
        // count instead.
        return path + " (+" + s.added() + " -" + s.removed() + ")";
    }
}
