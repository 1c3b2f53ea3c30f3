package com.syrara.studio.ai.settings;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;

/**
 * The shared settings.properties. Several Studio instances may use it at once, so every read first
 * checks whether the file changed on disk and, if someone else changed it, reports those keys to
 * the callback. Writes go to a temporary file that replaces the old one. Empty values are not
 * stored: an absent key reads as "".
 */
final class SettingsFile implements KeyValues {

    private final Path file;
    private final Consumer<Set<String>> onChange;

    /** What was last read or written, and the file's time and size at that moment. */
    private Map<String, String> values = Map.of();
    private FileTime loadedTime;
    private long loadedSize = -1;

    SettingsFile(Path file, Consumer<Set<String>> onChange) {
        this.file = file;
        this.onChange = onChange;
        try {
            // The first read reports nothing: no one has heard of any value yet.
            reload();
        } catch (IOException e) {
            // Unreadable now: the next read tries again.
        }
    }

    @Override
    public String get(String key) {
        return current().getOrDefault(key, "");
    }

    @Override
    public Map<String, String> all() {
        return Map.copyOf(current());
    }

    @Override
    public Set<String> update(Map<String, String> changes) throws IOException {
        Set<String> external;
        Set<String> changed = new HashSet<>();
        synchronized (this) {
            // Start from what is on disk now, so another instance's saves are kept.
            external = reload();
            Map<String, String> next = new HashMap<>(values);
            for (Map.Entry<String, String> change : changes.entrySet()) {
                String value = change.getValue();
                String before = value == null || value.isEmpty()
                        ? next.remove(change.getKey()) : next.put(change.getKey(), value);
                if (!Objects.equals(before, value == null || value.isEmpty() ? null : value)) {
                    changed.add(change.getKey());
                }
            }
            if (!changed.isEmpty()) {
                write(next);
            }
        }
        report(external);
        return changed;
    }

    /** The values, re-read first if the file changed on disk. */
    private Map<String, String> current() {
        Set<String> external;
        Map<String, String> now;
        synchronized (this) {
            try {
                external = reload();
            } catch (IOException e) {
                // Keep the last values read; a later call retries.
                external = Set.of();
            }
            now = values;
        }
        report(external);
        return now;
    }

    /** Called outside the lock: listeners may read settings or wait for another thread. */
    private void report(Set<String> keys) {
        if (!keys.isEmpty() && onChange != null) {
            onChange.accept(keys);
        }
    }

    /** Re-reads the file if its time or size moved; returns the keys whose values changed. */
    private Set<String> reload() throws IOException {
        FileTime time;
        long size;
        try {
            BasicFileAttributes attributes = Files.readAttributes(file, BasicFileAttributes.class);
            time = attributes.lastModifiedTime();
            size = attributes.size();
        } catch (NoSuchFileException e) {
            time = null;
            size = -1;
        }
        if (Objects.equals(time, loadedTime) && size == loadedSize) {
            return Set.of();
        }
        Map<String, String> read = new HashMap<>();
        if (time != null) {
            Properties properties = new Properties();
            try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                properties.load(in);
            }
            for (String key : properties.stringPropertyNames()) {
                String value = properties.getProperty(key);
                if (!value.isEmpty()) read.put(key, value);
            }
        }
        Set<String> changed = new HashSet<>(read.keySet());
        changed.addAll(values.keySet());
        changed.removeIf(key -> Objects.equals(read.get(key), values.get(key)));
        values = Map.copyOf(read);
        loadedTime = time;
        loadedSize = size;
        return changed;
    }

    private void write(Map<String, String> next) throws IOException {
        Files.createDirectories(file.getParent());
        Properties properties = new Properties();
        properties.putAll(next);
        Path temp = Files.createTempFile(file.getParent(), file.getFileName().toString(), ".tmp");
        try {
            try (Writer out = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
                properties.store(out, "SyraRa Studio AI settings, shared by every workspace");
            }
            try {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            Files.deleteIfExists(temp);
        }
        values = Map.copyOf(next);
        // Remember our own write's stamp, so the next read need not read the file again.
        loadedTime = Files.getLastModifiedTime(file);
        loadedSize = Files.size(file);
    }
}
