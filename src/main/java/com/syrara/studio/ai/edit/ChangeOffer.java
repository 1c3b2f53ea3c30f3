/*
 * Holds one offered change as a cleaned-up title and file list and renders it as a label. It also
 * builds the follow-up request for the picked offers and a one-line history note.
 */
package com.syrara.studio.ai.edit;

import java.util.List;

/**
 * A change the model described but has not made yet, offered back as a choice the developer can
 * pick.
 */
public record ChangeOffer(String title, List<String> files) {

    /** Longest title kept; longer ones are cut and end in an ellipsis. */
    public static final int MAX_TITLE = 200;

    /** Most offers in one reply. */
    public static final int MAX_ITEMS = 20;

    public ChangeOffer {
        // A null title fails here; a title over 200 characters keeps its first 200 and gains one
        // ellipsis character, 201 in all.
        title = title.strip();
        if (title.length() > MAX_TITLE) {
            title = title.substring(0, MAX_TITLE) + "\u2026";
        }
        // A null file list becomes empty, and the copy keeps later changes to the caller's list
        // out.
        files = files == null ? List.of() : List.copyOf(files);
    }

    /** The title, followed by the files it names when there are any. */
    public String label() {
        return files.isEmpty() ? title : title + " (" + String.join(", ", files) + ")";
    }

    /**
     * The user turn that asks for all picked changes at once.
     */
    public static String prompt(List<ChangeOffer> picked) {
        StringBuilder out = new StringBuilder(
                "Make these changes you recommended above:\n");
        for (int i = 0; i < picked.size(); i++) {
            // Numbering starts at 1, e.g. "1. Add logger (a.xml, b.xml)".
            out.append(i + 1).append(". ").append(picked.get(i).label()).append('\n');
        }
        return out.append("Propose all of them with the tools. "
                + "Leave out the other recommendations.").toString();
    }

    /** The history line for a reply that carried offers. */
    public static String remembered(List<ChangeOffer> offers) {
        return "[Offered to make: "
                + String.join("; ", offers.stream().map(ChangeOffer::title).toList()) + "]";
    }
}
