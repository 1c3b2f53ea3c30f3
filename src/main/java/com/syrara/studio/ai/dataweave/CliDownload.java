/*
 * Installs the DataWeave command-line tool for the current machine from a fixed release and pinned
 * digest. forPlatform maps the operating system and architecture to one of three assets, or null.
 * install then drives the rest in order: download follows redirects into a temporary zip, sha256
 * checks it against the asset's digest, unzip extracts it into a staging folder, and the folder is
 * moved into place under the version's name. Nothing is unpacked until the digest matches, and the
 * zip and staging folder are removed whether or not the install succeeds.
 */
package com.syrara.studio.ai.dataweave;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Fetches and unpacks MuleSoft's DataWeave CLI, checking each published asset against a known
 * SHA-256 digest before installing it.
 */
public final class CliDownload {

    /**
     * The CLI version this downloads.
     */
    public static final String VERSION = "2.12.3";

    /**
     * Each asset's URL is this prefix plus its platform name and ".zip".
     */
    private static final String BASE =
            "https://github.com/mulesoft/data-weave-cli/releases/download/v" + VERSION + "/dw-cli-" + VERSION + '-';

    /**
     * Redirects followed before giving up; the loop in download makes at most six requests, the
     * first plus five redirects.
     */
    private static final int MAX_REDIRECTS = 5;

    /**
     * One published asset: which platform it is for, where it lives, and the digest it must match.
     */
    public record Asset(String version, String platform, String url, String sha256) {}

    private CliDownload() {}

    /** The asset for this machine, or <code>null</code> where the CLI has no build for it. */
    public static Asset current() {
        // Missing properties default to empty text, which matches no platform and so yields null.
        return forPlatform(System.getProperty("os.name", ""), System.getProperty("os.arch", ""));
    }

    public static Asset forPlatform(String osName, String osArch) {
        String os = osName.toLowerCase(Locale.ROOT);
        String arch = osArch.toLowerCase(Locale.ROOT);
        // Java reports the same architectures under different names depending on the platform, so
        // both spellings are accepted.
        boolean arm = arch.equals("aarch64") || arch.equals("arm64");
        boolean x64 = arch.equals("amd64") || arch.equals("x86_64");
        // Only three combinations have assets; an Intel Mac, ARM Windows or ARM Linux falls
        // through to null.
        if (os.startsWith("mac") && arm) {
            return asset(
                    "macOS (Apple silicon)",
                    "macos-arm64",
                    "a75acfaf8947df06b33bef2a2039758c54fa24e88b30ca331afc5d21a64facce");
        }
        if (os.startsWith("windows") && x64) {
            return asset(
                    "Windows x64",
                    "windows-x86_64",
                    "9961e8bd0cfaa9131602dc756bfa8559731d3be96ed91b5c34c760c6193eb262");
        }
        if (os.startsWith("linux") && x64) {
            return asset(
                    "Linux x64",
                    "linux-x86_64",
                    "e99fc66ca7922e7ba8a780ef24557fff3367ce129460e778d58ed05ae1b4950c");
        }
        return null;
    }

    private static Asset asset(String platform, String name, String sha256) {
        return new Asset(VERSION, platform, BASE + name + ".zip", sha256);
    }

    /**
     * Downloads and verifies the asset, unpacks it into a folder named after its version under the
     * root, and returns the <code>dw</code> binary inside it.
     */
    public static Path install(HttpClient http, Asset asset, Path root, BooleanSupplier cancelled) throws Exception {
        Files.createDirectories(root);
        // The temporary zip is made inside root rather than the system temp folder, keeping every
        // file of the install in one place.
        Path zip = Files.createTempFile(root, "dw-cli-", ".zip");
        // Extraction goes to a staging folder so a failed unpack never leaves a half-filled
        // version folder.
        Path partial = root.resolve(asset.version() + ".partial");
        try {
            download(http, URI.create(asset.url()), zip, cancelled);
            String actual = sha256(zip);
            if (!actual.equalsIgnoreCase(asset.sha256())) {
                throw new IllegalStateException("The downloaded DataWeave CLI does not match its published"
                        + " checksum (expected " + asset.sha256() + ", got " + actual + "), so it was not installed.");
            }
            // Clears leftovers from an earlier interrupted run so the unpack starts from an empty
            // folder.
            delete(partial);
            unzip(zip, partial);
            Path home = root.resolve(asset.version());
            // Any existing install of this version is removed first so the move finds its target
            // name free.
            delete(home);
            Files.move(partial, home, StandardCopyOption.ATOMIC_MOVE);
            Path dw = home.resolve("bin").resolve(DataWeaveCli.binaryName());
            if (!Files.isRegularFile(dw)) {
                throw new IllegalStateException("The download has no bin/" + DataWeaveCli.binaryName());
            }
            try {
                // The archive's permission bits are not kept by unzip, so the binary is marked
                // executable here.
                Files.setPosixFilePermissions(dw, PosixFilePermissions.fromString("rwxr-xr-x"));
            } catch (UnsupportedOperationException ignored) {
                // Filesystems without POSIX permissions have nothing to set.
            }
            return dw;
        } finally {
            Files.deleteIfExists(zip);
            // After a successful move the staging folder no longer exists and this does nothing;
            // after a failure it removes the partial extraction.
            delete(partial);
        }
    }

    private static void download(HttpClient http, URI uri, Path to, BooleanSupplier cancelled) throws Exception {
        URI target = uri;
        for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
            // Cancellation is checked only between requests; a transfer already in progress runs
            // until it ends or hits the five-minute timeout.
            if (cancelled.getAsBoolean()) {
                throw new CancellationException("Download cancelled");
            }
            HttpRequest request = HttpRequest.newBuilder(target)
                    .timeout(Duration.ofMinutes(5))
                    .GET()
                    .build();
            // Every hop writes its body to the same file, so a redirect's body is overwritten by
            // the next response.
            HttpResponse<Path> response = http.send(request, HttpResponse.BodyHandlers.ofFile(to));
            int status = response.statusCode();
            if (status / 100 == 3) {
                String location = response.headers()
                        .firstValue("Location")
                        .orElseThrow(
                                () -> new IllegalStateException("Redirect without a Location from " + uri.getHost()));
                // Resolved against the current target, so a relative Location works and each hop
                // builds on the last.
                target = target.resolve(location);
                continue;
            }
            if (status != 200) {
                throw new IllegalStateException("Download failed: HTTP " + status + " from " + target.getHost());
            }
            return;
        }
        throw new IllegalStateException("Too many redirects downloading the DataWeave CLI");
    }

    static String sha256(Path file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[65536];
            int n;
            // read returns -1 at the end of the stream, ending the loop.
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
        }
        // HexFormat writes lowercase hex, which is why install compares digests ignoring case.
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Extracts to the root; refuses entries whose path leaves it, since the assets come from a
     * third party.
     */
    static void unzip(Path zip, Path root) throws Exception {
        Path destination = root.toAbsolutePath().normalize();
        Files.createDirectories(destination);
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Normalizing collapses ".." segments, so an entry such as "../x" ends up outside
                // destination and fails the startsWith check.
                Path out = destination.resolve(entry.getName()).normalize();
                if (!out.startsWith(destination)) {
                    throw new IllegalStateException(
                            "The download has an entry outside its folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    // Parent folders are created for every file because an archive need not list
                    // its directories as entries of their own.
                    Files.createDirectories(out.getParent());
                    // Copying from the zip stream reads only the current entry's bytes.
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void delete(Path root) throws Exception {
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(root)) {
            // Reverse order puts every file before the folder holding it, so folders are empty by
            // the time they are deleted.
            for (Path p : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(p);
            }
        }
    }
}
