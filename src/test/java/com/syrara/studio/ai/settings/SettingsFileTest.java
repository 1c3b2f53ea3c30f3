package com.syrara.studio.ai.settings;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsFileTest {

	@Test
	void reportsWhatAnotherStudioSavedButNotItsOwnSaves(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("new folder").resolve("settings.properties");
		List<Set<String>> reported = new ArrayList<>();
		SettingsFile mine = new SettingsFile(file, reported::add);
		SettingsFile other = new SettingsFile(file, keys -> {});

		assertEquals(Set.of("chat.mode"), mine.update(Map.of("chat.mode", "ASK")));
		assertEquals(Set.of(), mine.update(Map.of("chat.mode", "ASK")));
		assertEquals("ASK", other.get("chat.mode"));

		other.update(Map.of("provider", "OLLAMA"));
		assertEquals("OLLAMA", mine.get("provider"));
		assertEquals(List.of(Set.of("provider")), reported);

		// A null value removes the key, and the other instance's save is kept.
		Map<String, String> clear = new HashMap<>();
		clear.put("chat.mode", null);
		assertEquals(Set.of("chat.mode"), mine.update(clear));
		assertEquals(Map.of("provider", "OLLAMA"), new SettingsFile(file, keys -> {}).all());
	}
}
