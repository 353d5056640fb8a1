/*
 * Tests the R1 to R4 finders on trees built by TransformationUtilitiesTest.tree. Each test checks
 * how many applications a finder returns, which node they target and what apply does. apply
 * changes the tree in place, so later assertions read the same TreePattern, and running a finder
 * again sees the changed tree.
 */
package spam.transformationRules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import spam.model.TreePattern;
import spam.model.TreePatternNode;

/** The R1-R4 finders that list the applications the main window offers, and their apply(). */
public class RuleFindersTest {

	static TreePattern tree(String body) throws Exception {
		return TransformationUtilitiesTest.tree(body);
	}

	@Test
	public void r1OneApplicationANodeThatMarksOrDeletes() throws Exception {
		// The child repeats both root triples, so R1 returns one application whose delete set
		// holds those 2 triples.
		TreePattern t = tree("?x ex:a ?y . ?x ex:b ?z OPTIONAL { ?x ex:a ?y . ?x ex:b ?z . ?x ex:c ?w }");
		List<RuleApplication> rules = R1Application.findAll(t);
		assertEquals(1, rules.size());
		assertEquals(2, ((R1Application) rules.get(0)).getDeleteTriples().size());

		// when deleting would break well-designedness the triples are only marked, and not offered again
		rules.get(0).resultIsWellDesignedFlag = false;
		// With the flag cleared by hand, apply takes the marking path. The child still has all 3
		// triples afterwards, and a second search returns nothing.
		rules.get(0).apply();
		assertEquals(3, t.getRoot().getChildren().get(0).getBgp().getPattern().size());
		assertTrue(R1Application.findAll(t).isEmpty());

		t = tree("?x ex:a ?y OPTIONAL { ?x ex:a ?y }");
		// The child's only triple equals the root's, so the whole child is removed, leaving the
		// root with no children.
		R1Application.findAll(t).get(0).apply();
		assertTrue(t.getRoot().getChildren().isEmpty());
	}

	@Test
	public void r2OffersNonRootNodesWithNoNewVariable() throws Exception {
		// Only b qualifies: its ?x and ?y already occur at the root, while its children bring ?z
		// and ?w. After apply the root has 2 children, each with 2 triples.
		TreePattern t = tree("?x ex:a ?y OPTIONAL { ?x ex:b ?y OPTIONAL { ?y ex:c ?z } OPTIONAL { ?x ex:d ?w } }");
		List<RuleApplication> rules = R2Application.findAll(t);
		assertEquals(1, rules.size());
		TreePatternNode b = t.getRoot().getChildren().get(0);
		assertSame(b, rules.get(0).getNode());
		rules.get(0).apply();
		assertEquals(2, t.getRoot().getChildren().size());
		for (TreePatternNode child : t.getRoot().getChildren())
			assertEquals(2, child.getBgp().getPattern().size());

		// The root binds no variables, so the child's ?x and ?y are new and nothing is offered.
		assertTrue(R2Application.findAll(tree("ex:s ex:p ex:o OPTIONAL { ?x ex:a ?y }")).isEmpty());
	}

	@Test
	public void r3MergesIntoTheParent() throws Exception {
		// The one application merges b's child into b, so b ends with 2 triples and no children.
		TreePattern t = tree("?x ex:a ?y OPTIONAL { ?x ex:b ?z OPTIONAL { ?x ex:a ?u } }");
		List<RuleApplication> rules = R3Application.findAll(t);
		assertEquals(1, rules.size());
		rules.get(0).apply();
		TreePatternNode b = t.getRoot().getChildren().get(0);
		assertEquals(2, b.getBgp().getPattern().size());
		assertTrue(b.getChildren().isEmpty());
	}

	@Test
	public void r4MovesAChildToItsGrandparent() throws Exception {
		// Two applications are found; the second targets b's ?v child. Applying it hangs that node
		// directly under the root, which gives the root 2 children.
		TreePattern t = tree("?x ex:a ?y OPTIONAL { ?x ex:p ?z OPTIONAL { ?x ex:p ?z . ?z ex:q ?w } OPTIONAL { ?x ex:p ?v } }");
		List<RuleApplication> rules = R4Application.findAll(t);
		assertEquals(2, rules.size());
		TreePatternNode v = t.getRoot().getChildren().get(0).getChildren().get(1);
		assertSame(v, rules.get(1).getHighlightNode());
		rules.get(1).apply();
		assertEquals(2, t.getRoot().getChildren().size());
		assertSame(t.getRoot(), v.getParent());

		// nothing moves next to the root
		assertTrue(R4Application.findAll(tree("?x ex:p ?z OPTIONAL { ?x ex:p ?v }")).isEmpty());
	}
}
