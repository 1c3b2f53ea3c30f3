/*
 * Keeps settings as key-value pairs in this workspace's instance-scope preference node of the
 * plug-in, where an empty string means the key is unset. get and all read the node afresh on each
 * call. update applies a batch of changes, removes keys set to null or empty, and returns only the
 * keys it actually changed, saving the node afterwards.
 */
package com.syrara.studio.ai.settings;

import com.syrara.studio.ai.Activator;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;

/**
 * This workspace's preferences of the plug-in (instance scope), where settings lived before they
 * were shared. They hold a workspace's own settings and the bookkeeping of SettingsLayers.
 */
final class WorkspacePrefs implements KeyValues {

    private static IEclipsePreferences node() {
        return InstanceScope.INSTANCE.getNode(Activator.PLUGIN_ID);
    }

    @Override
    public String get(String key) {
        // A missing key reads as an empty string, never null.
        return node().get(key, "");
    }

    @Override
    public Map<String, String> all() {
        IEclipsePreferences node = node();
        Map<String, String> out = new HashMap<>();
        try {
            for (String key : node.keys()) {
                String value = node.get(key, "");
                // Empty values are skipped, matching get, where empty means unset.
                if (!value.isEmpty()) out.put(key, value);
            }
        } catch (BackingStoreException e) {
            // Keys read before the failure are still returned.
            Activator.logFailure("Could not read this workspace's settings", e);
        }
        return out;
    }

    @Override
    public synchronized Set<String> update(Map<String, String> changes) throws IOException {
        IEclipsePreferences node = node();
        Set<String> changed = new HashSet<>();
        for (Map.Entry<String, String> change : changes.entrySet()) {
            String key = change.getKey();
            String value = change.getValue() == null ? "" : change.getValue();
            // An unchanged value is neither written nor reported; null or empty for a key that is
            // absent counts as unchanged.
            if (value.equals(node.get(key, ""))) continue;
            // Like the shared file, an empty value is no value.
            if (value.isEmpty()) {
                node.remove(key);
            } else {
                node.put(key, value);
            }
            changed.add(key);
        }
        // The node is flushed once per call and only when some key changed, so an update that
        // changes nothing does not flush.
        if (!changed.isEmpty()) {
            try {
                node.flush();
            } catch (BackingStoreException e) {
                throw new IOException("Could not save this workspace's settings: " + e.getMessage(), e);
            }
        }
        return changed;
    }
}
