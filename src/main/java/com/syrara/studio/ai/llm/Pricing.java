/*
 * Works out what a model call cost and what a model lists at, from one price table held in static
 * fields. The table is fetched on the first lookup allowed to go to the network, parsed into
 * dollars-per-token Price records keyed by slug, and kept until refresh() clears it. A failed
 * fetch yields an empty map and holds off further attempts for ten minutes. Each lookup turns a
 * provider and model name into an ordered list of candidate slugs and takes the first one the
 * table holds. cost() picks the best available basis, and the display methods scale the per-token
 * price to per-million and format it.
 */
package com.syrara.studio.ai.llm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syrara.studio.ai.settings.Provider;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * What each model costs.
 *
 * <p>Two kinds of number come out of here, and they must not be mixed up.
 *
 * <p>The first is <b>what a call cost</b>: the provider's own figure when its
 * reply reports one, else the call's tokens multiplied by a list price.
 *
 * <p>The second is <b>a model's list price</b>, in dollars per million tokens,
 * for showing next to a model.
 *
 * <p>List prices come from OpenRouter, fetched once and kept until
 * {@link #refresh}. When we have no price for a model we say so rather than
 * invent one; a local Ollama model is free.
 */
public final class Pricing {

  /** Where list prices are read from. */
  public static final String PRICE_LIST_URL = "https://openrouter.ai/api/v1/models";

  /** Dollars per token, for each field OpenRouter reports. */
  record Price(double input, double output, double cacheRead, double cacheWrite) {}

  /** Parses OpenRouter's model list. */
  private static final ObjectMapper JSON = new ObjectMapper();

  /** How long to go quiet after the price list fails to load. */
  private static final long RETRY_AFTER_FAILURE_MS = 10 * 60_000L;

  /**
   * Null until a fetch succeeds, and reset to null by refresh(); an empty map is never stored
   * here. Written only while holding the class lock.
   */
  private static Map<String, Price> prices;
  /**
   * Epoch millis of the last failed fetch; 0 means no failure is pending, so prices() tries at
   * once.
   */
  private static long failedAt;
  /**
   * Set only when a fetch succeeds.
   */
  private static Instant fetchedAt;
  /**
   * The described error of the last failed fetch, cleared on success.
   */
  private static String failure;

  private Pricing() {}

  /** The price list and how it went the last time we asked. */
  public static synchronized ListStatus status() {
    // Read under the same lock prices() writes under, so both values come from the same attempt.
    return new ListStatus(fetchedAt, failure);
  }

  /**
   * Set aside what we already fetched, so the next lookup goes to OpenRouter
   * again. Nothing is sent anywhere by this itself.
   */
  public static synchronized void refresh() {
    // Clearing failedAt as well lifts the ten-minute hold, so the next lookup that may fetch goes
    // out straight away instead of returning an empty list.
    prices = null;
    failedAt = 0L;
    fetchedAt = null;
    failure = null;
  }

  /** Whether a provider's list price is only a guide rather than a plain list price. */
  public static boolean listPriceIsGuide(Provider provider) {
    // These providers are matched against the OpenRouter list by model name, so the
    // price found is a guide to what they bill, not their own price.
    return switch (provider) {
      // A switch expression over an enum with no default must cover every constant, so a new
      // Provider will not compile until it is placed in one of these two groups.
      case BEDROCK, MULESOFT_AI_GATEWAY, AZURE_OPENAI, CUSTOM -> true;  // guide prices
      case OPENROUTER, OPENAI, ANTHROPIC, GEMINI, OLLAMA -> false;      // plain list prices
    };
  }

  // ---- what a call cost ----

  /** How exact one call's price is. */
  public enum Basis {
    /** The provider reported what it charged; this is that number. */
    BILLED("billed by provider"),
    /** Our tokens multiplied by a list price. */
    ESTIMATED("estimated from list price"),
    /** Nothing was charged — a local model. */
    FREE("local, no charge"),
    /** The provider reported no price and we know no rate for this model. */
    UNKNOWN("no price available");

    /** How a report names this kind of number. */
    public final String label;

    Basis(String label) {
      this.label = label;
    }
  }

  /** What one call cost, and how sure we are. {@code usd} is null only when {@link Basis#UNKNOWN} is. */
  public record CallCost(CallUsage usage, Double usd, Basis basis) {}

  /**
   * The best number available for what a call just spent: the provider's own
   * figure if it reported one, else our tokens × a list price, else nothing.
   */
  public static CallCost cost(Provider provider, CallUsage usage) {
    // Can block the calling thread on an HTTP fetch of the price list (20 s request timeout) the
    // first time, or after refresh().
    return cost(provider, usage, true);
  }

  /**
   * {@link #cost}, but only prices already fetched — never a network call.
   * When the list is not yet in hand the call comes back {@link Basis#UNKNOWN}
   * with a null price.
   */
  public static CallCost costCached(Provider provider, CallUsage usage) {
    return cost(provider, usage, false);
  }

  /**
   * The checks run in a fixed order. A reported cost wins even for Ollama, and Ollama is priced at
   * zero before any lookup, so it never triggers a fetch.
   */
  private static CallCost cost(Provider provider, CallUsage usage, boolean mayFetch) {
    if (usage.reportedCost() != null) {
      return new CallCost(usage, usage.reportedCost(), Basis.BILLED);
    }
    if (provider == Provider.OLLAMA) {
      return new CallCost(usage, 0d, Basis.FREE);
    }
    Price price = mayFetch ? lookup(provider, usage.model()) : lookupCached(provider, usage.model());
    // No price found becomes UNKNOWN with a null usd, never zero. This covers an empty table after
    // a failed fetch.
    if (price == null) {
      return new CallCost(usage, null, Basis.UNKNOWN);
    }
    // Cache tokens with no separate rate fall back to the input rate. Example: 1000 uncached ×
    // 3e-6 + 200 cache reads at a rate of 0 (so 3e-6) + 500 output × 15e-6 = 0.003 + 0.0006 +
    // 0.0075 = 0.0111 dollars.
    double usd =
        usage.uncachedInput() * price.input()
            + usage.cacheRead() * (price.cacheRead() > 0d ? price.cacheRead() : price.input())
            + usage.cacheWrite() * (price.cacheWrite() > 0d ? price.cacheWrite() : price.input())
            + usage.output() * price.output();
    return new CallCost(usage, usd, Basis.ESTIMATED);
  }

  // ---- what a model costs ----

  /** List price in dollars per million tokens. */
  public record ListPrice(double inputPerMillion, double outputPerMillion) {
    /** True when neither tokens in nor out of this model cost anything. */
    public boolean isFree() {
      // An exact zero comparison. This holds for a free model because a parsed "0" is exactly 0.
      return inputPerMillion == 0d && outputPerMillion == 0d;
    }
  }

  /**
   * A model's list price. {@code null} when there is no price to show;
   * {@link ListPrice#isFree} for a free model.
   */
  public static ListPrice listPrice(Provider provider, String model) {
    // Ollama never consults the table, so it shows as free even while the list cannot be loaded.
    if (provider == Provider.OLLAMA) {
      return new ListPrice(0d, 0d);
    }
    Price price = lookup(provider, model);
    // Per-token to per-million: an input of 3e-6 becomes 3.0, and an output of 1.5e-5 becomes
    // 15.0.
    return price == null ? null : new ListPrice(price.input() * 1_000_000, price.output() * 1_000_000);
  }

  /**
   * What to display next to a model: the list price, or words where the
   * number would mislead. The {@code openrouter/auto} meta-model is priced by
   * whichever model it routes to.
   */
  public static String priceText(Provider provider, String model) {
    // The check is made after trimming and is case-sensitive. It runs before any lookup, so this
    // meta-model never causes a fetch.
    if (model != null && model.trim().equals("openrouter/auto")) {
      return "price of whichever model it picks";
    }
    return describe(listPrice(provider, model));
  }

  /**
   * {@link #priceText}, shortened: {@code free}, {@code whichever model it picks},
   * or a compact pair like {@code $3 in · $15 out}. Null when there is no list
   * price to report.
   */
  public static String shortPriceText(Provider provider, String model) {
    if (model != null && model.trim().equals("openrouter/auto")) {
      return "whichever model it picks";
    }
    // Unlike describe(), a missing price becomes null here rather than the words "price unknown".
    ListPrice price = listPrice(provider, model);
    if (price == null) {
      return null;
    }
    if (price.isFree()) {
      return "free";
    }
    return perMillion(price.inputPerMillion())
        + " in · "
        + perMillion(price.outputPerMillion())
        + " out";
  }

  /** The list price, stated as dollars per million tokens. */
  public static String describe(ListPrice price) {
    if (price == null) {
      // We have no price for this model — say so rather than show nothing
      // that could be read as free.
      return "price unknown";
    }
    if (price.isFree()) {
      return "free";
    }
    // For example, 3.0 and 15.0 give "$3 in · $15 out per 1M".
    return perMillion(price.inputPerMillion()) + " in · "
        + perMillion(price.outputPerMillion()) + " out per 1M";
  }

  /** "$15" / "$1.20" / "$0.0050" — fewer decimals the larger the amount. */
  private static String perMillion(double usd) {
    // Locale.ROOT keeps a dot as the decimal mark whatever the default locale is. 15 gives "$15",
    // 1.2 gives "$1.20", and 0.005 gives "$0.0050".
    return String.format(Locale.ROOT,
        usd >= 10 ? "$%.0f" : usd >= 0.01 ? "$%.2f" : "$%.4f", usd);
  }

  // ---- price lookup ----

  private static Price lookup(Provider provider, String model) {
    // Goes through prices(), so this path may fetch the list.
    return lookupIn(prices(), provider, model);
  }

  private static Price lookupCached(Provider provider, String model) {
    Map<String, Price> list;
    // Only the reference is read under the lock and the search runs outside it. A published map is
    // never changed afterwards, only replaced or cleared.
    synchronized (Pricing.class) {
      list = prices == null ? Map.of() : prices;
    }
    return lookupIn(list, provider, model);
  }

  private static Price lookupIn(
      Map<String, Price> list, Provider provider, String model) {
    // A null or blank model, or an empty table (not fetched yet, or failed), gives no price.
    if (model == null || model.isBlank() || list.isEmpty()) {
      return null;
    }
    // The first candidate slug the list prices wins.
    for (String id : candidates(provider, model.trim())) {
      Price price = list.get(id);
      if (price != null) {
        return price;
      }
    }
    return null;
  }

  /**
   * The OpenRouter slugs that might price this model, in the order to try
   * them.
   *
   * <p>Pinned-date model ids ({@code gpt-4o-2024-08-06}, {@code
   * gemini-x-20250101}) have no list price of their own, so those resolve to
   * the undated model. Bedrock ids are handled by {@link #addBedrockCandidates}.
   */
  public static List<String> candidates(Provider provider, String model) {
    // The LinkedHashSet drops repeats but keeps first-insertion order. For OPENAI
    // "gpt-4o-2024-08-06" the result is ["openai/gpt-4o-2024-08-06", "openai/gpt-4o"], and an
    // undated name equal to the model is tried only once.
    String undated = stripDateSuffix(model);
    Set<String> ids = new LinkedHashSet<>();
    switch (provider) {
      // These take free-text model names: try the name as written, and only a
      // bare name (no vendor slug) falls back to guessing who makes it.
      case OPENROUTER, MULESOFT_AI_GATEWAY, OLLAMA, CUSTOM -> {
        ids.add(model);
        ids.add(undated);
        // Example: a bare "claude-opus-4-5" tries "claude-opus-4-5", then
        // "openai/claude-opus-4-5", "anthropic/claude-opus-4.5" and "google/claude-opus-4-5".
        if (!model.contains("/")) {
          ids.add("openai/" + undated);
          ids.add("anthropic/" + anthropicOpenRouterName(undated));
          ids.add("google/" + undated);
        }
      }
      case OPENAI -> { ids.add("openai/" + model); ids.add("openai/" + undated); }
      case ANTHROPIC -> { ids.add("anthropic/" + model); ids.add("anthropic/" + anthropicOpenRouterName(undated)); }
      case GEMINI -> { ids.add("google/" + model); ids.add("google/" + undated); }
      // The name as written comes last, after the vendor-prefixed forms.
      case AZURE_OPENAI -> { ids.add("openai/" + model); ids.add("openai/" + undated); ids.add(model); }
      case BEDROCK -> addBedrockCandidates(ids, model);
      default -> throw new IllegalStateException("Unhandled provider " + provider);
    }
    return new ArrayList<>(ids);
  }

  /**
   * A Bedrock model id is the vendor's model id behind Bedrock, not an
   * OpenRouter slug. Candidates are tried for:
   *
   * <ul>
   *   <li>the id as written, and without a date suffix;
   *   <li>the id without a region/geo inference-profile prefix — {@code global.} /
   *       {@code apac.} / {@code us.} / {@code eu.} / {@code au.} / {@code jp.} /
   *       {@code ca.} / {@code ug.} / {@code sa.};
   *   <li>the id without a trailing {@code :N} version;
   *   <li>the dotted vendor namespace {@code vendor.model} rewritten to a slashed
   *       OpenRouter slug, with known vendor aliases.
   * </ul>
   */
  private static void addBedrockCandidates(Set<String> ids, String model) {
    // Example: "us.meta.llama3-70b-instruct-v1:0" becomes bare "meta.llama3-70b-instruct-v1:0",
    // then noVersion "meta.llama3-70b-instruct-v1". The namespace mapping then adds slugs such as
    // "meta-llama/llama3-70b-instruct-v1".
    ids.add(model);
    ids.add(stripDateSuffix(model));
    String bare = stripBedrockProfilePrefix(model);
    if (!bare.equals(model)) {
      ids.add(bare);
      ids.add(stripDateSuffix(bare));
    }
    // Bedrock's trailing version (`…:0`) is not part of the model's identity.
    String noVersion = stripBedrockVersionSuffix(bare);
    if (!noVersion.equals(bare)) {
      ids.add(noVersion);
      ids.add(stripDateSuffix(noVersion));
    }
    // Each of the four forms gets its vendor namespace mapped; forms that repeat collapse in the
    // set.
    for (String form : List.of(bare, noVersion, stripDateSuffix(bare), stripDateSuffix(noVersion))) {
      addBedrockOpenRouterIds(ids, form);
    }
  }

  /**
   * Bedrock model ids can carry inference-profile prefixes for cross-region
   * routing. Prices should describe the underlying model, so strip any known
   * prefix before trying OpenRouter slugs.
   */
  static String stripBedrockProfilePrefix(String modelId) {
    if (modelId == null || modelId.isBlank()) {
      return modelId;
    }
    // Only the first matching prefix is removed, and only once; the search follows the array's
    // order.
    for (String prefix : BEDROCK_PROFILE_PREFIXES) {
      if (modelId.startsWith(prefix)) {
        return modelId.substring(prefix.length());
      }
    }
    return modelId;
  }

  /**
   * Strip Bedrock's trailing version suffix, a {@code :} followed by digits
   * ({@code -v1:0} becomes {@code -v1}).
   */
  static String stripBedrockVersionSuffix(String modelId) {
    if (modelId == null || modelId.isBlank()) {
      return modelId;
    }
    // Only a colon and digits at the very end are removed, so "-v1:0" becomes "-v1" while a
    // non-numeric tag after a colon stays.
    return modelId.replaceFirst(":\\d+$", "");
  }

  /**
   * The OpenRouter slug for Bedrock's dotted vendor namespace. OpenRouter's
   * vendor segments are not always the vendor's own name, so the known ones
   * are mapped; any other vendor is tried under its own name.
   */
  private static void addBedrockOpenRouterIds(Set<String> ids, String bare) {
    // Splits at the first dot only, so "vendor.model-3.5" gives vendor "vendor" and rest
    // "model-3.5". A form without a dot has no namespace to map.
    if (bare == null || bare.isBlank() || !bare.contains(".")) {
      return;
    }
    int dot = bare.indexOf('.');
    String vendor = bare.substring(0, dot);
    String rest = bare.substring(dot + 1);
    if (rest.isBlank()) {
      return;
    }
    switch (vendor) {
      case "moonshot", "moonshotai" -> {
        ids.add("moonshotai/" + rest);
        ids.add("moonshot/" + rest);
      }
      case "qwen" -> ids.add("qwen/" + rest);
      case "xai" -> {
        ids.add("x-ai/" + rest);
        ids.add("xai/" + rest);
      }
      case "meta" -> ids.add("meta-llama/" + rest);
      case "amazon" -> ids.add("amazon/" + rest);
      case "cohere" -> ids.add("cohere/" + rest);
      case "mistral" -> ids.add("mistralai/" + rest);
      case "deepseek" -> ids.add("deepseek/" + rest);
      case "google" -> ids.add("google/" + rest);
      case "openai" -> ids.add("openai/" + rest);
      // Anthropic's OpenRouter slug has a dot where the model id has a
      // hyphen between digits: claude-opus-4-5 → claude-opus-4.5.
      case "anthropic" -> ids.add("anthropic/" + anthropicOpenRouterName(rest));
      // Any other vendor is tried under its own name: "vendor.model" becomes "vendor/model".
      default -> ids.add(vendor + "/" + rest);
    }
  }

  /** A trailing {@code -2024-08-06} / {@code -20250101} / {@code -0125}. */
  private static String stripDateSuffix(String model) {
    // Each pattern is anchored at the end and applied in turn to the result of the one before.
    // "gpt-4o-2024-08-06" gives "gpt-4o", "gemini-x-20250101" gives "gemini-x", and
    // "gpt-3.5-turbo-0125" gives "gpt-3.5-turbo". Any trailing "-" plus four digits is removed,
    // and "m-1234-20250101" ends as "m".
    return model.replaceFirst("-\\d{4}-\\d{2}-\\d{2}$", "")
        .replaceFirst("-\\d{8}$", "")
        .replaceFirst("-\\d{4}$", "");
  }

  /**
   * Tried in this order by stripBedrockProfilePrefix().
   */
  private static final String[] BEDROCK_PROFILE_PREFIXES = {
    "global.", "apac.", "us.", "eu.", "au.", "jp.", "ca.", "ug.", "sa."
  };

  /**
   * Anthropic ids hyphen their version numbers and OpenRouter dots them —
   * {@code claude-opus-4-5} is {@code anthropic/claude-opus-4.5}. A leading
   * Bedrock {@code anthropic.} namespace is dropped first.
   */
  private static String anthropicOpenRouterName(String name) {
    // A digit-hyphen-digit becomes digit-dot-digit: "anthropic.claude-opus-4-5" gives
    // "claude-opus-4.5", while "claude-3-5-sonnet" gives "claude-3.5-sonnet".
    String value = name.startsWith("anthropic.")
        ? name.substring("anthropic.".length())
        : name;
    return value.replaceAll("(\\d)-(\\d)", "$1.$2");
  }

  // ---- the fetched list ----

  /** The price list, fetched on first use; empty while it cannot be read. */
  private static synchronized Map<String, Price> prices() {
    // Everything below runs under the class lock, so concurrent first lookups wait for one fetch
    // rather than each sending their own.
    if (prices != null) {
      return prices;
    }
    // We tried recently and could not read the list — wait before trying again.
    if (failedAt > 0 && System.currentTimeMillis() - failedAt < RETRY_AFTER_FAILURE_MS) {
      return Map.of();
    }
    try {
      HttpClient http = Network.client();
      HttpRequest request =
          HttpRequest.newBuilder(URI.create(PRICE_LIST_URL))
              .timeout(Duration.ofSeconds(20))
              .GET()
              .build();
      HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
      // Any status but 200 is handled like every other failure and starts the ten-minute hold.
      if (response.statusCode() != 200) {
        throw new IOException("OpenRouter answered HTTP " + response.statusCode());
      }
      Map<String, Price> parsed = new HashMap<>();
      // path() gives a missing node when "data" is absent, and iterating it yields nothing. The
      // map then stays empty and is treated as a failure.
      for (JsonNode model : JSON.readTree(response.body()).path("data")) {
        JsonNode pricing = model.path("pricing");
        double input = number(pricing, "prompt");
        double output = number(pricing, "completion");
        // A free model prices at zero — and zero is a kept fact. An ABSENT
        // field reads as 0 via number(), so negative is the real "unreadable"
        // signal: drop such a row, do not file a price none of us know.
        if (input >= 0d && output >= 0d) {
          // A later entry with the same id replaces an earlier one.
          parsed.put(
              model.path("id").asText(),
              new Price(
                  input,
                  output,
                  // An unreadable cache price becomes 0, which cost() prices
                  // at the input rate.
                  Math.max(0d, number(pricing, "input_cache_read")),
                  Math.max(0d, number(pricing, "input_cache_write"))));
        }
      }
      // An empty result is a failure, so a list with no usable rows is never cached as a success.
      if (parsed.isEmpty()) {
        throw new IOException("OpenRouter's model list had no prices");
      }
      // Published only after the whole body has parsed, so lookups never see a half-filled map.
      prices = parsed;
      fetchedAt = Instant.now();
      failure = null;
      return prices;
    } catch (Exception e) {
      // Catching Exception clears the interrupt, so the flag is set again for the caller's thread
      // to see.
      if (e instanceof InterruptedException) {
        Thread.currentThread().interrupt();
      }
      // Recording the time here is what starts the ten-minute hold checked above.
      failedAt = System.currentTimeMillis();
      failure = Errors.describe(e);
      return Map.of();
    }
  }

  /** When the price list was last fetched, and why it last failed to load. */
  public record ListStatus(Instant fetchedAt, String failure) {}

  /**
   * An absent field or a JSON null gives 0. Values are read through asText(), so both quoted
   * strings and plain numbers parse. Unreadable text gives -1: prices() drops the row when prompt
   * or completion is -1, and clamps the cache fields to 0.
   */
  private static double number(JsonNode pricing, String field) {
    JsonNode value = pricing.get(field);
    if (value == null || value.isNull()) {
      return 0d;
    }
    try {
      return Double.parseDouble(value.asText());
    } catch (NumberFormatException e) {
      // Unknown is not zero: a price we could not read must not become one
      // we publish as free.
      return -1d;
    }
  }
}
