/*
 * Checks that SecretMask hides a password attribute behind a placeholder, unmask restores it for
 * tools, and remask hides an echo of it again. Secret files are withheld even with masking off.
 */
package com.syrara.studio.ai.llm;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SecretMaskTest {

	@Test
	void masksSecretsAheadOfTheModelAndRestoresThemForTools() {
		SecretMask mask = new SecretMask();
		String xml = "<http:request-config name=\"api\" password=\"s3cr3t-Pa55word\" host=\"example.org\"/>";
		SecretMask.Masked masked = mask.mask("src/main/mule/api.xml", xml);
		assertFalse(masked.text().contains("s3cr3t-Pa55word"), masked.text());
		assertTrue(masked.text().contains("example.org"));
		assertEquals(1, masked.count());
		// The model writes the placeholder back; the tool gets the real value, and an echo of it is masked again.
		assertEquals(xml, mask.unmask(masked.text()));
		assertTrue(SecretMask.hasPlaceholder(mask.remask("the password is s3cr3t-Pa55word")));
	}

	@Test
	void withholdsSecretFilesEvenWithMaskingOff() {
		SecretMask mask = new SecretMask();
		mask.setEnabled(false);
		// The .env content is replaced by a WITHHELD notice, while an ordinary properties file
		// passes through unchanged.
		assertTrue(mask.mask("conf/.env", "TOKEN=abc").text().startsWith("WITHHELD: conf/.env"));
		assertEquals("a=b", mask.mask("conf/app.properties", "a=b").text());
	}
}
