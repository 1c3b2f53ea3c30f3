/*
 * Exercises RawLog, which keeps each chat's model calls as one JSON line per call in a ".jsonl"
 * file. The log can be indexed by turn and step, exported as pretty-printed text, deleted, and
 * pruned by file age. The static `call` helper builds the sample call that ChatFoldersTest also
 * appends.
 */
package com.syrara.studio.ai.history;

import static org.junit.jupiter.api.Assertions.*;

import com.syrara.studio.ai.llm.RawCapture;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RawLogTest {

    @TempDir
    Path dir;

    /**
     * The request body holds a non-ASCII character so that the readable export can be checked for
     * it. Only turn, step and response vary between callers.
     */
    static RawCapture.Call call(int turn, int step, String response) {
        return new RawCapture.Call(turn, step, "2025-01-31T10:15:30Z", "OpenAI", "gpt-x", 1.5,
                new RawCapture.Http("POST", "https://api.test/v1/chat", 200, "{\"q\":\"h\u00e9llo\"}", response),
                null, null, null);
    }

    @Test
    void appendsLinesIndexesAndExportsThem() throws IOException {
        RawLog log = new RawLog(dir.resolve("raw"));
        assertFalse(log.exists("c1"));
        // A chat with no log yet indexes as an empty list, not an error.
        assertEquals(List.of(), log.index("c1"));

        log.append("c1", call(1, 1, "{\"a\":\"first\"}"));
        log.append("c1", call(1, 2, "{\"a\":\"second\"}"));
        log.append("c1", call(2, 1, "{\"a\":\"third\"}"));
        // This is the size of the three complete lines, taken before the torn tail is added.
        long whole = Files.size(dir.resolve("raw/c1.jsonl"));
        // This appends a line that is cut off partway and has no closing newline.
        Files.writeString(dir.resolve("raw/c1.jsonl"), "{\"turn\":3,", StandardOpenOption.APPEND);   // torn write

        List<RawLog.Entry> entries = log.index("c1");
        // The index keeps the three whole lines and drops the unfinished one.
        assertEquals(List.of(1, 1, 2), entries.stream().map(RawLog.Entry::turn).toList());
        // The heading does not depend on the response, so a call with an empty response gives the
        // same heading.
        assertEquals(call(1, 2, "").heading(), entries.get(1).heading());
        // The entry sizes add up to exactly the bytes before the torn tail, so each size covers
        // its full line and the torn line counts for nothing.
        assertEquals(whole, entries.stream().mapToLong(RawLog.Entry::size).sum());

        Path readable = log.writeReadable("c1");
        String text = Files.readString(readable);
        assertTrue(text.contains("Turn 2 \u00b7 Step 1 \u00b7 POST https://api.test/v1/chat \u00b7 HTTP 200"), text);
        // The export re-indents the JSON with " : " separators and keeps the accented character as
        // it is.
        assertTrue(text.contains("\"q\" : \"h\u00e9llo\""), text);
        assertTrue(text.contains("\"a\" : \"third\""), text);

        log.delete("c1");
        // Deleting again is not an error. The delete also removes the readable export written
        // above.
        log.delete("c1");
        assertFalse(log.exists("c1"));
        assertFalse(Files.exists(readable));
        assertThrows(IOException.class, () -> log.writeReadable("c1"));
    }

    @Test
    void prunesLogsByAge() throws IOException {
        RawLog log = new RawLog(dir);
        Instant now = Instant.now();
        log.append("old", call(1, 1, "{}"));
        log.append("new", call(1, 1, "{}"));
        Files.setLastModifiedTime(dir.resolve("old.jsonl"), FileTime.from(now.minus(Duration.ofDays(10))));
        // A limit of zero days keeps every log.
        assertEquals(0, log.prune(0, now));
        // Only "old" is older than 7 days, since its file time was set 10 days back.
        assertEquals(1, log.prune(7, now));
        assertFalse(log.exists("old"));
        assertTrue(log.exists("new"));
    }
}
