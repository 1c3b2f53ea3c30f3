/*
 * Runs list_files, read_file and search_files through MuleProject.call on a fresh copy of the test
 * project, with one file staged in the project's ChangeSet but never written. It checks the exact
 * listing and file text, that search sees both staged and saved files, and the error reply for a
 * missing file.
 */
package com.syrara.studio.ai.edit;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrara.studio.ai.connector.MuleProject;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProjectFileToolsTest {

    @TempDir
    Path temp;

    @Test
    void listsReadsAndSearchesTheProject() throws Exception {
        MuleProject project = new MuleProject(temp);
        project.changes.stage("src/main/mule/new.xml", null, "<mule>\n  <flow-ref name=\"list-orders\"/>\n</mule>\n");
        // The listing is sorted, ends each path with a newline, and includes files below src/main,
        // such as the two under resources.
        String listed = project.call("list_files", "{\"directory\":\"src/main\"}");
        String read = project.call("read_file", "{\"path\":\"src/main/resources/config.properties\"}");
        // new.xml exists only as a staged change, and the test suite lies outside src/main, so
        // this search reaches both staged content and the whole project.
        String found = project.call("search_files", "{\"regex\":\"list-orders\",\"file_pattern\":\"*.xml\"}");
        assertAll(
                () -> assertEquals("src/main/mule/orders.xml\nsrc/main/resources/application-types.xml\n"
                        + "src/main/resources/config.properties\n", listed),
                () -> assertEquals("db.url=jdbc:derby:memory:orders\n", read),
                () -> assertTrue(found.contains("src/main/mule/new.xml") && found.contains("src/main/mule/orders.xml")
                        && found.contains("src/test/munit/orders-test-suite.xml"), found),
                () -> assertTrue(project.call("read_file", "{\"path\":\"src/main/mule/missing.xml\"}")
                        .startsWith("ERROR: file not found"), "missing file"));
    }
}
