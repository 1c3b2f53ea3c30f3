/*
 * Wraps a reply stream so that a stalled or cancelled read fails instead of hanging. The
 * constructor records the current thread as the reader and schedules a periodic check on a shared
 * daemon thread. read updates lastRead and copies up to 4 MiB into kept. stop, called by the check
 * or by cancel, sets one outcome flag under lock, interrupts the reader and closes the source so a
 * blocked read returns. finish must be called once parsing is done to stop the check and clear the
 * leftover interrupt, and text then gives whatever partial reply arrived.
 */
package com.syrara.studio.ai.llm;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * An input stream that is stopped when it stays quiet longer than an idle limit, or when it
 * is cancelled: the reading thread is interrupted and the underlying stream closed.
 *
 * <p>What has been read is also kept, so a failure can still carry the reply we did receive.
 */
final class WatchedStream extends FilterInputStream {

    /** How much of a reply is kept. */
    private static final int KEEP_BYTES = 4 * 1024 * 1024;

    /**
     * One thread serves every instance; as a daemon it does not keep the JVM running.
     */
    private static final ScheduledExecutorService WATCH = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "SyraRa Studio AI stream watch");
        thread.setDaemon(true);
        return thread;
    });

    private final long idleNanos;
    /**
     * The stream must be built on the thread that will read it, since that is the thread stop
     * interrupts.
     */
    private final Thread reader = Thread.currentThread();
    private final ByteArrayOutputStream kept = new ByteArrayOutputStream();
    private final ScheduledFuture<?> check;
    private final Object lock = new Object();

    private volatile long lastRead = System.nanoTime();
    private volatile boolean timedOut;
    private volatile boolean cancelled;
    private boolean finished;

    WatchedStream(InputStream in, Duration idle) {
        super(in);
        this.idleNanos = idle.toNanos();
        // A quarter of the idle limit, between 50 and 1000 ms. For example, 2 s gives 500 ms, 10 s
        // gives 1000, and 100 ms gives 50, so a stall is noticed within roughly the limit plus one
        // period.
        long period = Math.max(50, Math.min(1000, idle.toMillis() / 4));
        this.check = WATCH.scheduleAtFixedRate(() -> {
            if (System.nanoTime() - lastRead > idleNanos) stop(false);
        }, period, period, TimeUnit.MILLISECONDS);
    }

    @Override
    public int read() throws IOException {
        // Goes through the array read so the same checks and keeping apply; & 0xff turns the byte
        // into 0 to 255.
        byte[] one = new byte[1];
        int n = read(one, 0, 1);
        return n < 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // After a stop, every read fails at once, and the message tells which outcome it was.
        if (cancelled || timedOut) {
            throw new InterruptedIOException(cancelled ? "cancelled" : "idle");
        }
        int n = super.read(buffer, offset, length);
        if (n > 0) {
            lastRead = System.nanoTime();
            synchronized (kept) {
                // Math.max keeps the length at zero once 4 MiB is kept; later bytes are still
                // returned but not kept.
                kept.write(buffer, offset, Math.min(n, Math.max(0, KEEP_BYTES - kept.size())));
            }
        }
        return n;
    }

    /** Stop now, from another thread: interrupts the reader and closes the stream. */
    void cancel() {
        stop(true);
    }

    /** Called once the stream has been parsed; stops watching and closes the stream. */
    void finish() {
        synchronized (lock) { finished = true; }
        check.cancel(false);
        try { in.close(); } catch (IOException ignored) { }
        // Clear the interrupt that stop() left on the reading thread.
        if ((cancelled || timedOut) && Thread.currentThread() == reader) {
            Thread.interrupted();
        }
    }

    boolean cancelled() {
        return cancelled;
    }

    boolean timedOut() {
        return timedOut && !cancelled;
    }

    /** Everything kept so far. */
    String text() {
        synchronized (kept) {
            return kept.toString(StandardCharsets.UTF_8);
        }
    }

    private void stop(boolean byCancel) {
        synchronized (lock) {
            // Only the first outcome counts, and a finished stream is never stopped.
            if (finished || cancelled || timedOut) {
                // Already finished or stopped: keep the first outcome.
                return;
            }
            if (byCancel) {
                cancelled = true;
            } else {
                timedOut = true;
            }
            // Interrupting under the lock means a finish racing with this either sees the flag and
            // clears the interrupt, or has already set finished so this returns.
            reader.interrupt();
        }
        // Closing the source makes a read blocked in the underlying stream return or fail.
        try { in.close(); } catch (IOException ignored) { }
    }
}
