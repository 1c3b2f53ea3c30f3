/*
 * Knows the two places chats can live, this workspace's plugin state folder and the user folder
 * every workspace shares, and hands out one ChatStore and one RawLog per place. place moves this
 * workspace's chats, with their raw logs, to the side the sharing setting names: into the shared
 * folder, stamped with this workspace when they lack the tag, or back out of it, leaving other
 * workspaces' chats where they are. Each chat is written at its new place before it is removed from
 * the old one, so a failed move leaves a copy rather than a loss, and the next place tries again.
 */
package com.syrara.studio.ai.history;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Where the saved chats of this workspace are: {@code <root>/chats} with their raw logs in
 * {@code <root>/chats/raw}, the root being this workspace's state folder or, when chats are shared,
 * the user folder. The chats folder is not the user folder itself, which also holds the cost
 * ledger that deleting chats keeps.
 */
public final class ChatFolders {

    private final Path workspaceRoot;
    private final Path userFolder;
    /** The absolute path of this workspace, the tag that tells its chats apart when shared. */
    private final String workspace;

    /** One store and one log per side; the log must be one instance because appends lock on it. */
    private final ChatStore[] chats = new ChatStore[2];
    private final RawLog[] raw = new RawLog[2];

    public ChatFolders(Path workspaceRoot, Path userFolder, String workspace) {
        this.workspaceRoot = workspaceRoot;
        this.userFolder = userFolder;
        this.workspace = workspace;
    }

    /** The folder the chats are in on the given side. */
    public Path root(boolean shared) {
        return (shared ? userFolder : workspaceRoot).resolve("chats");
    }

    public synchronized ChatStore chats(boolean shared) {
        int side = shared ? 1 : 0;
        if (chats[side] == null) {
            chats[side] = new ChatStore(root(shared));
        }
        return chats[side];
    }

    public synchronized RawLog raw(boolean shared) {
        int side = shared ? 1 : 0;
        if (raw[side] == null) {
            raw[side] = new RawLog(root(shared).resolve("raw"));
        }
        return raw[side];
    }

    /** Whether this workspace wrote the chat; chats saved before the tag existed count as its own. */
    public boolean mine(ChatRecord.Summary chat) {
        return chat.workspace() == null || chat.workspace().equals(workspace);
    }

    /**
     * Moves this workspace's chats and raw logs to the given side. Sharing moves every chat of this
     * workspace's own folder, and every raw log there, including those of unsaved chats. Unsharing
     * moves back only the shared chats tagged with this workspace. Nothing to move costs one folder
     * listing.
     */
    public synchronized void place(boolean shared) throws IOException {
        ChatStore from = chats(!shared);
        ChatStore to = chats(shared);
        for (Path file : from.files()) {
            String id = ChatStore.idOf(file);
            ChatRecord chat;
            try {
                chat = from.load(id);
            } catch (IOException e) {
                // An unreadable chat of this workspace goes along as it is; one in the shared
                // folder cannot be told apart and stays.
                if (shared) {
                    Files.createDirectories(to.folder());
                    Files.move(file, to.file(id), StandardCopyOption.REPLACE_EXISTING);
                }
                continue;
            }
            if (!shared && !workspace.equals(chat.workspace())) {
                continue;
            }
            to.save(chat.workspace() != null ? chat : new ChatRecord(chat.version(), chat.id(), chat.title(),
                    chat.project(), chat.created(), chat.updated(), chat.entries(), chat.history(), chat.cost(),
                    chat.pending(), chat.auto(), workspace));
            moveRaw(raw(!shared).file(id), raw(shared).file(id));
            from.delete(id);
        }
        if (shared) {
            // Logs of chats that were never saved belong to this workspace too.
            Path logs = raw(false).folder();
            if (Files.isDirectory(logs)) {
                try (DirectoryStream<Path> all = Files.newDirectoryStream(logs, "*" + RawLog.SUFFIX)) {
                    for (Path log : all) {
                        moveRaw(log, raw(true).folder().resolve(log.getFileName()));
                    }
                }
            }
        }
    }

    /** Moves one log, appending it to a log of the same chat already there. */
    private static void moveRaw(Path from, Path to) throws IOException {
        if (!Files.isRegularFile(from)) {
            return;
        }
        Files.createDirectories(to.getParent());
        if (Files.exists(to)) {
            Files.write(to, Files.readAllBytes(from), java.nio.file.StandardOpenOption.APPEND);
            Files.delete(from);
        } else {
            Files.move(from, to);
        }
    }
}
