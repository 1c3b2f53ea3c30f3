package com.syrara.studio.ai.feedback;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** What the feedback dialog sends or links: masked, complete, and cut to fit the browser's limit. */
class ReportTest {

    private static final String TOKEN = "ghp_abcdefghijklmnopqrstuvwxyz0123456789";

    @Test
    void masksTitleTextAndDetailsWithOneNumberingAndCountsThem() {
        Environment env = Environment.of("1.0.0", "Eclipse (Eclipse 4.36.0)", "OpenRouter",
                "model sk-or-v1-0123456789abcdef0123456789", "set up");
        assertFalse(env.text().contains(System.getProperty("user.home")), env.text());
        Report report = Report.of(Report.Kind.BUG, "Send fails with password=hunter22x", "It printed " + TOKEN + ".", env);

        Report.Masked masked = report.masked();
        assertEquals(3, masked.count());
        String sent = masked.report().issueTitle() + "\n" + masked.report().issueBody();
        assertFalse(sent.contains("hunter22x") || sent.contains(TOKEN) || sent.contains("sk-or-v1-"), sent);
        for (int i = 1; i <= 3; i++) {
            assertTrue(sent.contains("\u00abmasked-" + i + "\u00bb"), sent);
        }
        assertTrue(masked.report().issueTitle().startsWith("Bug: "));
        assertTrue(masked.report().issueBody().contains("### Details"));
        // Unticked details leave the block out.
        assertFalse(Report.of(Report.Kind.FEEDBACK, "t", "x", null).issueBody().contains("Details"));
    }

    @Test
    void needsBothATitleAndADescription() {
        assertTrue(Report.of(Report.Kind.BUG, "Title", "What happened", null).complete());
        assertFalse(Report.of(Report.Kind.BUG, "  ", "What happened", null).complete());
        assertFalse(Report.of(Report.Kind.BUG, "Title", "\n", null).complete());
    }

    @Test
    void linkPrefillsTheFormAndCutsOnlyTheDescriptionToFit() throws Exception {
        Report small = Report.of(Report.Kind.FEEDBACK, "A shortcut & more", "Line one\nline two", null);
        IssueLink.Link link = IssueLink.of("MuleSoft-Forge", "syrara-studio-ai", small, 2000);
        assertFalse(link.cut());
        URI.create(link.url()).toURL();
        assertTrue(link.url().startsWith("https://github.com/MuleSoft-Forge/syrara-studio-ai/issues/new?title="
                + "Feedback%3A%20A%20shortcut%20%26%20more&body=Line%20one%0Aline%20two"), link.url());

        Environment env = Environment.of("1.0.0", "Eclipse", "OpenRouter", "m", "not set up");
        Report big = Report.of(Report.Kind.BUG, "Crash", "\u00e9".repeat(3000), env);
        IssueLink.Link cut = IssueLink.of("MuleSoft-Forge", "syrara-studio-ai", big, 2000);
        assertTrue(cut.cut());
        assertTrue(cut.url().length() <= 2000 && cut.url().length() > 1900, "length " + cut.url().length());
        String body = URLDecoder.decode(cut.url().substring(cut.url().indexOf("&body=") + 6), StandardCharsets.UTF_8);
        assertTrue(body.startsWith("\u00e9\u00e9") && body.contains("the full text is on the clipboard"), body);
        assertTrue(body.endsWith("### Details\n\n```\n" + env.text() + "\n```\n"), body);
    }
}
