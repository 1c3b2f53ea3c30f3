/*
 * Runs the check_project tool of MuleProject against a sample project in a temporary folder and
 * asserts on the text it answers. Each test first edits some of the sample's files so that certain
 * problems, or none, are present, then looks for the exact sentences the tool gives. MunitSchemas
 * keeps the folders it searches as static state, so the one test that points it at a repository is
 * undone after every test.
 */
package com.syrara.studio.ai.check;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrara.studio.ai.connector.MuleProject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CheckProjectTest {

    @TempDir
    Path temp;

    @AfterEach
    void noMunitSchemas() {
        // With an empty list, later tests validate suites without any MUnit tools schema,
        // whichever test ran before.
        MunitSchemas.searchIn(List.of());
    }

    @Test
    void aCleanProjectPasses() throws Exception {
        String answer = new MuleProject(temp).call("check_project", "{}");
        assertTrue(answer.startsWith("No problems found."), answer);
    }

    @Test
    void aWindowsPathInThePropertiesHidesNoKey() throws Exception {
        MuleProject project = new MuleProject(temp);
        // The appended line carries backslashes, which properties syntax reads as escapes; the
        // check must still find every key it looks for and answer with no problems.
        project.write("src/main/resources/config.properties",
                project.read("src/main/resources/config.properties") + "\nlog.dir=C:\\users\\orders\\logs\n");
        String answer = project.call("check_project", "{}");
        assertTrue(answer.startsWith("No problems found."), answer);
    }

    @Test
    void reportsTheProblemsOfABrokenProject() throws Exception {
        MuleProject project = new MuleProject(temp);
        String flow = project.read("src/main/mule/orders.xml");
        project.write("src/main/mule/orders.xml", flow
                .replace("<db:generic-connection url=\"${db.url}\"/>", "<db:pooled-connection/>")
                .replace("<logger message=\"#[payload]\"/>", "<db:selekt config-ref=\"ordersDb\"/>"));
        String suite = project.read("src/test/munit/orders-test-suite.xml");
        project.write("src/test/munit/orders-test-suite.xml",
                suite.replace("value=\"#[[]]\"", "value=\"#[{id: 1}]\" mediaType=\"application/json\""));
        // A suite file holding only the mule root, so it lacks munit:config.
        project.write("src/test/munit/empty-suite.xml", "<mule xmlns=\"http://www.mulesoft.org/schema/mule/core\"/>");
        String types = project.read("src/main/resources/application-types.xml");
        // Renames the payload's type to orders, which no types:type declares.
        project.write("src/main/resources/application-types.xml", types.replace("type=\"order\"/>", "type=\"orders\"/>"));
        String answer = project.call("check_project", "{}");
        // assertAll runs all five checks, so one failure does not hide the others.
        assertAll(
                () -> assertTrue(answer.contains("src/main/mule/orders.xml line 10: schema: Invalid content was found starting "
                        + "with element 'db:pooled-connection'. Look up what this element allows with connector_reference."), answer),
                () -> assertTrue(answer.contains("orders.xml line 14: <db:selekt> is not an operation, source or scope of "
                        + "Database 1.14.0."), answer),
                () -> assertTrue(answer.contains("orders-test-suite.xml line 14: munit-tools:payload value is a DataWeave object"), answer),
                () -> assertTrue(answer.contains("empty-suite.xml line 1: an MUnit suite needs a <munit:config> element."), answer),
                () -> assertTrue(answer.contains("<types:payload type=\"orders\"> names no <types:type>"), answer));
    }

    @Test
    void munitSuitesAreValidatedAgainstTheToolsSchema() throws Exception {
        // Lays the schema out under group, artifact and version folders of a repository, which
        // MunitSchemas.searchIn is then pointed at.
        Path tools = Files.createDirectories(temp.resolve("repository/com/mulesoft/munit/munit-tools/3.1.0"));
        // A minimal schema declaring only assert-that, with expression and is both required.
        Files.writeString(tools.resolve("munit-tools-3.1.0-mule-plugin.xsd"), """
                <xs:schema xmlns:xs="http://www.w3.org/2001/XMLSchema" xmlns:mule="http://www.mulesoft.org/schema/mule/core"
                    targetNamespace="http://www.mulesoft.org/schema/mule/munit-tools" elementFormDefault="qualified">
                  <xs:import namespace="http://www.mulesoft.org/schema/mule/core"
                      schemaLocation="http://www.mulesoft.org/schema/mule/core/current/mule.xsd"/>
                  <xs:element name="assert-that" substitutionGroup="mule:abstract-operator">
                    <xs:complexType><xs:complexContent><xs:extension base="mule:abstractOperatorType">
                      <xs:attribute name="expression" type="mule:expressionString" use="required"/>
                      <xs:attribute name="is" type="mule:expressionString" use="required"/>
                    </xs:extension></xs:complexContent></xs:complexType>
                  </xs:element>
                </xs:schema>
                """);
        MunitSchemas.searchIn(List.of(temp.resolve("repository")));
        MuleProject project = new MuleProject(temp);
        String suite = project.read("src/test/munit/orders-test-suite.xml");
        // Adds an assert-that with is but no expression, which only the schema above can flag.
        project.write("src/test/munit/orders-test-suite.xml", suite.replace("</munit:execution>",
                "</munit:execution>\n    <munit:validation><munit-tools:assert-that is=\"#[MunitTools::notNullValue()]\"/></munit:validation>"));
        String answer = project.call("check_project", "{}");
        assertTrue(answer.contains("MUnit schema: Attribute 'expression' must appear on element 'munit-tools:assert-that'."), answer);
    }
}
