package spam.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;

import org.junit.Test;

import com.hp.hpl.jena.query.ARQ;
import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.QueryParseException;
import com.hp.hpl.jena.shared.JenaException;
import com.hp.hpl.jena.sparql.algebra.Algebra;
import com.hp.hpl.jena.sparql.algebra.Table;
import com.hp.hpl.jena.sparql.algebra.table.TableN;
import com.hp.hpl.jena.sparql.engine.ExecutionContext;
import com.hp.hpl.jena.sparql.engine.main.QC;
import com.hp.hpl.jena.sparql.engine.ref.EvaluatorFactory;
import com.hp.hpl.jena.sparql.util.Context;

import spam.evaluation.EvalExt;
import spam.exception.PatternTreeFactoryException;
import spam.model.QueryComponent;
import spam.model.TreePattern;
import spam.model.TreePatternFactory;
import spam.model.TreePatternNode;
import spam.service.OptNormalFormService;
import spam.service.WellDesignedService;
import spam.transformationRules.R4Application;
import spam.transformationRules.RuleApplication;
import spam.transformationRules.TransformationUtilities;

/**
 * Jobs of the main window, through the classes its handlers call, as they join them. The handlers
 * themselves open dialogs, so they are not run here.
 */
public class MainWindowTest {
	static final String EX = "PREFIX ex: <http://example.org/> ";
	static final String PREVIEW = EX
			+ "SELECT * WHERE { ?x a ?y OPTIONAL { ?x ex:p ?z OPTIONAL { ?x ex:p ?z . ?z ex:q ?w } OPTIONAL { ?x ex:p ?v } } }";

	static File file(String name, String text) throws Exception {
		File f = new File(Files.createTempDirectory("spam").toFile(), name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	static QueryComponent query(String name, String text) {
		return new QueryComponent(name, QueryFactory.create(text));
	}

	/** Job 1: a new query is listed in the list and in both static analysis boxes. */
	@Test
	public void newQueryIsAddedToEveryList() throws Exception {
		QueryListHandler h = QueryListHandler.getInstance();
		h.addQuery("new query", QueryFactory.create("select * where {?x ?y ?z}"));
		QueryComponent q = h.getModel().lastElement();
		assertEquals("new query", q.getQueryName());
		assertTrue(Arrays.asList(h.getQueryNames()).contains("new query"));
		assertTrue(h.getCModel1().getIndexOf(q) >= 0 && h.getCModel2().getIndexOf(q) >= 0);
		assertEquals(1, q.getTreePattern().getRoot().getBgp().getPattern().size());
	}

	/** Job 2: a loaded query is brought into OPT normal form and tree form; the two error cases. */
	@Test
	public void loadQueryNormalisesAndReportsErrors() throws Exception {
		QueryListHandler h = QueryListHandler.getInstance();
		h.loadQuery(file("union.rq", EX + "SELECT * WHERE { { ?x ex:a ?y } UNION { ?x ex:b ?y } ?x ex:c ?z }"));
		QueryComponent q = h.getModel().lastElement();
		assertEquals("union.rq", q.getQueryName());
		assertTrue(OptNormalFormService.isOptNormalForm(q.getQuery()));
		TreePatternNode root = q.getTreePattern().getRoot();
		assertNull(root.getBgp());
		assertEquals(2, root.getChildren().size());

		try {
			h.loadQuery(file("bad.rq", "SELECT * WHERE { ?x"));
			fail();
		} catch (QueryParseException e) {
		}
		int size = h.getModel().size();
		try {
			// not well-designed, so the FILTER stays over the OPTIONAL, which has no tree
			h.loadQuery(file("notree.rq", EX + "SELECT * WHERE { ?x ex:a ?y OPTIONAL { ?x ex:b ?z } FILTER(?w = 1) }"));
			fail();
		} catch (PatternTreeFactoryException e) {
		}
		assertEquals(size + 1, h.getModel().size());
		try {
			// a group that starts with OPTIONAL: listed, with no tree
			h.loadQuery(file("opt.rq", EX + "SELECT * WHERE { OPTIONAL { ?x ex:a ?y } }"));
			fail();
		} catch (PatternTreeFactoryException e) {
		}
		assertEquals(size + 2, h.getModel().size());
	}

	/** Job 3: the tab shows its title, and its button closes it. */
	@Test
	public void tabButtonClosesItsTab() {
		JTabbedPane pane = new JTabbedPane();
		QueryComponent a = query("a", "select * where {?x ?y ?z}"), b = query("b", "select * where {?x ?y ?w}");
		pane.add("a", a);
		pane.setTabComponentAt(0, new ButtonTabComponent(pane));
		pane.add("b", b);
		pane.setTabComponentAt(1, new ButtonTabComponent(pane));

		ButtonTabComponent tab = (ButtonTabComponent) pane.getTabComponentAt(1);
		assertEquals("b", ((JLabel) tab.getComponent(0)).getText());
		((JButton) tab.getComponent(1)).doClick();
		assertEquals(1, pane.getTabCount());
		assertSame(a, pane.getComponentAt(0));
	}

	/** Job 4: Apply parses the editor text, normalises it and redraws the tree, as saveCodeArea does. */
	@Test
	public void appliedTextIsNormalisedAndRedrawn() throws Exception {
		QueryComponent q = query("q", "select * where {?x ?y ?z}");
		Query newQ = QueryFactory.create(EX + "SELECT * WHERE { ?p ex:name ?n OPTIONAL { ?p ex:email ?e } FILTER(?n != \"y\") }");
		if (!OptNormalFormService.isOptNormalForm(newQ))
			newQ = OptNormalFormService.getOptNormalForm(newQ);
		assertTrue(WellDesignedService.isWellDesigned(newQ));
		newQ = OptNormalFormService.getTreePatternConvertableForm(newQ);
		q.setQuery(newQ);

		TreePatternNode root = q.getTreePattern().getRoot();
		assertEquals(1, root.getFilter().size());
		assertEquals(1, root.getChildren().size());
		assertSame(root, q.getGraphicalTree().getRoot().getNode());
	}

	/** Job 8: the well-designed and quasi well-designed checks, and the conflicts the tab lists. */
	@Test
	public void wellDesignedChecksAndConflicts() throws Exception {
		// ?x of the grandchild skips its parent: quasi well-designed, not well-designed
		TreePattern t = TreePatternFactory.create(EX + "SELECT * WHERE { ?x ex:a ?u OPTIONAL { ?y ex:b ?v OPTIONAL { ?x ex:c ?y } } }");
		assertTrue(OptNormalFormService.isOptNormalForm(t.toOP()));
		assertFalse(t.checkWellDesigned());
		assertTrue(t.checkQuasiWellDesigned());
		assertEquals("[x]", t.getWdCounterexampleVars().toString());
		TreePatternNode root = t.getRoot(), grandchild = root.getChildren().get(0).getChildren().get(0);
		assertTrue(t.getWdConflict("x").isConflictNode(root));
		assertTrue(t.getWdConflict("x").isConflictNode(grandchild));
		assertFalse(t.getWdConflict("x").isConflictNode(root.getChildren().get(0)));

		// ?z new in two sibling OPTIONALs: neither
		t = TreePatternFactory.create(EX + "SELECT * WHERE { ?x ex:a ?y OPTIONAL { ?x ex:b ?z } OPTIONAL { ?x ex:c ?z } }");
		assertFalse(t.checkWellDesigned());
		assertFalse(t.checkQuasiWellDesigned());
		assertEquals("[z]", t.getQWdCounterexampleVars().toString());
	}

	/** Job 5: a dataset file is listed under its name; a broken one is refused. */
	@Test
	public void loadDatasetListsTheFile() throws Exception {
		DatasetListHandler h = DatasetListHandler.getInstance();
		h.loadDataset(file("data.ttl", "@prefix ex: <http://example.org/> . ex:a ex:name \"A\" ; ex:email \"a@x\" ."));
		assertEquals("data.ttl", h.getModel().lastElement().getDatasetName());
		assertEquals(2, h.getModel().lastElement().getDataset().getDefaultModel().size());
		try {
			h.loadDataset(file("broken.ttl", "ex:a ex:name"));
			fail();
		} catch (JenaException e) {
		}
	}

	/**
	 * Job 6: the Generate handler runs the generator in its folder as below, waits for it and
	 * loads the file it wrote. The generator here is the SP2B stand-in.
	 */
	@Test
	public void generatedDatasetIsLoadedWhole() throws Exception {
		File dir = Files.createTempDirectory("sp2b").toFile();
		File gen = new File(dir, "sp2b_gen");
		Files.copy(new File(System.getProperty("basedir"), "stubs/sp2b/sp2b_gen").toPath(), gen.toPath());
		gen.setExecutable(true);
		String path = dir.getCanonicalPath();
		Runtime.getRuntime().exec("./sp2b_gen -t 5000 " + path + "/sp2b_5000.n3", null, dir).waitFor();
		DatasetListHandler.getInstance().loadDataset(new File(path + "/sp2b_5000.n3"));
		assertEquals(5000, DatasetListHandler.getInstance().getModel().lastElement().getDataset().getDefaultModel().size());
	}

	/** Job 7: Run query: the ext engine and ARQ agree, the result table and the node figures. */
	@Test
	public void runQueryWithExtAndArq() throws Exception {
		DatasetListHandler.getInstance().loadDataset(file("people.ttl", "@prefix ex: <http://example.org/> .\n"
				+ "ex:a ex:name \"A\" ; ex:email \"a@x\" . ex:b ex:name \"B\" . ex:c ex:name \"C\" ; ex:email \"c@x\" , \"c@y\" ."));
		Dataset data = DatasetListHandler.getInstance().getModel().lastElement().getDataset();
		QueryComponent q = query("q", EX + "SELECT * WHERE { ?p ex:name ?n OPTIONAL { ?p ex:email ?e } }");

		Context context = ARQ.getContext().copy();
		ExecutionContext execCxt = new ExecutionContext(context, data.asDatasetGraph().getDefaultGraph(), data.asDatasetGraph(), QC.getFactory(context));
		Table ext = new EvalExt(EvaluatorFactory.create(execCxt)).eval(q.getTreePattern());
		Table arq = new TableN(Algebra.exec(q.getTreePattern().toOPNoHead(), data));
		assertEquals(4, ext.size());
		assertEquals(4, arq.size());

		TreePatternNode root = q.getTreePattern().getRoot(), child = root.getChildren().get(0);
		assertEquals(3, root.getNumberOfLocalMappings());
		assertEquals(3, root.getNumberOfResults());
		assertEquals(3, child.getNumberOfLocalMappings());
		assertEquals(3, child.getNumberOfResults());

		q.setResultTableModel(arq);
		assertEquals(4, q.getResultTableModel().getRowCount());
		assertEquals(Arrays.asList("p", "n", "e"), Arrays.asList(q.getResultTableModel().getColumnName(0),
				q.getResultTableModel().getColumnName(1), q.getResultTableModel().getColumnName(2)));
	}

	/** Job 10: the listed applications leave out the R4 that would break well-designedness. */
	@Test
	public void ruleApplicationsAreFiltered() {
		QueryComponent q = query("q", PREVIEW);
		DefaultListModel<RuleApplication> shown = new RuleApplicationList(q).getFilteredModel();
		assertEquals("[R1, R3, R4]", shown.toString());
		RuleApplication r4 = shown.get(2);
		assertEquals(3, r4.getListIndex());
		assertEquals("(?x <http://example.org/p> ?v)", r4.getHighlightNode().toString());
		assertTrue(r4.getDescription().contains("grandparent"));
	}

	/** Job 11: the preview applies the selected application to a copy of the tree. */
	@Test
	public void previewAppliesTheSelectedApplicationToACopy() {
		QueryComponent q = query("q", PREVIEW);
		RuleApplication selected = new RuleApplicationList(q).getFilteredModel().get(2);

		TreePattern clone = q.getTreePattern().clone();
		TransformationUtilities.getApplicableRules(clone).get(selected.getListIndex()).apply();
		QueryComponent preview = new QueryComponent(q.getName(), clone);

		List<TreePatternNode> moved = clone.getRoot().getChildren();
		assertEquals(2, moved.size());
		assertTrue(moved.get(1).toString().contains("?v"));
		assertTrue(preview.getQuery().toString().contains("?v"));
		assertEquals(1, q.getTreePattern().getRoot().getChildren().size());
	}

	/** Job 12: applying the selected application changes the tree and the query text. */
	@Test
	public void applyChangesTreeAndQuery() throws Exception {
		QueryComponent q = query("q", PREVIEW);
		RuleApplication r4 = new RuleApplicationList(q).getFilteredModel().get(2);
		assertTrue(r4 instanceof R4Application && r4.checkResultIsWellDesigned(q));
		String before = q.getQuery().toString();
		r4.apply();
		q.updateGraph();
		q.syncFromGraph();
		assertEquals(2, q.getTreePattern().getRoot().getChildren().size());
		assertFalse(before.equals(q.getQuery().toString()));
		assertEquals(q.getTreePattern().toOP(), TreePatternFactory.create(q.getQuery()).toOP());
	}

	/** Job 15: Save writes the query, Copy adds an independent query, Close removes it everywhere. */
	@Test
	public void saveCopyAndClose() throws Exception {
		QueryListHandler h = QueryListHandler.getInstance();
		h.addQuery("original", QueryFactory.create(EX + "SELECT * WHERE { ?x ex:a ?y }"));
		QueryComponent original = h.getModel().lastElement();

		File target = new File(Files.createTempDirectory("save").toFile(), "saved.rq");
		assertTrue(original.saveQueryToFile(target));
		assertEquals(target, original.getQueryFile());
		assertEquals(original.getQuery(), QueryFactory.read(target.getPath()));

		Query copy = QueryFactory.create(original.getQuery().serialize());
		h.addQuery("copy", copy);
		QueryComponent c = h.getModel().lastElement();
		assertNotSame(original.getQuery(), c.getQuery());
		assertEquals(original.getQuery(), c.getQuery());

		h.removeQuery(c);
		assertFalse(Arrays.asList(h.getQueryNames()).contains("copy"));
		assertTrue(h.getCModel1().getIndexOf(c) < 0 && h.getCModel2().getIndexOf(c) < 0);
	}
}
