package com.syrara.studio.ai.exchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsServer;
import com.syrara.studio.ai.llm.LocalHttps;

import dev.langchain4j.agent.tool.ToolExecutionRequest;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
        LocalHttps https = new LocalHttps(temp);
        HttpsServer exchange = https.server;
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
        https.start();
        ExchangeTools.clearCache();
        try {
            ExchangeSearch.Login login = new ExchangeSearch.Login("https://" + https.host() + "/",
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
            https.close();
            ExchangeTools.clearCache();
        }
    }
}
