/*
 * One saved chat, as ChatStore writes it to disk: the transcript lines the chat view replays, the
 * conversation the model is given back, the chat's cost and a few tags. Jackson reads and writes
 * the record directly, one JSON file per chat. Summary is the small row the History menu shows,
 * built by ChatStore from a record.
 */
package com.syrara.studio.ai.history;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.syrara.studio.ai.llm.CostMeter;

import java.util.List;

/**
 * A saved chat.
 *
 * <p>{@code version} is the file format (1). {@code created} and {@code updated} are ISO-8601
 * instants. {@code entries} is the transcript, {@code history} the model conversation,
 * {@code cost} the chat's cost meter. {@code pending} counts proposed changes not yet reviewed;
 * {@code auto} is the model Auto settled on (or null); {@code workspace} is the absolute path of
 * the workspace that wrote the chat. {@code project} may be null.</p>
 *
 * <p>Unknown fields are ignored, so a file written by a newer version still opens.</p>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ChatRecord(int version, String id, String title, String project,
        String created, String updated,
        List<Entry> entries, List<Message> history,
        CostMeter.Snapshot cost,
        int pending, String auto, String workspace) {

    /**
     * One transcript line. A "You" text is the prompt followed by "\n[context]"; an "AI" text is
     * markdown.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Entry(String speaker, String text) {}

    /** One message of the model conversation; role is "user" or "ai". */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Message(String role, String text) {}

    /**
     * One row of the History menu. title is never null; updated and workspace may be; calls, usd
     * and estimated are the chat's cost totals.
     */
    public record Summary(String id, String title, String project, String created, String updated,
            String workspace, int calls, double usd, boolean estimated) {}
}
