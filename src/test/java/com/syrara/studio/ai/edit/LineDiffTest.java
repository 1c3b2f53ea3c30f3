/*
 * Checks LineDiff's counts of added and removed lines, its line counting, and the summary and
 * stats a ChangeSet gives a newly staged file.
 */
package com.syrara.studio.ai.edit;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LineDiffTest {

    @Test
    void countsAddedAndRemovedLines() {
        // Stats holds added, then removed: inserting x gives 1, 0, and in the third case 1..5
        // becoming 1, x, y, 5 adds x, y and removes 2, 3, 4.
        assertEquals(new LineDiff.Stats(1, 0), LineDiff.stats("a\nb\n", "a\nx\nb\n"));
        // Nothing in common at either end: the shared middle b, c still counts as unchanged.
        assertEquals(new LineDiff.Stats(1, 1), LineDiff.stats("a\nb\nc", "b\nc\nd"));
        assertEquals(new LineDiff.Stats(2, 3), LineDiff.stats("1\n2\n3\n4\n5", "1\nx\ny\n5"));
        // Adding only a final newline changes no line.
        assertEquals(new LineDiff.Stats(0, 0), LineDiff.stats("a\nb", "a\nb\n"));
        assertEquals(0, LineDiff.lineCount(""));
        assertEquals(1, LineDiff.lineCount("a"));
        // A trailing newline ends the last line and does not start a new one.
        assertEquals(2, LineDiff.lineCount("a\nb\n"));
    }

    @Test
    void newFileSummaryGivesItsLineCount() {
        ChangeSet changes = new ChangeSet();
        changes.stage("new.yaml", null, "a: 1\nb: 2\n");
        assertEquals("new.yaml (new, 2 lines)", changes.all().get(0).summary());
        // With no earlier text, every line of the new file counts as added.
        assertEquals(new LineDiff.Stats(2, 0), changes.all().get(0).stats());
    }
}
