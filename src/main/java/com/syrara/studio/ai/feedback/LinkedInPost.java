/*
 * The thumbs-up link: LinkedIn's post composer with an editable text about the plug-in already
 * in it. Nothing is posted until the user does so in the browser.
 */
package com.syrara.studio.ai.feedback;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** A prefilled LinkedIn post about the plug-in. */
public final class LinkedInPost {

    static final String TEXT = "I have been using SyraRa Studio AI, an AI assistant for Mule projects in Studio:"
            + " it reads the project, runs the checks and proposes changes I can review before they land."
            + " https://docs.sample-assistant.example/";

    private LinkedInPost() {}

    /** An absolute https URL, fully percent-encoded. */
    public static String url() {
        return "https://www.linkedin.com/feed/?shareActive=true&text="
                + URLEncoder.encode(TEXT, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
