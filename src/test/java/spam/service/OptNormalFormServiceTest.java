/*
 * Tests the OPT normal form check and its rewrite. A UNION may stand only at the top, and an
 * OPTIONAL may not sit under a join or over a union. getOptNormalForm is checked by comparing
 * compiled algebra with hand-written expected queries, so the rewrite must yield that exact
 * operator shape. The tests also cover refusing a subquery with LIMIT and the tree-form rewrite of
 * a filter that stands over an OPTIONAL.
 */
package spam.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.sparql.algebra.Algebra;

import spam.exception.UntransformableOperatorException;

public class OptNormalFormServiceTest {

	static Query q(String body) {
		return QueryFactory.create("PREFIX ex: <http://example.org/> SELECT * WHERE { " + body + " }");
	}

	@Test
	public void unionOnlyOnTopAndNoOptionalUnderAJoin() {
		// A union at the top with an OPTIONAL inside one branch passes. Three shapes fail: an
		// OPTIONAL joined with a triple, a union on the optional side, and a filtered union joined
		// with a triple.
		assertTrue(OptNormalFormService.isOptNormalForm(q("{ ?x ex:a ?y OPTIONAL { ?x ex:b ?z } } UNION { ?x ex:c ?y }")));
		assertFalse(OptNormalFormService.isOptNormalForm(q("{ ?x ex:a ?y OPTIONAL { ?x ex:b ?z } } ?x ex:c ?w")));
		assertFalse(OptNormalFormService.isOptNormalForm(q("?x ex:a ?y OPTIONAL { { ?x ex:b ?z } UNION { ?x ex:c ?z } }")));
		assertFalse(OptNormalFormService.isOptNormalForm(q("?x ex:c ?z { { ?x ex:a ?y } UNION { ?x ex:b ?y } FILTER(?y != 1) }")));
	}

	@Test
	public void unionsAreDistributedToTheTop() throws Exception {
		// A join distributes over a union: (a UNION b) joined with c becomes (a join c) UNION (b
		// join c), with c copied into each branch.
		assertEquals(Algebra.compile(q("{ { ?x ex:a ?y } { ?x ex:c ?z } } UNION { { ?x ex:b ?y } { ?x ex:c ?z } }")),
				Algebra.compile(OptNormalFormService.getOptNormalForm(q("{ { ?x ex:a ?y } UNION { ?x ex:b ?y } } ?x ex:c ?z"))));
		// A union on the right of an OPTIONAL splits into two OPTIONALs, each keeping the same
		// left side.
		assertEquals(Algebra.compile(q("{ ?x ex:a ?y OPTIONAL { ?x ex:b ?z } } UNION { ?x ex:a ?y OPTIONAL { ?x ex:c ?z } }")),
				Algebra.compile(OptNormalFormService.getOptNormalForm(q("?x ex:a ?y OPTIONAL { { ?x ex:b ?z } UNION { ?x ex:c ?z } }"))));
		// the condition of the OPTIONAL stays on its optional side
		assertEquals(Algebra.compile(q("{ ?x ex:a ?y OPTIONAL { ?x ex:b ?z FILTER(?z != 1) } } UNION { ?x ex:a ?y OPTIONAL { ?x ex:c ?z FILTER(?z != 1) } }")),
				Algebra.compile(OptNormalFormService.getOptNormalForm(q("?x ex:a ?y OPTIONAL { { ?x ex:b ?z } UNION { ?x ex:c ?z } FILTER(?z != 1) }"))));
		// operands that become unions once their filter is distributed
		assertTrue(OptNormalFormService.isOptNormalForm(OptNormalFormService.getOptNormalForm(q("?x ex:c ?z { { ?x ex:a ?y } UNION { ?x ex:b ?y } FILTER(?y != 1) }"))));
		// Only the normal form is asserted for these two, not the exact shape produced once the
		// filter is pushed into the branches.
		assertTrue(OptNormalFormService.isOptNormalForm(OptNormalFormService.getOptNormalForm(q("{ { ?x ex:a ?y } UNION { ?x ex:b ?y } FILTER(?y != 1) } OPTIONAL { ?x ex:c ?z }"))));
	}

	@Test(expected = UntransformableOperatorException.class)
	public void modifiersBelowThePatternCannotBeTransformed() throws Exception {
		// The nested SELECT with LIMIT is a modifier inside the pattern, and the rewrite refuses
		// it instead of moving unions through it.
		OptNormalFormService.getOptNormalForm(q("?x ex:a ?y { SELECT ?x WHERE { ?x ex:b ?z } LIMIT 1 }"));
	}

	@Test
	public void treeFormPutsAFilterOverAnOptionalOnItsLeftSide() throws Exception {
		// The filter over the OPTIONAL mentions only ?y, a variable of the left side, so it moves
		// onto that side and the tree factory can then accept the query.
		assertEquals(Algebra.compile(q("{ ?x ex:a ?y FILTER(?y > 1) } OPTIONAL { ?x ex:b ?z }")),
				Algebra.compile(OptNormalFormService.getTreePatternConvertableForm(q("?x ex:a ?y OPTIONAL { ?x ex:b ?z } FILTER(?y > 1)"))));
	}
}
