/*
 * Tests the well-designed check. A variable from an OPTIONAL's right side may appear outside that
 * OPTIONAL only if it also occurs on the left side. Filter variables must occur in the filtered
 * pattern, union branches are judged apart, and a BIND makes the check throw.
 */
package spam.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.hp.hpl.jena.query.QueryFactory;

public class WellDesignedServiceTest {

	static boolean wd(String body) {
		return WellDesignedService.isWellDesigned(QueryFactory.create("PREFIX ex: <http://example.org/> SELECT * WHERE { " + body + " }"));
	}

	@Test
	public void optionalVariablesUsedOutsideMustOccurOnTheLeft() {
		// ?z stays inside the OPTIONAL; the joined triple uses only ?x, which the left side binds.
		assertTrue(wd("?x ex:a ?y OPTIONAL { ?x ex:b ?z } ?x ex:c ?w"));
		// ?z comes only from the optional side, yet the joined triple reuses it.
		assertFalse(wd("{ ?x ex:a ?y OPTIONAL { ?x ex:b ?z } } ?z ex:c ?w"));
		// nested: ?z of the inner OPTIONAL is also in the outer one's sibling
		assertFalse(wd("?x ex:a ?y OPTIONAL { ?x ex:b ?v OPTIONAL { ?v ex:c ?z } } OPTIONAL { ?x ex:d ?z }"));
	}

	@Test
	public void filterVariablesMustOccurInTheFilteredPattern() {
		assertTrue(wd("?x ex:a ?y FILTER(?y != 1)"));
		assertFalse(wd("?x ex:a ?y OPTIONAL { ?x ex:b ?z FILTER(?w != 1) }"));
	}

	@Test
	public void unionBranchesAreCheckedApart() {
		assertTrue(wd("{ ?x ex:a ?y OPTIONAL { ?x ex:b ?z } } UNION { ?z ex:c ?w }"));
		// but what stands beside the union counts for each branch
		assertFalse(wd("?z ex:d ?w { { ?x ex:a ?y OPTIONAL { ?x ex:b ?z } } UNION { ?x ex:c ?y } }"));
	}

	@Test(expected = UnsupportedOperationException.class)
	public void otherOperatorsAreRefused() {
		// BIND is outside the operators the check handles, so it throws rather than answering.
		wd("?x ex:a ?y BIND(1 AS ?z)");
	}
}
