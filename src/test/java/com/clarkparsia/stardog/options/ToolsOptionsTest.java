package com.clarkparsia.stardog.options;

import com.clarkparsia.stardog.ToolsTest;
import com.clarkparsia.stardog.ToolsTest.Main;
import org.junit.Test;

import static com.clarkparsia.stardog.ToolsTest.out;
import static org.junit.Assert.assertTrue;

/**
 * The option printers, each run through its main.
 */
public class ToolsOptionsTest {
	/**
	 * A table of the config options, with their modes, defaults and declaring fields, and one of the info properties;
	 * in HTML the fields link to their javadoc.
	 */
	@Test
	public void printStardogOptions() throws Exception {
		String aText = out(new Main() { public void run() throws Exception { PrintStardogOptions.main(new String[] { "text" }); } });
		assertTrue(aText, aText.matches("(?s).*\\| search\\.enabled +\\| rwc \\| false +\\| DatabaseOptions\\.SEARCHABLE +\\|.*"));
		assertTrue(aText, aText.matches("(?s).*\\| database\\.name +\\| r-c \\| +\\| DatabaseOptions\\.NAME +\\|.*"));
		assertTrue(aText, aText.matches("(?s).*\\| index\\.type +\\| r-c \\| Disk +\\| IndexOptions\\.INDEX_TYPE +\\|.*"));
		assertTrue(aText, aText.matches("(?s).*\\| Info Property +\\| API +\\|.*\\| database\\.time\\.creation +\\| DatabaseOptions\\.CREATION_TIME +\\|.*"));

		String aHtml = out(new Main() { public void run() throws Exception { PrintStardogOptions.main(new String[] { "html" }); } });
		assertTrue(aHtml, aHtml.contains("<td><a href=\"/docs/java/snarl/com/clarkparsia/stardog/DatabaseOptions.html#SEARCHABLE\">DatabaseOptions.SEARCHABLE</a></td>"));
	}

	/**
	 * The options read from the properties file at its fixed path under the working directory go into an RDF graph
	 * and back, unchanged.
	 */
	@Test
	public void testStardogOptionIO() throws Exception {
		final String[] aOut = new String[1];
		ToolsTest.withWorkingFile("test/data/database.properties", "database.name=optio\nsearch.enabled=true\nicv.reasoning.type=QL\n", new Main() {
			public void run() throws Exception {
				aOut[0] = out(new Main() { public void run() throws Exception { TestStardogOptionIO.main(new String[0]); } });
			}
		});
		assertTrue(aOut[0], aOut[0].contains("<urn:test:search.enabled> \"true\"^^<http://www.w3.org/2001/XMLSchema#boolean>"));
		assertTrue(aOut[0], aOut[0].contains("\ndatabase.name=optio\n") && aOut[0].contains("\nsearch.enabled=true\n") && aOut[0].contains("\nicv.reasoning.type=QL\n"));
		assertTrue(aOut[0], aOut[0].matches("(?s).*\\| icv\\.reasoning\\.type +\\| QL +\\|.*"));
	}
}
