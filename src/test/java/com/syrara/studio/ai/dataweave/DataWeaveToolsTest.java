/*
 * Tests the DataWeave tools and ScriptChecks against the dw executable under stubs/dw, which is
 * looked up once for the whole class. Each tool test sends JSON arguments the way the model would
 * and compares the reply text. Together they cover running a script with named inputs and an
 * expected output, mapping error lines back to the script, and finding a missing separator or an
 * unclosed bracket in both files and Mule expressions.
 */
package com.syrara.studio.ai.dataweave;

import static org.junit.jupiter.api.Assertions.*;

import com.syrara.studio.ai.check.Problem;
import com.syrara.studio.ai.llm.SecretMask;

import dev.langchain4j.agent.tool.ToolExecutionRequest;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The DataWeave tools through DataWeaveCli, run against the stand-in dw in stubs/dw. */
class DataWeaveToolsTest {

	/**
	 * Static and shared by every test; set only in findTheStandIn, which JUnit runs before any
	 * test.
	 */
	static DataWeaveCli cli;
	static DataWeaveTools tools;

	@BeforeAll
	static void findTheStandIn() {
		// The relative path is made absolute against the working directory, so the tests must run
		// from the folder that holds stubs.
		DataWeaveCli.Lookup lookup = DataWeaveCli.lookup(Path.of("stubs/dw/dw").toAbsolutePath().toString(), true);
		// The lookup's own problem text is the failure message, so a failed lookup says why it
		// failed.
		assertNull(lookup.problem(), lookup.problem());
		assertEquals("1.0.0", lookup.version());
		cli = lookup.cli();
		tools = new DataWeaveTools(cli, null, new SecretMask());
	}

	static String call(String tool, String arguments) {
		return tools.execute(ToolExecutionRequest.builder().id("1").name(tool).arguments(arguments).build());
	}

	@Test
	void runDataWeaveTransformsTheInputsAndComparesWithTheExpected() {
		// Only vars names a mime_type. The expected JSON puts "who" first while the script outputs
		// "id" first, and the reply still reports a match.
		String reply = call(DataWeaveTools.RUN, """
				{"script": "%dw 2.0\\noutput application/json\\n---\\n{id: payload.order.id, who: vars.user, skus: payload.order.items.sku}",
				 "inputs": [{"name": "payload", "content": "{\\"order\\": {\\"id\\": 7, \\"items\\": [{\\"sku\\": \\"A\\"}, {\\"sku\\": \\"B\\"}]}}"},
				            {"name": "vars", "mime_type": "application/json", "content": "{\\"user\\": \\"ann\\"}"}],
				 "expected": "{\\"who\\": \\"ann\\", \\"id\\": 7, \\"skus\\": [\\"A\\", \\"B\\"]}"}""");
		assertTrue(reply.startsWith("OUTPUT ("), reply);
		// The reply carries the output pretty-printed with two-space indentation, which is why the
		// skus array spans several lines.
		assertTrue(reply.contains("\"skus\": [\n    \"A\",\n    \"B\"\n  ]"), reply);
		assertTrue(reply.endsWith("MATCHES the expected output (same JSON, different spacing)."), reply);
	}

	@Test
	void runDataWeaveReportsErrorsOnTheScriptsOwnLinesWhenPIsStubbed() {
		// DataWeaveCli adds a line defining p() after the header; the error line is shifted back.
		String reply = call(DataWeaveTools.RUN, """
				{"script": "%dw 2.0\\noutput application/json\\n---\\n{a: p('x'),\\n b: missing.c}"}""");
		assertTrue(reply.startsWith("DATAWEAVE ERROR ("), reply);
		assertTrue(reply.endsWith("- line 5, column 5: Unable to resolve reference of: `missing`."), reply);
	}

	@Test
	void validateDataWeaveReportsAScriptWithNoSeparator() {
		assertEquals("PROBLEMS:\n- line 3, column 1: Missing `---` between the header and the body: the body seems to start here.",
				call(DataWeaveTools.VALIDATE, "{\"script\": \"%dw 2.0\\noutput application/json\\npayload.a\"}"));
		// A Mule expression gets the default header and Mule's bindings, and its lines are its own.
		assertEquals("VALID: the script compiles.", call(DataWeaveTools.VALIDATE, "{\"script\": \"#[vars.total &gt; 1]\"}"));
		// Columns count from the start of the expression inside #[: in "upper(vars.name" the ( is
		// character 6. The valid expression above is written with &gt;, as it appears in Mule XML.
		assertEquals("PROBLEMS:\n- line 1, column 6: The `(` here is never closed with `)`.",
				call(DataWeaveTools.VALIDATE, "{\"script\": \"#[upper(vars.name]\"}"));
	}

	@Test
	void aProposedDwlFileWithNoSeparatorIsAProblemOnItsLine() throws Exception {
		List<Problem> problems = ScriptChecks.introduced(cli, "src/main/resources/dwl/map.dwl", null,
				"%dw 2.0\noutput application/json\npayload.a\n", ScriptChecks.TIMEOUT, () -> false);
		assertEquals(1, problems.size(), problems.toString());
		assertEquals(3, problems.get(0).line());
		assertTrue(problems.get(0).message().startsWith("DataWeave: Unexpected `payload` in the header"), problems.toString());
	}
}
