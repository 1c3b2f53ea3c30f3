/*
 * Builds GitHub's prefilled new-issue link for a report. The title and body go in the query,
 * percent-encoded as UTF-8 with %20 for spaces, so the result passes URI.create. When the link
 * would be longer than the browser allows, only the description is shortened, by halving search
 * for the longest part that fits, and a note says the full text is on the clipboard.
 */
package com.syrara.studio.ai.feedback;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** The "Open on GitHub" link. */
public final class IssueLink {

    /** The link, and whether the description had to be cut to fit it. */
    public record Link(String url, boolean cut) {}

    static final String CUT_NOTE = "\n\n[Cut to fit the link: the full text is on the clipboard, paste it here.]";

    private IssueLink() {}

    public static Link of(String owner, String repo, Report report, int maxUrlLength) {
        String base = "https://github.com/" + owner + "/" + repo + "/issues/new?title="
                + encode(report.issueTitle()) + "&body=";
        String whole = base + encode(report.issueBody());
        if (whole.length() <= maxUrlLength) {
            return new Link(whole, false);
        }
        String description = report.text().strip();
        // The longest prefix of the description, in code points, whose link still fits.
        int fits = 0;
        int low = 0;
        int high = description.codePointCount(0, description.length());
        while (low <= high) {
            int mid = (low + high) >>> 1;
            String url = base + encode(report.body(prefix(description, mid) + CUT_NOTE));
            if (url.length() <= maxUrlLength) {
                fits = mid;
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        return new Link(base + encode(report.body(prefix(description, fits) + CUT_NOTE)), true);
    }

    private static String prefix(String text, int codePoints) {
        return text.substring(0, text.offsetByCodePoints(0, codePoints)).stripTrailing();
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
