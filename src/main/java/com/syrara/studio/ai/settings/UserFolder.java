package com.syrara.studio.ai.settings;

import com.syrara.studio.ai.extend.Extensions;

import java.nio.file.Path;

/**
 * The per-user folder shared by every workspace: settings.properties, the cost ledger and the
 * shared chat store live here. Callers create it when they first write.
 */
public final class UserFolder {

    private UserFolder() {}

    public static Path path() {
        // The same folder the extensions read, so Extensions.overrideHome moves both.
        return Extensions.userDir();
    }
}
