package subPrograms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.hpl.jena.query.QueryFactory;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.junit.Test;

public class QueryParserTest {
	static final String EX = "PREFIX ex: <http://example.org/> ";
	static final String R1 = EX + "SELECT * WHERE { ?p ex:name ?n OPTIONAL { ?p ex:name ?n . ?p ex:email ?e } }";
	static final String R2 = EX + "SELECT * WHERE { ?p ex:name ?n OPTIONAL { ?p ex:email ?n } }";
	static final String R3 = EX + "SELECT * WHERE { ?p ex:name ?n OPTIONAL { ?p ex:name ?m } }";
	static final String RF = EX + "SELECT * WHERE { { ?p ex:name ?n FILTER(?p != ex:x) } OPTIONAL { ?p ex:email ?e } }";
	static final String FILTER_OVER_OPTIONAL = EX
			+ "SELECT * WHERE { ?p ex:name ?n OPTIONAL { ?p ex:email ?e } FILTER(?n != \"y\") }";
	static final String PLAIN = EX + "SELECT * WHERE { ?p ex:name ?n OPTIONAL { ?p ex:email ?e } }";
	static final String NOT_WELL_DESIGNED = EX
			+ "SELECT * WHERE { { ?x ex:a ?y OPTIONAL { ?x ex:b ?z } } ?z ex:c ?w }";

	static String encode(String... queries) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (String q : queries)
			sb.append(URLEncoder.encode(q, "UTF-8")).append('\n');
		return sb.toString();
	}

	/**
	 * Job 18: tags and totals; a malformed line is counted, a FILTER over an OPTIONAL is skipped
	 * and the run goes on; an RF query is tagged, copied down and counted once.
	 */
	@Test
	public void mainTagsRuleQueriesAndPrintsTotals() throws Exception {
		String in = encode(FILTER_OVER_OPTIONAL, R1, R3, RF) + "SELECT+%7B\n" + encode(PLAIN);
		Console c = new Console(in, new Console.Program() {
			public void run() throws Exception {
				QueryParser.main(new String[0]);
			}
		});
		String[] lines = c.out.split("\n");
		assertEquals(3, lines.length);
		assertEquals("R1", lines[0].split("\t")[0]);
		assertEquals("R3", lines[1].split("\t")[0]);
		String[] rf = lines[2].split("\t");
		assertEquals("RF", rf[0]);
		assertEquals(QueryFactory.create(RF), QueryFactory.create(URLDecoder.decode(rf[1], "UTF-8")));
		String tree = URLDecoder.decode(rf[2], "UTF-8");
		// the filter stays on the root and is copied once into the OPTIONAL
		assertEquals(2, tree.split("FILTER").length - 1);
		assertTrue(c.err, c.err.contains("Total 6\nMalformed 1\nwell-designed 5\nr1 1\nr2 0\nr3 1\nr4 0\nrf 1\n"));
	}

	/** Job 19: the R1 and R2 queries are listed, then the counts. */
	@Test
	public void checkRulesListsR1AndR2Queries() throws Exception {
		final String file = Console.file("queries.txt", encode(R1, R2, PLAIN));
		Console c = new Console("", new Console.Program() {
			public void run() throws Exception {
				QueryParser.checkRules(file);
			}
		});
		assertEquals("R1:\n" + R1 + "\nR2:\n" + R2 + "\n3 1 1\n", c.out);
	}

	/** Job 20: only the well-designed lines are copied, still encoded. */
	@Test
	public void checkWellDesignedCopiesWellDesignedLines() throws Exception {
		final String file = Console.file("queries.txt", encode(NOT_WELL_DESIGNED, PLAIN));
		Console c = new Console("", new Console.Program() {
			public void run() throws Exception {
				QueryParser.checkWellDesigned(file);
			}
		});
		assertEquals("1\n", c.out);
		assertEquals(encode(PLAIN), new String(Files.readAllBytes(new File("salida.txt").toPath()), "UTF-8"));
	}

	/** Job 21: the query= parameter of each log line; unparsable queries and escapes are dropped. */
	@Test
	public void parseQueriesExtractsTheQueryParameter() throws Exception {
		String log = "1.2.3.4 - - [01/Jan/2010] \"/sparql?default-graph-uri=&query=" + URLEncoder.encode(PLAIN, "UTF-8")
				+ "&format=json\"\n"
				+ "1.2.3.4 - - [01/Jan/2010] \"/sparql?format=json&query=SELECT+%7B\"\n"
				+ "1.2.3.4 - - [01/Jan/2010] \"/sparql?x=1&query=%ZZ\"\n";
		final String file = Console.file("log.txt", log);
		new Console("", new Console.Program() {
			public void run() throws Exception {
				QueryParser.parseQueries(file);
			}
		});
		String out = new String(Files.readAllBytes(new File("salida.txt").toPath()), "UTF-8");
		assertEquals(1, out.split("\n").length);
		assertEquals(QueryFactory.create(PLAIN), QueryFactory.create(URLDecoder.decode(out.trim(), "UTF-8")));
	}
}
