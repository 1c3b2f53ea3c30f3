/*
 * Builds one SSL context on demand from a key store that merges the JVM's trusted roots, the
 * operating system's certificate stores and an optional PEM file or directory, and caches it with
 * a report of what each source added. Every client made through builder() captures that context,
 * including the lazily built shared client. All cached state is static and guarded by the class
 * monitor. configure() clears the context, the report and the shared client, so the next call
 * rebuilds them under the new settings. report(Trust) swaps candidate settings in just long enough
 * to build a context and read its report.
 */
package com.syrara.studio.ai.llm;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.ProxySelector;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * A shared HTTP client, and a {@link #builder()} wired the same way: HTTP/1.1, the default proxy
 * selector, a connect timeout and one SSL context.
 *
 * <p>TLS trusts the JVM's bundled roots, the operating system's certificate stores and, when one is
 * configured, a PEM file or a directory of them.
 */
public final class Network {

  /** What was trusted and how it got there, so a TLS failure can be diagnosed at a glance. */
  public record TrustReport(Map<String, Integer> sources, List<String> problems) {

    /**
     * Sources print in insertion order, then each problem on its own line, e.g. "Trusted
     * certificates: Java 140, Operating system 12" followed by "Corporate CA file not found:
     * /x.pem".
     */
    public String describe() {
      StringBuilder out = new StringBuilder("Trusted certificates: ");
      List<String> parts = new ArrayList<>();
      sources.forEach((source, count) -> parts.add(source + " " + count));
      out.append(String.join(", ", parts));
      problems.forEach(p -> out.append("\n").append(p));
      return out.toString();
    }
  }

  /** What the trust store should draw on: the system truststore and/or a PEM file. */
  public record Trust(boolean useSystem, String caPemPath) {}

  /**
   * Kept in normalized form (path never null, always trimmed), so configure can compare settings
   * with equals.
   */
  private static Trust trust = new Trust(true, "");
  /**
   * The context, report and shared client are caches; null means the next sslContext() or client()
   * call rebuilds them.
   */
  private static SSLContext context;
  private static TrustReport report;
  private static HttpClient sharedClient;

  private Network() {}

  /** Apply the preferences. Closes every cached model client when anything changes. */
  public static synchronized void configure(Trust value) {
    // A null Trust becomes the default, and a null path becomes "". Trimming means " ~/ca.pem "
    // and "~/ca.pem" count as the same setting.
    Trust next = value == null ? new Trust(true, "") : new Trust(value.useSystem(), value.caPemPath() == null ? "" : value.caPemPath().trim());
    // Unchanged settings keep the built context and the shared client, so nothing is reloaded or
    // closed.
    if (next.equals(trust)) {
      return;
    }
    trust = next;
    // The shared client is dropped along with the context because it captured the old SSL context
    // when it was built.
    context = null;
    report = null;
    sharedClient = null;
    ChatModels.closeClients();
  }

  /**
   * The trust report that candidate settings would produce, without leaving those settings
   * active.
   */
  public static TrustReport report(Trust value) {
    // The swap, build and restore all hold the class lock, so no other thread can build or read a
    // context under the candidate settings. sslContext() re-enters the same monitor.
    synchronized (Network.class) {
      Trust previous = trust;
      trust = value == null ? new Trust(true, "") : new Trust(value.useSystem(), value.caPemPath() == null ? "" : value.caPemPath().trim());
      context = null;
      report = null;
      try {
        // sslContext() fills report as a side effect; the value is captured before the finally
        // block clears it.
        sslContext();
        return report;
      } finally {
        // Restoring also clears context and report, so the next real call rebuilds them under the
        // active settings. sharedClient is left as it was.
        trust = previous;
        context = null;
        report = null;
      }
    }
  }

  /**
   * How a new client is wired: HTTP/1.1, the default proxy selector, a connect timeout and our own
   * TLS trust. The SSL context is captured here, so a client built earlier has to be rebuilt when
   * the trust changes, as {@link #configure} does for the shared one.
   */
  public static HttpClient.Builder builder() {
    // sslContext() runs at this point, so the builder carries whatever trust is active at the
    // moment of the call.
    return HttpClient.newBuilder()
        .version(HttpClient.Version.HTTP_1_1)
        .proxy(ProxySelector.getDefault())
        .connectTimeout(Duration.ofSeconds(20))
        .sslContext(sslContext());
  }

  public static synchronized HttpClient client() {
    if (sharedClient == null) {
      sharedClient = builder().build();
    }
    return sharedClient;
  }

  /** What ended up trusted and what was skipped. */
  public static synchronized TrustReport report() {
    // Rebuilds the context first if it was cleared, so report is never read before being set.
    sslContext();
    return report;
  }

  private static synchronized SSLContext sslContext() {
    if (context != null) {
      return context;
    }
    // LinkedHashMap keeps the sources in the order they were added: Java, operating system, PEM.
    Map<String, Integer> sources = new LinkedHashMap<>();
    List<String> problems = new ArrayList<>();
    try {
      KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
      // Loading with null creates an empty store, which is then filled only from the sources
      // below.
      store.load(null, null);
      sources.put("Java", add(store, "jvm", jvmDefaults()));
      if (trust.useSystem()) {
        try {
          // Failures in the operating-system or PEM steps become problems and do not stop the
          // other sources.
          sources.put("Operating system", add(store, "os", systemCertificates()));
        } catch (Exception e) {
          problems.add("Could not read the operating system's certificates: " + e.getMessage());
        }
      }
      if (!trust.caPemPath().isBlank()) {
        Path pemPath = Path.of(expandHome(trust.caPemPath()));
        try {
          if (Files.exists(pemPath)) {
            // pem() throws when a single file holds no certificates, and the catch below records
            // that as a problem.
            sources.put("PEM file", add(store, "pem", pem(pemPath)));
          } else {
            problems.add("Corporate CA file not found: " + pemPath);
          }
        } catch (Exception e) {
          problems.add("Could not read " + trust.caPemPath() + ": " + e.getMessage());
        }
      }
      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      factory.init(store);
      SSLContext ssl = SSLContext.getInstance("TLS");
      ssl.init(null, factory.getTrustManagers(), null);
      context = ssl;
    } catch (Exception e) {
      problems.add("Falling back to Java's default certificates: " + e.getMessage());
      try {
        context = SSLContext.getDefault();
      } catch (Exception fatal) {
        throw new IllegalStateException("No TLS available", fatal);
      }
    }
    // Set on both the normal path and the fallback path, so report() always has a value once a
    // context exists.
    report = new TrustReport(sources, problems);
    return context;
  }

  /**
   * Skips non-X.509 entries and certificates already in the store under any alias, so the count is
   * only what this source newly added. A root shipped by both the JVM and the OS counts once,
   * under "Java". Aliases look like "os-0", "os-1", and the counter moves only on an insert.
   */
  private static int add(KeyStore store, String prefix, java.util.Collection<? extends Certificate> certs)
      throws Exception {
    int added = 0;
    for (Certificate cert : certs) {
      if (cert instanceof X509Certificate x509 && store.getCertificateAlias(x509) == null) {
        store.setCertificateEntry(prefix + "-" + added, x509);
        added++;
      }
    }
    return added;
  }

  private static List<X509Certificate> jvmDefaults() throws Exception {
    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    // A null key store makes the factory load the JVM's default trust material; its accepted
    // issuers are those roots.
    factory.init((KeyStore) null);
    List<X509Certificate> certs = new ArrayList<>();
    for (TrustManager manager : factory.getTrustManagers()) {
      if (manager instanceof X509TrustManager x509) {
        certs.addAll(List.of(x509.getAcceptedIssuers()));
      }
    }
    return certs;
  }

  private static List<Certificate> systemCertificates() throws Exception {
    String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    List<Certificate> certs = new ArrayList<>();
    // The os.name property picks the store. Windows-ROOT and Windows-MY are the Windows key store
    // types.
    if (os.contains("win")) {
      // The machine's root store and the user's personal store.
      certs.addAll(keyStore("Windows-ROOT"));
      certs.addAll(keyStore("Windows-MY"));
    } else if (os.contains("mac")) {
      // The KeychainStore key store is read first, then two system keychains are read through the
      // security command.
      certs.addAll(keyStore("KeychainStore"));
      for (String keychain :
          List.of("/Library/Keychains/System.keychain", "/System/Library/Keychains/SystemRootCertificates.keychain")) {
        certs.addAll(macKeychain(keychain));
      }
    } else {
      // Only the first bundle file that exists is read; the break stops any later file from being
      // added as well.
      for (String bundle : List.of("/etc/ssl/certs/ca-certificates.crt", "/etc/pki/tls/certs/ca-bundle.crt", "/etc/ssl/cert.pem")) {
        Path path = Path.of(bundle);
        if (Files.isRegularFile(path)) {
          certs.addAll(pem(path));
          break;
        }
      }
    }
    return certs;
  }

  /**
   * Any failure to open or load the store yields an empty list rather than an exception.
   */
  private static List<Certificate> keyStore(String type) {
    List<Certificate> certs = new ArrayList<>();
    try {
      KeyStore store = KeyStore.getInstance(type);
      store.load(null, null);
      Enumeration<String> aliases = store.aliases();
      while (aliases.hasMoreElements()) {
        Certificate cert = store.getCertificate(aliases.nextElement());
        if (cert != null) {
          certs.add(cert);
        }
      }
    } catch (Exception ignored) {
      // This store may not exist on the platform; the others still matter.
    }
    return certs;
  }

  private static java.util.Collection<? extends Certificate> macKeychain(String keychain) {
    Process process = null;
    try {
      // find-certificate with -a and -p prints every certificate in the keychain as PEM on stdout;
      // stderr is discarded.
      process = new ProcessBuilder("/usr/bin/security", "find-certificate", "-a", "-p", keychain)
          .redirectError(ProcessBuilder.Redirect.DISCARD)
          .start();
      Process running = process;
      // Stdout is read on another thread so the wait at the next step can be bounded. A stalled
      // command ends in a TimeoutException rather than a hang.
      CompletableFuture<byte[]> stdout = CompletableFuture.supplyAsync(() -> {
        try {
          return running.getInputStream().readAllBytes();
        } catch (Exception ignored) {
          return new byte[0];
        }
      });
      byte[] out = stdout.get(10, TimeUnit.SECONDS);
      // The output is complete by now; the process gets one second to exit before it is killed.
      if (!process.waitFor(1, TimeUnit.SECONDS)) {
        process.destroyForcibly();
      }
      return parse(new ByteArrayInputStream(out));
    } catch (Exception e) {
      if (process != null) {
        process.destroyForcibly();
      }
      // The interrupt flag is restored so callers still see the interruption; the keychain then
      // contributes nothing.
      if (e instanceof InterruptedException) {
        Thread.currentThread().interrupt();
      }
      return List.of();
    }
  }

  private static List<Certificate> pem(Path path) throws Exception {
    List<Certificate> certs = new ArrayList<>();
    // In a directory only entries ending in .pem, .crt or .cer (any case) are read, each through
    // this method. A listed file with no certificates throws, which fails the whole directory.
    if (java.nio.file.Files.isDirectory(path)) {
      try (var files = Files.list(path)) {
        for (Path file : files.filter(f -> f.toString().matches("(?i).*\\.(pem|crt|cer)$")).toList()) {
          certs.addAll(pem(file));
        }
      }
      return certs;
    }
    try (InputStream in = Files.newInputStream(path)) {
      certs.addAll(parse(in));
    }
    // An empty single file throws, so it shows up as a problem instead of a silent count of zero.
    if (certs.isEmpty()) {
      throw new IllegalArgumentException("no certificates found");
    }
    return certs;
  }

  private static java.util.Collection<? extends Certificate> parse(InputStream in) throws Exception {
    byte[] bytes = in.readAllBytes();
    // Empty input returns no certificates without calling the factory at all.
    if (bytes.length == 0) {
      return List.of();
    }
    return CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(bytes));
  }

  private static String expandHome(String path) {
    // Only a leading "~" is replaced, e.g. "~/certs/ca.pem" becomes the home directory followed by
    // "/certs/ca.pem".
    return path.startsWith("~") ? System.getProperty("user.home") + path.substring(1) : path;
  }
}
