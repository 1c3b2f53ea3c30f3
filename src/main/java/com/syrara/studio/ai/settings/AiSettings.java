/*
 * Holds every setting as static reads and writes, with no cached values. Each non-secret read goes
 * through text(), which asks the active store in the lazily built SettingsLayers for a key. That
 * store is either the shared file in the user folder or this workspace's preferences. Each write
 * goes through save(Map), which hands the changes to that store and then calls every listener once
 * per key that actually changed. Credentials skip that path: secure() opens a node in Eclipse
 * secure storage, and writes there are flushed and announce nothing. Feature switches that default
 * to on are stored as opt-outs, so a missing key means enabled.
 */
package com.syrara.studio.ai.settings;

import com.syrara.studio.ai.Activator;
import com.syrara.studio.ai.llm.AutoRouter;
import com.syrara.studio.ai.llm.ChatMode;
import com.syrara.studio.ai.llm.ChatSession;
import com.syrara.studio.ai.llm.Network;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;

/**
 * The extension's settings.
 *
 * <p>Non-secret settings live in a shared file in the user folder, so they follow the user into
 * every workspace, while a workspace can still keep its own (see {@link SettingsLayers}).</p>
 *
 * <p>Everything here is static and reads happen on demand, so callers always see the latest
 * choice. {@link #onChange listeners} are told which key changed; callers decide what work that
 * requires.</p>
 *
 * <p><b>Credentials are the exception.</b> API keys, client credentials and the GitHub token go to
 * Eclipse secure storage, so the settings file never holds them.</p>
 */
public final class AiSettings {

    /** All non-secret settings in one file, in the user folder. {@code settings.properties}. */
    public static final String FILE_NAME = "settings.properties";

    /**
     * Keys ending in a dot are prefixes, and the provider's name() is appended to them, so every
     * provider keeps its own base URL, model, wire API, fetched list and auto-routing pair;
     * affectsModels matches them with startsWith.
     */
    private static final String PROVIDER = "provider";
    private static final String BASE_URL = "baseUrl.";
    private static final String MODEL = "model.";
    private static final String WIRE_API = "wireApi.";
    private static final String FETCHED_MODELS = "fetchedModels.";
    private static final String AUTO_FAST = "auto.fast.";
    private static final String AUTO_STRONG = "auto.strong.";

    /** Secure-storage key prefixes, suffixed with the provider name. */
    private static final String API_KEY = "apiKey.";
    /**
     * Like API_KEY, these are looked up in the secure node, never in the settings file.
     */
    private static final String CLIENT_ID = "clientId.";
    private static final String CLIENT_SECRET = "clientSecret.";

    /**
     * Plain keys, one value for all providers.
     */
    private static final String CHAT_MODE = "chat.mode";
    private static final String PLAIN_TRANSCRIPT = "chat.plainTranscript";
    /**
     * Read together by trust() and written together by saveTrust().
     */
    private static final String TLS_SYSTEM_DISABLED = "tls.systemDisabled";
    private static final String TLS_CA_PEM = "tls.caPem";
    private static final String HISTORY_DISABLED = "history.disabled";
    /**
     * Stored as whole days; reads clamp negatives to zero.
     */
    private static final String RETENTION_DAYS = "history.retentionDays";
    /** Share saved chats between workspaces. Off by default. */
    private static final String SHARE_CHATS = "history.sharedAcrossWorkspaces";
    /**
     * Opt-out flag: absent or anything but "true" leaves update checks on.
     */
    private static final String UPDATE_CHECK_DISABLED = "updates.checkDisabled";
    /** Masking local secrets. On by default; this stores the opt-out. */
    private static final String MASK_SECRETS_DISABLED = "privacy.maskSecretsDisabled";
    /** Masking personal data, on by default. This stores the opt-out. */
    private static final String MASK_PERSONAL_DISABLED = "privacy.maskPersonalDataDisabled";
    /** Path to the DataWeave CLI. */
    private static final String DATAWEAVE_CLI = "dataweave.cli";
    /**
     * Positive flag: absent means no raw log.
     */
    private static final String RAW_LOG = "history.rawLog";
    private static final String INSTRUCTIONS = "chat.instructions";
    /** Extra instructions kept with the HTTP settings; blank is none. */
    private static final String HTTP_INSTRUCTIONS = "http.instructions";
    /**
     * Hosts documentation may be fetched from, one per line.
     * Stored only when they differ from the defaults.
     */
    private static final String DOCS_HOSTS = "http.docsHosts";
    /** Optional app hosts; none when blank. */
    private static final String APP_HOSTS = "http.appHosts";
    /** How the chat pane narrates a turn while it runs: {@link com.syrara.studio.ai.render.LoadingPhrases.Mode}. */
    private static final String LOADING_PHRASES = "chat.loadingPhrases";
    /** Alerts stay enabled until the user turns them off. */
    private static final String ALERT_DISABLED = "chat.alertDisabled";
    /** Whether a completed turn also makes a sound. */
    private static final String ALERT_SOUND = "chat.alertSound";
    /** Whether hooks run. Off by default. */
    private static final String HOOKS_ENABLED = "hooks.enabled";
    /** Starter fragments the user has switched off, one key per line. */
    private static final String BUILT_INS_DISABLED = "extensions.builtInsDisabled";
    /** Check what was written before saying it is done. On by default. */
    private static final String FIX_CHECKS_DISABLED = "chat.fixChecksDisabled";
    /** How many model round-trips a turn may make. */
    private static final String STEP_LIMIT = "chat.stepLimit";
    /** Whether the AI can drive MuleSoft's platform. Off by default. */
    private static final String MCP_PLATFORM = "mcp.platformEnabled";

    /** Optional GitHub sign-in. */
    private static final String GITHUB_LOGIN = "github.login";
    /**
     * The token goes to secure storage under this key, while GITHUB_LOGIN sits in the settings
     * file.
     */
    private static final String GITHUB_TOKEN = "github.token";

    /**
     * Static-only holder; never instantiated.
     */
    private AiSettings() {}

    /**
     * Copy-on-write, so fire() walks a snapshot: a listener may unregister itself
     * mid-notification, and any thread may add or remove listeners while another is firing.
     */
    private static final List<Consumer<String>> LISTENERS = new CopyOnWriteArrayList<>();

    /** Where settings actually live. Built once, on first use. */
    private static SettingsLayers layers;

    /**
     * Synchronized so that only the first caller builds the layers and runs importOnce. The file
     * is given fire as its callback, so any keys it reports reach the same listeners as saves do.
     */
    private static synchronized SettingsLayers layers() {
        if (layers == null) {
            layers = new SettingsLayers(
                    new SettingsFile(sharedFile(), AiSettings::fire), new WorkspacePrefs());
            // Import the workspace's settings once; a failure is only logged.
            try {
                // The field is already assigned, so a failed import is not retried on later calls;
                // the settings stay usable, just without the copied values.
                layers.importOnce();
            } catch (IOException e) {
                Activator.logFailure(
                        "Could not copy this workspace's settings to " + sharedFile(), e);
            }
        }
        return layers;
    }

    /** Where shared settings live. */
    public static Path sharedFile() {
        return UserFolder.path().resolve(FILE_NAME);
    }

    /**
     * Reads from whichever store is active, so switching to workspace-only changes every answer at
     * once. Callers call isBlank or trim on the result without a null check, so an absent key must
     * come back as empty text.
     */
    private static String text(String key) {
        return layers().active().get(key);
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any case; empty or unreadable text is false.
     * Opt-out keys rely on this so their feature stays enabled.
     */
    private static boolean flag(String key) {
        return Boolean.parseBoolean(text(key));
    }

    private static void save(String key, String value) throws IOException {
        // A HashMap rather than Map.of, because callers pass null to clear a key, as
        // saveStepLimit(25) and clearGitHubSignIn do, and Map.of rejects null values.
        final var change = new java.util.HashMap<String, String>();
        change.put(key, value);
        save(change);
    }

    /**
     * Only the keys the store reports as changed are fired, so saving a value that is already
     * stored notifies no one.
     */
    private static void save(Map<String, String> changes) throws IOException {
        // Persist, then tell listeners which keys changed.
        fire(layers().active().update(changes));
    }

    /** Tell observers exactly which keys changed. */
    private static void fire(java.util.Set<String> keys) {
        // Order is key by key, then listener by listener. A listener that throws stops the loop,
        // and the exception reaches the caller of the save.
        for (final var key : keys) {
            for (final Consumer<String> listener : LISTENERS) {
                listener.accept(key);
            }
        }
    }

    // --- Where settings live --------------------------------------------------------------------

    /** Whether settings are kept for this workspace only. */
    public static boolean workspaceOnly() {
        return layers().workspaceOnly();
    }

    /** Set whether settings are kept for this workspace only. */
    public static void saveWorkspaceOnly(boolean workspaceOnly) throws IOException {
        // Switching stores returns a set of keys just as an update does, and listeners hear each
        // of them.
        fire(layers().setWorkspaceOnly(workspaceOnly));
    }

    /** The note to show now, once, if an upgrade changed a setting. Cleared when asked. */
    public static com.syrara.studio.ai.settings.SettingsLayers.Notice takeUpdateNotice() {
        // The notice comes back even if clearing it fails; in that case it is only logged, and the
        // notice may be offered again on a later call.
        final var notice = layers().notice();
        if (notice != null) {
            try {
                layers().clearNotice();
            } catch (IOException e) {
                Activator.logFailure("Could not clear the settings update notice", e);
            }
        }
        return notice;
    }

    /**
     * Unknown or hidden names both end up as OPENROUTER, so callers always get a provider that the
     * UI can show.
     */
    public static Provider provider() {
        final var provider = Provider.fromName(text(PROVIDER));
        // A provider not shown in the UI falls back to OpenRouter.
        return provider.shownInUi() ? provider : Provider.OPENROUTER;
    }

    public static String baseUrl(Provider provider) {
        final var value = text(BASE_URL + provider.name());
        // A blank stored value means the provider default, so saving an empty URL reverts to it.
        return value.isBlank() ? provider.defaultBaseUrl : value;
    }

    public static String model(Provider provider) {
        final var value = text(MODEL + provider.name());
        // Same blank-means-default rule as baseUrl.
        return value.isBlank() ? provider.defaultModel : value;
    }

    public static WireApi wireApi(Provider provider) {
        // Parsing, including of an empty value, is left to WireApi.fromName.
        return WireApi.fromName(text(WIRE_API + provider.name()));
    }

    /** The model list saved by the last successful refresh. */
    public static List<String> fetchedModels(Provider provider) {
        final var value = text(FETCHED_MODELS + provider.name());
        // Stored as newline-separated text, for example "a\nb" gives [a, b]; blank gives an empty,
        // immutable list.
        return value.isBlank() ? List.of() : List.of(value.split("\n"));
    }

    public static void saveFetchedModels(Provider provider, List<String> models) throws Exception {
        // An empty list joins to "", which reads back as an empty list.
        save(FETCHED_MODELS + provider.name(), String.join("\n", models));
    }

    /**
     * Register to hear about changed settings. Keys match the constants above for nonsecrets;
     * {@code null} means the key is unknown. The returned runnable unregisters the listener.
     */
    public static Runnable onChange(Consumer<String> listener) {
        // The runnable removes by equality, so the same listener object must be the one passed in.
        LISTENERS.add(listener);
        return () -> LISTENERS.remove(listener);
    }

    /** True for the provider, model, fetched model list and auto-routing keys, or null. */
    public static boolean affectsModels(String key) {
        // A null key means the changed key is unknown, so every affects check answers true and
        // callers redo their work.
        return key == null
                || key.equals(PROVIDER)
                || key.startsWith(MODEL)
                || key.startsWith(FETCHED_MODELS)
                || key.startsWith(AUTO_FAST)
                || key.startsWith(AUTO_STRONG);
    }

    /** True for the raw-log key, or null. */
    public static boolean affectsRawLog(String key) {
        return key == null || key.equals(RAW_LOG);
    }

    /** True for the shared-chats key, or null. */
    public static boolean affectsChatFolder(String key) {
        return key == null || key.equals(SHARE_CHATS);
    }

    public static void saveModel(Provider provider, String model) throws Exception {
        // Trimmed before storing, so a whitespace-only model reads back blank and falls back to
        // provider.defaultModel.
        save(MODEL + provider.name(), model.trim());
    }

    public static AutoRouter.Models autoModels(Provider provider) {
        // Each half falls back separately. For example, a stored fast "x" with a blank strong
        // value gives Models("x", defaults.strong()).
        final var defaults = AutoRouter.defaults(provider);
        final var fast = text(AUTO_FAST + provider.name()).trim();
        final var strong = text(AUTO_STRONG + provider.name()).trim();
        return new AutoRouter.Models(
                fast.isEmpty() ? defaults.fast() : fast,
                strong.isEmpty() ? defaults.strong() : strong);
    }

    public static void saveAutoModels(Provider provider, AutoRouter.Models models) throws Exception {
        // One update carries both keys, so listeners hear both from a single persist. Map.of needs
        // non-null values, and trim() has already required that.
        save(Map.of(
                AUTO_FAST + provider.name(), models.fast().trim(),
                AUTO_STRONG + provider.name(), models.strong().trim()));
    }

    public static ChatMode chatMode() {
        return ChatMode.fromName(text(CHAT_MODE));
    }

    public static void saveChatMode(ChatMode mode) throws Exception {
        save(CHAT_MODE, mode.name());
    }

    /** Render assistant replies richly. On by default; stored as "use plain". */
    public static boolean richTranscript() {
        // Stored inverted, so the absent key means rich rendering.
        return !flag(PLAIN_TRANSCRIPT);
    }

    public static void saveRichTranscript(boolean rich) throws Exception {
        // Writes the opposite of the argument, matching the inverted read above.
        save(PLAIN_TRANSCRIPT, Boolean.toString(!rich));
    }

    /** Check for updates. On by default. */
    public static boolean checkForUpdates() {
        return !flag(UPDATE_CHECK_DISABLED);
    }

    public static void saveCheckForUpdates(boolean check) throws Exception {
        save(UPDATE_CHECK_DISABLED, Boolean.toString(!check));
    }

    /** How the chat pane narrates a turn while it runs. */
    public static com.syrara.studio.ai.render.LoadingPhrases.Mode loadingPhrases() {
        return com.syrara.studio.ai.render.LoadingPhrases.Mode.fromName(text(LOADING_PHRASES));
    }

    /** Alert the user when a chat turn finishes. On by default. */
    public static boolean alertWhenDone() {
        // Opt-out storage: absent means alerts on.
        return !flag(ALERT_DISABLED);
    }

    /** Whether that alert also makes a sound. Off by default. */
    public static boolean alertSound() {
        // Positive storage, unlike ALERT_DISABLED.
        return flag(ALERT_SOUND);
    }

    /** Whether hooks run. Off by default. */
    public static boolean hooksEnabled() {
        return flag(HOOKS_ENABLED);
    }


    /**
     * Save all three together, in one update.
     */
    public static void saveChatExtras(
            com.syrara.studio.ai.render.LoadingPhrases.Mode loadingPhrases,
            boolean alert,
            boolean alertSound)
            throws Exception {
        // The three keys are persisted in one update; only the alert flag is inverted when stored.
        save(Map.of(
                LOADING_PHRASES, loadingPhrases.name(),
                ALERT_DISABLED, Boolean.toString(!alert),
                ALERT_SOUND, Boolean.toString(alertSound)));
    }

    public static void saveHooksEnabled(boolean enabled) throws Exception {
        save(HOOKS_ENABLED, Boolean.toString(enabled));
    }

    /** Whether the AI can drive MuleSoft's platform. Off by default. */
    public static boolean mcpPlatformEnabled() {
        return flag(MCP_PLATFORM);
    }

    public static void saveMcpPlatformEnabled(boolean enabled) throws Exception {
        save(MCP_PLATFORM, Boolean.toString(enabled));
    }

    /**
     * Starter fragments the user has switched off, as built-in keys. Stored as the exception,
     * so a new built-in arrives enabled.
     */
    public static java.util.Set<String> disabledBuiltIns() {
        final var value = text(BUILT_INS_DISABLED);
        return value.isBlank() ? java.util.Set.of() : java.util.Set.of(value.split("\n"));
    }

    public static void saveBuiltInEnabled(String key, boolean enabled) throws Exception {
        // A mutable copy, because disabledBuiltIns returns an immutable set. TreeSet sorts it, so
        // the same set always joins to the same text and causes no spurious change. For example,
        // {b} plus a gives "a\nb".
        final var disabled = new java.util.TreeSet<>(disabledBuiltIns());
        if (enabled) {
            disabled.remove(key);
        } else {
            disabled.add(key);
        }
        // Enabling the last disabled key joins to "", which reads back as an empty set.
        save(BUILT_INS_DISABLED, String.join("\n", disabled));
    }

    /** Run the project's checks before calling a build done. On by default. */
    public static boolean fixChecksBeforeFinishing() {
        return !flag(FIX_CHECKS_DISABLED);
    }

    public static void saveFixChecksBeforeFinishing(boolean enabled) throws Exception {
        save(FIX_CHECKS_DISABLED, Boolean.toString(!enabled));
    }

    /** Steps a turn may take: 25 unless set, otherwise clamped to 1..200. */
    public static int stepLimit() {
        // Parse failures and blanks both give 25. Values are clamped: "500" gives 200, "0" gives
        // 1, and "abc" gives 25.
        final var value = text(STEP_LIMIT).trim();
        try {
            return value.isEmpty()
                    ? ChatSession.DEFAULT_STEP_LIMIT
                    : Math.max(1, Math.min(ChatSession.MAX_STEP_LIMIT, Integer.parseInt(value)));
        } catch (NumberFormatException e) {
            return ChatSession.DEFAULT_STEP_LIMIT;
        }
    }

    public static void saveStepLimit(int value) throws Exception {
        // The default is stored as null so the key is cleared. Other values are stored unclamped
        // and clamped on read: saving 300 stores "300", which reads back as 200.
        save(STEP_LIMIT, value == ChatSession.DEFAULT_STEP_LIMIT
                ? null : Integer.toString(value));
    }

    /** Mask secrets. On by default. */
    public static boolean maskSecrets() {
        return !flag(MASK_SECRETS_DISABLED);
    }

    public static void saveMaskSecrets(boolean enabled) throws Exception {
        save(MASK_SECRETS_DISABLED, Boolean.toString(!enabled));
    }

    /** Path to the DataWeave CLI, or blank. */
    public static String dataWeaveCli() {
        return text(DATAWEAVE_CLI);
    }

    public static void saveDataWeaveCli(String path) throws Exception {
        // Null becomes "", so an absent and a cleared path read the same.
        save(DATAWEAVE_CLI, path == null ? "" : path.strip());
    }
    /** Mask personal data. On by default. */
    public static boolean maskPersonalData() {
        return !flag(MASK_PERSONAL_DISABLED);
    }

    public static void saveMaskPersonalData(boolean enabled) throws Exception {
        save(MASK_PERSONAL_DISABLED, Boolean.toString(!enabled));
    }

    /** The signed-in GitHub login. */
    public static String gitHubLogin() {
        return text(GITHUB_LOGIN);
    }

    /** The stored GitHub token, or blank when signed out. Never log or show it. */
    public static String gitHubToken() throws StorageException {
        // Empty default, so a missing token reads as signed out. This throws StorageException when
        // secure storage is unavailable.
        return secure().get(GITHUB_TOKEN, "");
    }

    /** Store the token securely and the login in the settings. */
    public static void saveGitHubSignIn(String token, String login) throws Exception {
        final var secure = secure();
        // The third argument asks secure storage to encrypt the value.
        secure.put(GITHUB_TOKEN, token, true);
        secure.flush();
        // The token is flushed to disk before the login is saved, so listeners hear of the login
        // only once the token is stored.
        save(GITHUB_LOGIN, login);
    }

    public static void clearGitHubSignIn() throws Exception {
        // The login is removed first, then the token is removed and flushed. If secure storage
        // fails, the login is already gone.
        save(GITHUB_LOGIN, null);
        final var secure = secure();
        secure.remove(GITHUB_TOKEN);
        secure.flush();
    }

    /** Instructions the user added for chats. Blank is none. */
    public static String instructions() {
        return text(INSTRUCTIONS);
    }

    public static void saveInstructions(String text) throws Exception {
        // Null is stored as "" and other text is stripped, so blank means no instructions.
        save(INSTRUCTIONS, text == null ? "" : text.strip());
    }

    /** Instructions kept with the HTTP settings. Blank is none. */
    public static String httpInstructions() {
        return text(HTTP_INSTRUCTIONS);
    }

    public static void saveHttpInstructions(String text) throws Exception {
        // Same null and strip handling as saveInstructions.
        save(HTTP_INSTRUCTIONS, text == null ? "" : text.strip());
    }

    /** The allowlist as it is shown: the saved one, else the defaults. */
    public static String docsHostsText() {
        // When nothing is saved, the formatted defaults are shown, so an editor opens on the
        // effective list.
        final var saved = text(DOCS_HOSTS);
        return saved.isBlank()
                ? com.syrara.studio.ai.http.HttpTools.formatDocsHosts(
                        com.syrara.studio.ai.http.HttpTools.DEFAULT_DOCS_HOSTS)
                : saved;
    }

    /** The allowed docs hosts. A stored list that fails to parse falls back to the defaults. */
    public static List<String> docsHosts() {
        final var saved = text(DOCS_HOSTS);
        // Blank stored text means the defaults apply.
        if (saved.isBlank()) {
            return com.syrara.studio.ai.http.HttpTools.DEFAULT_DOCS_HOSTS;
        }
        try {
            return com.syrara.studio.ai.http.HttpTools.parseDocsHosts(saved);
        } catch (IllegalArgumentException e) {
            return com.syrara.studio.ai.http.HttpTools.DEFAULT_DOCS_HOSTS;
        }
    }

    public static void saveDocsHosts(String text) throws Exception {
        // Parse first, so an invalid list is rejected rather than saved.
        final var hosts = com.syrara.studio.ai.http.HttpTools.parseDocsHosts(text);
        // Formatting the parsed hosts normalises the text, so input that differs only in layout
        // compares equal to the formatted defaults.
        final var normalised = com.syrara.studio.ai.http.HttpTools.formatDocsHosts(hosts);
        // The unchanged defaults are stored as no value, so the defaults keep applying.
        save(DOCS_HOSTS, normalised.equals(com.syrara.studio.ai.http.HttpTools.formatDocsHosts(
                com.syrara.studio.ai.http.HttpTools.DEFAULT_DOCS_HOSTS))
                ? null : normalised);
    }

    /** The app hosts as stored. */
    public static String appHostsText() {
        return text(APP_HOSTS);
    }

    /** The parsed app hosts. Invalid stored text yields none. */
    public static List<String> appHosts() {
        try {
            // Parsing runs on every read; blank text is handed to parseAppHosts as it is.
            return com.syrara.studio.ai.http.HttpTools.parseAppHosts(text(APP_HOSTS));
        } catch (IllegalArgumentException e) {
            return List.of();
        }
    }

    public static void saveAppHosts(String text) throws Exception {
        // Parse (and reject) before saving, like the docs list.
        final var hosts = com.syrara.studio.ai.http.HttpTools.parseAppHosts(text);
        // The docs-host formatter also writes app hosts. An empty list clears the key, so
        // appHostsText reads blank.
        save(APP_HOSTS, hosts.isEmpty() ? null
                : com.syrara.studio.ai.http.HttpTools.formatDocsHosts(hosts));
    }

    /** How this machine trusts HTTPS: whether to use the system CAs, and which PEM bundle to add. */
    public static Network.Trust trust() {
        // System CAs are used unless the opt-out is set; the PEM path is whatever text is stored,
        // possibly blank.
        return new Network.Trust(!flag(TLS_SYSTEM_DISABLED), text(TLS_CA_PEM));
    }

    public static void saveTrust(Network.Trust trust) throws Exception {
        // A null PEM path is stored as "". Network.configure runs only after the save succeeds, so
        // a failed save leaves the current trust in force.
        save(Map.of(
                TLS_SYSTEM_DISABLED, Boolean.toString(!trust.useSystem()),
                TLS_CA_PEM, trust.caPemPath() == null ? "" : trust.caPemPath().trim()));
        // Applied right away.
        Network.configure(trust);
    }

    /**
     * Whether chats are saved to disk at all. On by default.
     */
    public static boolean saveChats() {
        // Opt-out storage: absent means chats are saved.
        return !flag(HISTORY_DISABLED);
    }

    /** Retention used when none is stored or the stored value is unreadable. */
    public static final int DEFAULT_RETENTION_DAYS = 90;

    public static int retentionDays() {
        final var value = text(RETENTION_DAYS).trim();
        try {
            // Blank or unreadable text gives 90, and negatives clamp to 0: "-5" gives 0 and "abc"
            // gives 90.
            return value.isEmpty() ? DEFAULT_RETENTION_DAYS : Math.max(0, Integer.parseInt(value));
        } catch (NumberFormatException e) {
            return DEFAULT_RETENTION_DAYS;
        }
    }

    /** Also keep a raw log. Off by default. */
    public static boolean rawLog() {
        return flag(RAW_LOG);
    }

    /**
     * Whether saved chats are shared across all workspaces. Off by default.
     */
    public static boolean shareChats() {
        return flag(SHARE_CHATS);
    }

    /** Save the history settings together. */
    public static void saveHistorySettings(
            boolean saveChats,
            int retentionDays,
            boolean rawLog,
            boolean shareAcrossWorkspaces)
            throws Exception {
        // Four keys in one update. Retention is clamped to at least zero before storing, matching
        // the read.
        save(Map.of(
                HISTORY_DISABLED, Boolean.toString(!saveChats),
                RETENTION_DAYS, Integer.toString(Math.max(0, retentionDays)),
                RAW_LOG, Boolean.toString(rawLog),
                SHARE_CHATS, Boolean.toString(shareAcrossWorkspaces)));
    }

    /** Save the raw-log setting on its own. */
    public static void saveRawLog(boolean rawLog) throws Exception {
        save(RAW_LOG, Boolean.toString(rawLog));
    }

    public static String apiKey(Provider provider) throws StorageException {
        // Each credential read opens the secure node again; absent values read as "".
        return secure().get(API_KEY + provider.name(), "");
    }

    public static String clientId(Provider provider) throws StorageException {
        return secure().get(CLIENT_ID + provider.name(), "");
    }

    public static String clientSecret(Provider provider) throws StorageException {
        return secure().get(CLIENT_SECRET + provider.name(), "");
    }

    /** Everything the client needs to make a request, resolved for the selected provider. */
    public static Connection current() throws StorageException {
        // The provider is resolved once, so every field comes from the same provider even if a
        // save happens meanwhile. Any secure-storage failure throws before a Connection is built.
        final var provider = provider();
        return new Connection(
                provider,
                baseUrl(provider),
                model(provider),
                apiKey(provider),
                clientId(provider),
                clientSecret(provider),
                wireApi(provider));
    }

    /**
     * Plain settings are saved and announced first, then the credentials. If secure storage is
     * unavailable, the plain part is already stored. Credential writes fire no listeners.
     */
    public static void save(Connection connection) throws Exception {
        final var provider = connection.provider();
        // The plain settings go in one update.
        save(Map.of(
                PROVIDER, provider.name(),
                BASE_URL + provider.name(), connection.baseUrl().trim(),
                MODEL + provider.name(), connection.model().trim(),
                WIRE_API + provider.name(), connection.wireApi().name()));

        final var secure = secure();
        secure.put(API_KEY + provider.name(), connection.apiKey().trim(), true);
        secure.put(CLIENT_ID + provider.name(), connection.clientId().trim(), true);
        secure.put(CLIENT_SECRET + provider.name(), connection.clientSecret().trim(), true);
        // Write the credentials to disk now.
        secure.flush();
    }

    /**
     * Every secure read and write funnels through here, so an unavailable store surfaces as a
     * StorageException with a user-facing message.
     */
    private static ISecurePreferences secure() throws StorageException {
        final ISecurePreferences root = SecurePreferencesFactory.getDefault();
        if (root == null) {
            throw new StorageException(
                    1,
                    "Eclipse secure storage is not available. Set up a master password "
                            + "under General > Security > Secure Storage > Password.");
        }
        // Everything this class keeps in secure storage sits under this one node.
        return root.node("com.syrara.studio.ai");
    }

    /** A resolved connection. {@code apiKey} may be blank. */
    public record Connection(
            Provider provider,
            String baseUrl,
            String model,
            String apiKey,
            String clientId,
            String clientSecret,
            WireApi wireApi) {

        /** WireApi defaults to the chat-completions wire. */
        public Connection(
                Provider provider,
                String baseUrl,
                String model,
                String apiKey,
                String clientId,
                String clientSecret) {
            // The six-argument form picks the chat-completions wire.
            this(provider, baseUrl, model, apiKey, clientId, clientSecret, WireApi.CHAT_COMPLETIONS);
        }

        /** Convenience for call sites that only need key-based auth. */
        public Connection(Provider provider, String baseUrl, String model, String apiKey) {
            // Client credentials are empty text, not null.
            this(provider, baseUrl, model, apiKey, "", "");
        }

        public Connection {
            // The compact constructor turns a null wire API into CHAT_COMPLETIONS for every
            // constructor path.
            wireApi = wireApi == null ? WireApi.CHAT_COMPLETIONS : wireApi;
        }

        /** The same endpoint with another model. */
        public Connection withModel(String newModel) {
            // Copies every other field unchanged; the record is immutable.
            return new Connection(provider, baseUrl, newModel, apiKey, clientId, clientSecret, wireApi);
        }

        /** The same endpoint with another wire API. */
        public Connection withWireApi(WireApi newWireApi) {
            // A null argument becomes CHAT_COMPLETIONS through the compact constructor.
            return new Connection(provider, baseUrl, model, apiKey, clientId, clientSecret, newWireApi);
        }
    }
}
