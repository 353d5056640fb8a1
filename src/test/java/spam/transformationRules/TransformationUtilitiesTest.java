/*
 * Checks the tree-pattern rewrites in TransformationUtilities on small queries: R1check reports a
 * triple repeated along one root-to-leaf path, while R2, R3 and RFilter change the tree in place
 * and return whether they changed anything. Each test checks a positive case by the resulting node
 * shape, then a case that returns false.
 */
package spam.transformationRules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import spam.model.TreePattern;
import spam.model.TreePatternFactory;
import spam.model.TreePatternNode;

public class TransformationUtilitiesTest {

	static TreePattern tree(String body) throws Exception {
		// Adds a fixed ex: prefix and SELECT * around the body, so each test writes only the graph
		// pattern; nested OPTIONALs become child nodes.
		return TreePatternFactory.create("PREFIX ex: <http://example.org/> SELECT * WHERE { " + body + " }");
	}

	@Test
	public void r1checkFindsTriplesRepeatedOnTheSamePathOnly() throws Exception {
		// The innermost ?x ex:a ?y repeats the root's triple two levels down the same path.
		assertTrue(TransformationUtilities.R1check(tree("?x ex:a ?y OPTIONAL { ?x ex:b ?z OPTIONAL { ?x ex:a ?y . ?z ex:c ?w } }")));
		// the same triple in two sibling OPTIONALs is not redundant
		assertFalse(TransformationUtilities.R1check(tree("?x ex:a ?y OPTIONAL { ?x ex:b ?z } OPTIONAL { ?x ex:b ?z . ?x ex:c ?w }")));
	}

	@Test
	public void r2MergesANodeWithNoNewVariableIntoItsChildren() throws Exception {
		// The middle node binds only ?x and ?y, both already bound at the root, so R2 folds it
		// into its child, leaving one node with two triples and no grandchild.
		TreePattern t = tree("?x ex:a ?y OPTIONAL { ?x ex:b ?y OPTIONAL { ?y ex:c ?z } }");
		assertTrue(TransformationUtilities.R2(t));
		TreePatternNode root = t.getRoot();
		assertEquals(1, root.getChildren().size());
		TreePatternNode child = root.getChildren().get(0);
		assertEquals(2, child.getBgp().getPattern().size());
		assertTrue(child.getChildren().isEmpty());

		// The only child brings the new variable ?z, so there is nothing to merge.
		assertFalse(TransformationUtilities.R2(tree("?x ex:a ?y OPTIONAL { ?x ex:b ?z }")));
	}

	@Test
	public void r3MergesAChildThatMapsIntoItsAncestorsWithSharedVariablesFixed() throws Exception {
		// The child maps into the root by sending ?w to ?y while the shared ?x stays fixed, so the
		// root ends up holding both triples.
		TreePattern t = tree("?x ex:a ?y OPTIONAL { ?x ex:a ?w }");
		assertTrue(TransformationUtilities.R3(t));
		assertTrue(t.getRoot().getChildren().isEmpty());
		assertEquals(2, t.getRoot().getBgp().getPattern().size());

		// ?x is shared, so it may not map onto ex:k
		assertFalse(TransformationUtilities.R3(tree("ex:k ex:a ?y . ?x ex:b ?y OPTIONAL { ?x ex:a ?y }")));
		// No triple above uses ex:b, so no mapping exists.
		assertFalse(TransformationUtilities.R3(tree("?x ex:a ?y OPTIONAL { ?x ex:b ?w }")));
	}

	@Test
	public void rFilterCopiesAFilterToTheChildrenThatMentionAllItsVariables() throws Exception {
		// The first OPTIONAL mentions both ?x and ?y and gets a copy; the second lacks ?y and gets
		// none, while the root keeps its own filter.
		TreePattern t = tree("{ ?x ex:a ?y FILTER(?y != 1) } OPTIONAL { ?x ex:b ?y } OPTIONAL { ?x ex:c ?z }");
		assertTrue(TransformationUtilities.RFilter(t));
		assertEquals(1, t.getRoot().getFilter().size());
		assertEquals(1, t.getRoot().getChildren().get(0).getFilter().size());
		assertNull(t.getRoot().getChildren().get(1).getFilter());

		// No filter anywhere, so nothing is copied.
		assertFalse(TransformationUtilities.RFilter(tree("?x ex:a ?y OPTIONAL { ?x ex:b ?y }")));
		// a filter below a root that has none
		t = tree("?x ex:a ?y OPTIONAL { { ?x ex:b ?z FILTER(?z != 1) } OPTIONAL { ?z ex:c ?w } }");
		assertTrue(TransformationUtilities.RFilter(t));
		// The child's filter on ?z reaches the grandchild, which also mentions ?z.
		assertEquals(1, t.getRoot().getChildren().get(0).getChildren().get(0).getFilter().size());
	}
}
