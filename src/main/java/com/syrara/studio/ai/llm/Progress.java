/*
 * A callback that a model call reports to while a person waits. Only step and isCancelled must be
 * written; the other methods default to doing nothing, to a fallback step line, or to refusing
 * consent. NONE relies on those defaults entirely. thoughtFor formats a reasoning duration, and
 * checkCancelled turns either a cancel flag or a thread interrupt into a CancellationException.
 */
package com.syrara.studio.ai.llm;

import com.syrara.studio.ai.edit.TodoItem;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;

/**
 * Something a person can watch between sending a message and reading a reply.
 *
 * <p>Every method but {@link #step} and {@link #isCancelled} is optional, so a
 * caller with no audience can ignore what it has no use for.
 */
public interface Progress {

  /** Deliver one line of progress, from a worker thread. */
  void step(String message);

  /**
   * A turn finished: report what it used and how long it took.
   *
   * <p>The default reports only the time, as a step.
   */
  default void answered(CallUsage usage, long seconds) {
    // Fallback for reporters without a transcript to put this in: in a step
    // it is at least coherent as its own line.
    step("Model answered in " + seconds + " s");
  }

  /** A reply began to arrive: a waiting line can name what it is waiting on. */
  default void receiving(String what) {}

  /**
   * Words that have started to arrive, while the turn is mid-stream. A
   * reporter with nothing to do with them drops them, as {@link #NONE} does.
   */
  default void partial(String text) {}

  /**
   * The model's own reasoning, as it comes in. Same manners as {@link
   * #partial}: a reporter with no audience drops it.
   */
  default void thinking(String text) {}

  /** The turn's reasoning is whole, and it took {@code millis}. */
  default void thought(String summary, long millis) {}

  /** "Thought for 4.2 s", "Thought for 42 s" or "Thought for 3 min 5 s". */
  static String thoughtFor(long millis) {
    // Examples: 4200 ms gives "4.2 s", 42000 ms gives "42 s", 185000 ms gives "3 min 5 s", and
    // 180000 ms gives "3 min".
    long seconds = millis / 1000L;
    String took = millis < 10000L ? String.format(Locale.ROOT, "%.1f s", millis / 1000.0)
        : seconds < 60L ? seconds + " s"
        : seconds / 60L + " min" + (seconds % 60L == 0L ? "" : " " + seconds % 60L + " s");
    return "Thought for " + took;
  }

  /** A reporter that shows nothing and is never cancelled. */
  Progress NONE = new Progress() {
    @Override
    public void step(String message) {}

    @Override
    public boolean isCancelled() {
      return false;
    }
  };

  /** True once the call should stop. */
  boolean isCancelled();

  /** The current plan for this run, offered whenever it changes. */
  default void todos(List<TodoItem> items) {}

  /**
   * Put an operation to the human for consent, where there is one. A reporter
   * with nobody behind it answers no.
   */
  default boolean approve(String summary, String detail) {
    // Defaults to refusal, so a reporter with no one behind it never grants an operation.
    return false;
  }

  /**
   * Abandon the call if, and only if, this task has been cancelled or its
   * thread interrupted.
   *
   * @throws CancellationException when cancelled
   */
  default void checkCancelled() {
    // isInterrupted() reads the flag without clearing it, so the interrupt stays visible to the
    // code that handles the exception.
    if (isCancelled() || Thread.currentThread().isInterrupted()) {
      // Interrupted counts too, not just the flag: a runner tearing down for
      // any reason interrupts its workers, and they must stop on it.
      throw new CancellationException("Cancelled.");
    }
  }
}
