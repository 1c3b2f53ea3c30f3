package com.syrara.studio.ai.exchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.syrara.studio.ai.llm.Network;

import dev.langchain4j.agent.tool.ToolExecutionRequest;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** search_connectors against an Exchange on this machine, signed in as the Studio login gives it. */
class ExchangeToolsTest {

    @TempDir
    Path temp;

    @Test
    void searchConnectorsAsksTheSignedInExchangeWithItsTokenAndRanksTheMatches() throws Exception {
        // An Exchange over HTTPS with a certificate of its own, trusted the way the user's PEM
        // setting trusts a company CA; the login's base URL points at it.
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        Path keys = temp.resolve("exchange.p12");
        Path pem = temp.resolve("exchange.pem");
        run(keytool, "-genkeypair", "-alias", "exchange", "-keyalg", "EC", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", keys.toString(), "-storepass", "changeit");
        run(keytool, "-exportcert", "-rfc", "-alias", "exchange", "-keystore", keys.toString(),
                "-storepass", "changeit", "-file", pem.toString());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (var in = Files.newInputStream(keys)) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(store, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer exchange = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        exchange.setHttpsConfigurator(new HttpsConfigurator(tls));
        List<String> seen = new CopyOnWriteArrayList<>();
        exchange.createContext("/exchange/api/v2/assets/search", ex -> {
            seen.add(ex.getRequestHeaders().getFirst("Authorization") + " " + ex.getRequestURI().getRawQuery());
            byte[] body = """
                    [{"groupId":"com.mulesoft.connectors","assetId":"mule4-salesforce-composite-connector","version":"2.18.1","name":"Salesforce Composite Connector - Mule 4","description":"Batches Salesforce operations.","type":"extension"},
                     {"groupId":"com.mulesoft.connectors","assetId":"mule-salesforce-connector","version":"10.22.3","name":"Salesforce Connector - Mule 4","description":"Old release.","type":"extension"},
                     {"groupId":"com.mulesoft.connectors","assetId":"mule-salesforce-connector","version":"11.1.0","name":"Salesforce Connector - Mule 4","description":"Connects Mule apps to Salesforce.","type":"extension"},
                     {"groupId":"com.mulesoft.connectors","assetId":"mule-salesforce-connector","version":"11.2.0-SNAPSHOT","name":"Salesforce Connector - Mule 4","description":"Snapshot.","type":"extension"}]
                    """.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        exchange.start();
        Network.configure(new Network.Trust(true, pem.toString()));
        ExchangeTools.clearCache();
        try {
            ExchangeSearch.Login login = new ExchangeSearch.Login("https://localhost:" + exchange.getAddress().getPort() + "/",
                    "login-token", "org-1", "Stand-in Organization");
            String out = new ExchangeTools(ExchangeSearch.live(() -> login), null).execute(ToolExecutionRequest.builder()
                    .id("1").name(ExchangeTools.SEARCH).arguments("{\"term\":\"Salesforce\"}").build());
            assertEquals(List.of("Bearer login-token search=Salesforce&types=extension&limit=40"), seen);
            assertTrue(out.startsWith("EXCHANGE CONNECTORS for \"Salesforce\" (searched Exchange as Stand-in Organization"
                    + " (Studio's Anypoint login), with public assets):\n"
                    + "1. Salesforce Connector - Mule 4 — com.mulesoft.connectors:mule-salesforce-connector:11.1.0\n"
                    + "   Connects Mule apps to Salesforce.\n"
                    + "2. Salesforce Composite Connector - Mule 4 — com.mulesoft.connectors:mule4-salesforce-composite-connector:2.18.1\n"), out);
            assertTrue(out.contains("<artifactId>mule-salesforce-connector</artifactId>\n  <version>11.1.0</version>"), out);
        } finally {
            Network.configure(null);
            ExchangeTools.clearCache();
            exchange.stop(0);
        }
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), output);
    }
}
