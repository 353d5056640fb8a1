package subPrograms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SubsumptionTest {
	static final String EX = "PREFIX ex: <http://example.org/> ";

	static String run(final String mode, String q1, String q2) throws Exception {
		final String f1 = Console.file("q1.rq", EX + q1), f2 = Console.file("q2.rq", EX + q2);
		return new Console("", new Console.Program() {
			public void run() {
				Subsumption.main(new String[] { mode, f1, f2 });
			}
		}).out;
	}

	/** Job 22: both directions, with a counterexample database for the one that fails. */
	@Test
	public void subsumptionBothWaysWithCounterexample() throws Exception {
		String out = run("--subsum", "SELECT * WHERE { ?p ex:name ?n OPTIONAL { ?p ex:email ?e } }",
				"SELECT * WHERE { ?p ex:name ?n }");
		String[] lines = out.split("\n");
		assertEquals(5, lines.length);
		assertEquals("Query 1 is not subsumed by query 2.", lines[0]);
		assertEquals("Counterexample database:", lines[1]);
		// the canonical graph of q1's full reduction: both triples, variables kept as nodes
		String graph = lines[2] + lines[3];
		assertTrue(graph, graph.contains("?p @http://example.org/email ?e") && graph.contains("?p @http://example.org/name ?n"));
		assertEquals("Query 2 is subsumed by query 1.", lines[4]);

		// (A OPT B) OPT C also reduces to A alone, over whose graph q2 finds nothing
		out = run("--subsum", "SELECT * WHERE { ?x ex:a ?y OPTIONAL { ?y ex:b ?z } OPTIONAL { ?y ex:c ?w } }",
				"SELECT * WHERE { ?x ex:a ?y . ?y ?p ?o OPTIONAL { ?y ex:b ?z } OPTIONAL { ?y ex:c ?w } }");
		assertTrue(out, out.startsWith("Query 1 is not subsumed by query 2.\nCounterexample database:\n {?x @http://example.org/a ?y}\n"));
	}

	/** A query the check does not support is reported as not subsumed both ways, with no database. */
	@Test
	public void unsupportedQueryIsReportedBothWays() throws Exception {
		String out = run("--subsum", "SELECT * WHERE { { ?p ex:name ?n FILTER(?n != \"a\") } OPTIONAL { ?p ex:email ?e } }",
				"SELECT * WHERE { ?p ex:name ?n OPTIONAL { ?p ex:email ?e } }");
		assertEquals("Query 1 is not subsumed by query 2.\nQuery 2 is not subsumed by query 1.\n", out);
		// a union below the root
		out = run("--subsum", "SELECT * WHERE { ?x ex:a ?y { { ?y ex:b ?z } UNION { ?y ex:c ?z } } }", "SELECT * WHERE { ?x ex:a ?y }");
		assertEquals("Query 1 is not subsumed by query 2.\nQuery 2 is not subsumed by query 1.\n", out);
	}

	@Test
	public void equivalenceOfReorderedPatterns() throws Exception {
		assertEquals("Query 1 is equivalent to query 2.\n",
				run("--equiv", "SELECT * WHERE { ?p ex:name ?n . ?p ex:age ?a }", "SELECT * WHERE { ?p ex:age ?a . ?p ex:name ?n }"));
		assertEquals("Query 1 is not equivalent to query 2.\n",
				run("--equiv", "SELECT * WHERE { ?p ex:name ?n OPTIONAL { ?p ex:email ?e } }", "SELECT * WHERE { ?p ex:name ?n }"));
	}
}
