/*
 * Drives whole chat turns the way the chat view's jobs do, sending through ChatSession and
 * AutoRouter to models built by ChatModels.create on ModelStandIn connections. Each test scripts
 * the model's behaviour through the prompt text itself, for example "call read_file {...}" lines
 * that come back as tool calls. Progress callbacks are caught by Watch, which keeps steps, plan
 * snapshots and a CostMeter priced from each answered call. The tests cover stopping mid-stream,
 * per-mode prompts and edit rights, fast/strong routing with fallback, cost totals, compaction,
 * retry/edit/continue, read-only tools, and the rule files behind "never suggest".
 */
package com.syrara.studio.ai.llm;

import static org.junit.jupiter.api.Assertions.*;

import com.syrara.studio.ai.connector.MuleProject;
import com.syrara.studio.ai.edit.ChangeOffer;
import com.syrara.studio.ai.edit.TodoItem;
import com.syrara.studio.ai.settings.Provider;
import com.syrara.studio.ai.settings.WireApi;

import dev.langchain4j.model.chat.ChatModel;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The chat view's jobs through the chat loop and the stand-in model server, as ChatView and ChatJob drive them. */
class ChatJobsTest {

	@TempDir
	Path temp;

	/** What ChatJob's progress keeps: the steps, the plan snapshots and each call priced into the answer's meter. */
	static class Watch implements Progress {
		final List<String> steps = new CopyOnWriteArrayList<>();
		final List<List<TodoItem>> todos = new CopyOnWriteArrayList<>();
		final CostMeter cost = new CostMeter();
		/**
		 * Volatile because the stop test sets it from the streaming callback, while isCancelled
		 * may be read on the session's own thread.
		 */
		volatile boolean cancelled;

		@Override
		public void step(String message) {
			steps.add(message);
		}

		@Override
		public void answered(CallUsage usage, long seconds) {
			// Each finished call is priced on the CUSTOM provider's basis and added, so the meter
			// ends up as the sum over every call of the turn, tool round trips included.
			cost.add(Pricing.costCached(Provider.CUSTOM, usage));
		}

		@Override
		public void todos(List<TodoItem> items) {
			// List.copyOf keeps the list as it was at this moment, so later changes to the
			// caller's list do not alter the recorded plan.
			todos.add(List.copyOf(items));
		}

		@Override
		public boolean isCancelled() {
			return cancelled;
		}
	}

	/**
	 * raw and inFlight may be null, as the one-argument overload passes; inFlight, when given, is
	 * where the model exposes its running call so it can be cancelled.
	 */
	private static ChatModel model(String name, RawCapture raw, AtomicReference<CompletableFuture<?>> inFlight,
			WireApi wire) throws Exception {
		return ChatModels.create(ModelStandIn.connection(ModelStandIn.baseUrl(), name, wire), raw, inFlight);
	}

	private static ChatModel model(String name) throws Exception {
		return model(name, null, null, WireApi.CHAT_COMPLETIONS);
	}

	@Test
	void stopWhileStreamingEndsTheTurnAndTheNextRequestIsToldSo() throws Exception {
		AtomicReference<CompletableFuture<?>> inFlight = new AtomicReference<>();
		ChatModel model = model("stub-strong", null, inFlight, WireApi.CHAT_COMPLETIONS);
		ChatSession session = new ChatSession();
		// Overriding partial makes the first streamed text chunk the moment the user presses Stop;
		// later chunks do nothing because cancelled is already set.
		Watch stop = new Watch() {
			@Override
			public void partial(String text) {
				// The Stop button: the job's monitor is cancelled and ChatJob.canceling cancels the call in flight.
				if (!cancelled) {
					cancelled = true;
					// Relies on the model having stored its running future in inFlight before the
					// first partial text arrives.
					new Thread(() -> inFlight.get().cancel(true)).start();
				}
			}
		};
		long started = System.nanoTime();
		assertThrows(CancellationException.class,
				() -> session.send(model, ChatMode.ASK, "slow 10", List.of(), null, stop));
		// 5_000_000_000 ns is five seconds: the send must end well before the slow reply would
		// finish.
		assertTrue(System.nanoTime() - started < 5_000_000_000L, "the stream was not stopped");
		// A cancelled send records no exchange, so there is no last prompt to retry or edit.
		assertNull(session.lastUserPrompt());

		// Only after noteCancelled does the next request carry the note, which the model's answer
		// then reflects.
		session.noteCancelled("slow 10");
		String next = session.send(model, ChatMode.ASK, "hello", List.of(), null, Progress.NONE).text();
		assertTrue(next.contains("cancelled an earlier request"), next);
	}

	@Test
	void eachModeSendsItsOwnPromptAndOnlyAgentProposesEdits() throws Exception {
		// The prompt makes the model request one edit_file call replacing a single string in a
		// resource file.
		String edit = "call edit_file {\"path\": \"src/main/resources/config.properties\", \"edits\": "
				+ "[{\"old_text\": \"memory:orders\", \"new_text\": \"memory:sales\"}]}";
		for (ChatMode mode : ChatMode.values()) {
			// Captures the raw request of the turn so the system prompt each mode sends can be
			// checked.
			RawCapture raw = new RawCapture(1, "Custom", call -> {
			});
			// Each mode gets its own project folder under temp, so one mode's edit cannot affect
			// the next mode's run.
			ChatSession.Turn turn = new ChatSession().send(model("stub-strong", raw, null, WireApi.CHAT_COMPLETIONS),
					mode, edit, List.of(), new MuleProject(temp.resolve(mode.name())), Progress.NONE);
			assertTrue(raw.calls().get(0).requestText().contains(mode.name() + " MODE, project orders"), mode.name());
			// Modes with canEdit must come back with proposed changes; every other mode must come
			// back with none.
			assertEquals(mode.canEdit, !turn.changes().isEmpty(), mode + ": " + turn.text());
			// An editing mode has no MODE_REFUSED entry at all, so get returns null; a read-only
			// mode counts exactly one refused call.
			assertEquals(mode.canEdit ? null : 1, turn.toolCounts().get(ChatSession.MODE_REFUSED), mode.name());
		}
	}

	@Test
	void autoPicksFastOrStrongAndFallsBackToTheOther() throws Exception {
		AutoRouter.Models tiers = new AutoRouter.Models("stub-fast", "stub-strong");
		// A plain question is routed to the fast model with the strong one as fallback, while a
		// request to fix something is routed the other way round.
		AutoRouter.Choice question = AutoRouter.choose(ChatMode.ASK, "What is a flow?", List.of(), false, tiers, null);
		AutoRouter.Choice fix = AutoRouter.choose(ChatMode.ASK, "Fix the error in my flow", List.of(), false, tiers, null);
		assertEquals(List.of("stub-fast", "stub-strong"), List.of(question.model(), question.fallback()));
		assertEquals(List.of("stub-strong", "stub-fast"), List.of(fix.model(), fix.fallback()));

		// As ChatJob.models builds the options: the pick first, its fallback second.
		ChatSession.retryWaits(Duration.ofMillis(1), Duration.ofMillis(1));
		Watch watch = new Watch();
		ChatSession.Turn turn = AutoRouter.send(new ChatSession(),
				List.of(new AutoRouter.Option(question.model(), model(question.model())),
						new AutoRouter.Option(question.fallback(), model(question.fallback()))),
				ChatMode.ASK, "What is a flow?", List.of(), null, watch);
		assertTrue(turn.text().contains("Model: stub-fast."), turn.text());

		// The first option always fails, so the answer has to come from the second, and the
		// failure is reported to progress as a step starting "fail-503 failed (".
		turn = AutoRouter.send(new ChatSession(), List.of(new AutoRouter.Option("fail-503", model("fail-503")),
				new AutoRouter.Option("stub-strong", model("stub-strong"))), ChatMode.ASK, "What is a flow?", List.of(),
				null, watch);
		assertTrue(turn.text().contains("Model: stub-strong."), turn.text());
		assertTrue(watch.steps.stream().anyMatch(s -> s.startsWith("fail-503 failed (")), watch.steps.toString());
	}

	@Test
	void theAnswersCostIsWhatTheProviderBilledForEachCall() throws Exception {
		MuleProject project = new MuleProject(temp);
		// Runs on each wire API, since cost has to be read from both response formats.
		for (WireApi wire : WireApi.values()) {
			Watch watch = new Watch();
			ChatSession.Turn turn = new ChatSession().send(model("stub-strong", null, null, wire), ChatMode.AGENT,
					"cost 0.01\ncall read_file {\"path\": \"pom.xml\"}", List.of(), project, watch);
			assertEquals(2, turn.calls().size());
			assertEquals(0.01, turn.calls().get(1).reportedCost(), wire.name());
			assertEquals("$0.0200", watch.cost.summary(), wire.name());
		}
	}

	@Test
	void compactRetryEditAndContinue() throws Exception {
		ChatModel model = model("stub-strong");
		MuleProject project = new MuleProject(temp);
		ChatSession session = new ChatSession();
		// 4,000 repetitions of the 11-character "order line " give a first exchange of about
		// 44,000 characters, large enough that compaction visibly shrinks the context.
		session.send(model, ChatMode.ASK, "Explain this: " + "order line ".repeat(4_000), List.of(), null, Progress.NONE);
		session.send(model, ChatMode.ASK, "And the flow?", List.of(), null, Progress.NONE);
		long full = session.contextTokens();

		// Compact, then the next send summarises the earliest turn first.
		assertTrue(session.canCompact());
		// Only flags the session; the summarising happens at the start of the next send, which is
		// why the step shows up in that send's watch.
		session.compactBeforeNext();
		Watch watch = new Watch();
		session.send(model, ChatMode.ASK, "And the tests?", List.of(), null, watch);
		assertTrue(watch.steps.stream().anyMatch(s -> s.startsWith("Compacted the chat")), watch.steps.toString());
		// The earliest, oversized turn is replaced by a summary, so the context must fall below
		// half of what it was.
		assertTrue(session.contextTokens() < full / 2, session.contextTokens() + " of " + full);
		assertFalse(session.savedHistory().toString().contains("order line order line"));

		// Retry and edit: the last exchange is dropped and the edited prompt sent in its place.
		assertEquals("And the tests?", session.dropLastExchange());
		assertEquals("And the flow?", session.lastUserPrompt());
		session.send(model, ChatMode.ASK, "And the MUnit tests?", List.of(), null, Progress.NONE);
		assertEquals("And the MUnit tests?", session.lastUserPrompt());
		assertFalse(session.savedHistory().toString().contains("And the tests?"));

		// Continue after the step limit finishes the remaining steps only.
		session.stepLimit(1);
		// With a limit of one step, the second of the two tool calls is left undone and the turn
		// reports it stopped at the limit.
		ChatSession.Turn paused = session.send(model, ChatMode.AGENT,
				"call list_files {}\ncall read_file {\"path\": \"pom.xml\"}", List.of(), project, Progress.NONE);
		assertTrue(paused.stoppedAtLimit());
		session.stepLimit(ChatSession.DEFAULT_STEP_LIMIT);
		ChatSession.Turn resumed = session.send(model, ChatMode.AGENT, ChatMode.CONTINUE_PROMPT, List.of(), project,
				Progress.NONE);
		assertFalse(resumed.stoppedAtLimit(), resumed.text());
		// Continuing runs only read_file, the step that was left over; list_files, already done,
		// is not repeated.
		assertEquals(Map.of("read_file", 1), resumed.toolCounts());
	}

	@Test
	void connectorReferenceAndCheckProjectRunThroughTheChat() throws Exception {
		MuleProject project = new MuleProject(temp);
		// The two lookup tools run in ASK mode, and their results come back inside the answer
		// text.
		ChatSession.Turn turn = new ChatSession().send(model("stub-strong"), ChatMode.ASK,
				"call connector_reference {\"component\": \"db:select\"}\nand call check_project {}", List.of(), project,
				Progress.NONE);
		assertTrue(turn.text().contains("Tool connector_reference returned: "), turn.text());
		assertTrue(turn.text().contains("- sql: attribute, required. The SQL query."), turn.text());
		assertTrue(turn.text().contains("Tool check_project returned: No problems found."), turn.text());
		// activity joins a phrase for each tool used, in the order they ran.
		assertEquals("looked up connector details, ran the project checks", turn.activity());
	}

	@Test
	void todosOffersAndAFollowUpReachTheViewAndNeverSuggestWritesItsRule() throws Exception {
		MuleProject project = new MuleProject(temp);
		Watch watch = new Watch();
		ChatSession session = new ChatSession();
		// One prompt triggers three tool calls at once: a plan update, a change offer and a
		// follow-up question with choices.
		ChatSession.Turn turn = session.send(model("stub-strong"), ChatMode.ASK, """
				call update_todo_list {"todos": [{"id": "read", "content": "Read the flow", "status": "completed"}, {"id": "db", "content": "Check the query", "status": "in_progress"}]}
				and call offer_changes {"items": [{"title": "Move the database URL to secure properties", "files": ["src/main/resources/config.properties"]}]}
				and call ask_followup_question {"question": "Which database?", "choices": ["Derby", "MySQL"]}""",
				List.of(), project, watch);
		assertEquals(List.of(TodoItem.Status.COMPLETED, TodoItem.Status.IN_PROGRESS),
				turn.todos().stream().map(TodoItem::status).toList());
		// The view's latest plan snapshot must match the plan the turn ends with.
		assertEquals(turn.todos(), watch.todos.get(watch.todos.size() - 1));
		assertEquals(List.of(new ChangeOffer("Move the database URL to secure properties",
				List.of("src/main/resources/config.properties"))), turn.offers());
		assertEquals(List.of("Derby", "MySQL"), turn.ask().choices());

		// "Never suggest this", as ChatView.ignoreOffer files it: shared in AGENTS.md, or in the user's memory.md.
		String rule = Memory.ruleFromOffer(turn.offers().get(0).title());
		project.write("AGENTS.md", Memory.appendRule(project.read("AGENTS.md"), rule));
		Path memory = temp.resolve("home/memory.md");
		// Points the user memory file at temp so the test never touches the real one; the finally
		// block resets it with null.
		Memory.overrideUserFile(memory);
		try {
			Memory.appendRule(Memory.userFile(), rule);
			// The rule is added under the DO_NOT_SUGGEST heading as a "- " list item.
			assertTrue(Files.readString(memory).contains(Memory.DO_NOT_SUGGEST + "\n- " + rule + "\n"));
			RawCapture raw = new RawCapture(2, "Custom", call -> {
			});
			Watch next = new Watch();
			new ChatSession().send(model("stub-strong", raw, null, WireApi.CHAT_COMPLETIONS), ChatMode.ASK, "Review it",
					List.of(), project, next);
			String sent = raw.calls().get(0).requestText();
			// The next chat's first request must carry the rule under PROJECT INSTRUCTIONS, which
			// is how it reaches the model.
			assertTrue(sent.contains("PROJECT INSTRUCTIONS") && sent.contains("- " + rule), sent);
			// The first step tells the user that both sources of instructions were loaded.
			assertTrue(next.steps.get(0).startsWith("Following AGENTS.md") && next.steps.get(0).contains("your saved preferences"),
					next.steps.toString());

			// A memory.md saved in another encoding is not read as empty and written over.
			byte[] latin1 = "# Notes\nCaf\u00e9 menu flows\n".getBytes(StandardCharsets.ISO_8859_1);
			Files.write(memory, latin1);
			// appendRule must fail rather than treat the undecodable file as empty, and the file's
			// bytes must be left exactly as they were.
			assertThrows(Exception.class, () -> Memory.appendRule(memory, rule));
			assertArrayEquals(latin1, Files.readAllBytes(memory));
		} finally {
			Memory.overrideUserFile(null);
		}
	}
}
