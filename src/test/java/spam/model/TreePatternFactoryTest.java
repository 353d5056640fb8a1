/*
 * Checks how TreePatternFactory turns a SELECT query into a tree of pattern nodes. Joined groups
 * merge into one node's BGP, each OPTIONAL becomes a child, and filters land on the node they
 * restrict. Nested unions collapse into a single union root, and unsupported shapes throw. The
 * root helper wraps a group body in a prefixed SELECT *, so each test writes only the pattern.
 */
package spam.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.sparql.algebra.Algebra;

import spam.exception.PatternTreeFactoryException;
import spam.exception.UnsupportedOperatorForPatternTreeException;

public class TreePatternFactoryTest {
	/**
	 * The text leaves the group open; root appends the closing brace after the body.
	 */
	static final String EX = "PREFIX ex: <http://example.org/> SELECT * WHERE { ";

	static TreePatternNode root(String body) throws Exception {
		return TreePatternFactory.create(EX + body + " }").getRoot();
	}

	@Test
	public void joinedPatternsShareOneNodeAndOptionalsBecomeChildren() throws Exception {
		// The two joined groups end up as one BGP of 2 triples at the root, and each of the two
		// OPTIONALs becomes one child that points back at the root.
		TreePatternNode root = root("{ ?x ex:a ?y } { ?x ex:b ?z } OPTIONAL { ?x ex:c ?w } OPTIONAL { ?x ex:d ?v }");
		assertEquals(2, root.getBgp().getPattern().size());
		assertEquals(2, root.getChildren().size());
		assertEquals(root, root.getChildren().get(1).getParent());
	}

	@Test
	public void filtersGoToTheNodeTheyFilter() throws Exception {
		// The left group's FILTER stays on the root, and the filter inside the OPTIONAL goes to
		// the child.
		TreePatternNode root = root("{ ?x ex:a ?y FILTER(?y > 1) } OPTIONAL { ?x ex:b ?z FILTER(?z > 2) }");
		assertEquals(1, root.getFilter().size());
		// the OPTIONAL's own condition becomes the child's filter
		assertEquals("( ?z > 2 )", root.getChildren().get(0).getFilter().get(0).toString());
	}

	@Test
	public void nestedUnionsAreFlattenedIntoOneUnionNode() throws Exception {
		TreePatternNode root = root("{ ?x ex:a ?y } UNION { { { ?x ex:b ?y } UNION { ?x ex:c ?y } } FILTER(?y != 1) }");
		// A union root has a null BGP. A branch that carries no filter has a null filter list, not
		// an empty one.
		assertNull(root.getBgp());
		assertEquals(3, root.getChildren().size());
		for (TreePatternNode child : root.getChildren())
			assertEquals(1, child.getBgp().getPattern().size());
		// the filter of the inner union goes with its branches
		assertNull(root.getChildren().get(0).getFilter());
		assertEquals(1, root.getChildren().get(1).getFilter().size());
		assertEquals(1, root.getChildren().get(2).getFilter().size());
	}

	@Test
	public void unsupportedPatternsAreRefused() throws Exception {
		try {
			// Here the FILTER stands over the whole OPTIONAL rather than over one node, and the
			// factory refuses it.
			root("?x ex:a ?y OPTIONAL { ?x ex:b ?z } FILTER(?y > 1)");
			fail("FILTER over OPTIONAL");
		} catch (PatternTreeFactoryException e) {
		}
		try {
			// VALUES is compiled straight to algebra and passed in as an Op; it fails with the
			// more specific unsupported-operator exception.
			TreePatternFactory.create(Algebra.compile(QueryFactory.create(EX + "VALUES ?x { 1 } }")));
			fail("VALUES");
		} catch (UnsupportedOperatorForPatternTreeException e) {
		}
	}

	@Test
	public void headOperatorsAreKeptAroundTheTree() throws Exception {
		// The projection, DISTINCT and LIMIT around the pattern come back out of toOP, so the
		// result equals a direct compile of the same query.
		TreePattern t = TreePatternFactory.create("PREFIX ex: <http://example.org/> SELECT DISTINCT ?x WHERE { ?x ex:a ?y } LIMIT 5");
		assertEquals(Algebra.compile(QueryFactory.create("PREFIX ex: <http://example.org/> SELECT DISTINCT ?x WHERE { ?x ex:a ?y } LIMIT 5")), t.toOP());
	}
}
