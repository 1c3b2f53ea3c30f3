/*
 * Keeps saved chats as one JSON file per chat, named after the chat id, in one folder. list reads
 * every file into a Summary, newest first, and skips files it cannot read; load reads one back and
 * normalises what the chat view relies on. save writes a temporary file beside the target and
 * moves it over, so a crash never leaves half a chat. rename, delete, deleteWhere and prune all
 * work through the same files. The public methods are synchronized, so a rename from the UI thread
 * and a save from a background job do not interleave. newId, titleFrom and toMarkdown are static
 * helpers of the chat view and the History menu.
 */
package com.syrara.studio.ai.history;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syrara.studio.ai.llm.CostMeter;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;

/**
 * The saved chats of one folder: {@code <folder>/<id>.json}, one file per chat, so several Studio
 * instances sharing the folder never rewrite each other's chats.
 *
 * <p>A missing or unreadable chat file is never fatal: {@link #list()} leaves it out, and
 * {@link #load(String)} reports it as an {@link IOException} whose message names the chat.</p>
 */
public final class ChatStore {

    /** Extension of a chat file. */
    static final String SUFFIX = ".json";

    /** Longest title titleFrom gives, before the ellipsis. */
    private static final int TITLE_LENGTH = 60;

    /** Title of a chat whose prompt has no words. */
    private static final String UNTITLED = "New chat";

    /** Unknown fields are ignored, so files written by a newer version still load. */
    private static final ObjectMapper JSON = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    /** UTC date and time; the id sorts by creation and holds no ':' so it is a file name everywhere. */
    private static final DateTimeFormatter ID_TIME =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss", Locale.ROOT).withZone(ZoneOffset.UTC);

    private final Path folder;

    public ChatStore(Path folder) {
        this.folder = folder;
    }

    /** A fresh chat id, such as "20250131-101530-3f9a2c". */
    public static String newId() {
        return ID_TIME.format(Instant.now()) + "-"
                + String.format(Locale.ROOT, "%06x", ThreadLocalRandom.current().nextInt(0x1000000));
    }

    /**
     * The title of a chat begun with {@code prompt}: its first non-blank line with whitespace
     * collapsed, cut to 60 characters with an ellipsis. Never null or blank.
     */
    public static String titleFrom(String prompt) {
        if (prompt != null) {
            for (String line : prompt.split("\\R")) {
                String title = line.strip().replaceAll("\\s+", " ");
                if (!title.isEmpty()) {
                    return title.length() <= TITLE_LENGTH ? title
                            : title.substring(0, TITLE_LENGTH).stripTrailing() + "\u2026";
                }
            }
        }
        return UNTITLED;
    }

    /**
     * The chat as a Markdown document: title, project, dates and cost, then every transcript line.
     * A "You" line's context is shown under the prompt, steps are muted and answers are kept as
     * the markdown they are.
     */
    public static String toMarkdown(ChatRecord chat) {
        StringBuilder out = new StringBuilder("# ").append(title(chat.title())).append("\n\n");
        out.append("- Project: ").append(chat.project() == null ? "no project" : chat.project()).append('\n');
        if (chat.created() != null) {
            out.append("- Started: ").append(chat.created()).append('\n');
        }
        if (chat.updated() != null) {
            out.append("- Last saved: ").append(chat.updated()).append('\n');
        }
        CostMeter.Totals total = total(chat.cost());
        if (total.calls() > 0) {
            out.append("- Cost: ").append(total.estimated() ? "~" : "").append(CostMeter.usd(total.usd()))
                    .append(" (").append(total.calls()).append(total.calls() == 1 ? " call" : " calls").append(")\n");
        }
        out.append("\n---\n");
        for (ChatRecord.Entry entry : entries(chat.entries())) {
            String text = entry.text() == null ? "" : entry.text();
            switch (entry.speaker()) {
                case "You" -> {
                    // The context the chat view appended as "\n[...]" goes on its own line.
                    int split = text.lastIndexOf("\n[");
                    boolean context = split >= 0 && text.endsWith("]");
                    out.append("\n**You**\n\n").append(context ? text.substring(0, split) : text).append('\n');
                    if (context) {
                        out.append("\n*Context: ").append(text, split + 2, text.length() - 1).append("*\n");
                    }
                }
                case "AI" -> out.append("\n**SyraRa Studio AI**\n\n").append(text).append('\n');
                case "Step" -> out.append("\n> *").append(text.replace("\n", " ")).append("*\n");
                default -> out.append("\n**").append(entry.speaker()).append(":** ").append(text).append('\n');
            }
        }
        return out.toString();
    }

    /** Every readable chat, most recently updated first. */
    public synchronized List<ChatRecord.Summary> list() throws IOException {
        record Row(ChatRecord.Summary summary, Instant updated) {}
        List<Row> rows = new ArrayList<>();
        for (Path file : files()) {
            ChatRecord chat = read(file);
            if (chat != null) {
                rows.add(new Row(summary(chat, idOf(file)), updated(chat, file)));
            }
        }
        // Sorted on parsed instants: "10:15:30Z" and "10:15:30.123Z" do not sort as text.
        rows.sort(Comparator.comparing(Row::updated).reversed());
        return rows.stream().map(Row::summary).toList();
    }

    /**
     * One chat, with null lists made empty and lines without a speaker dropped.
     *
     * @throws IOException when the chat is no longer saved or its file cannot be read
     */
    public synchronized ChatRecord load(String id) throws IOException {
        Path file = file(id);
        ChatRecord chat;
        try {
            chat = JSON.readValue(file.toFile(), ChatRecord.class);
        } catch (NoSuchFileException | java.io.FileNotFoundException e) {
            throw new IOException("This chat is no longer saved (" + file + ")", e);
        } catch (IOException | RuntimeException e) {
            throw new IOException("The saved chat " + file + " cannot be read", e);
        }
        if (chat == null) {
            throw new IOException("The saved chat " + file + " is empty");
        }
        return new ChatRecord(chat.version(), id, chat.title(), chat.project(), chat.created(), chat.updated(),
                entries(chat.entries()), chat.history() == null ? List.of() : chat.history(),
                chat.cost(), chat.pending(), chat.auto(), chat.workspace());
    }

    /** Writes the chat atomically, replacing its earlier version. */
    public synchronized void save(ChatRecord chat) throws IOException {
        Files.createDirectories(folder);
        Path temp = Files.createTempFile(folder, chat.id() + "-", ".tmp");
        try {
            JSON.writeValue(temp.toFile(), chat);
            try {
                Files.move(temp, file(chat.id()), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(temp, file(chat.id()), StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    /** Gives the chat a new title, stripped; the chat keeps its place in the list. */
    public synchronized void rename(String id, String title) throws IOException {
        ChatRecord c = load(id);
        save(new ChatRecord(c.version(), c.id(), title.strip(), c.project(), c.created(), c.updated(),
                c.entries(), c.history(), c.cost(), c.pending(), c.auto(), c.workspace()));
    }

    /** Deletes the chat; a chat that is already gone is not an error. */
    public synchronized void delete(String id) throws IOException {
        Files.deleteIfExists(file(id));
    }

    /** Deletes every chat the filter accepts and returns their ids, so their raw logs can follow. */
    public synchronized List<String> deleteWhere(Predicate<ChatRecord.Summary> filter) throws IOException {
        List<String> deleted = new ArrayList<>();
        for (ChatRecord.Summary chat : list()) {
            if (filter.test(chat)) {
                delete(chat.id());
                deleted.add(chat.id());
            }
        }
        return deleted;
    }

    /**
     * Deletes chats last updated more than {@code days} days before {@code now}; 0 or less keeps
     * them forever. A file that cannot be read is aged by its modification time. Returns how many
     * chats were deleted.
     */
    public synchronized int prune(int days, Instant now) throws IOException {
        if (days <= 0) {
            return 0;
        }
        Instant cutoff = now.minus(java.time.Duration.ofDays(days));
        int deleted = 0;
        for (Path file : files()) {
            ChatRecord chat = read(file);
            if ((chat != null ? updated(chat, file) : modified(file)).isBefore(cutoff)) {
                Files.deleteIfExists(file);
                deleted++;
            }
        }
        return deleted;
    }

    /** The folder the chats are in. */
    Path folder() {
        return folder;
    }

    /** The file of chat {@code id}. */
    Path file(String id) {
        return folder.resolve(id + SUFFIX);
    }

    /** Every chat file in the folder; none when the folder does not exist yet. */
    List<Path> files() throws IOException {
        List<Path> files = new ArrayList<>();
        if (!Files.isDirectory(folder)) {
            return files;
        }
        try (DirectoryStream<Path> all = Files.newDirectoryStream(folder, "*" + SUFFIX)) {
            for (Path file : all) {
                if (Files.isRegularFile(file)) {
                    files.add(file);
                }
            }
        }
        return files;
    }

    /** The chat id a file is named after. */
    static String idOf(Path file) {
        String name = file.getFileName().toString();
        return name.substring(0, name.length() - SUFFIX.length());
    }

    /** The chat in {@code file}, or null when it cannot be read. */
    private static ChatRecord read(Path file) {
        try {
            return JSON.readValue(file.toFile(), ChatRecord.class);
        } catch (IOException | RuntimeException e) {
            return null;   // a torn or foreign file is left out, not fatal
        }
    }

    private static ChatRecord.Summary summary(ChatRecord chat, String id) {
        CostMeter.Totals total = total(chat.cost());
        return new ChatRecord.Summary(id, title(chat.title()), chat.project(), chat.created(), instant(chat.updated()),
                chat.workspace(), total.calls(), total.usd(), total.estimated());
    }

    /** The title shown for a chat; never null or blank. */
    private static String title(String title) {
        return title == null || title.isBlank() ? UNTITLED : title;
    }

    /** A chat saved without cost, or with a cost that has no total, counts as zero. */
    private static CostMeter.Totals total(CostMeter.Snapshot cost) {
        CostMeter.Totals total = cost == null ? null : cost.total();
        return total == null ? CostMeter.Totals.ZERO : total;
    }

    /** Transcript lines without null speakers, which the view could not replay. */
    private static List<ChatRecord.Entry> entries(List<ChatRecord.Entry> entries) {
        return entries == null ? List.of() : entries.stream().filter(e -> e != null && e.speaker() != null).toList();
    }

    /** When the chat was last saved: its updated stamp, else its file's modification time. */
    private static Instant updated(ChatRecord chat, Path file) throws IOException {
        String stamp = instant(chat.updated());
        return stamp != null ? Instant.parse(stamp) : modified(file);
    }

    /** The stamp when it is an ISO instant, else null, so the menu can parse what it is given. */
    private static String instant(String stamp) {
        try {
            return stamp == null ? null : Instant.parse(stamp).toString();
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static Instant modified(Path file) throws IOException {
        return Files.getLastModifiedTime(file).toInstant();
    }
}
