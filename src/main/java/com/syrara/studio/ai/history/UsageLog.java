/*
 * Keeps an append-only JSON-lines file of paid calls and serves running cost totals from it.
 * append and importLegacy both go through write, which appends whole lines and then calls catchUp.
 * Every totals getter also calls catchUp first, so the counters and the file share one path.
 * catchUp reads only from the byte offset onward, parses complete lines with parse, and folds each
 * into the day, month, all-time, per-project and per-workspace totals through add. All public
 * methods are synchronized because offset and the totals are shared mutable state.
 */
package com.syrara.studio.ai.history;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syrara.studio.ai.llm.CallUsage;
import com.syrara.studio.ai.llm.CostMeter;
import com.syrara.studio.ai.llm.Pricing;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The API receipt: one JSON line per paid call, appended here and tallied for the cost meter.
 * The file is only ever <em>tailed</em>: {@link #catchUp()} reads just the bytes appended since
 * last time, so the cost of a refresh stays flat however long the log grows.
 *
 * <p>Each line carries a workspace tag. The tag is stamped here, the one place lines are
 * written, rather than by the meter that reads them.</p>
 *
 * <p>The log missing is not an error: the meter reads as zero until a call is paid for. Malformed
 * lines are skipped, so one bad write (a torn line after a crash) does not empty the whole
 * meter.</p>
 */
public final class UsageLog {

    /** Canonical name of the receipt file. */
    public static final String FILE_NAME = "usage.jsonl";

    /** Added to a legacy log's name once folded in, so the import never runs twice. */
    private static final String IMPORTED = ".imported";

    /**
     * One receipt: the token counts sent and received, the cost in USD (null when unpriced) and
     * the pricing basis.
     *
     * <p>{@link Pricing.Basis} is kept as the enum's name rather than the enum itself.
     * {@code workspace} may be absent on older lines; reading them is still fine.</p>
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Line(String ts, String chatId, String project, String provider, String model,
            long input, long cacheRead, long output, Double usd, String basis, String workspace) {

        /** A copy of this line tagged with {@code newWorkspace}. */
        Line withWorkspace(String newWorkspace) {
            return new Line(ts, chatId, project, provider, model,
                    input, cacheRead, output, usd, basis, newWorkspace);
        }
    }

    /**
     * Unknown fields are ignored both here and by the annotation on Line, so lines written with
     * extra fields still parse instead of being skipped as malformed.
     */
    private static final ObjectMapper JSON = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private final Path file;
    /** The workspace every appended line is stamped with; null outside one. */
    private final String workspace;
    /**
     * Always sits on a line boundary, because catchUp advances it only past the last newline it
     * read; reset sets it back to 0 to force a full re-read.
     */
    private long offset;                            // bytes of the file already folded in
    /**
     * These totals and the two maps below are derived state: reset clears them and a re-read from
     * offset 0 rebuilds them.
     */
    private CostMeter.Totals today = CostMeter.Totals.ZERO;
    private CostMeter.Totals thisMonth = CostMeter.Totals.ZERO;
    private CostMeter.Totals allTime = CostMeter.Totals.ZERO;
    private final Map<String, CostMeter.Totals> byProject = new HashMap<>();
    private final Map<String, CostMeter.Totals> byWorkspace = new HashMap<>();
    /**
     * Null until the first catchUp, which makes that first call reset and read the whole file; add
     * uses it to decide which lines count toward today and this month.
     */
    private LocalDate loadedDay;                    // which day "today" has been summed for

    public UsageLog(Path file) {
        this(file, null);
    }

    /**
     * workspace may be null, in which case appended lines carry no tag and add counts them in no
     * per-workspace total.
     */
    public UsageLog(Path file, String workspace) {
        this.file = file;
        this.workspace = workspace;
    }

    /**
     * Append one call's receipt, stamped with this log's workspace. The running totals are folded
     * in afterwards through the same {@link #catchUp()} path a refresh uses, so a write that fails
     * halfway can never leave the meter counting a call the file doesn't hold.
     */
    public synchronized void append(String chatId, String project, String provider, Pricing.CallCost cost)
            throws IOException {
        // The timestamp is stored as an ISO-8601 instant string, which add parses back with
        // Instant.parse to place the call in a day and month.
        CallUsage u = cost.usage();
        write(List.of(new Line(Instant.now().toString(), chatId, project, provider, u.model(),
                u.input(), u.cacheRead(), u.output(), cost.usd(), cost.basis().name(), workspace)));
    }

    /**
     * Fold a legacy log into this one, then retire it. Legacy lines without a tag are tagged with
     * {@code legacyWorkspace}; lines that already carry a tag are imported untouched.
     *
     * <p>Lines already present here are skipped on their whole content, so merging a log in twice
     * cannot count a call twice. The legacy file is then renamed with {@code .imported} appended
     * to its name rather than deleted.</p>
     *
     * <p>Returns how many lines were newly imported.</p>
     */
    public synchronized int importLegacy(Path legacy, String legacyWorkspace) throws IOException {
        // A path that is not a regular file, or the log itself, changes nothing and leaves that
        // file where it is.
        if (!Files.isRegularFile(legacy) || legacy.equals(file)) {
            return 0;
        }
        // Line is a record, so set membership compares every field, usd and workspace included; a
        // legacy line that differs in any field from every line here is imported.
        Set<Line> existing = new HashSet<>(readAll(file));
        List<Line> missing = new ArrayList<>();
        for (Line line : readAll(legacy)) {
            // Tagging comes before the duplicate check, so an untagged legacy line matches a line
            // already imported under legacyWorkspace. Adding each accepted line to existing also
            // drops repeats within the legacy file itself.
            Line tagged = line.workspace() == null ? line.withWorkspace(legacyWorkspace) : line;
            if (existing.add(tagged)) {
                missing.add(tagged);
            }
        }
        if (!missing.isEmpty()) {
            write(missing);
        }
        // The rename runs even when nothing was missing, and REPLACE_EXISTING lets it overwrite a
        // .imported file left by an earlier import.
        Files.move(legacy, legacy.resolveSibling(legacy.getFileName() + IMPORTED), StandardCopyOption.REPLACE_EXISTING);
        return missing.size();
    }

    /**
     * Each getter refreshes first, so a caller sees every complete line in the file as of this
     * call, including lines written by another writer since the last read.
     */
    public synchronized CostMeter.Totals today() { catchUp(); return today; }
    public synchronized CostMeter.Totals thisMonth() { catchUp(); return thisMonth; }
    public synchronized CostMeter.Totals allTime() { catchUp(); return allTime; }

    /**
     * A project or workspace with no lines, or a null name, gives Totals.ZERO rather than null.
     */
    public synchronized CostMeter.Totals project(String project) {
        catchUp();
        return byProject.getOrDefault(project, CostMeter.Totals.ZERO);
    }

    public synchronized CostMeter.Totals workspace(String name) {
        catchUp();
        return byWorkspace.getOrDefault(name, CostMeter.Totals.ZERO);
    }

    /** Append whole lines in a single write, then fold them into the totals. */
    private void write(List<Line> lines) throws IOException {
        StringBuilder out = new StringBuilder();
        for (Line line : lines) {
            out.append(JSON.writeValueAsString(line)).append('\n');
        }
        // Creates the parent folder on first use; APPEND with CREATE starts the file if it is
        // missing.
        Files.createDirectories(file.getParent());
        Files.writeString(file, out, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        // The totals are rebuilt from the file rather than from lines, so they count what the file
        // holds, including lines another writer appended in between.
        catchUp();
    }

    /**
     * Fold in whatever was appended since the last read. Only complete (newline-terminated)
     * lines advance the offset, so a line caught mid-write waits for the next refresh instead
     * of being dropped forever.
     */
    private void catchUp() {
        // Compared with loadedDay on every call; when the date changes the whole file is re-read,
        // so today and this month move to the new day.
        LocalDate todayDate = LocalDate.now();
        long size;
        try {
            // A missing file counts as size 0, which after a reset leaves every total at zero.
            size = Files.isRegularFile(file) ? Files.size(file) : 0;
        } catch (IOException e) {
            return;
        }
        // A new day (or a file that shrank under us) invalidates the running totals.
        if (!todayDate.equals(loadedDay) || size < offset) {
            reset(todayDate);
        }
        // Nothing new since the last read; with an empty or missing file this returns with all
        // totals zero.
        if (size == offset) {
            return;
        }
        try (FileChannel ch = FileChannel.open(file, StandardOpenOption.READ)) {
            // Capped at the largest array size the VM allows.
            int toRead = (int) Math.min(Integer.MAX_VALUE - 8, size - offset);
            ByteBuffer buf = ByteBuffer.allocate(toRead);
            // Reads at absolute positions from offset until the buffer is full or the channel
            // gives no more bytes, so buf.position() is the count actually read, which can be less
            // than toRead if the file shrank meanwhile.
            while (buf.hasRemaining() && ch.read(buf, offset + buf.position()) > 0) { }
            byte[] bytes = new byte[buf.position()];
            buf.flip().get(bytes);
            // For example, offset 100 and size 300 give 200 bytes; if the last newline is at index
            // 179, bytes 0 to 179 are parsed and offset becomes 280, leaving the 20-byte partial
            // line for the next call.
            int end = lastNewline(bytes);
            if (end < 0) {
                return;   // no complete line yet
            }
            // Decoding stops at the last newline, so a multi-byte character in the unfinished tail
            // is never split; split drops the empty piece after the final newline.
            for (String raw : new String(bytes, 0, end + 1, StandardCharsets.UTF_8).split("\n")) {
                Line line = parse(raw);
                if (line != null) {
                    add(line);
                }
            }
            offset += end + 1;
        } catch (IOException e) {
            // transient (file in use mid-write): the totals stay as they are and we re-read
            // the same range on the next refresh
        }
    }

    /**
     * Called with the new day before the re-read from offset 0; clearing everything first keeps
     * the re-read from counting any line twice.
     */
    private void reset(LocalDate day) {
        offset = 0;
        loadedDay = day;
        today = CostMeter.Totals.ZERO;
        thisMonth = CostMeter.Totals.ZERO;
        allTime = CostMeter.Totals.ZERO;
        byProject.clear();
        byWorkspace.clear();
    }

    /**
     * Scans backwards from the end, so a chunk ending in a newline is found at once; returns -1
     * when there is none.
     */
    private static int lastNewline(byte[] bytes) {
        for (int i = bytes.length - 1; i >= 0; i--) {
            if (bytes[i] == '\n') {
                return i;
            }
        }
        return -1;
    }

    /** Every parseable receipt in {@code path}; a missing file is simply empty. */
    private static List<Line> readAll(Path path) throws IOException {
        List<Line> lines = new ArrayList<>();
        if (!Files.isRegularFile(path)) {
            return lines;
        }
        // Reads the whole file at once, unlike catchUp, and feeds only the import's duplicate
        // check, not the totals.
        for (String raw : Files.readAllLines(path, StandardCharsets.UTF_8)) {
            Line line = parse(raw);
            if (line != null) {
                lines.add(line);
            }
        }
        return lines;
    }

    /** Unparseable lines are skipped rather than failing the whole tally. */
    private static Line parse(String raw) {
        // Blank lines give null and are not counted.
        if (raw.isBlank()) {
            return null;
        }
        try {
            return JSON.readValue(raw, Line.class);
        } catch (IOException e) {
            return null;   // a torn or malformed line is skipped
        }
    }

    private void add(Line line) {
        CostMeter.Totals delta = totalsOf(line);
        allTime = plus(allTime, delta);
        // The stored UTC instant is converted to a date in the system zone, so in a zone behind
        // UTC a call just after midnight UTC counts toward the previous local day.
        LocalDate day = LocalDate.ofInstant(Instant.parse(line.ts()), ZoneId.systemDefault());
        if (day.equals(loadedDay)) {
            today = plus(today, delta);
        }
        // Same year and month as the day being metered.
        if (day.getYear() == loadedDay.getYear() && day.getMonth() == loadedDay.getMonth()) {
            thisMonth = plus(thisMonth, delta);
        }
        // Lines without a project or workspace still count toward the time totals.
        if (line.project() != null) {
            byProject.merge(line.project(), delta, UsageLog::plus);
        }
        if (line.workspace() != null) {
            byWorkspace.merge(line.workspace(), delta, UsageLog::plus);
        }
    }

    /**
     * Each line counts as one call. A null usd adds 0 dollars and 1 unpriced call, while usd 0.02
     * adds 0.02 and 0 unpriced; estimated is true only for the ESTIMATED basis name. cacheRead is
     * not carried into the totals.
     */
    private static CostMeter.Totals totalsOf(Line line) {
        return new CostMeter.Totals(1,
                line.input(),
                line.output(),
                line.usd() == null ? 0 : line.usd(),
                line.usd() == null ? 1 : 0,
                Pricing.Basis.ESTIMATED.name().equals(line.basis()));
    }

    /**
     * Sums counts and dollars field by field; estimated is sticky, so one estimated line marks
     * every total that includes it.
     */
    private static CostMeter.Totals plus(CostMeter.Totals a, CostMeter.Totals b) {
        return new CostMeter.Totals(a.calls() + b.calls(),
                a.input() + b.input(), a.output() + b.output(),
                a.usd() + b.usd(), a.unpriced() + b.unpriced(),
                a.estimated() || b.estimated());
    }
}
