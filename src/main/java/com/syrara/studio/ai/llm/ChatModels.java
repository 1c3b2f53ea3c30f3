/*
 * Turns a saved connection into a langchain4j ChatModel. create validates the connection, derives
 * the optional key and the listener list, then switches on the provider's API to build the
 * matching model, wrapping the streaming ones in StreamingChat. Streaming builders get their
 * transport from http, which returns DiagnosingHttpClient instances carrying the optional capture
 * and in-flight reference. Bedrock clients sit in a static map keyed by region and key until
 * closeClients runs. streamTimeouts writes static fields, so those values are shared rather than
 * set per model.
 */
package com.syrara.studio.ai.llm;

import com.azure.ai.openai.OpenAIServiceVersion;
import com.syrara.studio.ai.settings.AiSettings;
import com.syrara.studio.ai.settings.Provider;
import com.syrara.studio.ai.settings.WireApi;

import dev.langchain4j.http.client.HttpClientBuilder;
import dev.langchain4j.http.client.jdk.JdkHttpClient;
import dev.langchain4j.model.anthropic.AnthropicStreamingChatModel;
import dev.langchain4j.model.azure.AzureOpenAiChatModel;
import dev.langchain4j.model.bedrock.BedrockChatModel;
import dev.langchain4j.model.bedrock.BedrockChatRequestParameters;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.listener.ChatModelListener;
import dev.langchain4j.model.googleai.GoogleAiGeminiStreamingChatModel;
import dev.langchain4j.model.ollama.OllamaStreamingChatModel;
import dev.langchain4j.model.openai.OpenAiResponsesStreamingChatModel;
import dev.langchain4j.model.openai.OpenAiStreamingChatModel;

import java.net.http.HttpClient;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.token.credentials.StaticTokenProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeClient;
import software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeClientBuilder;
import software.amazon.awssdk.services.bedrockruntime.auth.scheme.BedrockRuntimeAuthSchemeProvider;

/**
 * Builds a chat model for any {@link Provider} from an {@link AiSettings.Connection}. Every
 * provider except Azure OpenAI and Bedrock is built streaming.
 */
public final class ChatModels {

    /** Request and read timeout for the chat models. */
    private static final Duration TIMEOUT = Duration.ofSeconds(180);

    /** Output token budget requested from the streaming providers that take one. */
    static final int MAX_OUTPUT_TOKENS = 32_000;

    private ChatModels() {
    }

    public static ChatModel create(AiSettings.Connection connection) {
        // No capture and no in-flight reference are passed, so the model gets no listeners.
        return create(connection, null);
    }

    /** Sets the start and idle timeouts used for streamed responses. */
    public static void streamTimeouts(Duration start, Duration idle) {
        // These are plain static assignments, so the values are global and not tied to any one
        // connection.
        DiagnosingHttpClient.STREAM_START = start;
        DiagnosingHttpClient.STREAM_IDLE = idle;
    }

    /** Same, with raw capture attached. */
    public static ChatModel create(AiSettings.Connection connection, RawCapture capture) {
        return create(connection, capture, null);
    }

    public static ChatModel create(AiSettings.Connection connection, RawCapture capture,
                                   AtomicReference<CompletableFuture<?>> inFlight) {
        // validate throws IllegalStateException with a user-facing message before any client is
        // built.
        validate(connection);
        // The capture listener is attached to every model type, including Azure and Bedrock, which
        // bypass http.
        var listeners = capture == null ? List.<ChatModelListener>of() : List.of(capture.listener());
        // Providers that authenticate with client credentials, and blank keys, send no API key.
        String optionalKey = connection.provider().needsClientCredentials() || connection.apiKey().isBlank()
                ? null : connection.apiKey();
        // When the wire API is RESPONSES, the OpenAI-compatible branch leaves early through
        // responses. Only the Anthropic model is given CacheMarks::anthropic as a second
        // StreamingChat argument.
        return switch (connection.provider().api) {
            case OPENAI_COMPATIBLE -> {
                if (connection.wireApi() == WireApi.RESPONSES) {
                    yield responses(connection, optionalKey, capture, inFlight, listeners);
                }
                var builder = OpenAiStreamingChatModel.builder()
                        .httpClientBuilder(http(capture, inFlight))
                        .baseUrl(connection.baseUrl())
                        .apiKey(optionalKey)
                        .modelName(connection.model())
                        .maxCompletionTokens(MAX_OUTPUT_TOKENS)
                        .returnThinking(true)
                        .timeout(TIMEOUT)
                        .listeners(listeners);
                // These headers are non-empty only for the gateway provider when it has a
                // non-blank client id or secret.
                Map<String, String> headers = gatewayHeaders(connection);
                if (!headers.isEmpty()) {
                    builder.customHeaders(headers);
                }
                yield new StreamingChat(builder.build());
            }
            case ANTHROPIC -> new StreamingChat(
                    AnthropicStreamingChatModel.builder()
                            .httpClientBuilder(http(capture, inFlight))
                            .baseUrl(connection.baseUrl())
                            .apiKey(optionalKey)
                            .modelName(connection.model())
                            .maxTokens(MAX_OUTPUT_TOKENS)
                            .cacheSystemMessages(true)
                            .returnThinking(true)
                            .timeout(TIMEOUT)
                            .listeners(listeners)
                            .build(), CacheMarks::anthropic);
            case GOOGLE_AI_GEMINI -> new StreamingChat(
                    GoogleAiGeminiStreamingChatModel.builder()
                            .httpClientBuilder(http(capture, inFlight))
                            .baseUrl(connection.baseUrl())
                            .apiKey(optionalKey)
                            .modelName(connection.model())
                            .maxOutputTokens(MAX_OUTPUT_TOKENS)
                            .timeout(TIMEOUT)
                            .listeners(listeners)
                            .build());
            // Azure is built non-streaming without http, so inFlight does not apply. Trailing
            // slashes are removed from the endpoint, output is capped at 8192 tokens, and
            // maxRetries(0) turns off the SDK's retries.
            case AZURE_OPENAI -> AzureOpenAiChatModel.builder()
                    .endpoint(trimSlash(connection.baseUrl()))
                    .apiKey(optionalKey)
                    .deploymentName(connection.model())
                    .maxCompletionTokens(8192)
                    .timeout(TIMEOUT)
                    .maxRetries(0)
                    .listeners(listeners)
                    .build();
            // Bedrock ignores capture and inFlight and reuses a cached SDK client.
            case BEDROCK -> bedrock(connection, listeners);
            // Ollama gets no API key and no output token limit.
            case OLLAMA -> new StreamingChat(
                    OllamaStreamingChatModel.builder()
                            .httpClientBuilder(http(capture, inFlight))
                            .baseUrl(connection.baseUrl())
                            .modelName(connection.model())
                            .returnThinking(true)
                            .timeout(TIMEOUT)
                            .listeners(listeners)
                            .build());
        };
    }

    /** OpenAI-compatible connections that use the Responses API instead of chat completions. */
    private static ChatModel responses(AiSettings.Connection connection, String optionalKey, RawCapture capture,
                                       AtomicReference<CompletableFuture<?>> inFlight,
                                       List<ChatModelListener> listeners) {
        // store(false) together with encrypted reasoning content keeps reasoning usable across
        // turns without server-side storage. Unlike the chat-completions branch, no timeout is set
        // here.
        var builder = OpenAiResponsesStreamingChatModel.builder()
                .httpClientBuilder(http(capture, inFlight))
                .baseUrl(connection.baseUrl())
                .apiKey(optionalKey)
                .modelName(connection.model())
                .maxOutputTokens(MAX_OUTPUT_TOKENS)
                .store(false)
                .include(List.of("reasoning.encrypted_content"))
                .listeners(listeners);
        Map<String, String> headers = gatewayHeaders(connection);
        if (!headers.isEmpty()) {
            builder.customHeaders(headers);
        }
        return new StreamingChat(builder.build());
    }

    /** One cached Bedrock client per region and key. */
    private static BedrockRuntimeClient bedrockClient(String region, String key) {
        // computeIfAbsent builds at most one client per region and key pair. All keyless
        // connections in a region share one client.
        return BEDROCK.computeIfAbsent(
                new BedrockKey(region, key),
                k -> bedrockClientBuilder(k.region(), k.apiKey()).build());
    }

    /**
     * The client configuration for Bedrock. A non-empty key is sent as a bearer token and only the
     * bearer auth scheme is offered; without a key the SDK's default credentials provider is used.
     */
    public static BedrockRuntimeClientBuilder bedrockClientBuilder(String region, String key) {
        // Every request from this client passes through the CacheMarks.bedrock() interceptor.
        var builder = BedrockRuntimeClient.builder()
                .region(Region.of(region))
                .overrideConfiguration(c -> c.addExecutionInterceptor(CacheMarks.bedrock()));
        // key must not be null. bedrock below passes an empty string when none is set.
        if (!key.isEmpty()) {
            builder.tokenProvider(StaticTokenProvider.create(() -> key));
            var schemes = BedrockRuntimeAuthSchemeProvider.defaultProvider();
            // The default resolver's options are filtered down to the bearer scheme, so a given
            // key cannot be bypassed by another signing scheme.
            builder.authSchemeProvider(params -> schemes.resolveAuthScheme(params).stream()
                    .filter(o -> HTTP_BEARER_AUTH.equals(o.schemeId()))
                    .toList());
        } else {
            builder.credentialsProvider(DefaultCredentialsProvider.create());
        }
        return builder;
    }

    private static final String HTTP_BEARER_AUTH = "smithy.api#httpBearerAuth";

    private static final ConcurrentHashMap<BedrockKey, BedrockRuntimeClient> BEDROCK = new ConcurrentHashMap<>();

    private record BedrockKey(String region, String apiKey) {}

    /** Closes and forgets the cached Bedrock clients. */
    public static void closeClients() {
        // Each close is attempted even if an earlier one throws. Models built before this call
        // still hold the closed clients.
        for (BedrockRuntimeClient client : BEDROCK.values()) {
            try {
                client.close();
            } catch (Exception ignore) {
                // closing is best effort
            }
        }
        BEDROCK.clear();
    }

    private static ChatModel bedrock(AiSettings.Connection connection, List<ChatModelListener> listeners) {
        // For an unrecognised URL, bedrockRegion returns the whole value, and Region.of receives
        // it as is.
        Region region = Region.of(bedrockRegion(connection.baseUrl()));
        // A null key becomes empty, which selects default credentials. Trimming keeps keys that
        // differ only by spaces on one cache entry.
        String key = connection.apiKey() == null ? "" : connection.apiKey().trim();
        BedrockRuntimeClient client = bedrockClient(region.id(), key);
        return BedrockChatModel.builder()
                .client(client)
                .region(region)
                .modelId(connection.model())
                .timeout(TIMEOUT)
                .defaultRequestParameters(BedrockChatRequestParameters.builder()
                        .maxOutputTokens(8192)
                        .build())
                .listeners(listeners)
                .build();
    }

    /** The newest api-version the SDK speaks. */
    public static String azureApiVersion() {
        return OpenAIServiceVersion.getLatest().getVersion();
    }

    /** Accepts "us-east-1" or a full runtime endpoint; an empty value means us-east-1. */
    public static String bedrockRegion(String baseUrl) {
        String value = baseUrl == null ? "" : baseUrl.trim();
        if (value.isEmpty()) return Region.US_EAST_1.id();
        if (!value.contains("://")) return value;
        String host = value.replaceFirst("^https?://", "").replaceFirst("/.*$", "");
        // A host with fewer than three labels, or one not starting with bedrock, returns the whole
        // trimmed value.
        String[] labels = host.split("\\.");
        // A bedrock* host carries the region as its second label.
        return labels.length >= 3 && labels[0].startsWith("bedrock") ? labels[1] : value;
    }

    /** Client credentials the MuleSoft AI Gateway takes in headers. */
    public static Map<String, String> gatewayHeaders(AiSettings.Connection connection) {
        // For every other provider the map stays empty, which is what callers test with isEmpty. A
        // blank id or secret is left out on its own.
        var headers = new LinkedHashMap<String, String>();
        if (connection.provider() != Provider.MULESOFT_AI_GATEWAY) return headers;
        String id = connection.clientId() == null ? "" : connection.clientId().trim();
        String secret = connection.clientSecret() == null ? "" : connection.clientSecret().trim();
        if (!id.isEmpty()) headers.put("client_id", id);
        if (!secret.isEmpty()) headers.put("client_secret", secret);
        return headers;
    }

    private static HttpClientBuilder http(RawCapture capture,
                                          AtomicReference<CompletableFuture<?>> inFlight) {
        // The shared client supplies the SSL context and is also handed to DiagnosingHttpClient.
        var shared = Network.client();

        // Streaming goes over HTTP/1.1, through the default proxy, with the shared client's
        // SSL context.
        var streaming = JdkHttpClient.builder()
                .httpClientBuilder(HttpClient.newBuilder()
                        .version(HttpClient.Version.HTTP_1_1)
                        .proxy(java.net.ProxySelector.getDefault())
                        .connectTimeout(java.time.Duration.ofSeconds(20))
                        .sslContext(shared.sslContext()));
        // Timeouts set by the langchain4j model builder are recorded here and forwarded to the
        // streaming builder, so both hold the same values. The defaults are 20 seconds to connect
        // and TIMEOUT to read.
        return new HttpClientBuilder() {
            private java.time.Duration connectTimeout = java.time.Duration.ofSeconds(20);
            private java.time.Duration readTimeout = TIMEOUT;

            @Override
            public java.time.Duration connectTimeout() {
                return connectTimeout;
            }

            @Override
            public HttpClientBuilder connectTimeout(java.time.Duration t) {
                this.connectTimeout = t;
                streaming.connectTimeout(t);
                return this;
            }

            @Override
            public java.time.Duration readTimeout() {
                return readTimeout;
            }

            @Override
            public HttpClientBuilder readTimeout(java.time.Duration t) {
                this.readTimeout = t;
                streaming.readTimeout(t);
                return this;
            }

            @Override
            public dev.langchain4j.http.client.HttpClient build() {
                // Each build creates a fresh streaming client. capture and inFlight may be null.
                return new DiagnosingHttpClient(
                        shared, readTimeout, streaming.build(), capture, inFlight);
            }
        };
    }

    private static void validate(AiSettings.Connection connection) {
        // The checks run in order (base URL, model, Auto, credentials), so only the first missing
        // setting is reported.
        String kind = connection.provider().label;
        if (connection.baseUrl().isBlank()) {
            throw new IllegalStateException("Set the " + connection.provider().baseUrlLabel()
                    + " for " + kind + " in Preferences > SyraRa Studio AI.");
        }
        if (connection.model().isBlank()) {
            throw new IllegalStateException("Set the model for " + kind
                    + " in Preferences > SyraRa Studio AI.");
        }
        // Auto is not a real model name and cannot be sent to a provider.
        if (com.syrara.studio.ai.llm.AutoRouter.isAuto(connection.model())) {
            throw new IllegalStateException(
                    "Auto picks a model per message in the chat view. Choose a model here, or set Auto's "
                            + "fast and strong models in Preferences > SyraRa Studio AI.");
        }
        // A null result means the credentials suffice. Any returned message is thrown as is.
        String credentialProblem = connection.provider().credentialsProblem(
                connection.apiKey(), connection.clientId(), connection.clientSecret());
        if (credentialProblem != null) {
            throw new IllegalStateException(credentialProblem);
        }
    }

    private static String trimSlash(String url) {
        String trimmed = url.trim();
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }
}
