/*
 * Lets AiSettings and SettingsLayers read and write any store through get, all and update.
 */
package com.syrara.studio.ai.settings;

/**
 * Key-value storage behind settings.
 *
 * <p>The interface lets different stores stand in for each other, so the logic that uses them
 * does not need to know which it has.</p>
 */
public interface KeyValues {

    /**
     * AiSettings calls isBlank and trim on this result without a null check.
     */
    String get(String key);

    java.util.Map<String, String> all();

    /**
     * Apply the changes and report which keys actually changed.
     *
     * @return the keys that changed; an empty set means nothing did.
     */
    java.util.Set<String> update(java.util.Map<String, String> changes) throws java.io.IOException;
}
