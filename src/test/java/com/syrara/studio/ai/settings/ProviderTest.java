package com.syrara.studio.ai.settings;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ProviderTest {

	@Test
	void credentialsEachProviderNeeds() {
		assertNull(Provider.OLLAMA.credentialsProblem("", "", ""));
		// Bedrock falls back to the machine's AWS credentials; a custom server may need no key.
		assertNull(Provider.BEDROCK.credentialsProblem("", "", ""));
		assertNull(Provider.CUSTOM.credentialsProblem("", "", ""));
		assertNotNull(Provider.OPENAI.credentialsProblem("", "", ""));
		assertNull(Provider.OPENAI.credentialsProblem("sk-proj-abc", "", ""));
		assertTrue(Provider.OPENAI.credentialsProblem("sk-ant-abc", "", "").contains("Anthropic"));
		assertNotNull(Provider.ANTHROPIC.credentialsProblem("sk-ant-a\nb", "", ""));
		// The gateway takes a client id and secret, never the key.
		assertNotNull(Provider.MULESOFT_AI_GATEWAY.credentialsProblem("sk-abc", "id", ""));
		assertNull(Provider.MULESOFT_AI_GATEWAY.credentialsProblem("", "id", "secret"));
	}

	@Test
	void describesAKeyWithoutShowingIt() {
		assertEquals("not set", Provider.describeKey(" "));
		String key = "sk-or-v1-0123456789abcdef";
		assertFalse(Provider.describeKey(key).contains("0123456789"), Provider.describeKey(key));
		assertFalse(Provider.describeKey("short-secret").contains("cret"));
	}

	@Test
	void unknownNamesFallBackToWhatTheUiLists() {
		assertEquals(Provider.OPENROUTER, Provider.fromName("RETIRED"));
		assertTrue(Provider.shownInUiValues().contains(Provider.OPENROUTER));
		assertEquals(WireApi.CHAT_COMPLETIONS, WireApi.fromName(""));
	}
}
