/*
 * Test helper: starts the stand-in model server (stubs/model-server) once per test run and builds
 * chat models that reach it the way the plug-in does, through ChatModels and the Custom provider.
 */
package com.syrara.studio.ai.llm;

import com.syrara.studio.ai.settings.AiSettings;
import com.syrara.studio.ai.settings.Provider;
import com.syrara.studio.ai.settings.WireApi;

import dev.langchain4j.model.chat.ChatModel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Path;

public final class ModelStandIn {

	private static String baseUrl;

	private ModelStandIn() {
	}

	/** The server's base URL, e.g. http://127.0.0.1:PORT/v1; started on first use, ended with the JVM. */
	public static synchronized String baseUrl() throws Exception {
		if (baseUrl == null) {
			Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
					"stubs/model-server/ModelServer.java", "--port", "0").redirectError(Redirect.DISCARD).start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
			baseUrl = line.substring(line.indexOf("http"));
		}
		return baseUrl;
	}

	public static ChatModel model(WireApi wire) throws Exception {
		return ChatModels.create(connection(baseUrl(), "stub-strong", wire));
	}

	public static AiSettings.Connection connection(String url, String model, WireApi wire) {
		return new AiSettings.Connection(Provider.CUSTOM, url, model, "test-key", "", "", wire);
	}
}
