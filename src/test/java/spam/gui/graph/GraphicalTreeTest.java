package spam.gui.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.sparql.algebra.Algebra;
import com.hp.hpl.jena.sparql.algebra.Op;

import spam.model.QueryComponent;
import spam.model.SubtreeMatch;
import spam.model.TreePattern;
import spam.model.TreePatternFactory;
import spam.model.TreePatternNode;
import spam.model.WdConflictComponent;
import spam.service.SubsumptionService;

/** Jobs on the drawn tree, through the calls the tree's menu, drag handler and windows make. */
public class GraphicalTreeTest {
	static final String EX = "PREFIX ex: <http://example.org/> ";

	static QueryComponent query(String body) {
		return new QueryComponent("q", QueryFactory.create(EX + "SELECT * WHERE { " + body + " }"));
	}

	/** The drawn node of the model node reached by the given child indexes. */
	static GraphicalNode drawn(QueryComponent q, int... path) {
		SubtreeMatch m = q.getGraphicalTree().getRoot().isSubtree(q.getTreePattern().getRoot());
		for (int i : path)
			m = m.getSubtreeMatches().get(i);
		return m.getMatch();
	}

	static TreePatternNode node(QueryComponent q, int... path) {
		return drawn(q, path).getNode();
	}

	/** The query's tree equals the tree of the expected query. */
	static void assertTree(String expected, QueryComponent q) throws Exception {
		Op want = Algebra.compile(QueryFactory.create(expected));
		assertEquals(TreePatternFactory.create(want).toOP(), TreePatternFactory.create(q.getQuery()).toOP());
	}

	/** Job 9: selecting a conflicting variable highlights exactly its nodes. */
	@Test
	public void selectedConflictHighlightsItsNodes() {
		QueryComponent q = query("?x ex:a ?y OPTIONAL { ?x ex:b ?z } OPTIONAL { ?x ex:c ?z } OPTIONAL { ?x ex:d ?w }");
		TreePattern t = q.getTreePattern();
		assertFalse(t.checkWellDesigned());
		WdConflictComponent selected = new WdConflictComponent(t.getWdConflict("z"));
		assertSame(selected, WdConflictComponent.wdSelectionChanged(selected));
		assertNull(WdConflictComponent.wdSelectionChanged(selected));

		q.setWdConflictHighlightVar(selected.getConflict());
		assertFalse(drawn(q).nodeIsHighlighted(false));
		assertTrue(drawn(q, 0).nodeIsHighlighted(false));
		assertTrue(drawn(q, 1).nodeIsHighlighted(false));
		assertFalse(drawn(q, 2).nodeIsHighlighted(false));
	}

	/** Job 10: the selected application's node is highlighted, and only it. */
	@Test
	public void selectedApplicationHighlightsItsNode() {
		QueryComponent q = query("?x ex:a ?y OPTIONAL { ?x ex:a ?y . ?x ex:b ?z } OPTIONAL { ?x ex:c ?w }");
		q.getRuleApplications().getFilteredModel().get(0).highlightNode(q);
		assertFalse(drawn(q).nodeIsHighlighted(false));
		assertTrue(drawn(q, 0).nodeIsHighlighted(false));
		assertFalse(drawn(q, 1).nodeIsHighlighted(false));
	}

	/** Job 13: edit, delete a node, delete a subtree and add a child; the query text follows. */
	@Test
	public void nodeMenuEditsFollowIntoTheQuery() throws Exception {
		QueryComponent q = query("?x ex:a ?y OPTIONAL { ?x ex:b ?z OPTIONAL { ?z ex:c ?w } } OPTIONAL { ?x ex:d ?v }");

		assertTrue(node(q, 0).setBgp("?x ex:e ?z", q.getQuery().getPrefixMapping()));
		assertFalse(node(q, 0).setBgp("?x ex:e ?z OPTIONAL { ?z ex:f ?u }", q.getQuery().getPrefixMapping()));
		drawn(q, 0).delete(0); // node only: its child moves up to the root
		q.syncFromGraph();
		assertTree(EX + "SELECT * WHERE { ?x ex:a ?y OPTIONAL { ?x ex:d ?v } OPTIONAL { ?z ex:c ?w } }", q);

		drawn(q, 0).delete(1);
		TreePatternNode child = new TreePatternNode("?s ?p ?o");
		node(q).addChild(child);
		q.syncFromGraph();
		assertTree(EX + "SELECT * WHERE { ?x ex:a ?y OPTIONAL { ?z ex:c ?w } OPTIONAL { ?s ?p ?o } }", q);
	}

	/** Job 14: the moves the drag handler makes for child, sibling and parent. */
	@Test
	public void draggedNodeMovesAsChildSiblingOrParent() throws Exception {
		QueryComponent q = query("?x ex:a ?y OPTIONAL { ?x ex:b ?z OPTIONAL { ?z ex:c ?w } } OPTIONAL { ?x ex:d ?v }");
		TreePatternNode b = node(q, 0), c = node(q, 0, 0), d = node(q, 1);

		assertTrue(d.moveNode(b)); // as child of b
		q.syncFromGraph();
		assertTree(EX + "SELECT * WHERE { ?x ex:a ?y OPTIONAL { ?x ex:b ?z OPTIONAL { ?z ex:c ?w } OPTIONAL { ?x ex:d ?v } } }", q);

		assertTrue(c.moveNode(b.getParent())); // as sibling of b
		q.syncFromGraph();
		assertTree(EX + "SELECT * WHERE { ?x ex:a ?y OPTIONAL { ?x ex:b ?z OPTIONAL { ?x ex:d ?v } } OPTIONAL { ?z ex:c ?w } }", q);

		// as parent of d: between d and its parent b
		assertTrue(c.moveNode(d.getParent()));
		assertTrue(d.moveNode(c));
		q.syncFromGraph();
		assertTree(EX + "SELECT * WHERE { ?x ex:a ?y OPTIONAL { ?x ex:b ?z OPTIONAL { ?z ex:c ?w OPTIONAL { ?x ex:d ?v } } } }", q);

		assertFalse(node(q).moveNode(d)); // the root is not moved
	}

	/** Job 16: the reduction that is not subsumed is highlighted in the first query's drawing. */
	@Test
	public void counterexampleSubtreeIsHighlighted() throws Exception {
		QueryComponent q1 = query("?p ex:name ?n OPTIONAL { ?p ex:email ?e } OPTIONAL { ?p ex:phone ?t }");
		QueryComponent q2 = query("?p ex:name ?n . ?p ex:email ?e OPTIONAL { ?p ex:phone ?t }");
		assertFalse(SubsumptionService.isSubsumed(Algebra.compile(q1.getQuery()), Algebra.compile(q2.getQuery())));
		assertTrue(SubsumptionService.getFailGraphTriples().hasNext());

		q1.setCounterexampleSubtree(TreePatternFactory.create(SubsumptionService.getFailReduction()));
		assertTrue(drawn(q1).nodeIsHighlighted(true));
		assertFalse(drawn(q1, 0).nodeIsHighlighted(true));
		assertTrue(drawn(q1, 1).nodeIsHighlighted(true));
		q1.unsetCounterexampleSubtree();
		assertFalse(drawn(q1).nodeIsHighlighted(true));
	}
}
