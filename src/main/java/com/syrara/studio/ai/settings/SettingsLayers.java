package com.syrara.studio.ai.settings;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Chooses between the settings every workspace shares and this workspace's own. The workspace
 * store also keeps the bookkeeping (the workspace-only flag, whether the one-time import ran, and
 * the notice still to show), under keys starting with {@link #OWN}; those are never copied or
 * compared.
 */
public final class SettingsLayers {

    /** What the one-time import did, told once in the chat view. */
    public enum Notice {
        /** This workspace's settings became the shared ones. */
        COPIED,
        /** This workspace differs from the shared settings, so it keeps its own. */
        KEPT,
        /** This workspace had none of its own and now uses the shared ones. */
        JOINED
    }

    /** Prefix of the bookkeeping keys; no setting starts with it. */
    private static final String OWN = "settings.";
    private static final String WORKSPACE_ONLY = OWN + "workspaceOnly";
    private static final String IMPORTED = OWN + "imported";
    private static final String NOTICE = OWN + "notice";

    private final KeyValues shared;
    private final KeyValues workspace;

    public SettingsLayers(KeyValues shared, KeyValues workspace) {
        this.shared = shared;
        this.workspace = workspace;
    }

    /**
     * Runs once per workspace. A workspace with settings of its own copies them to an empty shared
     * store, or keeps them (workspace-only) when the shared ones differ; a workspace with none uses
     * the shared ones. Nothing visible changes in the workspace, and a fresh install gets no notice.
     */
    public synchronized void importOnce() throws IOException {
        if (Boolean.parseBoolean(workspace.get(IMPORTED))) return;
        Map<String, String> mine = settings(workspace.all());
        Map<String, String> common = settings(shared.all());
        Notice notice;
        boolean own = false;
        if (mine.isEmpty()) {
            notice = common.isEmpty() ? null : Notice.JOINED;
        } else if (common.isEmpty()) {
            shared.update(mine);
            notice = Notice.COPIED;
        } else if (differing(mine, common).isEmpty()) {
            notice = Notice.JOINED;
        } else {
            own = true;
            notice = Notice.KEPT;
        }
        Map<String, String> marks = new HashMap<>();
        marks.put(IMPORTED, "true");
        marks.put(NOTICE, notice == null ? null : notice.name());
        marks.put(WORKSPACE_ONLY, own ? "true" : null);
        workspace.update(marks);
    }

    /** The store settings are read from and saved to now. */
    public synchronized KeyValues active() {
        return workspaceOnly() ? workspace : shared;
    }

    public synchronized boolean workspaceOnly() {
        return Boolean.parseBoolean(workspace.get(WORKSPACE_ONLY));
    }

    /**
     * Switching on starts the workspace from the shared values, so nothing visible changes.
     * Switching off goes back to the shared values as they are. Returns the keys whose value
     * changed.
     */
    public synchronized Set<String> setWorkspaceOnly(boolean on) throws IOException {
        if (on == workspaceOnly()) return Set.of();
        Map<String, String> mine = settings(workspace.all());
        Map<String, String> common = settings(shared.all());
        if (on) {
            Map<String, String> seed = new HashMap<>();
            for (String key : mine.keySet()) {
                seed.put(key, null);
            }
            seed.putAll(common);
            seed.put(WORKSPACE_ONLY, "true");
            workspace.update(seed);
            return Set.of();
        }
        Map<String, String> off = new HashMap<>();
        off.put(WORKSPACE_ONLY, null);
        workspace.update(off);
        return differing(mine, common);
    }

    /** The notice still to show, or null. */
    public synchronized Notice notice() {
        String name = workspace.get(NOTICE);
        for (Notice notice : Notice.values()) {
            if (notice.name().equals(name)) return notice;
        }
        return null;
    }

    public synchronized void clearNotice() throws IOException {
        Map<String, String> clear = new HashMap<>();
        clear.put(NOTICE, null);
        workspace.update(clear);
    }

    /** The settings in a store, without the bookkeeping or empty values. */
    private static Map<String, String> settings(Map<String, String> all) {
        Map<String, String> out = new HashMap<>();
        all.forEach((key, value) -> {
            if (!key.startsWith(OWN) && value != null && !value.isEmpty()) out.put(key, value);
        });
        return out;
    }

    private static Set<String> differing(Map<String, String> a, Map<String, String> b) {
        Set<String> keys = new HashSet<>(a.keySet());
        keys.addAll(b.keySet());
        keys.removeIf(key -> Objects.equals(a.get(key), b.get(key)));
        return keys;
    }
}
