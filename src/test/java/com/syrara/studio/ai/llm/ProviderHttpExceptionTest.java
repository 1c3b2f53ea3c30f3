/*
 * Checks how Errors turns provider failures into chat text. An HTTP error gives a line with the
 * method, URL and status, followed by the body. The body marks a context overflow, some statuses
 * get fixed messages, and Retry-After becomes a wait. A transport failure counts as unreachable,
 * and AutoRouter retries it.
 */
package com.syrara.studio.ai.llm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrara.studio.ai.settings.Provider;

import java.net.ConnectException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** How the chat reports a provider's error answer and an unreachable provider. */
class ProviderHttpExceptionTest {

    @Test
    void messageCarriesTheBodyThatErrorsReadsBack() {
        String body = "{\"error\":{\"message\":\"This model's maximum context length is 128000 tokens\"}}";
        ProviderHttpException error = new ProviderHttpException("POST", "http://127.0.0.1:1/v1/chat/completions",
                400, Map.of("Retry-After", List.of("7")), body);
        // langchain4j wraps it; Errors still finds it as the root.
        RuntimeException wrapped = new RuntimeException("wrapped", error);

        assertEquals("HTTP 400 from POST http://127.0.0.1:1/v1/chat/completions\nResponse body:\n" + body,
                Errors.describe(wrapped));
        // contextOverflow must see through the wrapper to this 400 answer and its body.
        assertTrue(Errors.contextOverflow(wrapped));
        assertEquals("The provider rejected the API key. Check Settings.",
                Errors.classify(new ProviderHttpException("GET", "u", 401, Map.of(), ""), null).message());
        // The header name is lowercase here, unlike the first exception's Retry-After, so the
        // lookup must accept it; the value 7 becomes a seven-second Duration.
        assertEquals(7, Errors.classify(new ProviderHttpException("POST", "u", 429, Map.of("retry-after", List.of("7")), "slow"),
                null).retryAfter().toSeconds());
    }

    @Test
    void transportFailureIsUnreachableNotAnHttpError() {
        TransportException error = new TransportException("POST", "http://127.0.0.1:1/v1/chat/completions",
                "Transport failure calling POST http://127.0.0.1:1/v1/chat/completions: Connection refused",
                new ConnectException("Connection refused"));
        // No HTTP status exists here, so classify must report the provider as unreachable rather
        // than as an HTTP error.
        assertEquals("Cannot reach OpenRouter. Check the network or proxy.",
                Errors.classify(error, Provider.OPENROUTER).message());
        assertTrue(AutoRouter.retryable(error));
    }
}
