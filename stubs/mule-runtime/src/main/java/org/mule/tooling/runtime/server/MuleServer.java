/*
 * Part of the Mule runtime stand-in: the process a Mule launch starts, run with the workbench's own
 * java on this bundle's jar:
 *   java -cp mule-runtime.jar org.mule.tooling.runtime.server.MuleServer <project dir> <app> [debug port]
 * It deploys the project (MuleApp), serves each flow's http:listener path on its config's port and
 * answers with the payload the flow ends with (its set-payload value, else the request body), and
 * logs as a Mule server does: "Started app '<app>'" and the APPLICATION status table, or "Failed to
 * deploy artifact [<app>]". It runs until the launch is terminated.
 *
 * With a debug port it listens there on loopback for the debugger stand-in, one line a message:
 * when a request reaches a processor with a breakpoint (MuleApp.breakpoint) or the client asked
 * for the next step, it sends "ARRIVED {json}" (app, correlationId, path, identifier, the
 * processor's XML attributes as fields, and the event's payload, attributes and vars) and waits for
 * "RESUME" or "NEXT". Without a connected client nothing stops.
 */
package org.mule.tooling.runtime.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public final class MuleServer {

	private static final String LINE = "**********************************************************************";

	public static void main(String[] args) throws Exception {
		Path dir = Path.of(args[0]);
		String name = args[1];
		Debugger debugger = args.length > 2 ? new Debugger(Integer.parseInt(args[2]), name) : null;
		System.out.println(LINE);
		System.out.println("* Mule Runtime (stand-in) starting app '" + name + "'" + (debugger == null ? "" : " in debug mode"));
		System.out.println(LINE);
		MuleApp app;
		List<HttpServer> servers = new ArrayList<>();
		try {
			app = MuleApp.load(dir, name, System.out);
			Map<String, List<MuleApp.Listener>> byPort = new LinkedHashMap<>();
			for (MuleApp.Listener listener : app.listeners) {
				byPort.computeIfAbsent(listener.config().host() + ":" + listener.config().port(), k -> new ArrayList<>()).add(listener);
			}
			for (List<MuleApp.Listener> listeners : byPort.values()) {
				MuleApp.ListenerConfig config = listeners.get(0).config();
				HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(config.host()), config.port()), 50);
				server.createContext("/", exchange -> serve(app, listeners, exchange, debugger));
				server.setExecutor(Executors.newCachedThreadPool());
				server.start();
				servers.add(server);
				app.log("INFO", "main", "Listening for requests on http://" + config.host() + ":" + config.port()
						+ (config.basePath().isBlank() ? "" : config.basePath()) + " (" + config.name() + ")");
			}
		} catch (Exception e) {
			servers.forEach(s -> s.stop(0));
			System.out.println("ERROR " + e.getClass().getName() + ": " + e.getMessage());
			System.out.println("Failed to deploy artifact [" + name + "]");
			status(name, "FAILED");
			Thread.currentThread().join();
			return;
		}
		System.out.println("INFO  Started app '" + name + "'");
		status(name, "DEPLOYED");
		Thread.currentThread().join();
	}

	private static void status(String app, String status) {
		System.out.println(LINE);
		System.out.println("*              - - + APPLICATION + - -            *       - - + STATUS + - -      *");
		System.out.println(LINE);
		System.out.println(String.format("* %-47s * %-29s *", app, status));
		System.out.println(LINE);
	}

	private static void serve(MuleApp app, List<MuleApp.Listener> listeners, HttpExchange exchange, Debugger debugger)
			throws IOException {
		try (exchange) {
			String path = exchange.getRequestURI().getPath();
			String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
			MuleApp.Listener found = null;
			Map<String, Object> uriParams = null;
			for (MuleApp.Listener listener : listeners) {
				uriParams = match(listener.config().basePath() + "/" + listener.path(), path);
				if (uriParams != null) {
					found = listener;
					break;
				}
			}
			if (found == null) {
				respond(exchange, 404, "text/plain", "No listener for endpoint: " + path);
				return;
			}
			if (!found.methods().isEmpty() && !found.methods().contains(method)) {
				respond(exchange, 405, "text/plain", "Method not allowed for endpoint: " + path);
				return;
			}
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			MuleApp.Event event = new MuleApp.Event();
			event.payload = body;
			event.mimeType = type;
			if (type != null && type.contains("json") && !body.isBlank()) {
				try {
					event.payload = Json.parse(body);
				} catch (IllegalArgumentException notJson) {
					// left as text
				}
			}
			event.attributes = attributes(exchange, found, uriParams);
			try {
				app.run(found.flow(), event, debugger);
			} catch (MuleApp.MuleError e) {
				app.log("ERROR", "[" + app.name + "]." + found.flow(), "Message: " + e.getMessage() + "\nError type: " + e.type
						+ "\nFlowStack: at " + found.flow());
				respond(exchange, 500, "text/plain", e.getMessage());
				return;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
			Object status = event.vars.get("httpStatus");
			String mime = event.mimeType != null ? event.mimeType
					: event.payload instanceof Map || event.payload instanceof List ? "application/json" : "text/plain";
			respond(exchange, status == null ? 200 : Integer.parseInt(status.toString()), mime,
					event.payload == null ? "" : Expressions.text(event.payload));
		}
	}

	private static void respond(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		}
	}

	/** The URI parameters when the listener path (with {param} and a trailing *) matches, else null. */
	static Map<String, Object> match(String pattern, String path) {
		String[] want = pattern.replaceAll("/+", "/").replaceAll("^/|/$", "").split("/");
		String[] got = path.replaceAll("/+", "/").replaceAll("^/|/$", "").split("/");
		Map<String, Object> params = new LinkedHashMap<>();
		for (int i = 0; i < want.length; i++) {
			if (want[i].equals("*")) return params;
			if (i >= got.length) return want[i].isEmpty() && got.length == 1 && got[0].isEmpty() ? params : null;
			if (want[i].startsWith("{") && want[i].endsWith("}")) {
				params.put(want[i].substring(1, want[i].length() - 1), URLDecoder.decode(got[i], StandardCharsets.UTF_8));
			} else if (!want[i].equals(got[i])) {
				return null;
			}
		}
		return want.length == got.length ? params : null;
	}

	private static Map<String, Object> attributes(HttpExchange exchange, MuleApp.Listener listener, Map<String, Object> uriParams) {
		Map<String, Object> query = new LinkedHashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		Map<String, Object> headers = new LinkedHashMap<>();
		exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(Locale.ROOT), String.join(", ", v)));
		Map<String, Object> attributes = new LinkedHashMap<>();
		attributes.put("method", exchange.getRequestMethod());
		attributes.put("requestPath", exchange.getRequestURI().getPath());
		attributes.put("requestUri", exchange.getRequestURI().toString());
		attributes.put("listenerPath", listener.config().basePath() + listener.path());
		attributes.put("queryString", raw == null ? "" : raw);
		attributes.put("queryParams", query);
		attributes.put("uriParams", uriParams);
		attributes.put("headers", headers);
		attributes.put("remoteAddress", String.valueOf(exchange.getRemoteAddress()));
		attributes.put("scheme", "http");
		attributes.put("version", exchange.getProtocol());
		return attributes;
	}

	/** The debug connection: a loopback port the debugger stand-in connects to. */
	static final class Debugger implements MuleApp.Stops {

		private final String app;
		private final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
		private volatile PrintWriter client;

		Debugger(int port, String app) throws IOException {
			this.app = app;
			ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
			Thread accept = new Thread(() -> {
				while (true) {
					try (Socket socket = server.accept()) {
						BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
						client = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
						System.out.println("INFO  Debugger connected");
						for (String line; (line = in.readLine()) != null;) commands.add(line.strip());
					} catch (IOException e) {
						// the client went away: wait for the next one
					}
					client = null;
					commands.add("RESUME");
				}
			}, "debugger");
			accept.setDaemon(true);
			accept.start();
		}

		@Override
		public synchronized void at(String path, Element processor, MuleApp.Event event) throws InterruptedException {
			PrintWriter out = client;
			if (out == null || !(event.stepping || MuleApp.breakpoint(processor))) return;
			commands.clear();
			Map<String, Object> fields = new LinkedHashMap<>();
			NamedNodeMap attributes = processor.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++) {
				fields.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
			}
			Map<String, Object> message = new LinkedHashMap<>();
			message.put("app", app);
			message.put("correlationId", event.correlationId);
			message.put("path", path);
			message.put("identifier", processor.getTagName());
			message.put("fields", fields);
			message.put("event", event.scope());
			out.println("ARRIVED " + Json.write(message));
			String command = commands.take();
			event.stepping = command.equals("NEXT");
		}
	}
}
