/*
 * Keeps the raw exchange log of each chat: one JSON line per model call, appended as each call
 * finishes, in <folder>/<chat id>.jsonl. index reads the lines back into small entries (turn,
 * heading, size in bytes) for a reopened chat; writeReadable turns the log into a plain text file
 * beside it that an editor can open. delete removes both files of a chat and prune removes files
 * older than the retention setting, including logs of chats that were never saved. Appends are
 * synchronized and write whole lines in one call, as UsageLog does.
 */
package com.syrara.studio.ai.history;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syrara.studio.ai.llm.RawCapture;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * What went to the model and back, per chat, kept in full. Keys are already hidden by
 * {@link RawCapture} and headers are never written.
 *
 * <p>A missing log is not an error: it has no entries and deleting it does nothing. Malformed
 * lines (a torn write after a crash) are skipped.</p>
 */
public final class RawLog {

    /** Extension of a chat's log. */
    static final String SUFFIX = ".jsonl";

    /** Extension of the readable copy, one the editor and the operating system know. */
    private static final String READABLE = ".txt";

    /** One logged call: its turn (1-based), its step in the turn, its heading and its bytes in the log. */
    public record Entry(int turn, int step, String heading, long size) {}

    /** One line per call: no indentation. Unknown fields are ignored when reading. */
    private static final ObjectMapper JSON = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private final Path folder;

    public RawLog(Path folder) {
        this.folder = folder;
    }

    /** Appends one call to the chat's log as a single JSON line. */
    public synchronized void append(String chatId, RawCapture.Call call) throws IOException {
        String line = JSON.writeValueAsString(call) + "\n";
        Files.createDirectories(folder);
        Files.writeString(file(chatId), line, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** Whether the chat has a log. */
    public boolean exists(String chatId) {
        return Files.isRegularFile(file(chatId));
    }

    /** Every call in the chat's log, in order; empty when there is no log. */
    public synchronized List<Entry> index(String chatId) throws IOException {
        List<Entry> entries = new ArrayList<>();
        if (!exists(chatId)) {
            return entries;
        }
        try (BufferedReader in = Files.newBufferedReader(file(chatId), StandardCharsets.UTF_8)) {
            for (String line; (line = in.readLine()) != null; ) {
                RawCapture.Call call = parse(line);
                if (call != null) {
                    // Size counts the line's bytes and its newline, so the sizes add up to the file.
                    entries.add(new Entry(call.turn(), call.step(), call.heading(),
                            line.getBytes(StandardCharsets.UTF_8).length + 1L));
                }
            }
        }
        return entries;
    }

    /**
     * Writes the chat's log as plain text, each call under its turn and heading with the request
     * and the response indented, and returns the file.
     *
     * @throws IOException when the chat has no log
     */
    public synchronized Path writeReadable(String chatId) throws IOException {
        if (!exists(chatId)) {
            throw new NoSuchFileException(file(chatId).toString(), null, "This chat has no raw log");
        }
        Path readable = folder.resolve(chatId + READABLE);
        try (BufferedReader in = Files.newBufferedReader(file(chatId), StandardCharsets.UTF_8);
                BufferedWriter out = Files.newBufferedWriter(readable, StandardCharsets.UTF_8)) {
            out.write("Raw log of chat " + chatId + "\n");
            for (String line; (line = in.readLine()) != null; ) {
                RawCapture.Call call = parse(line);
                if (call == null) {
                    continue;
                }
                out.write("\n==== Turn " + call.turn() + " \u00b7 " + call.heading() + "\n");
                if (call.at() != null) {
                    out.write("Sent at " + call.at() + "\n");
                }
                out.write("\n---- Request\n" + call.requestText() + "\n");
                out.write("\n---- Response\n" + call.responseText() + "\n");
            }
        }
        return readable;
    }

    /** Deletes the chat's log and its readable copy; a missing log is not an error. */
    public synchronized void delete(String chatId) throws IOException {
        Files.deleteIfExists(file(chatId));
        Files.deleteIfExists(folder.resolve(chatId + READABLE));
    }

    /**
     * Deletes logs and readable copies last written more than {@code days} days before
     * {@code now}; 0 or less keeps them forever. Returns how many logs were deleted.
     */
    public synchronized int prune(int days, Instant now) throws IOException {
        if (days <= 0 || !Files.isDirectory(folder)) {
            return 0;
        }
        Instant cutoff = now.minus(Duration.ofDays(days));
        int deleted = 0;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "*{" + SUFFIX + "," + READABLE + "}")) {
            for (Path file : files) {
                if (Files.isRegularFile(file) && Files.getLastModifiedTime(file).toInstant().isBefore(cutoff)) {
                    Files.delete(file);
                    deleted += file.getFileName().toString().endsWith(SUFFIX) ? 1 : 0;
                }
            }
        }
        return deleted;
    }

    /** The folder the logs are in. */
    Path folder() {
        return folder;
    }

    /** The log of chat {@code chatId}. */
    Path file(String chatId) {
        return folder.resolve(chatId + SUFFIX);
    }

    /** A call, or null for a blank or malformed line. */
    private static RawCapture.Call parse(String line) {
        if (line.isBlank()) {
            return null;
        }
        try {
            return JSON.readValue(line, RawCapture.Call.class);
        } catch (IOException e) {
            return null;   // a torn or malformed line is skipped
        }
    }
}
