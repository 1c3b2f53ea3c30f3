/*
 * Stand-in for the Mule debugger client: the connection to a Mule server stand-in started in debug
 * mode (see org.mule.tooling.runtime.server.MuleServer). It reads the server's ARRIVED messages and
 * posts them on the debugger service's bus; resume and nextStep release the message. executeScript
 * evaluates the plain expression subset of the runtime stand-in (a field path into payload,
 * attributes and vars, literals, typeOf, sizeOf, isEmpty, == and !=) against the stopped message
 * and answers as JSON; loadInnerFields answers the field at an accessor with its children.
 */
package com.mulesoft.mule.debugger.client;

import com.mulesoft.mule.debugger.response.MuleMessageInfo;
import com.mulesoft.mule.debugger.response.ObjectFieldDefinition;
import com.mulesoft.mule.debugger.response.ScriptResultInfo;
import com.mulesoft.mule.debugger.response.callback.IDebuggerResponseCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.Consumer;

import org.mule.tooling.runtime.server.Expressions;
import org.mule.tooling.runtime.server.Json;

public final class MuleDebuggerClient {

	private final Socket socket;
	private final PrintWriter out;
	private volatile MuleMessageInfo current;

	public MuleDebuggerClient(Socket socket) throws IOException {
		this.socket = socket;
		this.out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
	}

	/** Reads the server's messages until the connection ends. */
	@SuppressWarnings("unchecked")
	public void read(Consumer<MuleMessageInfo> arrived) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			if (line.startsWith("ARRIVED ")) {
				current = new MuleMessageInfo((Map<String, Object>) Json.parse(line.substring(8)));
				arrived.accept(current);
			}
		}
	}

	public MuleMessageInfo current() {
		return current;
	}

	public void resume() {
		current = null;
		out.println("RESUME");
	}

	public void nextStep() {
		current = null;
		out.println("NEXT");
	}

	public void close() throws IOException {
		socket.close();
	}

	public void executeScript(String script, MuleMessageInfo.MuleMessageInfoId id, IDebuggerResponseCallback callback) {
		MuleMessageInfo stopped = stopped(id, callback);
		if (stopped == null) return;
		try {
			Object value = Expressions.eval(script, stopped.event());
			callback.onScriptEvaluation(new ScriptResultInfo(
					new ObjectFieldDefinition("result", value == null ? "null" : value.getClass().getName(), Json.write(value), null),
					"application/json"));
		} catch (RuntimeException e) {
			callback.onScriptEvaluationException(new Exception(e.getMessage(), e));
		}
	}

	public void loadInnerFields(String path, MuleMessageInfo.MuleMessageInfoId id, IDebuggerResponseCallback callback) {
		MuleMessageInfo stopped = stopped(id, callback);
		if (stopped == null) return;
		try {
			String name = path.substring(Math.max(path.lastIndexOf('.'), path.lastIndexOf('[')) + 1).replaceAll("[\"\\]]", "");
			callback.onInnerFieldsLoaded(ObjectFieldDefinition.of(name, path, Expressions.eval(path, stopped.event()), 1));
		} catch (RuntimeException e) {
			callback.onError(e.getMessage());
		}
	}

	private MuleMessageInfo stopped(MuleMessageInfo.MuleMessageInfoId id, IDebuggerResponseCallback callback) {
		MuleMessageInfo stopped = current;
		if (stopped == null || stopped.getMuleMessageInfoId() != id) {
			callback.onError("The message is no longer stopped at a processor.");
			return null;
		}
		return stopped;
	}
}
