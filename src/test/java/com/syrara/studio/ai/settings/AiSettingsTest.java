package com.syrara.studio.ai.settings;

import static org.junit.jupiter.api.Assertions.*;

import com.syrara.studio.ai.extend.Extensions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Settings through AiSettings, as the preference page and the chat view use them. Outside OSGi
 * neither the workspace preferences (InstanceScope) nor Eclipse secure storage can start, so the
 * workspace store is a map behind the KeyValues seam, and credentials are not checked here.
 */
class AiSettingsTest {

	@TempDir
	Path home;
	private final MapStore workspace = new MapStore();
	private final List<String> heard = new ArrayList<>();
	private Runnable stopListening;

	@BeforeEach
	void start() {
		Extensions.overrideHome(home);
		stopListening = AiSettings.onChange(heard::add);
	}

	@AfterEach
	void stop() throws Exception {
		stopListening.run();
		use(null);
		Extensions.overrideHome(null);
	}

	@Test
	void connectionIsBackAfterReopening() throws Exception {
		open();
		saveOutsideOsgi(new AiSettings.Connection(Provider.OPENAI, "http://127.0.0.1:8089/v1", " gpt-test ",
				"sk-test", "", "", WireApi.RESPONSES));
		assertTrue(heard.containsAll(List.of("provider", "baseUrl.OPENAI", "model.OPENAI", "wireApi.OPENAI")), heard.toString());

		open();
		assertEquals(Provider.OPENAI, AiSettings.provider());
		assertEquals("http://127.0.0.1:8089/v1", AiSettings.baseUrl(Provider.OPENAI));
		assertEquals("gpt-test", AiSettings.model(Provider.OPENAI));
		assertEquals(WireApi.RESPONSES, AiSettings.wireApi(Provider.OPENAI));
		// Each provider keeps its own values; one never saved reads its defaults.
		assertEquals(Provider.ANTHROPIC.defaultBaseUrl, AiSettings.baseUrl(Provider.ANTHROPIC));
		assertEquals(WireApi.CHAT_COMPLETIONS, AiSettings.wireApi(Provider.ANTHROPIC));

		// Saving the same values again tells no one; a blank URL goes back to the default.
		heard.clear();
		saveOutsideOsgi(new AiSettings.Connection(Provider.OPENAI, "http://127.0.0.1:8089/v1", "gpt-test",
				"sk-test", "", "", WireApi.RESPONSES));
		assertEquals(List.of(), heard);
		saveOutsideOsgi(new AiSettings.Connection(Provider.OPENAI, " ", "gpt-test", ""));
		assertEquals(Provider.OPENAI.defaultBaseUrl, AiSettings.baseUrl(Provider.OPENAI));
	}

	@Test
	void stepLimitOutOfRangeIsClampedAndTheDefaultIsNotStored() throws Exception {
		open();
		AiSettings.saveStepLimit(300);
		assertEquals(200, AiSettings.stepLimit());
		AiSettings.saveStepLimit(25);
		assertEquals(25, AiSettings.stepLimit());
		assertFalse(Files.readString(AiSettings.sharedFile()).contains("chat.stepLimit"));
	}

	@ParameterizedTest
	@CsvSource({
			"OPENAI,    ,          COPIED, OPENAI,     false",
			"OPENAI,    ANTHROPIC, KEPT,   OPENAI,     true",
			",          ANTHROPIC, JOINED, ANTHROPIC,  false",
			",          ,          ,       OPENROUTER, false"})
	void firstStartInAWorkspaceImportsOnceAndSaysSoOnce(String mine, String shared, SettingsLayers.Notice notice,
			Provider provider, boolean workspaceOnly) throws Exception {
		if (mine != null) workspace.update(Map.of("provider", mine));
		if (shared != null) {
			Files.createDirectories(AiSettings.sharedFile().getParent());
			Files.writeString(AiSettings.sharedFile(), "provider=" + shared + "\n");
		}
		open();
		assertEquals(notice, AiSettings.takeUpdateNotice());
		assertNull(AiSettings.takeUpdateNotice());
		assertEquals(provider, AiSettings.provider());
		assertEquals(workspaceOnly, AiSettings.workspaceOnly());
		// COPIED gives other workspaces this one's settings; KEPT leaves the shared file alone.
		String expectedShared = shared != null ? shared : mine;
		assertEquals(expectedShared == null ? "" : expectedShared,
				new SettingsFile(AiSettings.sharedFile(), keys -> {}).get("provider"));

		// The next start finds the import done: nothing moves and nothing more is said.
		open();
		assertNull(AiSettings.takeUpdateNotice());
		assertEquals(provider, AiSettings.provider());
	}

	@Test
	void workspaceOnlyStartsFromTheSharedValuesAndLeavesThemAlone() throws Exception {
		Files.createDirectories(AiSettings.sharedFile().getParent());
		Files.writeString(AiSettings.sharedFile(), "provider=ANTHROPIC\n");
		open();

		AiSettings.saveWorkspaceOnly(true);
		assertTrue(AiSettings.workspaceOnly());
		assertEquals(Provider.ANTHROPIC, AiSettings.provider());
		assertEquals(List.of(), heard);
		AiSettings.saveModel(Provider.ANTHROPIC, "claude-test");
		assertFalse(Files.readString(AiSettings.sharedFile()).contains("claude-test"));

		// Back to the shared store: the model reverts and its key is announced.
		heard.clear();
		AiSettings.saveWorkspaceOnly(false);
		assertFalse(AiSettings.workspaceOnly());
		assertEquals(List.of("model.ANTHROPIC"), heard);
		assertEquals(Provider.ANTHROPIC.defaultModel, AiSettings.model(Provider.ANTHROPIC));
	}

	/** What AiSettings does on first use, with the map standing in for the workspace preferences. */
	private void open() throws Exception {
		SettingsLayers layers = new SettingsLayers(new SettingsFile(AiSettings.sharedFile(), keys -> {}), workspace);
		layers.importOnce();
		use(layers);
	}

	private static void use(SettingsLayers layers) throws Exception {
		var field = AiSettings.class.getDeclaredField("layers");
		field.setAccessible(true);
		field.set(null, layers);
	}

	/** The plain settings are saved first; secure storage, which comes next, needs OSGi. */
	private static void saveOutsideOsgi(AiSettings.Connection connection) throws Exception {
		try {
			AiSettings.save(connection);
		} catch (RuntimeException e) {
			assertTrue(Arrays.stream(e.getStackTrace()).anyMatch(f -> f.getClassName().contains(".security.")), e::toString);
		}
	}

	/** This workspace's preferences, in memory; an empty value is no value, as in the real stores. */
	private static final class MapStore implements KeyValues {
		private final Map<String, String> values = new HashMap<>();

		@Override
		public String get(String key) {
			return values.getOrDefault(key, "");
		}

		@Override
		public Map<String, String> all() {
			return Map.copyOf(values);
		}

		@Override
		public Set<String> update(Map<String, String> changes) {
			Set<String> changed = new HashSet<>();
			changes.forEach((key, value) -> {
				String before = value == null || value.isEmpty() ? values.remove(key) : values.put(key, value);
				if (!get(key).equals(before == null ? "" : before)) changed.add(key);
			});
			return changed;
		}
	}
}
