/*
 * Exercises ChatStore, which keeps one JSON file per chat in a folder. The tests cover saving,
 * listing newest first with cost totals, loading, renaming, deleting, pruning by age, tolerating
 * missing or damaged files, and making titles, ids and a Markdown export. The static `chat` helper
 * builds the sample record that ChatFoldersTest also uses.
 */
package com.syrara.studio.ai.history;

import static org.junit.jupiter.api.Assertions.*;

import com.syrara.studio.ai.llm.CostMeter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChatStoreTest {

    @TempDir
    Path dir;

    /**
     * The record is created 60 seconds before `updated` and carries three transcript lines, two
     * history messages and a cost snapshot of 3 calls and 0.25 USD marked as estimated. Only the
     * id, title, time and workspace vary between callers.
     */
    static ChatRecord chat(String id, String title, Instant updated, String workspace) {
        return new ChatRecord(1, id, title, "orders-api", updated.minusSeconds(60).toString(), updated.toString(),
                List.of(new ChatRecord.Entry("You", "Why does it fail?\n[Ask, project orders-api]"),
                        new ChatRecord.Entry("AI", "Because **x**."),
                        new ChatRecord.Entry("Step", "Model answered in 4 s")),
                List.of(new ChatRecord.Message("user", "Why does it fail?"), new ChatRecord.Message("ai", "Because **x**.")),
                new CostMeter.Snapshot(Map.of("gpt-x", new CostMeter.Totals(3, 1000, 200, 0.25, 0, true))),
                2, null, workspace);
    }

    @Test
    void savesListsNewestFirstAndLoadsBack() throws IOException {
        ChatStore store = new ChatStore(dir.resolve("chats"));
        Instant now = Instant.parse("2025-01-31T10:15:30Z");
        // Stamps with and without fractional seconds must still order by time.
        store.save(chat("a", "Older", now, "/ws"));
        // The older stamp prints with no fraction and the newer one prints with ".123". Compared
        // as text, '.' sorts before 'Z', so a plain string sort would put "a" first. Listing "b"
        // first shows that the stamps are compared as times.
        store.save(chat("b", "Newer", now.plusMillis(123), "/ws"));
        List<ChatRecord.Summary> list = store.list();
        assertEquals(List.of("b", "a"), list.stream().map(ChatRecord.Summary::id).toList());
        ChatRecord.Summary newer = list.get(0);
        // The summary carries the cost snapshot's totals, so a listing can show calls and price
        // without loading the whole chat.
        assertEquals(3, newer.calls());
        assertEquals(0.25, newer.usd(), 1e-9);
        assertTrue(newer.estimated());

        ChatRecord back = store.load("b");
        // Record equality checks every field, so the round trip through JSON must keep the whole
        // chat unchanged.
        assertEquals(chat("b", "Newer", now.plusMillis(123), "/ws"), back);
        assertEquals(0.25, back.cost().total().usd(), 1e-9);
    }

    @Test
    void renamesDeletesAndDeletesWhere() throws IOException {
        // The store writes straight into the temp folder, which the ChatFolders below also uses as
        // both of its folders.
        ChatStore store = new ChatStore(dir);
        Instant now = Instant.now();
        store.save(chat("a", "A", now, "/ws"));
        store.save(chat("b", "B", now.minusSeconds(5), "/other"));
        store.save(chat("c", "C", now.minusSeconds(9), null));

        // The new title is trimmed of its surrounding spaces and newline.
        store.rename("b", "  Renamed \n");
        assertEquals("Renamed", store.load("b").title());
        // Renaming keeps b's updated stamp, so the order stays a (now), b (5 s earlier), c (9 s
        // earlier).
        assertEquals(List.of("a", "b", "c"), store.list().stream().map(ChatRecord.Summary::id).toList());

        store.delete("a");
        store.delete("a");   // already gone: not an error
        ChatFolders folders = new ChatFolders(dir, dir, "/ws");
        // With "a" already deleted, only "c" matches: its null workspace counts as this
        // workspace's, while "b" belongs to "/other". The call returns the ids it removed.
        assertEquals(List.of("c"), store.deleteWhere(folders::mine));
        assertEquals(List.of("b"), store.list().stream().map(ChatRecord.Summary::id).toList());
    }

    @Test
    void prunesByAgeAndKeepsForeverAtZero() throws IOException {
        ChatStore store = new ChatStore(dir);
        Instant now = Instant.now();
        // The age test uses each chat's own updated stamp. Its file is written now, so the file
        // time alone would never make "old" look old.
        store.save(chat("old", "Old", now.minus(Duration.ofDays(40)), null));
        store.save(chat("new", "New", now.minus(Duration.ofDays(1)), null));
        // An unreadable file has no stamp inside it, so its backdated file time is the only age it
        // has.
        Path torn = Files.writeString(dir.resolve("torn.json"), "{\"id\":");
        Files.setLastModifiedTime(torn, FileTime.from(now.minus(Duration.ofDays(40))));

        // A limit of zero days means keep everything.
        assertEquals(0, store.prune(0, now));
        // Two files go: "old", dated by its stamp, and "torn", dated by its file time.
        assertEquals(2, store.prune(30, now));
        assertEquals(List.of("new"), store.list().stream().map(ChatRecord.Summary::id).toList());
        assertFalse(Files.exists(torn));
    }

    @Test
    void missingOrUnreadableChatIsReportedNotThrown() throws IOException {
        ChatStore store = new ChatStore(dir);
        assertEquals(List.of(), store.list());   // no folder yet
        store.save(chat("good", "Good", Instant.now(), null));
        Files.writeString(dir.resolve("bad.json"), "not json");
        // The first transcript entry has no speaker. The chat also has no title, no dates and no
        // cost.
        Files.writeString(dir.resolve("partial.json"), "{\"id\":\"partial\",\"entries\":[{\"text\":\"x\"},{\"speaker\":\"AI\",\"text\":\"hi\"}]}");

        // list leaves the bad file out; a readable file without title, dates or cost still lists,
        // dated by its file (written last, so first).
        List<ChatRecord.Summary> list = store.list();
        assertEquals(List.of("partial", "good"), list.stream().map(ChatRecord.Summary::id).toList());
        // A chat without a title lists as "New chat", and a missing stamp stays null instead of
        // being filled in.
        assertEquals("New chat", list.get(0).title());
        assertNull(list.get(0).updated());
        assertEquals(0, list.get(0).calls());

        IOException missing = assertThrows(IOException.class, () -> store.load("gone"));
        // Loading an id with no file gives a message meant for the user, not a bare file-not-found
        // error.
        assertTrue(missing.getMessage().contains("no longer saved"), missing.getMessage());
        assertThrows(IOException.class, () -> store.load("bad"));
        // Lines without a speaker are dropped so the view can replay the rest; null lists become empty.
        ChatRecord partial = store.load("partial");
        assertEquals(List.of(new ChatRecord.Entry("AI", "hi")), partial.entries());
        assertEquals(List.of(), partial.history());
    }

    @Test
    void failedSaveKeepsThePreviousVersionAndNoTempFile() throws IOException {
        ChatStore store = new ChatStore(dir);
        Instant now = Instant.now();
        store.save(chat("a", "First", now, null));
        // A null model key makes Jackson fail halfway through the write.
        Map<String, CostMeter.Totals> broken = new HashMap<>();
        broken.put(null, CostMeter.Totals.ZERO);
        // Only the null key is broken; every other field would write without trouble.
        ChatRecord bad = new ChatRecord(1, "a", "Second", null, null, now.toString(), List.of(), List.of(),
                new CostMeter.Snapshot(broken), 0, null, null);
        assertThrows(IOException.class, () -> store.save(bad));
        assertEquals("First", store.load("a").title());
        try (var files = Files.list(dir)) {
            // Comparing the whole folder catches both a damaged a.json and any leftover file from
            // the failed write.
            assertEquals(List.of(dir.resolve("a.json")), files.toList());
        }
    }

    @Test
    void titleFromTakesTheFirstWordsOfThePrompt() {
        // Leading blank lines are skipped, only the first line with text is used, and runs of
        // spaces or tabs collapse to one space.
        assertEquals("Why does the flow fail?", ChatStore.titleFrom("\n  \n  Why  does the\tflow fail?  \nmore"));
        String cut = ChatStore.titleFrom("x".repeat(100));
        // A prompt of 100 characters is cut to 60 characters plus one ellipsis character, 61 in
        // all.
        assertEquals(61, cut.length());
        assertTrue(cut.endsWith("\u2026"));
        assertEquals("New chat", ChatStore.titleFrom(" \n "));
        // Ids become file names, as a.json above shows, so they must not contain a colon, and two
        // ids made back to back must differ.
        assertFalse(ChatStore.newId().contains(":"));
        assertNotEquals(ChatStore.newId(), ChatStore.newId());
    }

    @Test
    void exportsMarkdown() {
        // The bracketed tail of the user's entry becomes an italic context line, the AI speaker
        // gets its own heading, a Step entry becomes an italic quote, and the estimated cost is
        // marked with "~".
        String md = ChatStore.toMarkdown(chat("a", "Failing flow", Instant.parse("2025-01-31T10:15:30Z"), null));
        assertTrue(md.startsWith("# Failing flow\n"), md);
        assertTrue(md.contains("- Project: orders-api"), md);
        assertTrue(md.contains("- Cost: ~"), md);
        assertTrue(md.contains("**You**\n\nWhy does it fail?\n\n*Context: Ask, project orders-api*"), md);
        assertTrue(md.contains("**SyraRa Studio AI**\n\nBecause **x**."), md);
        assertTrue(md.contains("> *Model answered in 4 s*"), md);
    }
}
