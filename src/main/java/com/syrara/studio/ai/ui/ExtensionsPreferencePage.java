/*
 * Builds the AI extensions preference page: three checkboxes for checks, hooks and the hosted MCP
 * server, plus one tab per extension kind, a Hooks tab and an MCP tab. The checkboxes are only
 * saved when performOk runs, but switching, creating or deleting a rule, skill or workflow writes
 * to disk immediately. Each kind's tab is built by fill, which lists items per source through
 * Extensions.list and is called again after every create or delete. The project captured in
 * createContents decides whether project items are shown and whether writes and deletes go through
 * the Eclipse workspace or straight to the file system.
 */
package com.syrara.studio.ai.ui;

import com.syrara.studio.ai.extend.Extension;
import com.syrara.studio.ai.extend.Extensions;
import com.syrara.studio.ai.extend.Frontmatter;
import com.syrara.studio.ai.hooks.Hooks;
import com.syrara.studio.ai.llm.Errors;
import com.syrara.studio.ai.llm.Prompts;
import com.syrara.studio.ai.mcp.McpHub;
import com.syrara.studio.ai.mcp.McpServers;
import com.syrara.studio.ai.settings.AiSettings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/** Preference page for the correctness-checks setting, the rules, skills and workflows the AI can use (listed with a switch for each and a button to add one), hooks and MCP servers. */
public class ExtensionsPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

    public static final String ID = "com.syrara.studio.ai.prefs.extensions";
    /**
     * The first character must be a lowercase letter or digit, followed by up to 63 letters,
     * digits or hyphens, so names are 1 to 64 characters long. For example, "release-check"
     * matches and "-check" does not; create lowercases the input first, so "Naming" passes as
     * "naming".
     */
    private static final Pattern NAME = Pattern.compile("[a-z0-9][a-z0-9-]{0,63}");

    /**
     * These three checkboxes are read only by performOk and performDefaults; the extension
     * switches on the tabs save their own changes as soon as they are clicked.
     */
    private Button fixChecks;
    private Button hooksEnabled;
    private Button mcpPlatform;
    /**
     * Set once in createContents and null when there is no active page or nothing is found; fill,
     * write and workspaceResource all depend on it to handle project items.
     */
    private EclipseProject project;

    @Override
    public void init(IWorkbench workbench) {
        setDescription("Rules are sent with every message. Skills are listed, and the AI loads one when a task matches it. "
                + "Workflows run when you type /name in the chat. All three can be empty.");
    }

    @Override
    protected Control createContents(Composite parent) {
        IWorkbenchPage page = activePage();
        // The project is looked up only when the page is built, so selecting another project later
        // does not change what this page shows.
        project = page == null ? null : EclipseProject.find(page);

        Composite body = new Composite(parent, SWT.NONE);
        body.setLayout(new GridLayout(1, false));

        Group enforce = new Group(body, SWT.NONE);
        enforce.setText("Enforces correctness");
        enforce.setLayout(new GridLayout(1, false));
        enforce.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        fixChecks = new Button(enforce, SWT.CHECK);
        fixChecks.setText("Fix check problems before finishing (recommended)");
        // Starts from the stored value; nothing is saved until performOk.
        fixChecks.setSelection(AiSettings.fixChecksBeforeFinishing());
        wrapped(enforce, "When the AI proposes changes and the project checks (Mule XML, connectors, properties, DataWeave) still "
                + "fail on them, the problems go back to the AI, up to twice, before it may finish. If they still fail, the answer "
                + "says so and Accept asks you to confirm.");

        TabFolder tabs = new TabFolder(body, SWT.TOP);
        tabs.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // One tab per Kind in enum order. title, help, example and template use exhaustive switch
        // expressions, so a new Kind will not compile until each of them handles it.
        for (Extension.Kind kind : Extension.Kind.values()) {
            TabItem tab = new TabItem(tabs, SWT.NONE);
            tab.setText(title(kind));
            Composite content = new Composite(tabs, SWT.NONE);
            content.setLayout(new GridLayout(1, false));
            tab.setControl(content);
            fill(content, kind);
        }

        TabItem hooksTab = new TabItem(tabs, SWT.NONE);
        hooksTab.setText("Hooks");
        Composite hooks = new Composite(tabs, SWT.NONE);
        hooks.setLayout(new GridLayout(1, false));
        hooksTab.setControl(hooks);
        hooksEnabled = new Button(hooks, SWT.CHECK);
        hooksEnabled.setText("Run my hooks: commands for UserPromptSubmit, PreToolUse, PostToolUse, Stop and Notification");
        hooksEnabled.setSelection(AiSettings.hooksEnabled());
        Link file = new Link(hooks, SWT.WRAP);
        file.setText("Read from " + Hooks.userFile() + ", in the format Codex and Copilot use for hooks.json. They run on your "
                + "machine with your permissions, and see what the model sees, secrets masked. A PreToolUse hook can block a tool call, "
                + "including use_skill. <a>Open hooks file</a>");
        file.setLayoutData(wide());
        // Opening the link creates the hooks file from a template if it is missing.
        file.addListener(SWT.Selection, e -> openHooksFile());

        TabItem mcpTab = new TabItem(tabs, SWT.NONE);
        mcpTab.setText("MCP servers");
        Composite mcp = new Composite(tabs, SWT.NONE);
        mcp.setLayout(new GridLayout(1, false));
        mcpTab.setControl(mcp);
        fillMcp(mcp);
        return body;
    }

    /* MCP: one flag for the MuleSoft-hosted Platform server and the user's own file of remote servers. */
    private void fillMcp(Composite mcp) {
        wrapped(mcp,
                "The AI looks up the tools it needs with mcp_find_tools and calls them with mcp_call. Tools that only read run "
                        + "when the AI asks. Tools that change something run only in Agent mode, and Studio asks you to allow each "
                        + "call. Your hooks run around every call.");

        mcpPlatform = new Button(mcp, SWT.CHECK);
        mcpPlatform.setText("MuleSoft Platform (hosted by MuleSoft)");
        mcpPlatform.setSelection(AiSettings.mcpPlatformEnabled());
        GridData hosted = new GridData(SWT.FILL, SWT.TOP, true, false);
        hosted.verticalIndent = 8;
        mcpPlatform.setLayoutData(hosted);
        wrapped(mcp, "Your APIs and their instances, policies, governance, monitoring, environments, Exchange assets, agents "
                + "and LLMs. It signs in with Studio's Anypoint login (Preferences > Anypoint Studio > Authentication) and "
                + "follows its region. Nothing is installed: no Node.js, no local server.");

        Link file = new Link(mcp, SWT.WRAP);
        file.setText("Your own remote servers are read from " + mcpFile() + " (\"mcpServers\", as in Cline and Roo-Code; "
                + "Streamable HTTP only). Write a token as ${env:NAME} to keep it out of the file. <a>Open mcp.json</a>");
        GridData more = wide();
        more.verticalIndent = 8;
        file.setLayoutData(more);
        file.addListener(SWT.Selection, e -> openMcpFile());

        Button test = new Button(mcp, SWT.PUSH);
        test.setText("Test connections");
        Label result = new Label(mcp, SWT.WRAP);
        result.setLayoutData(wide());
        // The first summary uses the stored MCP setting, while the Test button uses the checkbox
        // as it is now, so a change that is not yet saved can be tested.
        result.setText(mcpSummary(McpServers.load(mcpFile(), AiSettings.mcpPlatformEnabled())));
        test.addListener(SWT.Selection, e -> {
            McpServers.Loaded current = McpServers.load(mcpFile(), mcpPlatform.getSelection());
            // A one-element array carries the result out of the lambda, because a lambda cannot
            // assign a local variable. showWhile runs the task on the UI thread and returns only
            // after it finishes, so summary[0] is set by the next line.
            final String[] summary = new String[1];
            BusyIndicator.showWhile(getShell().getDisplay(), () -> summary[0] = testMcp(current));
            result.setText(summary[0]);
            // The text can grow by several lines, so the tab is laid out again.
            mcp.layout(true, true);
        });
    }

    private static Path mcpFile() {
        return Extensions.userDir().resolve("mcp.json");
    }

    private static String mcpSummary(McpServers.Loaded loaded) {
        // For example, servers "a" and "b" with one load problem give "On: a, b." followed by the
        // problem on its own line.
        StringBuilder out = new StringBuilder(loaded.servers().isEmpty()
                ? "No MCP servers are on."
                : "On: " + String.join(", ", loaded.servers().stream().map(McpServers.Server::name).toList()) + ".");
        loaded.problems().forEach(problem -> out.append('\n').append(problem));
        return out.toString();
    }

    /* Connect to the enabled servers and report what each offers, splitting read-only from the tools that change something. */
    private static String testMcp(McpServers.Loaded loaded) {
        // With no servers enabled, nothing is contacted and the result is the same text shown when
        // the tab opens.
        if (loaded.servers().isEmpty()) {
            return mcpSummary(loaded);
        }
        McpHub.Listing listing = McpHub.live(loaded, StudioAnypoint::login).tools(null);
        StringBuilder out = new StringBuilder();
        for (McpServers.Server server : loaded.servers()) {
            // Tools are matched to a server by name. A server that returned no tools gets no line
            // of its own; only the problem lists below can mention it.
            List<McpHub.Tool> fromIt = listing.tools().stream().filter(tool -> tool.server().equals(server.name())).toList();
            if (!fromIt.isEmpty()) {
                // For example, 12 tools of which 3 report changes gives "name: 12 tools (3 change
                // something and ask you first)".
                long changing = fromIt.stream().filter(McpHub.Tool::changes).count();
                out.append(server.name()).append(": ").append(fromIt.size()).append(" tools (")
                        .append(changing).append(" change something and ask you first)\n");
            }
        }
        listing.problems().forEach(problem -> out.append(problem).append('\n'));
        loaded.problems().forEach(problem -> out.append(problem).append('\n'));
        // strip removes the last newline; if no server and no problem added a line, the result is
        // empty.
        return out.toString().strip();
    }

    private void openMcpFile() {
        Path target = mcpFile();
        try {
            // The template is written only when the file is missing, so an existing mcp.json is
            // never overwritten.
            if (!Files.exists(target)) {
                Files.createDirectories(target.getParent());
                Files.writeString(target, McpServers.template());
            }
            open(target);
        } catch (IOException e) {
            setErrorMessage("Could not open " + target + ": " + Errors.describe(e));
        }
    }

    @Override
    public boolean performOk() {
        // Any failure while saving keeps the dialog open by returning false and shows the message
        // on the page.
        try {
            AiSettings.saveFixChecksBeforeFinishing(fixChecks.getSelection());
            AiSettings.saveHooksEnabled(hooksEnabled.getSelection());
            AiSettings.saveMcpPlatformEnabled(mcpPlatform.getSelection());
            return true;
        } catch (Exception e) {
            setErrorMessage("Could not save: " + Errors.describe(e));
            return false;
        }
    }

    @Override
    protected void performDefaults() {
        // Only the checkbox states change here, and they are saved on OK; extension files and
        // built-in switches are left as they are.
        fixChecks.setSelection(true);
        hooksEnabled.setSelection(false);
        mcpPlatform.setSelection(false);
        super.performDefaults();
    }

    /* Rebuild one tab: the help text, then per source a heading, its items and a row to add a new one. */
    private void fill(Composite content, Extension.Kind kind) {
        // Removing the old controls first lets create and delete call fill again to rebuild the
        // tab in place.
        for (Control child : content.getChildren()) {
            child.dispose();
        }
        wrapped(content, help(kind));
        Path projectFolder = project == null ? null : project.location();

        for (Extension.Source source : Extension.Source.values()) {
            // Built-in items exist only on the Skills tab; the Rules and Workflows tabs skip that
            // source, including its heading.
            if (source == Extension.Source.BUILT_IN && kind != Extension.Kind.SKILL) {
                continue;
            }
            Label heading = new Label(content, SWT.NONE);
            heading.setText(heading(source));
            heading.setFont(JFaceResources.getBannerFont());
            GridData headingLayout = new GridData(SWT.FILL, SWT.TOP, true, false);
            headingLayout.verticalIndent = 8;
            heading.setLayoutData(headingLayout);

            // Without a project, the Project heading is still shown, followed by a hint in place
            // of a list and an add row.
            if (source == Extension.Source.PROJECT && project == null) {
                wrapped(content, "Select a file of a Mule project in Studio to see and add its " + kind.folder + ".");
                continue;
            }
            // The disabled built-in keys are passed in so each listed built-in item gets its
            // current enabled state.
            List<Extension> items = Extensions.list(kind, source, projectFolder, AiSettings.disabledBuiltIns());
            if (items.isEmpty()) {
                wrapped(content, "None yet.");
            }
            for (Extension item : items) {
                row(content, item);
            }
            // Built-ins cannot be created here, so they get no add row.
            if (source != Extension.Source.BUILT_IN) {
                newRow(content, kind, source, projectFolder);
            }
        }
        // Controls were added after the tab was first laid out, so layout is run again to size and
        // show them.
        content.layout(true, true);
    }

    private void row(Composite content, Extension item) {
        Composite row = new Composite(content, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = 0;
        row.setLayout(layout);
        row.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        Button toggle = new Button(row, SWT.CHECK);
        // Blank descriptions add nothing; others are flattened and cut to 90 characters after an
        // em dash.
        String description = item.description().isBlank() ? "" : " \u2014 " + shorten(item.description());
        toggle.setText((item.kind() == Extension.Kind.WORKFLOW ? "/" : "") + item.name() + description);
        // A null file marks a built-in item, which has no path to show.
        toggle.setToolTipText(item.file() == null ? "Built into the plugin" : item.file().toString());
        toggle.setSelection(item.enabled());
        toggle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Each click is written at once through setEnabled, whether or not the dialog is later
        // cancelled.
        toggle.addListener(SWT.Selection, e -> setEnabled(item, toggle.getSelection()));

        Link actions = new Link(row, SWT.NONE);
        // Built-ins get an empty link, so they cannot be opened or deleted. The href values come
        // back in e.text and are matched in the listener.
        actions.setText(item.file() == null ? "" : "<a href=\"open\">Open</a>   <a href=\"delete\">Delete</a>");
        actions.addListener(SWT.Selection, e -> {
            if ("open".equals(e.text)) {
                open(item.file());
            } else if ("delete".equals(e.text)) {
                delete(item, content);
            }
        });
    }

    private void newRow(Composite content, Extension.Kind kind, Extension.Source source, Path projectFolder) {
        // Only the first folder is used for new items; with no folder, there is no add row.
        List<Path> directories = Extensions.folders(kind, source, projectFolder);
        if (directories.isEmpty()) {
            return;
        }
        Composite row = new Composite(content, SWT.NONE);
        GridLayout layout = new GridLayout(3, false);
        layout.marginHeight = 0;
        row.setLayout(layout);
        row.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        Text name = new Text(row, SWT.BORDER);
        name.setMessage("name, e.g. " + example(kind));
        GridData nameLayout = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        nameLayout.widthHint = 200;
        name.setLayoutData(nameLayout);

        Button add = new Button(row, SWT.PUSH);
        add.setText("+ New " + kind.noun);
        Label where = new Label(row, SWT.NONE);
        where.setText("in " + directories.get(0));

        // The folder and the trimmed name are read when the button is clicked, not when the row is
        // built.
        add.addListener(SWT.Selection, e -> create(kind, source, directories.get(0), name.getText().strip(), content));
    }

    private void create(Extension.Kind kind, Extension.Source source, Path folder, String raw, Composite content) {
        // Locale.ROOT keeps the lowercasing the same in every locale, for example in Turkish,
        // where "I" would otherwise become a dotless i.
        String name = raw.toLowerCase(Locale.ROOT);
        if (!NAME.matcher(name).matches()) {
            setErrorMessage("Use lowercase letters, digits and hyphens for the name, e.g. " + example(kind) + ".");
            return;
        }
        // An earlier error is cleared once the name is valid.
        setErrorMessage(null);
        // A skill is a folder with a SKILL.md inside, so "salesforce-sync" becomes
        // folder/salesforce-sync/SKILL.md. A rule or workflow is a single file, so "naming"
        // becomes folder/naming.md.
        Path file = kind == Extension.Kind.SKILL ? folder.resolve(name).resolve("SKILL.md") : folder.resolve(name + ".md");
        // An existing file is never overwritten; the user must choose another name.
        if (Files.exists(file)) {
            setErrorMessage(file + " already exists.");
            return;
        }
        try {
            write(source, file, template(kind, name));
            // The tab is rebuilt before the editor opens, so the new item is listed straight away.
            fill(content, kind);
            open(file);
        } catch (Exception e) {
            setErrorMessage("Could not create " + file + ": " + Errors.describe(e));
        }
    }

    private void setEnabled(Extension item, boolean enabled) {
        try {
            // Built-ins have no file, so their on or off state is kept in the settings under a key
            // built from their kind and name.
            if (item.source() == Extension.Source.BUILT_IN) {
                AiSettings.saveBuiltInEnabled(Extensions.builtInKey(item.kind(), item.name()), enabled);
                return;
            }
            String text = Files.readString(item.file(), StandardCharsets.UTF_8);
            // Other items record the disabled flag in their own frontmatter, so the whole file is
            // read and written back with only that flag changed.
            write(item.source(), item.file(), Frontmatter.withDisabled(text, !enabled));
        } catch (Exception e) {
            setErrorMessage("Could not change " + item.name() + ": " + Errors.describe(e));
        }
    }

    private void delete(Extension item, Composite content) {
        // Deleting a skill removes its whole folder, including any reference files next to
        // SKILL.md; other kinds remove just their file.
        Path target = item.kind() == Extension.Kind.SKILL ? item.folder() : item.file();
        String what = item.kind() == Extension.Kind.SKILL ? "the skill folder " + target : target.toString();
        if (!MessageDialog.openConfirm(getShell(), "Delete " + item.kind().noun, "Delete " + what + "?")) {
            return;
        }
        try {
            IResource resource = workspaceResource(item.source(), target);
            if (resource != null && resource.exists()) {
                // Project items are deleted through the workspace with force set, so Eclipse sees
                // the change.
                resource.delete(true, null);
            } else {
                try (Stream<Path> walk = Files.walk(target)) {
                    // Sorting in reverse order puts entries inside a folder before the folder
                    // itself, so each folder is already empty when it is deleted. Walking a single
                    // file yields just that file.
                    for (Path path : walk.sorted(Comparator.reverseOrder()).toList()) {
                        Files.delete(path);
                    }
                }
            }
            // The tab is rebuilt so the deleted item disappears from the list.
            fill(content, item.kind());
        } catch (Exception e) {
            setErrorMessage("Could not delete " + target + ": " + Errors.describe(e));
        }
    }

    /* A project file is written through Eclipse so the workspace sees the change; anything else is written directly. */
    private void write(Extension.Source source, Path file, String text) throws Exception {
        // The workspace is used only for a project source with a known project whose folder
        // contains the file; in every other case the file is written directly.
        IProject eclipse = source == Extension.Source.PROJECT && project != null ? project.resource() : null;
        Path folder = project == null ? null : project.location();
        if (eclipse != null && folder != null && file.startsWith(folder)) {
            // The path is made relative to the project folder, with forward slashes even on
            // Windows; for example, folder/rules/naming.md becomes "rules/naming.md".
            WorkspaceWrites.write(eclipse, folder.relativize(file).toString().replace('\\', '/'), text);
            return;
        }
        // Parent folders are created first, so the first skill in a new folder can be written.
        Files.createDirectories(file.getParent());
        Files.writeString(file, text, StandardCharsets.UTF_8);
    }

    private IResource workspaceResource(Extension.Source source, Path path) {
        Path folder = project == null ? null : project.location();
        // Returns null for global or built-in items, when there is no project, or for paths
        // outside the project, so delete falls back to the file system.
        if (source != Extension.Source.PROJECT || folder == null || !path.startsWith(folder)) {
            return null;
        }
        String relative = folder.relativize(path).toString().replace('\\', '/');
        // Whether to get a folder or a file handle depends on what is on disk now, so a skill
        // folder is deleted as a folder.
        return Files.isDirectory(path) ? project.resource().getFolder(relative) : project.resource().getFile(relative);
    }

    private void open(Path file) {
        IWorkbenchPage page = activePage();
        // Does nothing, and shows no error, when there is no workbench page or when given the null
        // file of a built-in.
        if (page == null || file == null) {
            return;
        }
        try {
            // Opening through the file system store also works for global files outside the
            // workspace.
            IDE.openEditorOnFileStore(page, EFS.getLocalFileSystem().getStore(file.toUri()));
        } catch (Exception e) {
            setErrorMessage("Could not open " + file + ": " + Errors.describe(e));
        }
    }

    private void openHooksFile() {
        Path target = Hooks.userFile();
        try {
            // As with mcp.json, a template is written only when the hooks file is missing.
            if (!Files.exists(target)) {
                Files.createDirectories(target.getParent());
                Files.writeString(target, Hooks.template());
            }
            open(target);
        } catch (IOException e) {
            setErrorMessage("Could not open " + target + ": " + Errors.describe(e));
        }
    }

    /**
     * Rules get no frontmatter; skills get name and description in frontmatter; workflows get only
     * a description. The name is put in without escaping, which is why create checks it against
     * NAME first.
     */
    static String template(Extension.Kind kind, String name) {
        return switch (kind) {
            case RULE -> "# " + name + "\n\nOne rule per line. The AI follows these in every chat (turn the file off here to pause it).\n\n"
                    + "- Example: name flows in kebab-case, ending in -flow.\n";
            case SKILL -> "---\nname: " + name + "\ndescription: Use when ... (the AI reads this line to decide when to load the skill)\n---\n\n"
                    + "# " + name + "\n\n1. First step.\n2. Next step.\n\n"
                    + "Put longer reference material in files next to this one, e.g. references/notes.md; the AI reads them only when needed.\n";
            case WORKFLOW -> "---\ndescription: What this workflow does\n---\n\nRun it by typing /" + name
                    + " in the chat, optionally followed by more detail.\n\n1. First step.\n2. Next step.\n";
        };
    }

    private static String title(Extension.Kind kind) {
        return switch (kind) {
            case RULE -> "Rules";
            case SKILL -> "Skills";
            case WORKFLOW -> "Workflows";
        };
    }

    private static String help(Extension.Kind kind) {
        return switch (kind) {
            // Formatted with grouping in the root locale, this gives "16,000" whatever the user's
            // locale.
            case RULE -> "Markdown or text files sent with every message, after AGENTS.md and your instructions. Up to "
                    + String.format(Locale.ROOT, "%,d", Prompts.MAX_RULES) + " characters in all. A project file wins over a global one with the same name.";
            case SKILL -> "A folder with a SKILL.md (name and description in its frontmatter) and any reference files. The AI sees each skill's description "
                    + "and loads the full text with use_skill when a task matches. Skills in .agents/skills, which other agents read too, are included.";
            case WORKFLOW -> "Markdown files you run by typing /name at the start of a message; the file's steps are sent with it. "
                    + "/skill-name asks the AI to use that skill.";
        };
    }

    private static String heading(Extension.Source source) {
        return switch (source) {
            case PROJECT -> "Project (shared through git)";
            case GLOBAL -> "Global (yours, every project)";
            case BUILT_IN -> "Built-in";
        };
    }

    private static String example(Extension.Kind kind) {
        return switch (kind) {
            case RULE -> "naming";
            case SKILL -> "salesforce-sync";
            case WORKFLOW -> "release-check";
        };
    }

    private static String shorten(String description) {
        // Every run of whitespace, newlines included, becomes one space. A 100-character
        // description becomes its first 90 characters plus an ellipsis, 91 in all.
        String flat = description.replaceAll("\\s+", " ").strip();
        return flat.length() > 90 ? flat.substring(0, 90) + "\u2026" : flat;
    }

    private static void wrapped(Composite parent, String text) {
        Label label = new Label(parent, SWT.WRAP);
        label.setText(text);
        label.setLayoutData(wide());
    }

    private static GridData wide() {
        GridData data = new GridData(SWT.FILL, SWT.TOP, true, false);
        // The width hint gives wrapping labels a preferred width, so long help text wraps instead
        // of widening the page.
        data.widthHint = 460;
        return data;
    }

    private static IWorkbenchPage activePage() {
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        // getActiveWorkbenchWindow returns null when there is no active window or when it is
        // called off the UI thread; callers treat the resulting null page as "nothing to open".
        return window == null ? null : window.getActivePage();
    }
}
