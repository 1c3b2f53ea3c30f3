/*
 * Test data: a copy of the small Mule project under src/test/resources/mule-project, inside a
 * workspace whose .mule/plugins-tmp/repository is a copy of the stand-in host's
 * stubs/mule-core/repository (one cached connector, Database 1.14.0, model and schema), read
 * through ProjectFiles as the workbench would.
 */
package com.syrara.studio.ai.connector;

import com.syrara.studio.ai.edit.ChangeSet;
import com.syrara.studio.ai.edit.ProjectFiles;
import com.syrara.studio.ai.edit.ProjectTools;

import dev.langchain4j.agent.tool.ToolExecutionRequest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

/**
 * Each instance owns a separate copy inside the test's temp folder, so tests may write into root
 * freely. changes is the same ChangeSet handed to the ProjectTools that call builds, so edits
 * staged on it reach the tool calls.
 */
public final class MuleProject implements ProjectFiles {

    public final Path workspace;
    public final Path root;
    public final ChangeSet changes = new ChangeSet();
    private Path models;
    /**
     * Built on the first call and then reused, so all calls in one test share one ProjectTools.
     */
    private ProjectTools tools;

    public MuleProject(Path temp) throws Exception {
        workspace = temp;
        root = temp.resolve("orders");
        // Path.of(URI) needs the resources as plain files on disk, as they are when tests run from
        // the build output folder.
        copy(Path.of(MuleProject.class.getResource("/mule-project").toURI()), root);
        models = temp.resolve(".mule/plugins-tmp/repository");
        // A relative path resolved against the working directory, so tests must run from the
        // folder that holds stubs.
        copy(Path.of("stubs/mule-core/repository"), models);
    }

    /** Points the project at another connector model folder. */
    public MuleProject models(Path folder) {
        // Returns this, so the call can be chained onto the constructor.
        models = folder;
        return this;
    }

    public MuleProject write(String path, String content) throws IOException {
        // Writes straight to disk rather than staging in changes, so read sees the text as saved
        // content; an existing file is overwritten.
        Path file = root.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
        return this;
    }

    /** Runs one tool call the way the chat loop does. */
    public String call(String tool, String arguments) {
        if (tools == null) {
            tools = new ProjectTools(this, changes);
        }
        return tools.execute(ToolExecutionRequest.builder().id("1").name(tool).arguments(arguments).build());
    }

    @Override
    public String name() {
        return "orders";
    }

    @Override
    public String read(String path) throws Exception {
        Path file = root.resolve(path);
        // A missing file or a folder gives null instead of an exception; the missing-file case in
        // ProjectFileToolsTest goes through this.
        return Files.isRegularFile(file) ? Files.readString(file) : null;
    }

    @Override
    public List<String> list(String path, int limit) throws Exception {
        // An empty path lists the whole project.
        Path folder = path.isEmpty() ? root : root.resolve(path);
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        try (Stream<Path> walk = Files.walk(folder)) {
            // Paths are relative to root rather than to folder, and backslashes become '/', so
            // Windows gives the same strings. Sorting comes before the limit, so a limit of 2
            // keeps the first two paths in alphabetical order.
            return walk.filter(Files::isRegularFile).map(file -> root.relativize(file).toString().replace('\\', '/'))
                    .sorted().limit(limit).toList();
        }
    }

    @Override
    public Path connectorModels() {
        return models;
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> walk = Files.walk(from)) {
            for (Path source : walk.toList()) {
                // Resolving the string form of the relative path works even when from and to
                // belong to different file system providers.
                Path target = to.resolve(from.relativize(source).toString());
                // Files.walk yields a folder before its contents, so each folder exists before
                // files are copied into it. Files.copy fails on an existing target, so the
                // destination must start empty.
                if (Files.isDirectory(source)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(source, target);
                }
            }
        }
    }
}
