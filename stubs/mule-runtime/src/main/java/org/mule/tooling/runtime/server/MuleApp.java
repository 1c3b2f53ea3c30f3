/*
 * Part of the Mule runtime stand-in: a Mule project as the stand-in server and the MUnit stand-in
 * run it. load reads src/main/mule/*.xml (http:listener-config host, port and basePath; flows and
 * sub-flows with their http:listener path and allowedMethods) and resolves ${key} placeholders from
 * src/main/resources/*.properties and *.yaml. run walks a flow's processors in order: set-payload,
 * set-variable, logger, flow-ref, raise-error and ee:transform's set-payload within the plain
 * expression subset of Expressions; other processors pass the event on unchanged. Each processor
 * has the path <flow>/processors/<index>; a processor is a breakpoint when the comment
 * <!-- breakpoint --> comes right before it in the XML.
 */
package org.mule.tooling.runtime.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Comment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class MuleApp {

	/** An http:listener-config. */
	public record ListenerConfig(String name, String host, int port, String basePath) {}

	/** A flow's http:listener. */
	public record Listener(String flow, ListenerConfig config, String path, Set<String> methods) {}

	/** Called before each processor runs, with its path; the debugger stops here. */
	public interface Stops {
		void at(String path, Element processor, Event event) throws InterruptedException;
	}

	/** A Mule error raised while a flow ran. */
	public static final class MuleError extends Exception {
		private static final long serialVersionUID = 1L;
		public final String type;

		public MuleError(String type, String description) {
			super(description);
			this.type = type;
		}
	}

	/** The event a flow runs with. */
	public static final class Event {
		public final String correlationId = UUID.randomUUID().toString();
		public Object payload;
		public String mimeType;
		public Map<String, Object> attributes = new LinkedHashMap<>();
		public final Map<String, Object> vars = new LinkedHashMap<>();
		/** Stop at the next processor, breakpoint or not (the debugger's Next step). */
		public boolean stepping;

		public Map<String, Object> scope() {
			Map<String, Object> scope = new LinkedHashMap<>();
			scope.put("payload", payload);
			scope.put("attributes", attributes);
			scope.put("vars", vars);
			return scope;
		}
	}

	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)\\}");
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss,SSS");

	public final String name;
	public final Path dir;
	public final Map<String, ListenerConfig> configs = new LinkedHashMap<>();
	public final Map<String, Element> flows = new LinkedHashMap<>();
	public final List<Listener> listeners = new ArrayList<>();
	private final Map<String, String> properties = new LinkedHashMap<>();
	private final PrintStream log;

	private MuleApp(String name, Path dir, PrintStream log) {
		this.name = name;
		this.dir = dir;
		this.log = log;
	}

	/** Reads the project's Mule configuration; a file that does not parse fails the load. */
	public static MuleApp load(Path dir, String name, PrintStream log) throws Exception {
		MuleApp app = new MuleApp(name, dir, log);
		app.readProperties(dir.resolve("src/main/resources"));
		List<Element> listenerElements = new ArrayList<>();
		for (Path file : list(dir.resolve("src/main/mule"), ".xml")) {
			Element root;
			try {
				root = parse(file);
			} catch (Exception e) {
				throw new IllegalStateException("Could not parse " + dir.relativize(file) + ": " + e.getMessage(), e);
			}
			for (Element child : children(root)) {
				switch (child.getTagName()) {
					case "http:listener-config" -> {
						Element connection = first(child, "http:listener-connection");
						String port = connection == null ? "8081" : app.resolve(connection.getAttribute("port"));
						app.configs.put(child.getAttribute("name"), new ListenerConfig(child.getAttribute("name"),
								connection == null ? "0.0.0.0" : app.resolve(connection.getAttribute("host")),
								Integer.parseInt(port.strip()), app.resolve(child.getAttribute("basePath"))));
					}
					case "flow", "sub-flow" -> {
						app.flows.put(child.getAttribute("name"), child);
						Element source = children(child).stream().findFirst().orElse(null);
						if (source != null && source.getTagName().equals("http:listener")) listenerElements.add(source);
					}
					default -> { }
				}
			}
		}
		for (Element source : listenerElements) {
			String flow = ((Element) source.getParentNode()).getAttribute("name");
			ListenerConfig config = app.configs.get(source.getAttribute("config-ref"));
			if (config == null) {
				throw new IllegalStateException("Flow '" + flow + "': http:listener config-ref '"
						+ source.getAttribute("config-ref") + "' names no http:listener-config");
			}
			String methods = app.resolve(source.getAttribute("allowedMethods"));
			app.listeners.add(new Listener(flow, config, app.resolve(source.getAttribute("path")),
					methods.isBlank() ? Set.of() : Set.of(methods.toUpperCase(Locale.ROOT).split("\\s*,\\s*"))));
		}
		return app;
	}

	/** Runs a flow or sub-flow by name. */
	public void run(String flow, Event event, Stops stops) throws MuleError, InterruptedException {
		Element element = flows.get(flow);
		if (element == null) throw new MuleError("MULE:ROUTING", "No flow named '" + flow + "'");
		run(processors(element), flow, event, stops);
	}

	/** Runs processors in order, each with the path <flow>/processors/<index>. */
	public void run(List<Element> processors, String flow, Event event, Stops stops) throws MuleError, InterruptedException {
		for (int i = 0; i < processors.size(); i++) {
			Element processor = processors.get(i);
			if (stops != null) stops.at(flow + "/processors/" + i, processor, event);
			process(processor, flow, event, stops);
		}
	}

	private void process(Element processor, String flow, Event event, Stops stops) throws MuleError, InterruptedException {
		switch (processor.getTagName()) {
			case "set-payload" -> {
				event.payload = value(processor.getAttribute("value"), event);
				String mime = processor.getAttribute("mimeType");
				event.mimeType = mime.isBlank() ? null : mime;
			}
			case "set-variable" -> event.vars.put(processor.getAttribute("variableName"), value(processor.getAttribute("value"), event));
			case "remove-variable" -> event.vars.remove(processor.getAttribute("variableName"));
			case "logger" -> {
				String level = processor.getAttribute("level").isBlank() ? "INFO" : processor.getAttribute("level");
				Object message = processor.hasAttribute("message") ? value(processor.getAttribute("message"), event) : event.payload;
				log(level, "[" + name + "]." + flow, "org.mule.runtime.core.internal.processor.LoggerMessageProcessor: "
						+ Expressions.text(message));
			}
			case "flow-ref" -> run(processor.getAttribute("name"), event, stops);
			case "raise-error" -> throw new MuleError(resolve(processor.getAttribute("type")), resolve(processor.getAttribute("description")));
			case "ee:transform" -> {
				Element message = first(processor, "ee:message");
				Element script = message == null ? null : first(message, "ee:set-payload");
				if (script != null) {
					try {
						event.payload = Expressions.eval(script.getTextContent(), event.scope());
					} catch (RuntimeException unsupported) {
						log("WARN", "[" + name + "]." + flow, "ee:transform left the payload as it was: " + unsupported.getMessage());
					}
				}
			}
			default -> { }
		}
	}

	/** An attribute value: an expression is evaluated, literal text is kept with its placeholders resolved. */
	public Object value(String value, Event event) throws MuleError {
		if (!Expressions.isExpression(value)) return resolve(value);
		try {
			return Expressions.eval(value, event.scope());
		} catch (RuntimeException e) {
			throw new MuleError("MULE:EXPRESSION", e.getMessage());
		}
	}

	/** The processors of a flow: its children but the source and the error handler. */
	public static List<Element> processors(Element flow) {
		List<Element> out = new ArrayList<>();
		for (Element child : children(flow)) {
			String tag = child.getTagName();
			if (tag.equals("http:listener") || tag.equals("scheduler") || tag.equals("error-handler")) continue;
			out.add(child);
		}
		return out;
	}

	/** Whether the comment <!-- breakpoint --> comes right before the processor. */
	public static boolean breakpoint(Element processor) {
		for (Node node = processor.getPreviousSibling(); node != null; node = node.getPreviousSibling()) {
			if (node instanceof Comment comment) return comment.getData().strip().equalsIgnoreCase("breakpoint");
			if (node.getNodeType() != Node.TEXT_NODE || !node.getTextContent().isBlank()) return false;
		}
		return false;
	}

	public String resolve(String text) {
		Matcher m = PLACEHOLDER.matcher(text);
		StringBuilder out = new StringBuilder();
		while (m.find()) m.appendReplacement(out, Matcher.quoteReplacement(properties.getOrDefault(m.group(1), m.group())));
		m.appendTail(out);
		return out.toString();
	}

	public void log(String level, String where, String message) {
		log.println(String.format("%-5s %s [%s] %s", level, LocalDateTime.now().format(TIME), where, message));
	}

	private void readProperties(Path resources) throws IOException {
		for (Path file : list(resources, ".properties")) {
			Properties p = new Properties();
			try (InputStream in = Files.newInputStream(file)) {
				p.load(in);
			}
			p.forEach((k, v) -> properties.put(k.toString(), v.toString()));
		}
		for (Path file : list(resources, ".yaml")) {
			// Nested keys "a:\n  b: v" give a.b = v.
			List<String> keys = new ArrayList<>();
			List<Integer> indents = new ArrayList<>();
			for (String line : Files.readAllLines(file)) {
				if (line.isBlank() || line.strip().startsWith("#") || !line.contains(":")) continue;
				int indent = line.length() - line.stripLeading().length();
				while (!indents.isEmpty() && indents.get(indents.size() - 1) >= indent) {
					indents.remove(indents.size() - 1);
					keys.remove(keys.size() - 1);
				}
				String key = line.strip().substring(0, line.strip().indexOf(':')).strip();
				String value = line.strip().substring(line.strip().indexOf(':') + 1).strip();
				if (value.isEmpty()) {
					keys.add(key);
					indents.add(indent);
				} else {
					properties.put(String.join(".", Stream.concat(keys.stream(), Stream.of(key)).toList()),
							value.replaceAll("^[\"']|[\"']$", ""));
				}
			}
		}
	}

	public static Element parse(Path file) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(false);
		return factory.newDocumentBuilder().parse(file.toFile()).getDocumentElement();
	}

	public static List<Element> children(Element parent) {
		List<Element> out = new ArrayList<>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element e) out.add(e);
		}
		return out;
	}

	public static Element first(Element parent, String tag) {
		return children(parent).stream().filter(e -> e.getTagName().equals(tag)).findFirst().orElse(null);
	}

	private static List<Path> list(Path folder, String suffix) throws IOException {
		if (!Files.isDirectory(folder)) return List.of();
		try (Stream<Path> files = Files.walk(folder)) {
			return files.filter(p -> p.toString().endsWith(suffix)).sorted().toList();
		}
	}
}
