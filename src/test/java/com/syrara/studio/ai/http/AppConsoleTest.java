/*
 * Checks the static helpers that turn a running app's console text into something a model can use.
 * One strips terminal colour codes and normalises line ends, one finds what was printed after a
 * snapshot, one shrinks a long console while keeping its error block and latest lines, and one
 * trims Java stack frames down to messages, causes and flow locations.
 */
package com.syrara.studio.ai.http;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AppConsoleTest {

    @Test
    void cleansAndFindsWhatWasAdded() {
        // The snapshot pairs a console's name with its text at that moment, and `added` compares
        // later text against it.
        AppConsole.Text before = new AppConsole.Text("orders [Mule]", "l1\nl2\nl3\n");
        assertAll(
                () -> assertEquals("INFO started\nnext\nline",
                        AppConsole.clean("\u001B[32mINFO\u001B[0m started\r\nnext\rline")),
                () -> assertEquals("l4\n", AppConsole.added(before, new AppConsole.Text("orders [Mule]", "l1\nl2\nl3\nl4\n"))),
                // A console with a size limit dropped its first line: the snapshot's end still marks
                // where the new output begins.
                () -> assertEquals("l4\n", AppConsole.added(before, new AppConsole.Text("orders [Mule]", "l2\nl3\nl4\n"))),
                () -> assertEquals("x\n", AppConsole.added(before, new AppConsole.Text("other [Mule]", "x\n"))),
                // A restart: the stopped run's console, renamed when its launch ended, printed nothing new.
                () -> assertEquals("", AppConsole.added(before, new AppConsole.Text("<terminated> orders (Terminated Dec 16, 2026, 9:03:43 AM) [Mule]", "l1\nl2\nl3\n"))),
                () -> assertEquals("x\n", AppConsole.added(null, new AppConsole.Text("other [Mule]", "x\n"))));
    }

    @Test
    void digestKeepsTheErrorBlockAndTheLatestLines() {
        StringBuilder console = new StringBuilder("\u001B[31mERROR\u001B[0m 2024 [main] Failed\n"
                + "Message               : Connection refused\n"
                + "Error type            : HTTP:CONNECTIVITY\n");
        // 500 filler lines push the console far past the 2,000-character digest limit.
        for (int i = 0; i < 500; i++) {
            console.append("INFO filler line ").append(i).append('\n');
        }
        console.append("last line");
        String digest = AppConsole.digest(console.toString(), 2_000);
        assertAll(
                () -> assertTrue(digest.length() <= 2_000, digest.length() + " characters"),
                () -> assertTrue(digest.contains("Error type            : HTTP:CONNECTIVITY"), digest),
                () -> assertTrue(digest.contains("Message               : Connection refused"), digest),
                () -> assertTrue(digest.endsWith("INFO filler line 499\nlast line"), digest),
                () -> assertFalse(digest.contains("filler line 10\n"), digest),
                () -> assertFalse(digest.contains("\u001B"), digest));
    }

    @Test
    void withoutFramesKeepsMessagesCausesAndTheFlowStack() {
        // The Java frames start with a tab, and "... 3 more" folds away repeated frames. The flow
        // line is indented with two spaces, which is what keeps it.
        String cause = "java.lang.IllegalStateException: boom\n"
                + "\tat org.acme.Orders.run(Orders.java:12)\n"
                + "\tat java.base/java.lang.Thread.run(Thread.java:833)\n"
                + "\t... 3 more\n"
                + "Caused by: java.io.IOException: disk full\n"
                + "  at main-flow(main-flow/processors/0 @ orders:orders.xml:9 (Logger))";
        assertEquals("java.lang.IllegalStateException: boom\n"
                + "Caused by: java.io.IOException: disk full\n"
                + "  at main-flow(main-flow/processors/0 @ orders:orders.xml:9 (Logger))",
                AppConsole.withoutFrames(cause));
    }
}
