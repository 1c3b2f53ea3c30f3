/*
 * Reads the update manifest (latest.json: {"version": "1.2.0", "notes": "..."}) and compares
 * versions the way the footer needs: only major.minor.micro count, so an installed OSGi version
 * with a build qualifier equals its release. shortVersion drops that qualifier for labels.
 */
package com.syrara.studio.ai.llm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/** The latest release as the update site announces it. */
public final class Updates {

    /** The newest release and its notes; notes are empty when the manifest has none. */
    public record Latest(String version, String notes) {}

    private static final ObjectMapper JSON = new ObjectMapper();

    private Updates() {}

    /** Downloads and reads the manifest at the URL. */
    public static Latest fetch(String url) throws Exception {
        HttpResponse<String> response = Network.client().send(
                HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(20))
                        .header("Accept", "application/json").GET().build(),
                HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            throw new IOException("The update site answered HTTP " + response.statusCode());
        }
        JsonNode json = JSON.readTree(response.body());
        String version = json == null ? "" : json.path("version").asText("").strip();
        if (version.isEmpty()) {
            throw new IOException("The update manifest names no version");
        }
        return new Latest(version, json.path("notes").asText("").strip());
    }

    /** Whether candidate is a later release than installed; qualifiers and a leading "v" are ignored. */
    public static boolean isNewer(String candidate, String installed) {
        int[] a = numbers(candidate);
        int[] b = numbers(installed);
        for (int i = 0; i < 3; i++) {
            if (a[i] != b[i]) {
                return a[i] > b[i];
            }
        }
        return false;
    }

    /** "1.2.3.202501011200" gives "1.2.3": at most three parts, no qualifier. */
    public static String shortVersion(String version) {
        String[] parts = strip(version).split("\\.");
        return String.join(".", java.util.Arrays.copyOf(parts, Math.min(3, parts.length)));
    }

    private static int[] numbers(String version) {
        String[] parts = strip(version).split("\\.");
        int[] out = new int[3];
        for (int i = 0; i < 3 && i < parts.length; i++) {
            // Only the leading digits count, so "0-SNAPSHOT" reads as 0.
            String digits = parts[i].replaceFirst("^(\\d*).*$", "$1");
            out[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
        }
        return out;
    }

    private static String strip(String version) {
        String v = version == null ? "" : version.strip();
        return v.startsWith("v") || v.startsWith("V") ? v.substring(1) : v;
    }
}
