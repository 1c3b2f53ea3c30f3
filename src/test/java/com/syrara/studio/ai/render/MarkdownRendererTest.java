/*
 * MarkdownRenderer.render returns plain text without Markdown marks, with styling given as spans
 * over that text. Each fenced block comes back separately with its language and a copy action
 * numbered from zero.
 */
package com.syrara.studio.ai.render;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MarkdownRendererTest {

	@Test
	void rendersHeadingsEmphasisAndCodeBlocksWithActions() {
		MarkdownRenderer.Rendered r = MarkdownRenderer.render(
				"## Plan\nUse **bold** and `code`.\n```xml\n<flow name=\"a\"/>\n```\ndone", true);
		assertTrue(r.text().startsWith("Plan\nUse bold and code."), r.text());
		assertEquals(1, r.blocks().size());
		assertEquals("<flow name=\"a\"/>", r.blocks().get(0).code());
		assertEquals(Highlighter.Language.XML, r.blocks().get(0).language());
		assertTrue(r.spans().stream().anyMatch(s -> s.kind() == Span.Kind.HEADING));
		// Span offsets index into text, so the bold span must cover exactly the word without its
		// asterisks.
		assertTrue(r.spans().stream().anyMatch(s -> s.kind() == Span.Kind.BOLD
				&& r.text().substring(s.start(), s.start() + s.length()).equals("bold")));
		assertTrue(r.spans().stream().anyMatch(s -> s.kind() == Span.Kind.ACTION && "copy:0".equals(s.data())),
				r.spans().toString());
		assertTrue(r.text().endsWith("done"));
	}
}
