/*
 * Exercises the connector_reference tool of MuleProject on the sample project, whose pom declares
 * a Database connector, an HTTP connector and MUnit tools. An empty component lists the pom's
 * connectors, a prefix lists that connector's components by kind, and prefix:name describes one
 * component's parameters and errors. The other tests cover unknown names, a pom changed through
 * staged edits, an unresolved groupId and a models folder with nothing in it.
 */
package com.syrara.studio.ai.connector;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConnectorReferenceTest {

    @TempDir
    Path temp;

    @Test
    void looksUpTheConnectorsOfThePomInTheRepository() throws Exception {
        MuleProject project = new MuleProject(temp);
        // An empty component name asks for the list rather than one component.
        String listed = project.call("connector_reference", "{\"component\":\"\"}");
        String connector = project.call("connector_reference", "{\"component\":\"db\"}");
        String select = project.call("connector_reference", "{\"component\":\"db:select\"}");
        // Only db has a cached model here, so the HTTP connector appears by its Maven coordinates
        // with a note instead of a prefix.
        assertAll(
                () -> assertTrue(listed.contains("- db: Database 1.14.0, http://www.mulesoft.org/schema/mule/db"), listed),
                () -> assertTrue(listed.contains("org.mule.connectors:mule-http-connector:1.7.3: no cached model"), listed),
                () -> assertTrue(connector.contains("operation:\n- db:select (in db:config): Selects data from a database.\n"), connector),
                () -> assertTrue(connector.contains("connection:\n- db:generic-connection (in db:config)"), connector),
                () -> assertTrue(select.contains("- sql: attribute, required. The SQL query.\n"), select),
                () -> assertTrue(select.contains("- fetchSize: attribute, default 10, no expressions\n"), select),
                () -> assertTrue(select.contains("- queryType: attribute, one of SELECT | CALL\n"), select),
                () -> assertTrue(select.endsWith("Errors: DB:CONNECTIVITY, DB:QUERY_EXECUTION"), select));
    }

    @Test
    void unknownNamesListTheValidOnes() throws Exception {
        MuleProject project = new MuleProject(temp);
        // An unknown component under a known prefix, and a prefix with no model, each answer with
        // an ERROR line naming what does exist.
        String element = project.call("connector_reference", "{\"component\":\"db:selekt\"}");
        String prefix = project.call("connector_reference", "{\"component\":\"http\"}");
        assertAll(
                () -> assertTrue(element.startsWith("ERROR: ") && element.contains("components are: config, generic-connection, select."), element),
                () -> assertTrue(prefix.startsWith("ERROR: ") && prefix.contains("Prefixes with models: db."), prefix));
    }

    @Test
    void aProposedVersionWithoutCachedModelIsNotGuessed() throws Exception {
        MuleProject project = new MuleProject(temp);
        String pom = project.read("pom.xml");
        // Stages a version bump in the pom without writing it; the tool answers from the staged
        // text, so 1.15.0 is looked up and the model of 1.14.0 is not used in its place.
        project.changes.stage("pom.xml", pom, pom.replace("<db.version>1.14.0</db.version>", "<db.version>1.15.0</db.version>"));
        String listed = project.call("connector_reference", "{}");
        assertTrue(listed.contains("org.mule.connectors:mule-db-connector:1.15.0: no cached model"), listed);
        assertTrue(project.call("connector_reference", "{\"component\":\"db\"}").startsWith("ERROR: "));
    }

    @Test
    void aGroupInheritedFromTheParentLeavesOnlyThatConnectorUnresolved() throws Exception {
        MuleProject project = new MuleProject(temp);
        String pom = project.read("pom.xml");
        // Drops the project's own groupId and makes MUnit tools inherit it through
        // ${project.groupId}, which then cannot be resolved; db, with its own group, must still
        // resolve, and check_project must not fail as a whole.
        project.changes.stage("pom.xml", pom, pom.replace("<groupId>com.example</groupId>", "")
                .replace("<groupId>com.mulesoft.munit</groupId>", "<groupId>${project.groupId}</groupId>"));
        String listed = project.call("connector_reference", "{}");
        String checked = project.call("check_project", "{}");
        assertAll(
                () -> assertTrue(listed.contains("- db: Database 1.14.0") && listed.contains("?:munit-tools:3.1.0: no cached model"), listed),
                () -> assertTrue(!checked.startsWith("ERROR"), checked));
    }

    @Test
    void saysSoWhenStudioHasNoModels() throws Exception {
        Path empty = Files.createDirectories(temp.resolve("empty/.mule/plugins-tmp/repository/studio"));
        // Points the project at a models folder whose studio directory is empty.
        MuleProject project = new MuleProject(temp).models(empty.getParent());
        String answer = project.call("connector_reference", "{\"component\":\"db\"}");
        assertTrue(answer.startsWith("Connector models are not available"), answer);
    }
}
