/*
 * Runs Evaluation.main once per engine name on the same temporary data and query files, capturing
 * standard output through Console. Every engine must print the same three rows, compared after
 * rows() has pulled the data rows out of the printed table.
 */
package subPrograms;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class EvaluationTest {

	/** Each engine prints the same rows for a query with two OPTIONALs. */
	@Test
	public void everyEnginePrintsTheRowsOfTwoOptionals() throws Exception {
		// B has no email and C no phone, so each OPTIONAL leaves a different cell blank.
		final String data = Console.file("data.ttl", "@prefix ex: <http://example.org/> .\n"
				+ "ex:a ex:name \"A\" ; ex:email \"a@x\" ; ex:phone \"1\" .\n"
				+ "ex:b ex:name \"B\" ; ex:phone \"2\" .\n"
				+ "ex:c ex:name \"C\" ; ex:email \"c@x\" .\n");
		final String query = Console.file("q.rq", "PREFIX ex: <http://example.org/>\n"
				+ "SELECT ?n ?e ?t WHERE { ?p ex:name ?n OPTIONAL { ?p ex:email ?e } OPTIONAL { ?p ex:phone ?t } }");

		for (final String engine : new String[] { "arq", "ref", "ext", "wd" }) {
			Console c = new Console("", new Console.Program() {
				public void run() {
					Evaluation.main(new String[] { engine, query, data });
				}
			});
			// The engine name is the failure message, so a failing run names its engine.
			assertEquals(engine, Arrays.asList(
					"| \"A\" | \"a@x\" | \"1\" |",
					"| \"B\" |       | \"2\" |",
					"| \"C\" | \"c@x\" |     |"), rows(c.out));
		}
	}

	/** The table's data rows, sorted, since engines may return them in any order. */
	static List<String> rows(String table) {
		List<String> rows = new ArrayList<String>();
		boolean body = false;
		for (String line : table.split("\n")) {
			// Any line starting with '|' before the first line starting with '=' is skipped.
			if (line.startsWith("=")) body = true;
			else if (body && line.startsWith("|")) rows.add(line.trim());
		}
		Collections.sort(rows);
		return rows;
	}
}
