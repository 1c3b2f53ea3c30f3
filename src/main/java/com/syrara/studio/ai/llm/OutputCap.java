/*
 * Reads the output-token limit fields of a JSON request body and rewrites them to smaller values.
 * Callers use rejects() to recognise the error, lowered() to retry with a smaller cap, remember()
 * to store the cap that was sent, and forTarget() to apply a stored cap before sending. Remembered
 * caps live in a static map shared by all threads, keyed by URL and the body's model field.
 */
package com.syrara.studio.ai.llm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Reacts to a provider rejecting your output cap.
 *
 * <p>A 400 whose body names the output limit lets the request be lowered one step; the lowered cap
 * is remembered per endpoint and model for the rest of the session, so later requests start there.
 */
final class OutputCap {

  /**
   * Also the last entry in STEPS, so no step is below it.
   */
  static final int FALLBACK_TOKENS = 8192;

  /**
   * Descending order. lowered() takes the first step strictly below the body's cap: 32000 becomes
   * 16384, 16384 becomes 8192, and 8192 stays as it is.
   */
  private static final int[] STEPS = {16384, FALLBACK_TOKENS};
  private static final ObjectMapper JSON = new ObjectMapper();

  /** URL + model → the smallest cap remembered for them. */
  private static final Map<String, Integer> LOWERED = new ConcurrentHashMap<>();

  /**
   * Matched anywhere in the body and in any case, e.g. "max output tokens", "maximum_tokens" or
   * "num_predict".
   */
  private static final Pattern REJECTS = Pattern.compile(
      "(?i)max_completion_tokens|max_tokens|maxOutputTokens|max(imum)?[ _-]?(output[ _-]?)?tokens|num_predict");

  private OutputCap() {}

  /** HTTP 400 whose body names the output limit. */
  static boolean rejects(int status, String body) {
    return status == 400 && body != null && REJECTS.matcher(body).find();
  }

  /** The body with its output limit lowered one step, or the body as given when no step is below it. */
  static String lowered(String body) {
    int cap = cap(body);
    for (int step : STEPS) {
      // A body with no cap reads as MAX_VALUE and gets 16384, but capped() finds no field to lower
      // and returns it unchanged.
      if (step < cap) {
        return capped(body, step);
      }
    }
    return body;
  }

  /** Remember the body's cap for this endpoint and model, so that the next call starts there. */
  static void remember(String url, String body) {
    int cap = cap(body);
    // MAX_VALUE means no cap field or an unreadable body, so nothing is stored.
    if (cap != Integer.MAX_VALUE) {
      LOWERED.merge(key(url, body), cap, Math::min);
    }
  }

  /** The body, capped to whatever this endpoint came to need. */
  static String forTarget(String url, String body) {
    Integer cap = LOWERED.get(key(url, body));
    return cap == null ? body : capped(body, cap);
  }

  /** The largest output limit the body sets, or {@link Integer#MAX_VALUE} when it sets none. */
  private static int cap(String body) {
    ObjectNode request = parse(body);
    if (request == null) {
      return Integer.MAX_VALUE;
    }
    // Missing or non-integer fields read as -1, so the largest real value among the four fields
    // wins.
    int cap = Math.max(
        Math.max(value(request, "max_completion_tokens"), value(request, "max_tokens")),
        value(request, "max_output_tokens"));
    if (request.get("generationConfig") instanceof ObjectNode gemini) {
      cap = Math.max(cap, value(gemini, "maxOutputTokens"));
    }
    // When no field is set, every value is -1 and the result becomes MAX_VALUE.
    return cap < 0 ? Integer.MAX_VALUE : cap;
  }

  /**
   * The body with every output limit above {@code limit} lowered to it, at the top level and in
   * {@code generationConfig}; the body as given when nothing changed.
   */
  private static String capped(String body, int limit) {
    ObjectNode request = parse(body);
    if (request == null) {
      return body;
    }
    // The non-short-circuit | makes every field get lowered, not just the first one that changes.
    boolean changed = lower(request, "max_completion_tokens", limit)
        | lower(request, "max_tokens", limit)
        | lower(request, "max_output_tokens", limit);
    if (request.get("generationConfig") instanceof ObjectNode gemini) {
      changed |= lower(gemini, "maxOutputTokens", limit);
    }
    try {
      // Only a changed tree is written back, so an untouched body keeps its original text.
      return changed ? JSON.writeValueAsString(request) : body;
    } catch (Exception e) {
      return body;
    }
  }

  private static ObjectNode parse(String body) {
    if (body == null || body.isBlank()) {
      return null;
    }
    try {
      JsonNode node = JSON.readTree(body);
      // Arrays and scalars count as unreadable, the same as malformed JSON.
      return node instanceof ObjectNode request ? request : null;
    } catch (Exception e) {
      return null;
    }
  }

  private static int value(ObjectNode node, String field) {
    JsonNode value = node.get(field);
    return value != null && value.canConvertToInt() ? value.asInt() : -1;
  }

  private static boolean lower(ObjectNode node, String field, int limit) {
    // Only lowers a value; a field at or below the limit, or absent, is left alone.
    if (value(node, field) > limit) {
      node.put(field, limit);
      return true;
    }
    return false;
  }

  private static String key(String url, String body) {
    String model = "";
    try {
      model = JSON.readTree(body == null ? "{}" : body).path("model").asText("");
    } catch (Exception ignored) {
      // No readable model: the URL alone is the key.
    }
    // e.g. a URL and model "model-a" give a key of the URL, a newline, then "model-a".
    return url + "\n" + model;
  }
}
