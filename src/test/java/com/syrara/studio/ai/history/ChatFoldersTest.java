/*
 * Checks how a workspace's chats and raw call logs move between its own folder and a shared user
 * folder when sharing is switched on or off. Two ChatFolders share one user folder, so each sees
 * the other's chats once they are shared. Chats are filtered by whether they belong to the
 * workspace, and `place` must be safe to repeat.
 */
package com.syrara.studio.ai.history;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChatFoldersTest {

    @TempDir
    Path dir;

    @Test
    void movesThisWorkspacesChatsWhenSharingChanges() throws IOException {
        // Both instances point at the same "user" folder, so whatever `place(true)` moves becomes
        // visible to `there` as well.
        ChatFolders here = new ChatFolders(dir.resolve("ws1"), dir.resolve("user"), "/ws1");
        ChatFolders there = new ChatFolders(dir.resolve("ws2"), dir.resolve("user"), "/ws2");
        Instant now = Instant.now();
        here.chats(false).save(ChatStoreTest.chat("mine", "Mine", now, null));
        here.raw(false).append("mine", RawLogTest.call(1, 1, "{}"));
        // A raw log with no saved chat behind it, to show that `place` moves logs by file and not
        // only alongside chats.
        here.raw(false).append("unsaved", RawLogTest.call(1, 1, "{}"));
        there.chats(true).save(ChatStoreTest.chat("theirs", "Theirs", now, "/ws2"));

        here.place(true);
        // A second call finds nothing left in the workspace folder, so it must leave the shared
        // folder exactly as the first call did.
        here.place(true);   // nothing left to move
        assertEquals(List.of(), here.chats(false).list());
        List<ChatRecord.Summary> shared = here.chats(true).list();
        assertEquals(2, shared.size());
        assertEquals(List.of("mine"), shared.stream().filter(here::mine).map(ChatRecord.Summary::id).toList());
        // The chat was saved with a null workspace; once shared it is stamped with this
        // workspace's name, which is what lets `mine` tell it apart from "theirs".
        assertEquals("/ws1", here.chats(true).load("mine").workspace());
        assertTrue(here.raw(true).exists("mine"));
        assertTrue(here.raw(true).exists("unsaved"));
        assertFalse(here.raw(false).exists("mine"));
        // The other workspace sees this one's chat as not its own.
        assertEquals(List.of("theirs"), there.chats(true).list().stream().filter(there::mine)
                .map(ChatRecord.Summary::id).toList());

        // Turning sharing off brings back only this workspace's chat and log; "theirs" stays in
        // the shared folder.
        here.place(false);
        assertEquals(List.of("mine"), here.chats(false).list().stream().map(ChatRecord.Summary::id).toList());
        assertTrue(here.raw(false).exists("mine"));
        assertEquals(List.of("theirs"), here.chats(true).list().stream().map(ChatRecord.Summary::id).toList());
    }
}
