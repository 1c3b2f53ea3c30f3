/*
 * The GitHub calls behind the feedback dialog: the device flow (ask for a code, then poll until
 * the user has approved it on github.com), the signed-in login, and creating an issue. The client
 * id of the GitHub App comes from the system property syrara.github.clientId; without one,
 * signInAvailable() is false and the dialog only offers the prefilled issue form. The token is
 * kept by AiSettings, never here. A 401 from the API means the token is gone: the exception says
 * signedOut() so the dialog forgets it.
 */
package com.syrara.studio.ai.feedback;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

/** Device-code sign-in and issue creation on GitHub. */
public final class GitHub {

    /** What the user enters on the verification page, and what the polling needs. */
    public record SignIn(String deviceCode, String userCode, String verificationUri, int interval, int expiresIn) {}

    /** A created issue; {@code url} is its page on github.com. */
    public record Issue(int number, String url) {}

    /** A failure GitHub explained; the message can be shown as it is. */
    public static final class GitHubException extends Exception {
        private final boolean signedOut;

        GitHubException(String message, boolean signedOut) {
            super(message);
            this.signedOut = signedOut;
        }

        /** The token is no longer valid; sign in again. */
        public boolean signedOut() { return signedOut; }
    }

    /** The system property holding the GitHub App's client id. */
    static final String CLIENT_ID_PROPERTY = "syrara.github.clientId";
    private static final Duration TIMEOUT = Duration.ofSeconds(30);
    private static final ObjectMapper JSON = new ObjectMapper();

    private final HttpClient client;
    private final String userAgent;
    private final String web;
    private final String api;

    public GitHub(HttpClient client, String userAgent) {
        this(client, userAgent, "https://github.com", "https://api.github.com");
    }

    /** For tests: the two bases in place of github.com and api.github.com. */
    GitHub(HttpClient client, String userAgent, String web, String api) {
        this.client = client;
        this.userAgent = userAgent;
        this.web = web;
        this.api = api;
    }

    /** Whether a client id is configured, so the device flow can run. */
    public static boolean signInAvailable() {
        return !clientId().isBlank();
    }

    private static String clientId() {
        return System.getProperty(CLIENT_ID_PROPERTY, "").strip();
    }

    /** Asks GitHub for a device code and the code the user types in. */
    public SignIn startSignIn() throws GitHubException, IOException, InterruptedException {
        JsonNode json = form(web + "/login/device/code", Map.of("client_id", clientId()));
        if (!json.path("error").isMissingNode()) {
            throw new GitHubException("GitHub refused the sign-in: " + error(json), false);
        }
        return new SignIn(json.path("device_code").asText(), json.path("user_code").asText(),
                json.path("verification_uri").asText(), json.path("interval").asInt(5),
                json.path("expires_in").asInt(900));
    }

    /**
     * Polls until the code is approved and returns the token. Throws CancellationException as soon
     * as {@code cancelled} turns true.
     */
    public String finishSignIn(SignIn signIn, BooleanSupplier cancelled)
            throws GitHubException, IOException, InterruptedException {
        long interval = Math.max(1, signIn.interval()) * 1000L;
        long deadline = System.currentTimeMillis() + signIn.expiresIn() * 1000L;
        while (true) {
            // Sleeps in short steps so a cancel is noticed within a fraction of a second.
            for (long waited = 0; waited < interval; waited += 200) {
                if (cancelled.getAsBoolean()) {
                    throw new CancellationException();
                }
                Thread.sleep(Math.min(200, interval - waited));
            }
            if (System.currentTimeMillis() > deadline) {
                throw new GitHubException("The code expired before it was approved. Sign in again.", false);
            }
            JsonNode json = form(web + "/login/oauth/access_token", Map.of("client_id", clientId(),
                    "device_code", signIn.deviceCode(),
                    "grant_type", "urn:ietf:params:oauth:grant-type:device_code"));
            String token = json.path("access_token").asText("");
            if (!token.isEmpty()) {
                return token;
            }
            switch (json.path("error").asText("")) {
                case "authorization_pending" -> { }
                case "slow_down" -> interval = json.path("interval").asInt((int) (interval / 1000) + 5) * 1000L;
                case "expired_token" -> throw new GitHubException("The code expired before it was approved. Sign in again.", false);
                case "access_denied" -> throw new GitHubException("The sign-in was declined on GitHub.", false);
                case "device_flow_disabled" -> throw new GitHubException("GitHub does not allow device sign-in for this app.", false);
                default -> throw new GitHubException("GitHub refused the sign-in: " + error(json), false);
            }
        }
    }

    /** The login name the token belongs to. */
    public String login(String token) throws GitHubException, IOException, InterruptedException {
        HttpResponse<String> response = send(apiRequest(token, "/user").GET().build());
        if (response.statusCode() != 200) {
            throw failure(response, "read your GitHub account");
        }
        return JSON.readTree(response.body()).path("login").asText();
    }

    /** Opens an issue in owner/repo as the signed-in user. */
    public Issue createIssue(String token, String owner, String repo, String title, String body)
            throws GitHubException, IOException, InterruptedException {
        String json = JSON.writeValueAsString(Map.of("title", title, "body", body));
        HttpResponse<String> response = send(apiRequest(token, "/repos/" + owner + "/" + repo + "/issues")
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json)).build());
        if (response.statusCode() != 201) {
            throw failure(response, "open the issue in " + owner + "/" + repo);
        }
        JsonNode issue = JSON.readTree(response.body());
        return new Issue(issue.path("number").asInt(), issue.path("html_url").asText());
    }

    private HttpRequest.Builder apiRequest(String token, String path) {
        return HttpRequest.newBuilder(URI.create(api + path)).timeout(TIMEOUT)
                .header("Accept", "application/vnd.github+json")
                .header("X-GitHub-Api-Version", "2022-11-28")
                .header("User-Agent", userAgent)
                .header("Authorization", "Bearer " + token);
    }

    /** POSTs a form to github.com and reads the JSON answer, which carries errors in its body. */
    private JsonNode form(String url, Map<String, String> fields) throws GitHubException, IOException, InterruptedException {
        StringBuilder body = new StringBuilder();
        fields.forEach((name, value) -> body.append(body.isEmpty() ? "" : "&").append(name).append('=')
                .append(URLEncoder.encode(value, StandardCharsets.UTF_8)));
        HttpResponse<String> response = send(HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT)
                .header("Accept", "application/json")
                .header("User-Agent", userAgent)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build());
        if (response.statusCode() != 200) {
            throw failure(response, "sign in");
        }
        return JSON.readTree(response.body());
    }

    private HttpResponse<String> send(HttpRequest request) throws IOException, InterruptedException {
        return client.send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** Says what an HTTP status means for what was being done. */
    private static GitHubException failure(HttpResponse<String> response, String doing) {
        String said = message(response.body());
        String detail = said.isEmpty() ? "" : " (" + said + ")";
        return switch (response.statusCode()) {
            case 401 -> new GitHubException("The GitHub sign-in is no longer valid. Sign in again." + detail, true);
            case 403 -> new GitHubException("GitHub did not let the sign-in " + doing
                    + ": it has no access there, or a rate limit was hit" + detail + ".", false);
            case 404 -> new GitHubException("GitHub could not " + doing
                    + ": not found, or the app is not installed there" + detail + ".", false);
            case 410 -> new GitHubException("GitHub could not " + doing + ": issues are turned off there.", false);
            case 422 -> new GitHubException("GitHub rejected the request to " + doing + detail + ".", false);
            default -> new GitHubException("GitHub answered HTTP " + response.statusCode() + " when trying to "
                    + doing + detail + ".", false);
        };
    }

    private static String message(String body) {
        try {
            JsonNode json = JSON.readTree(body);
            return json.path("message").asText(json.path("error_description").asText(""));
        } catch (Exception e) {
            return "";
        }
    }

    private static String error(JsonNode json) {
        return json.path("error_description").asText(json.path("error").asText("no reason given"));
    }
}
