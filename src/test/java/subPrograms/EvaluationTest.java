package subPrograms;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class EvaluationTest {

	/** Each engine prints the same rows for a query with two OPTIONALs. */
	@Test
	public void everyEnginePrintsTheRowsOfTwoOptionals() throws Exception {
		File dir = Files.createTempDirectory("evaluation").toFile();
		File data = new File(dir, "data.ttl");
		Files.write(data.toPath(), ("@prefix ex: <http://example.org/> .\n"
				+ "ex:a ex:name \"A\" ; ex:email \"a@x\" ; ex:phone \"1\" .\n"
				+ "ex:b ex:name \"B\" ; ex:phone \"2\" .\n"
				+ "ex:c ex:name \"C\" ; ex:email \"c@x\" .\n").getBytes("UTF-8"));
		File query = new File(dir, "q.rq");
		Files.write(query.toPath(), ("PREFIX ex: <http://example.org/>\n"
				+ "SELECT ?n ?e ?t WHERE { ?p ex:name ?n OPTIONAL { ?p ex:email ?e } OPTIONAL { ?p ex:phone ?t } }")
				.getBytes("UTF-8"));

		for (String engine : new String[] { "arq", "ref", "ext", "wd" }) {
			List<String> rows = rows(run(engine, query, data));
			assertEquals(engine, Arrays.asList(
					"| \"A\" | \"a@x\" | \"1\" |",
					"| \"B\" |       | \"2\" |",
					"| \"C\" | \"c@x\" |     |"), rows);
		}
	}

	static String run(String engine, File query, File data) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			Evaluation.main(new String[] { engine, query.getPath(), data.getPath() });
		} finally {
			System.setOut(old);
		}
		return out.toString("UTF-8");
	}

	/** The table's data rows, sorted, since engines may return them in any order. */
	static List<String> rows(String table) {
		String[] lines = table.split("\n");
		List<String> rows = new ArrayList<String>();
		boolean body = false;
		for (String line : lines) {
			if (line.startsWith("=")) body = true;
			else if (body && line.startsWith("|")) rows.add(line.trim());
		}
		Collections.sort(rows);
		return rows;
	}
}
