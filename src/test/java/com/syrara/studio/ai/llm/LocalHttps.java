/*
 * Test helper: an HTTPS server on this machine with a certificate of its own, trusted the way the
 * user's CA PEM setting trusts a company CA (Network.configure). close() stops it and the trust.
 */
package com.syrara.studio.ai.llm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LocalHttps implements AutoCloseable {

	public final HttpsServer server;

	/** Makes the certificate in {@code dir}; add contexts to {@link #server}, then {@link #start()}. */
	public LocalHttps(Path dir) throws Exception {
		String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
		Path keys = dir.resolve("server.p12");
		Path pem = dir.resolve("server.pem");
		run(keytool, "-genkeypair", "-alias", "server", "-keyalg", "EC", "-dname", "CN=localhost",
				"-ext", "SAN=dns:localhost", "-validity", "2", "-storetype", "PKCS12",
				"-keystore", keys.toString(), "-storepass", "changeit");
		run(keytool, "-exportcert", "-rfc", "-alias", "server", "-keystore", keys.toString(),
				"-storepass", "changeit", "-file", pem.toString());
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (var in = Files.newInputStream(keys)) {
			store.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		managers.init(store, "changeit".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(managers.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		Network.configure(new Network.Trust(true, pem.toString()));
	}

	public LocalHttps start() {
		server.start();
		return this;
	}

	/** host:port, with the name the certificate is for. */
	public String host() {
		return "localhost:" + server.getAddress().getPort();
	}

	@Override
	public void close() {
		Network.configure(null);
		server.stop(0);
	}

	private static void run(String... command) throws Exception {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, process.waitFor(), output);
	}
}
