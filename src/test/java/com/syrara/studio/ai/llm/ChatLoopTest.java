/*
 * Sends single messages through ChatSession to models from ModelStandIn, as ChatJob does, and
 * checks what a turn returns. The tests cover streamed text and usage on every WireApi value,
 * project tool calls with the step limit, and how failures are classified: a 401 answer and an
 * address that cannot be connected to.
 */
package com.syrara.studio.ai.llm;

import static org.junit.jupiter.api.Assertions.*;

import com.syrara.studio.ai.connector.MuleProject;
import com.syrara.studio.ai.settings.Provider;
import com.syrara.studio.ai.settings.WireApi;

import dev.langchain4j.model.chat.ChatModel;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A message sent through the chat loop to the stand-in model server, as ChatJob sends it. */
class ChatLoopTest {

	@TempDir
	Path temp;

	@Test
	void streamsAnAnswerWithUsageOnBothWireApis() throws Exception {
		// Every WireApi value must stream partial text and report token usage, since both feed the
		// view.
		for (WireApi wire : WireApi.values()) {
			List<String> partial = new CopyOnWriteArrayList<>();
			ChatSession session = new ChatSession();
			// This Progress records only partial text and never cancels the turn.
			ChatSession.Turn turn = session.send(ModelStandIn.model(wire), ChatMode.ASK, "What is a flow?", List.of(),
					null, new Progress() {
						@Override
						public void step(String message) {
						}

						@Override
						public void partial(String text) {
							partial.add(text);
						}

						@Override
						public boolean isCancelled() {
							return false;
						}
					});
			// The answer contains the question, which shows the prompt reached the model.
			assertTrue(turn.text().contains("What is a flow?"), wire + ": " + turn.text());
			assertFalse(partial.isEmpty(), wire + " streamed nothing");
			// Output tokens above zero show that usage was parsed from the stream.
			assertTrue(turn.calls().get(0).output() > 0, wire + " reported no usage");
			assertTrue(session.contextTokens() > 0);
			assertEquals("What is a flow?", session.lastUserPrompt());
		}
	}

	@Test
	void runsProjectToolsAndStopsAtTheStepLimit() throws Exception {
		MuleProject project = new MuleProject(temp);
		ChatSession session = new ChatSession();
		// AGENT mode with a read_file call: the tool's output, which contains the pom's packaging,
		// is reported back in the answer.
		ChatSession.Turn turn = session.send(ModelStandIn.model(WireApi.CHAT_COMPLETIONS), ChatMode.AGENT,
				"call read_file {\"path\": \"pom.xml\"}", List.of(), project, Progress.NONE);
		assertTrue(turn.text().contains("Tool read_file returned:"), turn.text());
		assertTrue(turn.text().contains("mule-application"), turn.text());
		assertEquals(1, turn.toolCounts().get("read_file"));

		// With a limit of one, the second of the two calls is not run and the turn is marked
		// stoppedAtLimit.
		session.stepLimit(1);
		turn = session.send(ModelStandIn.model(WireApi.CHAT_COMPLETIONS), ChatMode.AGENT,
				"call list_files {\"path\": \"\"}\ncall read_file {\"path\": \"pom.xml\"}", List.of(), project,
				Progress.NONE);
		assertTrue(turn.stoppedAtLimit(), turn.text());
	}

	@Test
	void reportsServerErrorsAndAnUnreachableServerInTheCodesOwnWords() throws Exception {
		// Retry waits of 1 ms keep the failing send from waiting between retries.
		ChatSession.retryWaits(Duration.ofMillis(1), Duration.ofMillis(1));
		ChatModel model = ModelStandIn.model(WireApi.CHAT_COMPLETIONS);
		RuntimeException denied = assertThrows(RuntimeException.class,
				() -> new ChatSession().send(model, ChatMode.ASK, "fail 401", List.of(), null, Progress.NONE));
		// A 401 is classified as a message about the key, and the thrown exception carries a
		// ProviderHttpException that Errors.find reaches.
		assertTrue(Errors.classify(denied, Provider.CUSTOM).message().contains("key"),
				Errors.classify(denied, Provider.CUSTOM).message());
		assertNotNull(Errors.find(denied, ProviderHttpException.class));

		// A model whose base URL has no server listening, so the send fails while connecting.
		ChatModel nowhere = ChatModels.create(ModelStandIn.connection("http://127.0.0.1:9/v1", "m", WireApi.CHAT_COMPLETIONS));
		RuntimeException unreachable = assertThrows(RuntimeException.class,
				() -> new ChatSession().send(nowhere, ChatMode.ASK, "hello", List.of(), null, Progress.NONE));
		// Connection failures count as retryable, which is what lets AutoRouter move on to its
		// fallback model.
		assertTrue(AutoRouter.retryable(unreachable));
		assertTrue(Errors.classify(unreachable, Provider.CUSTOM).message().startsWith("Cannot reach"),
				Errors.classify(unreachable, Provider.CUSTOM).message());
	}
}
