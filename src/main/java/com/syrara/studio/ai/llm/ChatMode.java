package com.syrara.studio.ai.llm;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * What the chat is allowed to do, and the wording that tells the model about it.
 */
public enum ChatMode {

    ASK("Ask", "Answers and explains. Never changes files; can suggest fixes for Agent mode to make.",
            false, false),
    AGENT("Agent", "Reads the project and proposes changes for you to review.", true, true),
    PLAN("Plan", "Reads the project and writes a step-by-step plan. Build it in Agent mode afterwards.",
            false, false),
    DIAGNOSE("Diagnose",
            "Reproduces a problem, reads the console and the Mule XML, and finds the cause with evidence. "
                    + "Never changes files, but can send any request to the app running in Studio. Fix it in Agent mode afterwards.",
            false, true);

    /** The line every refused call starts with. */
    public static final String REFUSED =
            "NOT RUN IN THIS MODE (not a failure of your call; do not retry it):";

    /** Asks the model to resume a run that stopped. */
    public static final String CONTINUE_PROMPT =
            "Continue from where you stopped. Do not redo the steps you already finished.";

    /** Asks the model to carry out a plan written earlier in the conversation. */
    public static final String BUILD_PLAN_PROMPT =
            "Build the plan above. Propose all the changes it lists.";

    /** Asks the model to make the changes it suggested earlier. */
    public static final String MAKE_CHANGES_PROMPT =
            "Make the changes you suggested above. Propose them with the tools.";

    /** Asks the model to list its recommendations with offer_changes. */
    public static final String SUGGEST_PROMPT =
            "From what you saw above, list the improvements you would recommend with offer_changes, one item per change. "
                    + "Do not edit files yet, and do not repeat your last answer.";

    /** Asks the model to check whether an accepted fix solved the problem. */
    public static final String VERIFY_PROMPT =
            "I accepted the fix and the app has redeployed. Repeat the requests or steps that reproduced "
                    + "the problem and say whether it is fixed, quoting the response and the console.";

    /** Words and status codes that suggest a message reports a problem. */
    private static final Pattern REPORTS_PROBLEM = Pattern.compile("\\b(errors?|exceptions?|fail(s|ed|ing|ure)?"
            + "|broken|not working|(doesn't|does not|won't|will not|isn't|is not) (work|start|deploy|run)"
            + "|crash(es|ed)?|stack ?trace|time[sd]? ?out|timeout|hangs?|stuck|[45]\\d\\d"
            + ")\\b");

    /**
     * Mule error-handling terms, removed before {@link #REPORTS_PROBLEM} is applied so that talk
     * about error handling is not read as a reported problem.
     */
    private static final Pattern ERROR_HANDLING = Pattern.compile(
            "\\b(on-error-\\w+|error[- ]?(handl\\w*|types?))\\b");

    public final String label;
    public final String description;
    /** Whether this mode can change files. */
    public final boolean canEdit;
    /** Whether this mode may act on the running app. */
    public final boolean canChangeApp;

    ChatMode(String label, String description, boolean canEdit, boolean canChangeApp) {
        this.label = label;
        this.description = description;
        this.canEdit = canEdit;
        this.canChangeApp = canChangeApp;
    }

    /** The text the model reads back for a call this mode does not run. */
    public static String refused(String what) {
        return REFUSED + " " + what + " Answer within this mode, and tell the user which mode to switch to if they want it done.";
    }

    public static ChatMode fromName(String name) {
        for (ChatMode mode : values()) {
            if (mode.name().equals(name)) return mode;
        }
        return AGENT;
    }

    /** True when a message looks like it reports a problem. */
    public static boolean reportsProblem(String body) {
        if (body == null) return false;
        String text = ERROR_HANDLING.matcher(body.toLowerCase(java.util.Locale.ROOT)).replaceAll(" ");
        return REPORTS_PROBLEM.matcher(text).find();
    }
}
